/*
 * Drives fingerprint sign-in in MainActivity from end to end. The setup installs an in-memory
 * AndroidKeyStore provider and a biometric manager that reports strong-biometric support. Each
 * test then signs in through the page bridge, answers the offer dialog and passes the biometric
 * prompt, and reads dialogs, toasts and the prompt session from Robolectric shadows after the main
 * looper idles. Two things stay in place after the first activity: the key the app keeps under
 * alias ffp_signin and the CookieManager cookies. Later start() calls build new activities that
 * read both.
 */
package com.pelnero.erp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;

import com.pelnero.erp.stubs.AndroidKeyStoreProvider;
import com.pelnero.erp.stubs.CryptoBiometricPrompt;

import java.security.KeyStore;
import java.security.Security;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = CryptoBiometricPrompt.class)
public class FingerprintTest extends AppTest {

    @Before
    public void fingerprintHardware() {
        // Security.addProvider does nothing when a provider of that name is already installed, so
        // the old one is removed first; each test then gets a fresh, empty key map.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        // With these two settings the app's capability check sees a device that can authenticate
        // with a strong biometric.
        ShadowBiometricManager biometrics = Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    /** Signs in on the sign-in page and lands on the next page; returns the offer, if any. */
    private AlertDialog signIn(String from, String to, String email, String password)
            throws Exception {
        // Without the reset, getLatestAlertDialog could return a dialog left from an earlier
        // sign-in, and the assertNull checks in the callers would fail.
        ShadowAlertDialog.reset();
        finish(from);
        // The bridge call is made while the from page is current, and the offer is decided when
        // the to page finishes. For example, LOGIN then HOME gives an offer.
        bridge("rememberSignIn", email, password);
        finish(to);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void touchSensor() {
        // Ends the open prompt session as a successful touch; idle then runs what the app posted
        // in reply.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
    }

    private void turnOn(String email, String password) throws Exception {
        signIn(LOGIN, HOME, email, password).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        idle();
        touchSensor();
    }

    @Test
    public void theOfferAfterASignInTurnsFingerprintSignInOn() throws Exception {
        start();
        AlertDialog offer = signIn(LOGIN, HOME, "ann@example.com", "s3cret");
        assertEquals("Sign in with your fingerprint?", shadowOf(offer).getTitle());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        touchSensor();
        assertEquals("Fingerprint sign-in is on.", ShadowToast.getTextOfLatestToast());
        // The test expects the bridge to report fingerprint sign-in only once a sign-in page is
        // loaded, so LOGIN is finished before asking.
        finish(LOGIN);
        assertEquals(true, bridge("hasFingerprintSignIn"));
    }

    @Test
    public void noOfferAfterDontAskAgainOrFromOtherPages() throws Exception {
        start();
        // Each destination differs from HOME, so a sign-in that lands there shows no offer.
        for (String path : new String[] { "admin/users", "change-password", "forgot", "reset/1" }) {
            assertNull(path, signIn(LOGIN, "https://erp.ledgerdesk.example/" + path, "a", "b"));
        }
        // Starting from HOME, which is not the sign-in page, gives no offer even though the next
        // page is under HOME.
        assertNull(signIn(HOME, HOME + "invoices", "a", "b"));

        // The neutral button declines for good: the next LOGIN to HOME sign-in shows no offer.
        signIn(LOGIN, HOME, "a", "b").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertNull(signIn(LOGIN, HOME, "a", "b"));
    }

    @Test
    public void fingerprintSignInFillsTheSignInFormUntilItFails() throws Exception {
        start();
        // The quote and backslash in the password test escaping. pa"ss\word must reach the page as
        // the JavaScript literal "pa\"ss\\word".
        turnOn("ann@example.com", "pa\"ss\\word");
        assertEquals(false, bridge("hasFingerprintSignIn"));
        finish(LOGIN);
        assertEquals(true, bridge("hasFingerprintSignIn"));

        bridge("fingerprintSignIn");
        touchSensor();
        assertEquals("window.__ffpFill(\"ann@example.com\",\"pa\\\"ss\\\\word\")",
                page().getLastEvaluatedJavascript());

        // The page reports that the filled form failed; the stored sign-in is dropped and the
        // bridge no longer offers it.
        bridge("fingerprintSignInFailed");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Fingerprint sign-in was turned off"));
        assertEquals(false, bridge("hasFingerprintSignIn"));
    }

    @Test
    public void theLockAsksForTheFingerprintOnStartAndAfterFiveMinutesAway() throws Exception {
        start();
        turnOn("ann@example.com", "s3cret");
        CookieManager.getInstance().setCookie(HOME, "ffp_sid=abc");
        // A second start() with a session cookie and a stored sign-in shows the lock at once.
        start();
        View lock = child(3);
        assertEquals(View.VISIBLE, lock.getVisibility());
        // Cancelling the prompt does not unlock; only a successful touch hides the lock.
        ShadowBiometricPrompt.cancelCurrentSession();
        idle();
        assertEquals(View.VISIBLE, lock.getVisibility());
        button(lock, "Unlock").performClick();
        touchSensor();
        assertEquals(View.GONE, lock.getVisibility());

        controller.pause();
        // Four minutes in the background keeps the app unlocked. Five minutes and one millisecond
        // locks it again, so the limit lies between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        controller.resume();
        assertEquals(View.GONE, lock.getVisibility());
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusMillis(1));
        controller.resume();
        assertEquals(View.VISIBLE, lock.getVisibility());

        // Loading another page first shows that Sign out itself loads HOME, clears the cookies and
        // hides the lock.
        web().loadUrl(HOME + "reports");
        button(lock, "Sign out").performClick();
        assertEquals(View.GONE, lock.getVisibility());
        assertNull(CookieManager.getInstance().getCookie(HOME));
        assertEquals(HOME, page().getLastLoadedUrl());
        // A WebView's clearHistory keeps the current entry, so it waits for the start page.
        assertFalse(page().wasClearHistoryCalled());
        finish(HOME);
        assertTrue(page().wasClearHistoryCalled());
    }

    @Test
    public void theLockSignsOutWhenTheStoredSignInIsGone() throws Exception {
        start();
        turnOn("ann@example.com", "s3cret");
        CookieManager.getInstance().setCookie(HOME, "ffp_sid=abc");
        // A KeyStore must be loaded before use; deleting ffp_signin here also removes it from the
        // provider that the app reads.
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        keys.deleteEntry("ffp_signin");
        start();
        // With the key gone, the lock can't unlock, so the app hides it, clears the session cookie
        // and asks for the password.
        idle();
        assertEquals(View.GONE, child(3).getVisibility());
        assertNull(CookieManager.getInstance().getCookie(HOME));
        assertEquals("Sign in with your password.", ShadowToast.getTextOfLatestToast());
    }
}
