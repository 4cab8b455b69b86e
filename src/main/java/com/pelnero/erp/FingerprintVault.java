/*
 * Stores an email and password encrypted under an AES-GCM keystore key that needs a biometric
 * unlock, and returns them after a later prompt. save makes a fresh key and initialises an
 * encrypting cipher. Only after the prompt succeeds does it seal a JSON of the credentials and
 * write the IV and ciphertext to private preferences. open rebuilds a decrypting cipher from the
 * stored IV and reads them back the same way. Both go through prompt, which hands the unlocked
 * cipher to a callback on the main executor. In open, errors outside the prompt call clear, so the
 * user falls back to a password.
 */
package com.pelnero.erp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Optional fingerprint sign-in. Email and password are encrypted with a key
 * held in the Android keystore (which allows no use without the fingerprint).
 * The key is invalidated when fingerprints change and deleted by clear().
 */
final class FingerprintVault {

    interface Done { void run(); }
    interface Opened { void run(String email, String password); }
    /**
     * Receives null when the user cancels or taps the password button, so callers can stay silent;
     * otherwise it receives a message to show.
     */
    interface Failed { void run(String message); }

    private static final String KEY = "ffp_signin";

    private final Activity activity;
    private final SharedPreferences prefs;

    FingerprintVault(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("ffp_vault", Context.MODE_PRIVATE);
    }

    /**
     * The check differs by API level: from R only strong biometrics count, Q uses the no-argument
     * canAuthenticate, and older versions need both fingerprint hardware and an enrolled
     * fingerprint.
     */
    boolean available() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager bm = activity.getSystemService(BiometricManager.class);
            return bm != null && bm.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    == BiometricManager.BIOMETRIC_SUCCESS;
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            BiometricManager bm = activity.getSystemService(BiometricManager.class);
            return bm != null
                    && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        }
        FingerprintManager fm = activity.getSystemService(FingerprintManager.class);
        return fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
    }

    /**
     * Only the ciphertext entry counts: save writes it and clear removes it.
     */
    boolean enabled() {
        return prefs.contains("data");
    }

    /**
     * clear leaves this flag in place; only a successful save removes it.
     */
    boolean declined() {
        return prefs.getBoolean("declined", false);
    }

    void decline() {
        prefs.edit().putBoolean("declined", true).apply();
    }

    void clear() {
        prefs.edit().remove("iv").remove("data").apply();
        try {
            KeyStore ks = keyStore();
            if (ks.containsAlias(KEY)) {
                ks.deleteEntry(KEY);
            }
        } catch (Exception ignored) {
            // best effort
        }
    }

    /** Encrypts the credentials, then asks for a fingerprint to keep them. */
    void save(String email, String password, Done done, Failed failed) {
        try {
            // The cipher is initialised before the prompt because the key needs user
            // authentication, and the prompt authorises this exact cipher instance, so doFinal can
            // run only inside the success callback.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // newKey deletes any existing key first, so turning the feature on again replaces the
            // old key along with the data it protected.
            cipher.init(Cipher.ENCRYPT_MODE, newKey());
            prompt("Turn on fingerprint sign-in", "Touch the fingerprint sensor to confirm",
                    cipher, unlocked -> {
                try {
                    byte[] data = unlocked.doFinal(new JSONObject()
                            .put("email", email)
                            .put("password", password)
                            .toString().getBytes(StandardCharsets.UTF_8));
                    // GCM initialised without parameters picks its own IV, so it is read from the
                    // cipher after encryption and stored beside the ciphertext for open to reuse.
                    prefs.edit()
                            .putString("iv", b64(unlocked.getIV()))
                            .putString("data", b64(data))
                            .remove("declined")
                            .apply();
                    done.run();
                } catch (Exception e) {
                    failed.run("Fingerprint sign-in could not be turned on.");
                }
            }, failed);
        } catch (Exception e) {
            failed.run("Fingerprint sign-in could not be turned on.");
        }
    }

    /** Asks for a fingerprint, then hands back the stored credentials. */
    void open(String title, Opened opened, Failed failed) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A missing key means the stored data can no longer be read, so everything is cleared
            // rather than left half-present.
            SecretKey key = (SecretKey) keyStore().getKey(KEY, null);
            if (key == null) {
                clear();
                failed.run("Sign in with your password.");
                return;
            }
            // The IV saved by save is given back with a 128-bit tag length so the same GCM
            // settings decrypt the data.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(
                    128, unb64(prefs.getString("iv", ""))));
            prompt(title, "Use your fingerprint", cipher, unlocked -> {
                try {
                    JSONObject o = new JSONObject(new String(
                            unlocked.doFinal(unb64(prefs.getString("data", ""))),
                            StandardCharsets.UTF_8));
                    opened.run(o.getString("email"), o.getString("password"));
                } catch (Exception e) {
                    // A decryption or JSON failure means the stored entry is unusable, so it is
                    // dropped.
                    clear();
                    failed.run("Sign in with your password.");
                }
            }, failed);
        } catch (KeyPermanentlyInvalidatedException e) {
            clear();
            failed.run("The phone's fingerprints changed."
                    + " Sign in with your password to turn fingerprint sign-in on again.");
        } catch (Exception e) {
            clear();
            failed.run("Sign in with your password.");
        }
    }

    private interface WithCipher { void run(Cipher cipher); }

    /**
     * Cancellation and the password button reach failed with null, other errors pass the system
     * text, and success passes the cipher carried back in the result.
     */
    private void prompt(String title, String subtitle, Cipher cipher, WithCipher ok,
                        Failed failed) {
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButton("Use password", activity.getMainExecutor(),
                        (d, w) -> failed.run(null));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and later this skips the extra confirm tap after a passive biometric match.
            builder.setConfirmationRequired(false);
        }
        builder.build().authenticate(new BiometricPrompt.CryptoObject(cipher),
                new CancellationSignal(), activity.getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(
                            BiometricPrompt.AuthenticationResult result) {
                        ok.run(result.getCryptoObject().getCipher());
                    }

                    @Override
                    public void onAuthenticationError(int code, CharSequence text) {
                        // Both user cancellation and system cancellation are treated as silent.
                        boolean cancelled = code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED;
                        failed.run(cancelled ? null : String.valueOf(text));
                    }
                });
    }

    /**
     * Creates an AES key in AndroidKeyStore limited to GCM without padding. It needs user
     * authentication and is invalidated when new biometrics are enrolled.
     */
    private SecretKey newKey() throws Exception {
        KeyStore ks = keyStore();
        if (ks.containsAlias(KEY)) {
            ks.deleteEntry(KEY);
        }
        KeyGenerator gen = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder(KEY,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .build());
        return gen.generateKey();
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // A keystore must be loaded before use, and AndroidKeyStore takes no input stream.
        ks.load(null);
        return ks;
    }

    /**
     * NO_WRAP keeps each stored value on one line, and unb64 must decode with the same flag.
     */
    private static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static byte[] unb64(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
