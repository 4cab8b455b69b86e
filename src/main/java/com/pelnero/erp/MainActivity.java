/*
 * Hosts the ERP inside one WebView and adds native features for it: printing, barcode scanning,
 * downloads, file upload with an optional camera capture, and a fingerprint lock and sign-in. The
 * page reaches the native side through the Bridge object, and bridgeJs is injected after each of
 * the site's own pages finishes loading. Client keeps currentUrl current, and the sign-in bridge
 * calls check it before they act. Typed credentials wait in pendingEmail and pendingPassword until
 * the next page of the site finishes, where offerFingerprint uses them once. The file chooser, the
 * storage permission and the camera each hold a pending value in a field until the matching result
 * callback answers and clears it.
 */
package com.pelnero.erp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * The whole app: a WebView onto the ERP with a small native bridge for printing, barcode
 * scanning, downloads, file uploads and fingerprint sign-in. Only our own site is loaded inside
 * it; every other link is handed to another app.
 */
public class MainActivity extends Activity {

    /**
     * Used as the background of both the root frame and the lock screen.
     */
    private static final int NAVY = 0xFF06142B;

    /** The app version the page and the user agent see. */
    private static final String VERSION = BuildConfig.VERSION_NAME;

    /** The address of the page in the main WebView. */
    private volatile String currentUrl = "";

    /** Request code for the file chooser. */
    private static final int REQ_FILE = 1;
    /** The legacy write permission, only ever asked for on Android 9 and below. */
    private static final int REQ_STORAGE = 2;

    /** The ERP's start page. */
    private static final Uri HOME = Uri.parse(
            "https://erp.ledgerdesk.example/erp/");

    /** The script injected into each of our pages once it has loaded. See onPageFinished. */
    private String bridgeJs;

    /** Holds the credentials typed on the sign-in page until the next page shows they worked. */
    private String pendingEmail;
    /**
     * Always set and cleared together with pendingEmail; offerFingerprint tests only pendingEmail,
     * so the two must not be set apart.
     */
    private String pendingPassword;

    /**
     * Created in onCreate before the first page loads; the lock, the sign-in offer, the
     * fingerprint fill and clearing after a failed sign-in all go through it.
     */
    private FingerprintVault vault;

    /** Keeps the off-screen page being printed alive until printing ends. */
    private WebView printPage;

    /** Set by a sign-out from the lock; the next finished page clears the history behind it. */
    private boolean clearHistoryOnLoad;

    /**
     * The one main WebView; the bridge, downloads, printing notices and the lock all act on it,
     * and onDestroy detaches and destroys it.
     */
    private WebView web;
    /**
     * Children are stacked in the order they are added in onCreate: web, then the progress bar,
     * then the offline screen, then the lock on top of all.
     */
    private FrameLayout root;
    private ProgressBar bar;
    /**
     * Hidden until a main-frame load fails; Try again hides it and reloads.
     */
    private View offline;
    private TextView offlineText;
    private View lock;

    /** Back twice within this window to leave the app from the first page. */
    private long backAt;
    /** When the user last left the app — to decide whether to ask for the fingerprint again. */
    private long pausedAt;
    /**
     * 5 × 60,000 = 300,000 ms. onResume uses a strict greater-than, so an absence of exactly five
     * minutes does not lock.
     */
    private static final long LOCK_AFTER_MS = 5 * 60_000;

    /**
     * At most one chooser is pending: onShowFileChooser answers an older one with null before
     * storing the new one, and onActivityResult answers and clears it.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * A content URI for cameraFile; it is returned as the picked file only when the capture wrote
     * data to that file.
     */
    private Uri cameraUri;
    /** The capture target behind {@link #cameraUri} — kept to check whether the camera wrote to it. */
    private File cameraFile;

    /** The download waiting on the storage permission. */
    private String[] pendingDownload;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // The vault and the script must exist before the WebView gets its first page, because
        // onPageFinished injects bridgeJs and offerFingerprint consults the vault; if the asset
        // cannot be read, bridgeJs is an empty string.
        vault = new FingerprintVault(this);
        bridgeJs = readAsset("bridge.js");

