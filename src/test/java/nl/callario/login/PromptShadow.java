/*
 * Replaces Robolectric's BiometricPrompt shadow so that a successful authentication returns the
 * app's own CryptoObject. authenticate keeps the normal shadow behaviour and records the crypto
 * object, executor and callback in static fields. succeed later replays a success through that
 * executor. succeed must follow an authenticate call, and because the fields are static, the last
 * prompt wins.
 */
package nl.callario.login;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Robolectric's prompt geeft bij succes geen CryptoObject terug; deze geeft, zoals het
 * platform, het CryptoObject terug dat de app aan authenticate gaf.
 */
@Implements(BiometricPrompt.class)
public class PromptShadow extends ShadowBiometricPrompt {
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    @Override
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
                                Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        super.authenticate(crypto, cancel, executor, callback);
        PromptShadow.crypto = crypto;
        PromptShadow.executor = executor;
        PromptShadow.callback = callback;
    }

    /** De gebruiker legt de juiste vinger op de sensor. */
    public static void succeed() {
        // Copied to a local so the posted runnable uses the crypto object that was current when
        // succeed was called.
        BiometricPrompt.CryptoObject c = crypto;
        executor.execute(() ->
                callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(c, 2)));
    }
}
