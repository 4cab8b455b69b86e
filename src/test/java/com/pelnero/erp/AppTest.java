package com.pelnero.erp;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;

import com.pelnero.erp.stubs.ErpServer;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as Android does and reaches its views, clients and bridge. The app's own
 * classes are instrumented, so that their System.currentTimeMillis follows the test clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pelnero.erp")
public abstract class AppTest {

    static final String HOME = "https://erp.ledgerdesk.example/erp/";
    static final String LOGIN = "https://erp.ledgerdesk.example/login";

    /**
     * The test clock starts at 1970; a device's is at a real date. The update check that each
     * start may send reaches the ERP server's stand-in.
     */
    @Before
    public void device() throws Exception {
        SystemClock.setCurrentTimeMillis(1_800_000_000_000L);
        ErpServer.answer(404, "");
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;

    MainActivity start() {
        return started(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Saves the running activity's state and starts a new one from it. */
    MainActivity recreate() {
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        return started(Robolectric.buildActivity(MainActivity.class).setup(saved));
    }

    private MainActivity started(ActivityController<MainActivity> c) {
        controller = c;
        activity = c.get();
        return activity;
    }

    /** The root frame's children: 0 the WebView, 1 the bar, 2 the offline screen, 3 the lock. */
    View child(int index) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0))
                .getChildAt(index);
    }

    WebView web() {
        return (WebView) child(0);
    }

    ShadowWebView page() {
        return shadowOf(web());
    }

    /** Calls a FinFlowApp method as the page does. */
    Object bridge(String name, Object... args) throws Exception {
        Object bridge = page().getJavascriptInterface("FinFlowApp");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A page of the given address finishing its load in the main WebView. */
    void finish(String url) {
        page().getWebViewClient().onPageStarted(web(), url, null);
        page().getWebViewClient().onPageFinished(web(), url);
        idle();
    }

    static Button button(View box, String label) {
        ViewGroup group = (ViewGroup) box;
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof Button && label.contentEquals(((Button) v).getText())) return (Button) v;
        }
        throw new AssertionError("no button " + label);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
