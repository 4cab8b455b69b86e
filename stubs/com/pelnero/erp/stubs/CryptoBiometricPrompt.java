/*
 * Stand-in for the device's biometric prompt: Robolectric's ShadowBiometricPrompt, driven the same
 * way (authenticateCurrentSessionSuccessfully, cancelCurrentSession, ...), except that a
 * successful scan hands the callback the CryptoObject that authenticate() was given.
 */
package com.pelnero.erp.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Wraps the caller's callback so that errors, failures and help pass straight through, while
 * success rebuilds the result around the given CryptoObject, keeping the shadow's authentication
 * type.
 */
@Implements(BiometricPrompt.class)
public class CryptoBiometricPrompt extends ShadowBiometricPrompt {

    @Implementation
    @Override
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
                                Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        super.authenticate(crypto, cancel, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(
                        crypto, result.getAuthenticationType()));
            }

            @Override
            public void onAuthenticationError(int code, CharSequence text) {
                callback.onAuthenticationError(code, text);
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationHelp(int code, CharSequence text) {
                callback.onAuthenticationHelp(code, text);
            }
        });
    }
}
