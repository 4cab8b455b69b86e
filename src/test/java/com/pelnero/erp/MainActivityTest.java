/*
 * Exercises MainActivity's WebView shell without a server. Each test calls start(), then plays the
 * WebView's part by calling the registered WebViewClient, WebChromeClient and DownloadListener
 * directly. It checks the results through the root frame's views, started intents, toasts and the
 * DownloadManager shadow. The cases are start and restore, which pages get the bridge script, link
 * routing, the offline screen, back handling, downloads, pop-ups and file upload.
 */
package com.pelnero.erp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import com.pelnero.erp.stubs.DownloadManagerTypes;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    @Test
    public void startLoadsTheStartPageAndRecreationRestoresIt() throws Exception {
        start();
        assertEquals(HOME, page().getLastLoadedUrl());
        assertTrue(web().getSettings().getJavaScriptEnabled());
        // The user-agent suffix and the bridge's appVersion both carry 1.1.0.
        assertTrue(web().getSettings().getUserAgentString().endsWith(" PelneRoApp/1.1.0"));
        assertEquals("1.1.0", bridge("appVersion"));

        // The pushed entry becomes the saved state. After recreate the WebView restores invoices
        // rather than loading HOME again.
        page().pushEntryToHistory(HOME + "invoices");
        recreate();
        assertEquals(HOME + "invoices", web().getUrl());
        assertNotEquals(HOME, page().getLastLoadedUrl());
    }

    @Test
    public void theBridgeScriptRunsInTheSitesPagesOnly() throws Exception {
        start();
        // A page on another host gets no script. A page under HOME gets the asset bridge.js word
        // for word, read by a path relative to the module root where the tests run.
        finish("https://other.example/erp/");
        assertNull(page().getLastEvaluatedJavascript());
        finish(HOME + "invoices");
        assertEquals(Files.readString(Paths.get("src/main/assets/bridge.js")),
                page().getLastEvaluatedJavascript());
    }

    @Test
    public void linksOutsideTheErpOpenInAnotherApp() {
        start();
        WebViewClient client = page().getWebViewClient();
        // False lets the WebView load ERP pages itself.
        assertFalse(client.shouldOverrideUrlLoading(web(), request(HOME + "invoices", true)));
        // Each URL differs from HOME in scheme or host, so each one is handed to another app
        // through ACTION_VIEW and the WebView does not load it.
        for (String url : new String[] { "http://erp.ledgerdesk.example/erp/",
                "https://shop.erp.ledgerdesk.example/", "https://other.example/a" }) {
            assertTrue(client.shouldOverrideUrlLoading(web(), request(url, true)));
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals(url, sent.getDataString());
        }
        // With checkActivities(true), starting an intent that no activity resolves throws, which
        // reaches the app's no-app toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(web(), request("https://other.example/a", true));
        idle();
        assertEquals("No app on this phone can open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressAndOfflineScreen() {
        start();
        page().getWebChromeClient().onProgressChanged(web(), 40);
        assertEquals(40, ((ProgressBar) child(1)).getProgress());

        View offline = child(2);
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // An error on a subresource (isForMainFrame false) leaves the offline screen hidden. The
        // same error on the main frame shows it, and the third child gives the error description.
        page().getWebViewClient().onReceivedError(web(), request(HOME + "logo.png", false), error);
        assertEquals(View.GONE, offline.getVisibility());
        page().getWebViewClient().onReceivedError(web(), request(HOME, true), error);
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertTrue(((TextView) ((android.view.ViewGroup) offline).getChildAt(2)).getText()
                .toString().contains("net::ERR_NAME_NOT_RESOLVED"));

        // Try again hides the screen and reloads exactly once.
        button(offline, "Try again").performClick();
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(1, page().getReloadInvocations());
    }

    @Test
    public void backGoesThroughHistoryThenClosesOnTheSecondPress() {
        start();
        // While the WebView can go back, a press goes back in its history instead of counting
        // toward closing.
        page().setCanGoBack(true);
        pressBack();
        assertEquals(1, page().getGoBackInvocations());

        page().setCanGoBack(false);
        pressBack();
        // The press at 2500 ms does not close, so it starts a new wait instead. The press 1500 ms
        // after it closes the activity, so the window lies between 1500 and 2500 ms.
        assertEquals("Press back again to close", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        pressBack();
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        pressBack();
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Both halves of a press are sent, as a device sends them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backWithTheLockUpOnlyLeavesTheAppInTheBackground() {
        start();
        // The lock is shown directly. Two back presses then neither go back in the history nor
        // finish the activity.
        child(3).setVisibility(View.VISIBLE);
        page().setCanGoBack(true);
        pressBack();
        pressBack();
        assertEquals(0, page().getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(shadows = DownloadManagerTypes.class)
    public void downloadsAreQueuedWithTheSessionAndOpenedWhenDone() {
        start();
        CookieManager.getInstance().setCookie(HOME, "ffp_sid=abc");
        // The arguments are the URL, user agent, Content-Disposition, MIME type and length. The
        // file name report.pdf comes from the disposition, and the request carries the session
        // cookie and the given user agent.
        page().getDownloadListener().onDownloadStart(HOME + "files/7", "UA/1",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        idle();
        assertEquals("Downloading report.pdf…", ShadowToast.getTextOfLatestToast());
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        ShadowDownloadManager downloads = shadowOf(dm);
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request req = downloads.getRequest(0);
        ShadowDownloadManager.ShadowRequest r = shadowOf(req);
        assertTrue(r.getRequestHeaders().toString().contains("Cookie ffp_sid=abc"));
        assertTrue(r.getRequestHeaders().toString().contains("User-Agent UA/1"));
        assertEquals("application/pdf", r.getMimeType());
        assertEquals("report.pdf", r.getTitle());
        assertEquals("FinFlow PRIME ERP", r.getDescription());
        assertTrue(r.getDestination().toString().endsWith("Download/report.pdf"));

        // An http URL with no disposition or type gets the can't-save toast instead.
        page().getDownloadListener().onDownloadStart("http://erp.ledgerdesk.example/f", "UA/1",
                null, null, 1);
        idle();
        assertEquals("This file can't be saved from the app.", ShadowToast.getTextOfLatestToast());

        // Id 0 is the queued request. Marking it successful and sending its completion broadcast
        // opens the file by its MIME type.
        r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        landed(0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // When no app can view the file, a saved toast shows. An unknown id such as 99 gives the
        // failure toast.
        landed(0);
        assertEquals("Saved to Downloads.", ShadowToast.getTextOfLatestToast());
        landed(99);
        assertEquals("The download failed. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    private void landed(long id) {
        // Imitates the broadcast DownloadManager sends when the download with that id ends.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    @Test
    public void popUpsAreDownloadedOrOpenedOutsideAndDestroyed() {
        start();
        WebView ours = popUp();
        // The first pop-up starts blank and then goes to an ERP file. The file is queued as a
        // download and the pop-up is destroyed.
        shadowOf(ours).getWebViewClient().onPageStarted(ours, "about:blank", null);
        shadowOf(ours).getWebViewClient().shouldOverrideUrlLoading(ours,
                request(HOME + "files/report.pdf", true));
        idle();
        assertEquals(1, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
        assertTrue(shadowOf(ours).wasDestroyCalled());

        WebView theirs = popUp();
        // A pop-up that starts on another site is opened in another app and destroyed.
        shadowOf(theirs).getWebViewClient().onPageStarted(theirs, "https://other.example/x", null);
        idle();
        assertEquals("https://other.example/x",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(theirs).wasDestroyCalled());
    }

    private WebView popUp() {
        // The transport rides in msg.obj. onCreateWindow must put the new WebView into it and
        // return true for the pop-up to exist.
        WebView.WebViewTransport transport = web().new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(page().getWebChromeClient().onCreateWindow(web(), false, true, msg));
        return transport.getWebView();
    }

    @Test
    public void fileUploadOffersTheCameraForImagesAndReturnsThePick() throws Exception {
        start();
        AtomicReference<Uri[]> got = new AtomicReference<>();
        ValueCallback<Uri[]> callback = got::set;

        // For a PDF, the chooser has no camera intent, and the picked Uri is passed to the
        // callback.
        choose(callback, "application/pdf");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        Uri picked = Uri.parse("content://docs/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] { picked }, got.get());

        choose(callback, "image/*");
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // For images, the camera intent writes to a content Uri of the app's file authority, and
        // the file lies under camera/ in the cache.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertEquals("com.pelnero.erp.files", photo.getAuthority());
        File taken = new File(activity.getCacheDir(), "camera/" + photo.getLastPathSegment());
        // Once the photo file has content, the photo's Uri is returned even though the result also
        // carries a picked Uri.
        Files.write(taken.toPath(), new byte[] { 1, 2, 3 });
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] { photo }, got.get());

        choose(callback, "image/*");
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancel gives the callback null. A WebView opens no further file chooser until the
        // callback gets a value.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(got.get());
    }

    private void choose(ValueCallback<Uri[]> callback, String type) {
        // Returning true means the app took the callback and must answer it.
        assertTrue(page().getWebChromeClient().onShowFileChooser(web(), callback,
                new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return new String[] { type }; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() {
                        return new Intent(Intent.ACTION_GET_CONTENT).setType(type);
                    }
                }));
    }
}
