/*
 * Stand-in for Google Play services' code scanner: a GmsBarcodeScanning shadow whose scanner reads
 * the value a test gives (null for a code with no raw value), or fails to start.
 */
package com.pelnero.erp.stubs;

import android.content.Context;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GmsBarcodeScanning.class)
public class CodeScanner {

    private static String value;
    private static boolean broken;

    /** The next scan reads this value. */
    public static void reads(String value) {
        CodeScanner.value = value;
        broken = false;
    }

    /** The next scan fails to start. */
    public static void fails() {
        broken = true;
    }

    @Implementation
    protected static GmsBarcodeScanner getClient(Context context) {
        return new GmsBarcodeScanner() {
            @Override public Task<Barcode> startScan() {
                if (broken) return Tasks.forException(new IllegalStateException("no scanner"));
                String read = value;
                BarcodeSource source = (BarcodeSource) Proxy.newProxyInstance(
                        BarcodeSource.class.getClassLoader(), new Class<?>[] { BarcodeSource.class },
                        (proxy, method, args) -> method.getName().equals("getRawValue") ? read
                                : method.getReturnType() == int.class ? 0 : null);
                return Tasks.forResult(new Barcode(source));
            }

            @Override public Feature[] getOptionalFeatures() { return new Feature[0]; }
        };
    }
}
