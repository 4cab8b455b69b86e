/*
 * Stand-in for the WebView's print adapter: Robolectric's WebView shadow, whose
 * createPrintDocumentAdapter hands out an adapter that lays out one document under the job's name
 * and writes no pages (there is no renderer here). The last adapter a WebView made is kept.
 */
package com.pelnero.erp.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PrintingWebView extends ShadowWebView {

    public static final class Adapter extends PrintDocumentAdapter {
        public final String name;
        public boolean finished;

        Adapter(String name) {
            this.name = name;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancel, LayoutResultCallback callback, Bundle meta) {
            callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).build(), true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancel, WriteResultCallback callback) {
            callback.onWriteFinished(new PageRange[0]);
        }

        @Override
        public void onFinish() {
            finished = true;
        }
    }

    public Adapter adapter;

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
        adapter = new Adapter(name);
        return adapter;
    }
}