        root = new FrameLayout(this);
        root.setBackgroundColor(NAVY);

        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // A horizontal bar with maximum 100 takes onProgressChanged's 0–100 value directly; it is
        // 3 dp tall and pinned to the top.
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFFFFC046));
        bar.setProgressBackgroundTintList(
                android.content.res.ColorStateList.valueOf(Color.TRANSPARENT));
        root.addView(bar, new FrameLayout.LayoutParams(MATCH_PARENT, dp(3), Gravity.TOP));

        // Added after the bar, so when shown the offline screen hides both the page and the
        // progress bar.
        offline = buildOffline();
        root.addView(offline, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Added last, so the lock covers everything beneath it, including the offline screen.
        lock = buildLock();
        root.addView(lock, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        setContentView(root);
        edgeToEdge();
        // Runs before restoreState or loadUrl below, so the first page already has the clients,
        // the bridge and the changed user agent.
        setUpWebView();

        // A download finishing never takes focus, so we have to be told.
        var landed = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 the receiver is registered with an explicit export flag; older releases have
        // no such parameter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadDone, landed, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(downloadDone, landed);
        }

        // After recreation the saved history comes back and nothing new is loaded; the start page
        // is loaded only on a fresh start.
        if (saved != null) web.restoreState(saved);
        else web.loadUrl(HOME.toString());

        // A returning user with a vault is asked first, before anything of the ERP is seen.
        if (vault.enabled() && signedIn()) showLock();

        // Runs on every create; the six-hour gate inside decides whether anything is sent.
        checkForUpdate();
    }

    /**
     * At most once every six hours, asks the server whether a newer build exists and, if it does,
     * offers it. The user downloads and installs it themselves.
     */
    private void checkForUpdate() {
        var prefs = getSharedPreferences("ffp_app", MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // 6 × 60 × 60 × 1000 = 21,600,000 ms. With no saved stamp the default is 0, so the first
        // launch always checks.
        if (now - prefs.getLong("updateCheck", 0) < 6 * 60 * 60 * 1000) return;

        // The request runs on a plain background thread, and only the dialog is posted back to the
        // UI thread.
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection)
                        new URL("https://erp.ledgerdesk.example/static/app/android.json").openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                // A non-200 answer returns before the stamp is saved, so the next launch tries
                // again.
                if (c.getResponseCode() != 200) return;
                var m = new JSONObject(read(c.getInputStream()));
                // The stamp is written as soon as the JSON parses, before the version compare, so
                // a check that finds nothing newer still waits six hours.
                prefs.edit().putLong("updateCheck", now).apply();
                if (m.optInt("versionCode") <= BuildConfig.VERSION_CODE) return;
                // optString yields an empty string for a missing url, which fails this test, so no
                // offer is made without an https link.
                if (!m.optString("url").startsWith("https://")) return;
                runOnUiThread(() -> showUpdate(m));
            } catch (Exception ignored) {
            } finally { if (c != null) c.disconnect(); }
        }).start();
    }

    private void showUpdate(JSONObject m) {
        // The response can arrive after the user has left; no dialog is built for an activity that
        // is going away.
        if (isFinishing()) return;
        // Empty notes leave out the extra blank lines from the message.
        var notes = m.optString("notes");
        new AlertDialog.Builder(this)
                .setTitle("Update available")
                .setMessage("Version " + m.optString("versionName") + " of FinFlow PRIME "
                        + "ERP is ready." + (notes.isEmpty() ? "" : "\n\n" + notes)
                        + "\n\nDownload it, then open the file to install it over this version. "
                        + "Your sign-in stays as it is.")
                .setPositiveButton("Download", (d, w) ->
                        openOutside(Uri.parse(m.optString("url"))))
                .setNegativeButton("Later", null)
                .show();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        WebSettings s = web.getSettings();
        // JavaScript must be on for the injected bridge script and for the window.FinFlowApp
        // calls.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setAllowFileAccess(false);
        // With multiple windows supported, window.open goes to Chrome.onCreateWindow instead of
        // replacing the current page.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        // Adds an app marker carrying VERSION to the stock user agent; downloads started from
        // pop-ups reuse this same string.
        s.setUserAgentString(s.getUserAgentString() + " PelneRoApp/" + VERSION);

        // The session is this cookie. Keep it, and keep it first-party only.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        // Registered before the first load; the page reaches it as window.FinFlowApp, and only the
        // @JavascriptInterface methods are visible.
        web.addJavascriptInterface(new Bridge(), "FinFlowApp");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());

        // Downloads go through download(), which passes the session cookie on.
        web.setDownloadListener((url, userAgent, disposition, mime, length) ->
                download(url, userAgent, disposition, mime));
    }

    /** Whether a URI is on our own site. */
    private boolean ours(Uri uri) {
        // https only, and the host must equal the ERP host exactly, ignoring case. For example,
        // http on the same host or any subdomain gives false.
        return uri != null
                && "https".equals(uri.getScheme())
                && "erp.ledgerdesk.example".equalsIgnoreCase(uri.getHost());
    }

    /** True only on the sign-in page. */
    private boolean onSignInPage() {
        // Before the first page starts, currentUrl is empty, parses with no scheme and gives
        // false. The path must be exactly "/login", so "/login/" gives false.
        Uri u = Uri.parse(currentUrl);
        return ours(u) && "/login".equals(u.getPath());
    }

    private void js(String script) {
        // evaluateJavascript must run on the UI thread, so scripts are posted there; this lets
        // background callers use it.
        runOnUiThread(() -> web.evaluateJavascript(script, null));
    }

    private boolean signedIn() {
        // Only the presence of the session cookie name is checked. A header such as "a=1;
        // ffp_sid=x" counts as signed in whether or not the server still accepts the session.
        String cookies = CookieManager.getInstance().getCookie("https://erp.ledgerdesk.example/");
        return cookies != null && cookies.contains("ffp_sid=");
    }

    // -- fingerprint ---------------------------------------------------------

    /**
     * Called after a page loads: if a sign-in is held and the page has moved past the sign-in
     * screen, offer to turn on fingerprint sign-in.
     */
    private void offerFingerprint(Uri u) {
        // Nothing is held unless rememberSignIn ran on the sign-in page since the last use.
        if (pendingEmail == null) return;
        String path = u.getPath() == null ? "" : u.getPath();
        // Still on the sign-in page: the sign-in has not gone through yet.
        if (path.equals("/login")) return;
        // The held values are copied and cleared before the remaining checks, so each typed
        // sign-in is used at most once, even when no offer is shown.
        String email = pendingEmail, password = pendingPassword;
        pendingEmail = pendingPassword = null;
        // Pages after which the offer is never made.
        boolean excluded = path.startsWith("/admin") || path.startsWith("/change-password")
                || path.startsWith("/forgot") || path.startsWith("/reset");
        // No offer is made after the listed pages, on a phone without fingerprint support, after
        // "Don't ask again", or when fingerprint sign-in is already on.
        if (excluded || !vault.available() || vault.declined() || vault.enabled()) return;

        // vault.save gets a success action and a failure action; a null failure message is
        // ignored.
        new AlertDialog.Builder(this)
                .setTitle("Sign in with your fingerprint?")
                .setMessage("Next time, sign in to FinFlow PRIME with your fingerprint instead of "
                        + "typing your password. Your password stays encrypted on this phone.")
                .setPositiveButton("Turn on", (d, w) -> vault.save(email, password,
                        () -> toast("Fingerprint sign-in is on."),
                        r -> { if (r != null) toast(r); }))
                .setNegativeButton("Not now", null)
                .setNeutralButton("Don't ask again", (d, w) -> vault.decline())
                .show();
    }

    /** Covers the app and asks for the fingerprint. */
    private void showLock() {
        // The cover goes up before the prompt, so the page stays hidden while the fingerprint is
        // asked for.
        lock.setVisibility(View.VISIBLE);
        unlock();
    }

    private void unlock() {
        // The credentials the vault hands back are not used here; success only lifts the cover.
        vault.open("Unlock FinFlow PRIME",
                (email, password) -> lock.setVisibility(View.GONE),
                r -> {
                    if (r != null) toast(r);
                    // Sign out only once the vault is gone; a failed attempt alone keeps the session.
                    if (!vault.enabled()) signOutFromLock();
                });
    }

    private void signOutFromLock() {
        // Removing every cookie drops the session, and flush writes the removal out at once; the
        // history is cleared once the start page has loaded, as clearHistory keeps the current
        // entry, so Back cannot return to a signed-in page.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        lock.setVisibility(View.GONE);
        clearHistoryOnLoad = true;
        web.loadUrl(HOME.toString());
    }

    // -- barcode scanning ----------------------------------------------------

    /**
     * Google Play services' code scanner. The value read is handed to the page; if the scanner
     * cannot start, the user is told why.
     */
    private void scan() {
        // The Task listeners run on the main thread, so the result can go straight to js().
        GmsBarcodeScanning.getClient(this)
                .startScan()
                .addOnSuccessListener(b -> {
                    String value = b.getRawValue();
                    // A code without a raw value is dropped, and the page is told nothing.
                    if (value == null) return;
                    // Hand the value to the page.
                    js("window.__ffpScanned && window.__ffpScanned(" + JSONObject.quote(value) + ")");
                })
                .addOnFailureListener(e -> toast("The scanner could not start. Make sure Google Play "
                        + "services is up to date."));
    }

    // -- printing ------------------------------------------------------------

    /**
     * Hands a page to Android's print service on A4, and tells the main page when printing is
     * over.
     */
    private void printView(WebView view, String name) {
        // A null or blank name falls back to the default title; otherwise it is trimmed, so "
        // Invoice " prints as "Invoice".
        if (name == null || name.trim().isEmpty()) name = "FinFlow PRIME ERP";
        else name = name.trim();
        // The inner adapter renders the given WebView, which is either the main page or
        // printHtml's off-screen page.
        final PrintDocumentAdapter inner = view.createPrintDocumentAdapter(name);

        // Forward everything; onFinish also cleans up.
        var adapter = new PrintDocumentAdapter() {
            // Each callback is passed straight to inner; only onFinish adds work after forwarding.
            @Override public void onStart() { inner.onStart(); }

            @Override
            public void onLayout(PrintAttributes oldA, PrintAttributes newA,
                                 CancellationSignal cancel, LayoutResultCallback cb, Bundle meta) {
                inner.onLayout(oldA, newA, cancel, cb, meta);
            }

            @Override
            public void onWrite(PageRange[] pages, android.os.ParcelFileDescriptor dest,
                                CancellationSignal cancel, WriteResultCallback cb) {
                inner.onWrite(pages, dest, cancel, cb);
            }

            @Override
            public void onFinish() {
                // The afterprint event always goes to the main page, even when an off-screen page
                // was printed, and it also fires when the user cancels printing.
                inner.onFinish();
                // Release the off-screen page, if one was printed, and destroy it.
                if (view != web) view.destroy();
                printPage = null;
                // Tell the page printing is over.
                web.evaluateJavascript("window.dispatchEvent(new Event('afterprint'))", null);
            }
        };

        // A4 is set as the starting media size for the print job.
        PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
        pm.print(name, adapter, new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .build());
    }

    // -- downloads -----------------------------------------------------------

    /**
     * Saves a file to the phone's Downloads folder through Android's download manager, passing on
     * the page's session cookie and user agent.
     */
    private void download(String url, String userAgent, String disposition, String mime) {
        // Only https links are handed to the download manager; anything else, including null, just
        // shows a toast.
        if (url == null || !url.startsWith("https://")) {
            toast("This file can't be saved from the app.");
            return;
        }
        // Only Android 9 and below need the legacy write permission for the Downloads folder.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The four arguments are kept and replayed by onRequestPermissionsResult; a second
            // download before the answer replaces the first.
            pendingDownload = new String[] { url, userAgent, disposition, mime };
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQ_STORAGE);
            return;
        }
        // The file name comes from the content disposition when there is one, then from the URL
        // and the MIME type.
        String name = URLUtil.guessFileName(url, disposition, mime);
        try {
            // Building the request or choosing the destination can throw; any failure becomes a
            // toast and nothing is queued.
            var req = new DownloadManager.Request(Uri.parse(url));
            // The download is made with the page's own session.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) req.addRequestHeader("Cookie", cookies);
            if (userAgent != null) req.addRequestHeader("User-Agent", userAgent);
            if (mime != null && !mime.isEmpty()) req.setMimeType(mime);
            req.setTitle(name);
            req.setDescription(getString(R.string.app_name));
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file goes into the public Downloads folder under the guessed name; the
            // completion broadcast is handled by downloadDone.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
            toast("Downloading " + name + "…");
        } catch (Exception e) {
            toast("The download could not start.");
        }
    }

    // -- file picker ---------------------------------------------------------

    /**
     * Whether the file input accepts images, so the camera may be offered beside the picker. An
     * input that names no types accepts anything.
     */
    private static boolean acceptsImages(String[] types) {
        if (types == null || types.length == 0) return true;
        for (String t : types) {
            String s = t == null ? "" : t.trim().toLowerCase();
            if (s.isEmpty() || s.equals("*/*") || s.startsWith("image")
                    || s.endsWith(".jpg") || s.endsWith(".jpeg") || s.endsWith(".png")) return true;
        }
        return false;
    }

    /**
     * A camera capture intent whose target is a file in our cache, shared with the camera app
     * through our FileProvider. Null if it cannot be set up.
     */
    private Intent cameraIntent() {
        // Sets cameraFile and cameraUri as a side effect; onActivityResult later reads them to see
        // whether the capture was used.
        try {
            File dir = new File(getCacheDir(), "camera");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // The millisecond stamp gives each capture its own file name in the cache.
            File out = new File(dir, "photo-" + System.currentTimeMillis() + ".jpg");
            cameraFile = out;
            // getUriForFile needs a FileProvider declared under this authority that covers the
            // cache folder; if it throws, the catch returns null and only the picker is shown.
            cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".files", out);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URI is also put on the clip data so the grant reaches the camera app.
            intent.setClipData(ClipData.newRawUri("photo", cameraUri));
            return intent;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Only the file chooser's result is handled here, and only while its callback is still
        // waiting.
        if (request == REQ_FILE && fileCallback != null) {
            Uri[] picked = null;
            if (result == Activity.RESULT_OK) {
                // A successful capture wins over anything else returned.
                if (cameraFile != null && cameraFile.length() > 0) {
                    picked = new Uri[] { cameraUri };
                } else if (data != null && data.getClipData() != null) {
                    var c = data.getClipData();
                    // With multiple selection the picker returns ClipData; every item becomes one
                    // URI.
                    picked = new Uri[c.getItemCount()];
                    for (int i = 0; i < c.getItemCount(); i++) picked[i] = c.getItemAt(i).getUri();
                } else if (data != null && data.getData() != null) {
                    picked = new Uri[] { data.getData() };
                }
            }
            // Forget the capture target either way.
            cameraFile = null;
            // A null array tells the WebView the choice was cancelled; the WebView waits for this
            // answer before a file input can open the chooser again.
            fileCallback.onReceiveValue(picked);
            fileCallback = null;
            return;
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] names, int[] granted) {
        // Only acts while a download is waiting; the value is cleared first, so a retry that asks
        // again stores a fresh one.
        if (request == REQ_STORAGE && pendingDownload != null) {
            String[] a = pendingDownload;
            pendingDownload = null;
            if (granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED) {
                download(a[0], a[1], a[2], a[3]);
            } else {
                toast("Allow storage access to save files to Downloads.");
            }
        }
    }

    // -- lock and offline screens ---------------------------------------------

    private View buildLock() {
        // Starts hidden; setClickable makes the cover take every touch, so nothing reaches the
        // page underneath.
        var box = centeredBox(NAVY);
        var title = text("FinFlow PRIME ERP", 22, Color.WHITE, true);
        var hint = text("Locked. Use your fingerprint to continue.", 15, 0xFFB8C6DD, false);
        var unlock = button("Unlock", true);
        unlock.setOnClickListener(v -> unlock());
        var out = button("Sign out", false);
        out.setOnClickListener(v -> signOutFromLock());
        box.addView(logo());
        box.addView(title);
        box.addView(hint);
        box.addView(unlock);
        box.addView(out);
        box.setVisibility(View.GONE);
        box.setClickable(true);
        return box;
    }

    /**
     * A vertical, centred column with 32 dp padding; the lock and offline screens share it.
     */
    private LinearLayout centeredBox(int background) {
        var box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(32), dp(32), dp(32), dp(32));
        box.setBackgroundColor(background);
        return box;
    }

    /**
     * A 120 × 120 dp logo with a 20 dp gap below it.
     */
    private ImageView logo() {
        var iv = new ImageView(this);
        iv.setImageResource(R.drawable.splash_logo);
        var lp = new LinearLayout.LayoutParams(dp(120), dp(120));
        lp.bottomMargin = dp(20);
        iv.setLayoutParams(lp);
        return iv;
    }

    private View buildOffline() {
        var box = centeredBox(0xFFF3F5F9);
        var title = text("You're offline", 22, 0xFF0B1B33, true);
        offlineText = text("Check your internet connection, then try again.", 15, 0xFF5A6478, false);
        var retry = button("Try again", true);
        // The screen is hidden before the reload; if the reload fails, onReceivedError shows it
        // again with the new error text.
        retry.setOnClickListener(v -> { offline.setVisibility(View.GONE); web.reload(); });
        box.addView(logo());
        box.addView(title);
        box.addView(offlineText);
        box.addView(retry);
        box.setVisibility(View.GONE);
        return box;
    }

    /**
     * The size is in sp, and the 14 dp bottom padding spaces out the stacked items.
     */
    private TextView text(String s, int sp, int color, boolean bold) {
        var t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, 0, 0, dp(14));
        return t;
    }

    /**
     * A primary button gets a diagonal gradient and white text, and a secondary one gets a
     * translucent fill with a 1 dp outline; both are fixed at 220 × 50 dp.
     */
    private Button button(String label, boolean primary) {
        var b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(16);
        b.setTextColor(primary ? Color.WHITE : 0xFFB8C6DD);
        var bg = new GradientDrawable();
        bg.setCornerRadius(dp(14));
        if (primary) {
            bg.setOrientation(GradientDrawable.Orientation.TL_BR);
            bg.setColors(new int[] { 0xFF1A8CFF, 0xFF00C2FF });
        } else {
            bg.setColor(0x14FFFFFF);
            bg.setStroke(dp(1), 0x33FFFFFF);
        }
        b.setBackground(bg);
        var lp = new LinearLayout.LayoutParams(dp(220), dp(50));
        lp.topMargin = dp(8);
        b.setLayoutParams(lp);
        return b;
    }

    // -- the WebViewClient ----------------------------------------------------

    private class Client extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri u = request.getUrl();
            // Returning false lets the WebView load the address itself; true cancels the load.
            if (ours(u)) return false;          // Our site — load it.
            openOutside(u);                     // Anything else — another app.
            return true;                        // And never in here.
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            // The address is recorded as the load starts, so bridge calls during loading are
            // judged by the new page.
            currentUrl = url;
            bar.setVisibility(View.VISIBLE);
        }

        /** Keeps currentUrl right when the page changes its address without a new load. */
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            currentUrl = url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Set again here because the final address can differ from the one seen at start, for
            // example after a redirect.
            currentUrl = url;
            bar.setVisibility(View.GONE);
            if (clearHistoryOnLoad) { clearHistoryOnLoad = false; view.clearHistory(); }
            // The bridge script runs on our own pages only.
            if (ours(Uri.parse(url))) {
                // The script is injected again after every finished load of one of the site's
                // pages, reloads included.
                view.evaluateJavascript(bridgeJs, null);
                // A held sign-in is judged by the page it lands on.
                offerFingerprint(Uri.parse(url));
            }
            // Cookies are flushed after every page, so a new session cookie reaches storage
            // quickly.
            CookieManager.getInstance().flush();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failed images, scripts or frames are ignored; only a failed page load brings up the
            // offline screen.
            if (!request.isForMainFrame()) return;
            offlineText.setText("Check your internet connection, then try again.\n\n("
                    + error.getDescription() + ")");
            offline.setVisibility(View.VISIBLE);
        }
    }

    // -- the WebChromeClient: progress, files and pop-ups ----------------------

    private class Chrome extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // The 0–100 value matches the bar's maximum set in onCreate.
            bar.setProgress(progress);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                         FileChooserParams params) {
            // An earlier chooser that was never answered gets null, so the WebView is not left
            // waiting for it.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = callback;

            // The picker intent is built from the input's accepted types.
            Intent pick = params.createIntent();
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                    params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);

            // The camera is offered beside the picker only where the input takes images.
            Intent camera = acceptsImages(params.getAcceptTypes()) ? cameraIntent() : null;
            // EXTRA_INITIAL_INTENTS lists the camera next to the picker apps in the same chooser.
            Intent chooser = Intent.createChooser(pick, "Choose a file");
            if (camera != null) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });

            try {
                startActivityForResult(chooser, REQ_FILE);
                return true;
            } catch (ActivityNotFoundException e) {
                // Returning false tells the WebView no chooser was shown, so the stored callback
                // is dropped unanswered.
                fileCallback = null;
                return false;
            }
        }

        /**
         * window.open lands here. The pop-up is never shown: the first real address it goes to is
         * downloaded if it is ours, or handed to another app if not, and the pop-up is destroyed.
         */
        @Override
        public boolean onCreateWindow(WebView parent, boolean dialog, boolean user,
                                      android.os.Message resultMsg) {
            // The pop-up is never added to any layout; it exists only to learn the first address
            // it is sent to.
            WebView popup = new WebView(MainActivity.this);
            popup.setWebViewClient(new WebViewClient() {

                /** Set once the pop-up's address has been acted on. */
                private boolean taken;

                private void take(WebView view, Uri uri) {
                    // Both shouldOverrideUrlLoading and onPageStarted can report the same address,
                    // and this flag makes only the first report count.
                    if (taken) return;
                    // about:blank is where a pop-up starts, not a link.
                    if (uri == null || "about".equals(uri.getScheme())) return;
                    taken = true;
                    if (ours(uri)) {
                        // A download from a pop-up has no content disposition or MIME type, so the
                        // file name is guessed from the URL alone; the main WebView's user agent
                        // is used.
                        download(uri.toString(), MainActivity.this.web.getSettings()
                                .getUserAgentString(), null, null);
                    } else {
                        openOutside(uri);
                    }
                    // The destroy is posted rather than done at once, so it runs after the current
                    // WebView callback has returned. It goes through the main WebView: the pop-up is
                    // never attached, and a view that is not attached holds its posts forever.
                    web.post(view::destroy);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    take(view, request.getUrl());
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) {
                    // The load is stopped at once, so the pop-up never fetches the page itself.
                    view.stopLoading();
                    take(view, Uri.parse(url));
                }
            });
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
            resultMsg.sendToTarget();
            return true;
        }
    }

    // -- the object the page talks to ----------------------------------------

    /** Exposed to the page as window.FinFlowApp. */
    private class Bridge {

        /**
         * Bridge methods run on a WebView background thread, which is why the ones that touch
         * views post to the UI thread; this one only returns a constant.
         */
        @JavascriptInterface
        public String appVersion() { return VERSION; }

        /** Prints the page on screen through Android's print service. */
        @JavascriptInterface
        public void print(String name) {
            // Prints the main WebView with the name the page passes; printView replaces a blank
            // name.
            runOnUiThread(() -> printView(web, name));
        }

        /**
         * Prints the given HTML rather than the page on screen. It is loaded into an off-screen
         * WebView with JavaScript off, addressed as our start page so relative links resolve.
         */
        @JavascriptInterface
        public void printHtml(String html, String name) {
            runOnUiThread(() -> {
                // printPage holds the only reference to this off-screen page until printView's
                // onFinish clears it.
                WebView page = new WebView(MainActivity.this);
                printPage = page;
                page.getSettings().setJavaScriptEnabled(false);
                page.setWebViewClient(new WebViewClient() {
                    // onPageFinished can fire more than once for one load, and this flag keeps the
                    // print from starting twice.
                    boolean printed;
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if (printed) return;
                        printed = true;
                        printView(view, name);
                    }
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        return true; // links in a page being printed go nowhere
                    }
                });
                // The start page is the base URL, so relative addresses in the HTML resolve
                // against the site; no history entry is added.
                page.loadDataWithBaseURL(HOME.toString(), html, "text/html", "UTF-8", null);
            });
        }

        /** Opens the barcode scanner; the value read goes to window.__ffpScanned. */
        @JavascriptInterface
        public void scan() {
            // Scanning has to start from the UI thread, so the call is posted there.
            runOnUiThread(MainActivity.this::scan);
        }

        /**
         * Holds the credentials typed on the sign-in page until the next page shows whether they
         * worked. Accepted from the sign-in page only.
         */
        @JavascriptInterface
        public void rememberSignIn(String email, String password) {
            // The check uses currentUrl, so calls from any other page are ignored; the values stay
            // held until the next page of the site finishes loading.
            if (!onSignInPage()) return;
            pendingEmail = email;
            pendingPassword = password;
        }

        /** Whether the login page should offer the "sign in with your fingerprint" button. */
        @JavascriptInterface
        public boolean hasFingerprintSignIn() {
            // Answered at once on the calling thread; currentUrl is volatile, so this thread sees
            // the UI thread's latest value.
            return onSignInPage() && vault.enabled() && vault.available();
        }

        /** Signs the user in without them ever seeing the password. */
        @JavascriptInterface
        public void fingerprintSignIn() {
            runOnUiThread(() -> {
                // Checked again on the UI thread, since the page or the vault may have changed
                // after the call was made.
                if (!onSignInPage() || !vault.enabled()) return;
                vault.open("Sign in to FinFlow PRIME",
                        (email, password) -> {
                            // Re-checked when the fingerprint completes: the user could move on
                            // while it is up.
                            if (!onSignInPage()) return;
                            // JSON-quoted, never string-built: a password may contain anything.
                            web.evaluateJavascript("window.__ffpFill("
                                    + JSONObject.quote(email) + "," + JSONObject.quote(password)
                                    + ")", null);
                        },
                        r -> toast(r));
            });
        }

        /** Called when the saved password no longer works. */
        @JavascriptInterface
        public void fingerprintSignInFailed() {
            runOnUiThread(() -> {
                // The vault is cleared before the toast, so hasFingerprintSignIn returns false
                // from then on.
                vault.clear();
                toast("Fingerprint sign-in was turned off because the saved password no longer "
                        + "works. Sign in with your password.");
            });
        }
    }

    // -- helpers -------------------------------------------------------------

    /** Opens a URL in whatever program actually handles it — never another WebView of ours. */
    private void openOutside(Uri uri) {
        // NEW_TASK opens the other app in a task of its own rather than on top of this one.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            toast("No app on this phone can open this link.");
        }
    }

    private void toast(String s) {
        // A null message is skipped, which lets failure callbacks pass their message straight
        // through; the toast is posted, so any thread may call this.
        if (s == null) return;
        runOnUiThread(() -> Toast.makeText(this, s, Toast.LENGTH_LONG).show());
    }

    /** Draws behind the system bars and pads the content clear of them and of the keyboard. */
    private void edgeToEdge() {
        // Below API 30 the window keeps its default fitting, and no insets are applied here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        getWindow().setDecorFitsSystemWindows(false);
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // The display cutout is counted with the bars, so content also stays clear of a notch.
            var bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            var ime = insets.getInsets(WindowInsets.Type.ime());
            // The keyboard, when it is up, is the larger of the two bottoms and wins.
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            // CONSUMED stops the children from applying the same insets a second time.
            return WindowInsets.CONSUMED;
        });
    }

    private int dp(int v) {
        // Rounded to whole pixels: at density 2.75, dp(3) = 8.25 → 8 and dp(14) = 38.5 → 39.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private String readAsset(String name) {
        // Any failure, such as a missing asset, gives an empty string, so onPageFinished then
        // injects an empty script.
        try (InputStream in = getAssets().open(name)) { return read(in); }
        catch (Exception e) { return ""; }
    }

    private static String read(InputStream in) throws IOException {
        var out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // The loop ends when read returns -1 at end of stream. The bytes are decoded only once
        // they are all read, so a character split across two buffers still decodes correctly.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    @Override
    public void onBackPressed() {
        // A locked app has nothing to go back to — and reaching the page behind it would defeat
        // the lock.
        if (lock.getVisibility() == View.VISIBLE) { moveTaskToBack(true); return; }
        // Hiding the offline screen does not use up the press; Back still goes on to the history
        // check.
        if (offline.getVisibility() == View.VISIBLE) offline.setVisibility(View.GONE);
        // Page history comes first, so the app is closed only from the first page.
        if (web.canGoBack()) { web.goBack(); return; }
        long now = System.currentTimeMillis();
        // backAt starts at 0, so the first press always shows the hint. A second press 1,500 ms
        // later closes the app; one 2,500 ms later only re-arms the window.
        if (now - backAt < 2000) { finish(); return; }
        backAt = now;
        Toast.makeText(this, "Press back again to close", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stored on every pause and read by onResume to measure the absence.
        pausedAt = System.currentTimeMillis();
        // Never lose the session cookie to a process death.
        CookieManager.getInstance().flush();
        // Pauses the WebView while the activity is not in front.
        web.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
        // Lock again after a long enough absence, unless the lock is already up.
        if (pausedAt > 0 && System.currentTimeMillis() - pausedAt > LOCK_AFTER_MS
                && vault.enabled() && signedIn() && lock.getVisibility() != View.VISIBLE) {
            showLock();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Pairs with restoreState in onCreate, which then skips loading the start page.
        web.saveState(out);
    }

    @Override
    protected void onDestroy() {
        // Exceptions from unregistering are ignored, and teardown goes on.
        try { unregisterReceiver(downloadDone); } catch (Exception ignored) {}
        if (web != null) {
            ((ViewGroup) web.getParent()).removeView(web);
            web.destroy();
        }
        super.onDestroy();
    }

    // -- downloads land here --------------------------------------------------

    /** Opening the file the download manager just wrote. */
    private final BroadcastReceiver downloadDone = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // The id is -1 when the extra is missing; getUriForDownloadedFile returns null for an
            // unknown id or an unsuccessful download.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadManager mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            Uri file = mgr.getUriForDownloadedFile(id);
            if (file == null) { toast("The download failed. Please try again."); return; }
            var open = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(file, mgr.getMimeTypeForDownloadedFile(id))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The file is opened in whatever app views its MIME type; if none does, the user is
            // told it is in Downloads.
            try { startActivity(open); }
            catch (ActivityNotFoundException e) { toast("Saved to Downloads."); }
        }
    };
}
