/*
 * Base class for the Robolectric tests. Before each test it installs SoftKeyStore and reports
 * strong biometrics. It offers helpers to start MainActivity with an optional link, to read and
 * press buttons in the latest dialog, and to poll for background work. The dialog helpers idle the
 * main looper first, so queued UI work has run before the dialog is inspected.
 */
package nl.callario.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

/** Gedeelde opzet: het Keystore en een telefoon met sterke biometrie, zoals een gebruiker die heeft. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PromptShadow.class)
public abstract class AppTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void phone() {
        SoftKeyStore.install();
        biometrics(true);
    }

    void biometrics(boolean strong) {
        // The shadow makes canAuthenticate report success or failure; tests pass false to act as a
        // phone without strong biometrics.
        ShadowBiometricManager bm = Shadow.extract(context.getSystemService(BiometricManager.class));
        bm.setCanAuthenticate(strong);
        bm.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    static MainActivity start(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Without a link the activity starts as it would from the launcher; with a link it gets
        // ACTION_VIEW and the parsed URI, as when a link is opened.
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        // setup drives the activity through create, start, resume and becoming visible before it
        // is returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when no dialog has been shown; the cast expects the latest dialog to be an
        // AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        TextView m = dialog().findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void confirm() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Wacht op werk van de io-thread en de main thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 1000 times with 10 ms sleeps, about ten seconds in total, and idles the
        // main looper each round so results posted from the io thread get handled.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On timeout the failure text includes the current dialog message, which shows what the
        // app displayed instead.
        assertTrue("dialoog: " + message(), done.getAsBoolean());
    }

    String text(int id, Object... args) {
        return context.getString(id, args);
    }
}
