package com.pelnero.erp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.print.PrintAttributes;
import android.webkit.WebView;

import com.pelnero.erp.stubs.CodeScanner;
import com.pelnero.erp.stubs.ErpServer;
import com.pelnero.erp.stubs.PrintService;
import com.pelnero.erp.stubs.PrintingWebView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The jobs that end in a host this machine lacks: the ERP server, printing and the scanner. */
@Config(shadows = { PrintService.class, PrintingWebView.class, CodeScanner.class })
public class HostTest extends AppTest {

    @Before
    public void noPrintJobs() {
        // The job list is static, so it outlives a test unless it is cleared here.
        PrintService.jobs.clear();
    }

    /** Starts the app, waits for the update check it sends, if any, and returns the offer. */
    private AlertDialog startAndCheck(int status, String update) throws Exception {
        // The reply must be set before start(), since the check can go out while the activity
        // starts.
        ErpServer.answer(status, update);
        ShadowAlertDialog.reset();
        // Threads present before start() are remembered. Each new thread with Java's default name
        // prefix Thread- is joined for up to five seconds, and idle then runs the result it posted
        // to the main looper.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        start();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(5000);
        }
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // Builds the JSON body of the update file; only versionCode and url vary between tests.
    private static String update(int versionCode, String url) {
        return "{\"versionCode\":" + versionCode + ",\"versionName\":\"1.2.0\",\"url\":\"" + url
                + "\",\"notes\":\"Faster invoices.\"}";
    }

    @Test
    public void aNewerVersionIsOfferedAndDownloadedOutside() throws Exception {
        // Version code 3 is offered here, while the next test shows that 2 is not.
        AlertDialog offer = startAndCheck(200, update(3, "https://erp.ledgerdesk.example/app.apk"));
        assertEquals("[/static/app/android.json]", ErpServer.asked().toString());
        assertEquals("Update available", shadowOf(offer).getTitle());
        assertTrue(shadowOf(offer).getMessage().toString().contains("Faster invoices."));
        // Accepting hands the download URL to another app as the next started activity.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://erp.ledgerdesk.example/app.apk",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void noOfferForAnOldVersionAPlainLinkOrAnErrorAndNoSecondCheckWithinSixHours()
            throws Exception {
        // A 500 reply and an old version code both give no offer. Right after a successful check,
        // a start sends no request. After six hours on the test clock a check goes out again, but
        // its http link gets no offer.
        assertNull(startAndCheck(500, update(3, "https://erp.ledgerdesk.example/app.apk")));
        assertNull(startAndCheck(200, update(2, "https://erp.ledgerdesk.example/app.apk")));
        assertEquals(1, ErpServer.asked().size());
        assertNull(startAndCheck(200, update(3, "https://erp.ledgerdesk.example/app.apk")));
        assertEquals(0, ErpServer.asked().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(6));
        assertNull(startAndCheck(200, update(3, "http://erp.ledgerdesk.example/app.apk")));
        assertEquals(1, ErpServer.asked().size());
    }

    @Test
    public void printSendsTheMainPageOnA4AndTellsThePageWhenDone() throws Exception {
        start();
        // The title is trimmed, and a blank one falls back to the app's name, so two jobs are
        // named Invoice and FinFlow PRIME ERP.
        bridge("print", " Invoice ");
        bridge("print", " ");
        assertEquals("Invoice", PrintService.jobs.get(0).name);
        assertEquals("FinFlow PRIME ERP", PrintService.jobs.get(1).name);
        assertEquals(PrintAttributes.MediaSize.ISO_A4,
                PrintService.jobs.get(0).attributes.getMediaSize());
        PrintingWebView main = Shadow.extract(web());
        // Finishing the second job's adapter finishes the main WebView's adapter and tells the
        // page through an afterprint event.
        PrintService.jobs.get(1).adapter.onFinish();
        assertTrue(main.adapter.finished);
        assertEquals("window.dispatchEvent(new Event('afterprint'))",
                main.getLastEvaluatedJavascript());
    }

    @Test
    public void printHtmlPrintsAnOffScreenPageOnce() throws Exception {
        start();
        // printHtml keeps an off-screen WebView in the field printPage, with JavaScript off, and
        // loads the HTML with HOME as its base.
        bridge("printHtml", "<h1>Receipt</h1>", "Receipt");
        WebView offScreen = ReflectionHelpers.getField(activity, "printPage");
        PrintingWebView page = Shadow.extract(offScreen);
        assertFalse(offScreen.getSettings().getJavaScriptEnabled());
        assertEquals(HOME, page.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<h1>Receipt</h1>", page.getLastLoadDataWithBaseURL().data);

        page.getWebViewClient().onPageFinished(offScreen, HOME);
        // A second load-finish for the same page does not queue a second job.
        page.getWebViewClient().onPageFinished(offScreen, HOME);
        assertEquals(1, PrintService.jobs.size());
        assertEquals("Receipt", page.adapter.name);
        // Navigation inside the off-screen page is refused.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(offScreen,
                request(HOME + "invoices", true)));
    }

    @Test
    public void scanHandsTheValueToThePage() throws Exception {
        start();
        // The space and quotes check escaping inside the JavaScript string; the call is guarded so
        // pages without __ffpScanned ignore it.
        CodeScanner.reads("4006381333931 \"A\"");
        bridge("scan");
        assertEquals("window.__ffpScanned && window.__ffpScanned(\"4006381333931 \\\"A\\\"\")",
                page().getLastEvaluatedJavascript());

        // A fresh activity has no evaluated script, so the null read that follows can be shown to
        // send nothing to the page.
        start();
        CodeScanner.reads(null);
        bridge("scan");
        assertNull(page().getLastEvaluatedJavascript());
        CodeScanner.fails();
        bridge("scan");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The scanner could not start."));
    }
}
