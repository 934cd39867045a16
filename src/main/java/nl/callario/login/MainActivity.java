/*
 * The only screen: it links this device to a site and approves or denies logins with keys held in
 * the keystore. Links come from the scanner activity, from a QR code in a picked image or from a
 * VIEW intent, and all of them pass through handle. handle parses them with TblidUrl and then
 * branches to enrolment or login. Both paths build a Signature, unlock it with a strong-biometric
 * prompt, then sign and post on the single io thread and report back through the main handler.
 * Accounts is the shared store behind the list and behind the login lookup.
 */
package nl.callario.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.IOException;
import java.security.Signature;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private Accounts accounts;
    private ListView listView;
    private View emptyView;
    private TextView statusView;
    private View statusCard;
    private View accountsCard;

    /**
     * A single worker thread runs network requests one at a time and off the UI thread. It is shut
     * down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Every result from the io thread is posted here, so UI work and dialogs run on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            // Na onDestroy heeft de activity geen venster meer voor dialogen; een antwoord dat
            // dan nog binnenkomt, vervalt.
            if (!isDestroyed()) super.dispatchMessage(msg);
        }
    };

    /**
     * ScanActivity returns the scanned text in EXTRA_TEXT. A cancelled scan or a result without
     * data is ignored without a message.
     */
    private final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                            handle(result.getData().getStringExtra(Intent.EXTRA_TEXT));
                        }
                    });

    // QR-code uit een bestaande foto scannen (fallback zonder camera).
    private final ActivityResultLauncher<PickVisualMediaRequest> pickLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.PickVisualMedia(),
                    uri -> {
                        // A null uri means the picker was closed without a choice, so nothing
                        // happens.
                        if (uri != null) scanImage(uri);
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        accounts = new Accounts(this);
        listView = findViewById(R.id.accounts);
        emptyView = findViewById(R.id.empty);
        statusView = findViewById(R.id.status);
        statusCard = findViewById(R.id.status_card);
        accountsCard = findViewById(R.id.accounts_card);

        findViewById(R.id.help).setOnClickListener(v ->
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.help)
                        .setMessage(R.string.intro)
                        .setPositiveButton(android.R.string.ok, null)
                        .show());

        Button scan = findViewById(R.id.scan);
        scan.setOnClickListener(v -> scanLauncher.launch(
                new Intent(this, ScanActivity.class)));

        Button fromImage = findViewById(R.id.from_image);
        fromImage.setOnClickListener(v -> pickLauncher.launch(
                new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly
                                .INSTANCE)
                        .build()));

        // The tapped account is looked up by position in a fresh all() read. This relies on the
        // stored order still matching the list shown by refreshList.
        listView.setOnItemClickListener((parent, view, pos, id) ->
                confirmRemove(accounts.all().get(pos)));
        listView.setOnItemLongClickListener((parent, view, pos, id) -> {
            confirmRemove(accounts.all().get(pos));
            return true;
        });

        // A link that started the activity is handled only after the views and the store are set
        // up, because handle can read accounts and show dialogs.
        refreshList();
        checkBiometrics();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link delivered to the existing instance goes through the same checks as one that
        // started the activity.
        handleIntent(intent);
    }

    /** Leest een QR-code uit een afbeelding (foto). */
    private void scanImage(Uri uri) {
        InputImage image;
        try {
            // If the image can't be read, the message is shown as an error and no scan is
            // attempted.
            image = InputImage.fromFilePath(this, uri);
        } catch (IOException e) {
            error(e.getMessage());
            return;
        }
        BarcodeScanner scanner =
                BarcodeScanning.getClient(
                        new BarcodeScannerOptions
                                .Builder()
                                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                                .build());
        // Only QR codes are decoded. The first code that TblidUrl.parse accepts is handled and any
        // later ones are ignored. With no match, the error tells an image without a QR code apart
        // from one with only other QR codes. The scanner is closed when the task completes, after
        // success or failure.
        scanner.process(image)
                .addOnSuccessListener(codes -> {
                    for (Barcode b : codes) {
                        if (TblidUrl.parse(b.getRawValue()) != null) {
                            handle(b.getRawValue());
                            return;
                        }
                    }
                    error(getString(codes.isEmpty() ? R.string.no_qr_in_image
                            : R.string.not_tblid));
                })
                .addOnFailureListener(e -> error(e.getMessage()))
                .addOnCompleteListener(t -> scanner.close());
    }

    /** Een link die deze app opent (bijv. vanuit de browser). */
    private void handleIntent(Intent intent) {
        // Only VIEW intents that carry data are links. A launcher start, or an intent whose data
        // was already cleared, stops here.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())
                || intent.getData() == null) {
            return;
        }
        handle(intent.getDataString());
        // Clearing the data makes a later handleIntent call with the same intent return early, so
        // one link is not acted on twice.
        intent.setData(null); // eenmaal gebruiken
    }

    private void refreshList() {
        List<Account> list = accounts.all();
        listView.setAdapter(new ArrayAdapter<Account>(this, R.layout.item_account, list) {
            @Override
            public View getView(int pos, View cv, ViewGroup parent) {
                // Reuses the recycled row when one is given; otherwise it inflates a new one.
                View v = cv != null ? cv
                        : getLayoutInflater().inflate(R.layout.item_account, parent, false);
                Account a = getItem(pos);
                // Falls back to the login when the display name is null or empty. For example,
                // displayName "" and userLogin "user1" give the title "user1", the avatar "U" and
                // a subtitle of just the host, because name equals the login.
                String name = a.displayName != null && !a.displayName.isEmpty() ? a.displayName : a.userLogin;
                ((TextView) v.findViewById(R.id.avatar)).setText(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT));
                ((TextView) v.findViewById(R.id.title)).setText(name);
                ((TextView) v.findViewById(R.id.subtitle)).setText(name.equals(a.userLogin) ? a.host : a.userLogin + " · " + a.host);
                return v;
            }
        });
        emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        accountsCard.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
        // Met meer dan 4 accounts vult de lijstkaart de beschikbare hoogte, zodat
        // de lijst binnen de kaart scrollt (4 of minder = groeit met inhoud).
        ViewGroup.LayoutParams lp = accountsCard.getLayoutParams();
        lp.height = list.size() > 4 ? ViewGroup.LayoutParams.MATCH_PARENT
                : ViewGroup.LayoutParams.WRAP_CONTENT;
        accountsCard.setLayoutParams(lp);
    }

    /** Toont de status-kaart met de gegeven tekst, of verbergt hem als leeg. */
    private void status(String text) {
        statusView.setText(text);
        // Null or empty text hides the card. Callers clear the busy message with status("").
        statusCard.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Controleert of sterke biometrie beschikbaar is op dit apparaat. */
    private void checkBiometrics() {
        int can = BiometricManager.from(this).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG);
        // Only a warning is shown. Scanning and linking stay available.
        if (can != BiometricManager.BIOMETRIC_SUCCESS) {
            status(getString(R.string.no_biometrics));
        }
    }

    // --- Hoofdstromen -----------------------------------------------------

    private void handle(String url) {
        // When parse returns null, an error dialog is shown. Any type other than ENROLL is treated
        // as a login.
        TblidUrl u = TblidUrl.parse(url);
        if (u == null) {
            error(getString(R.string.not_tblid));
            return;
        }
        if (u.type == TblidUrl.Type.ENROLL) {
            confirmEnroll(u);
        } else {
            startLogin(u);
        }
    }

    // --- Koppelen ---------------------------------------------------------

    private void confirmEnroll(TblidUrl u) {
        // No key is created until the user confirms, so cancelling here leaves nothing to clean
        // up.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.enroll_title)
                .setMessage(getString(R.string.enroll_question, u.host))
                .setPositiveButton(R.string.enroll_yes, (d, w) -> enroll(u))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * A fresh credential id and key pair are created before the prompt, because the prompt needs
     * an initialised Signature as its CryptoObject. Every failure after that deletes the alias:
     * key setup, a prompt error or cancel (via onCancel), and signing or posting. The account is
     * stored only after Api.post returns.
     */
    private void enroll(TblidUrl u) {
        String credId = Keys.newCredId();
        String alias = Keys.aliasFor(credId);
        final String pubkey;
        final Signature sig;
        try {
            pubkey = Keys.create(alias);
            sig = Keys.signer(alias);
        } catch (Exception e) {
            Keys.delete(alias);
            error(getString(R.string.key_error, e.getMessage()));
            return;
        }

        authenticate(
                getString(R.string.enroll_title),
                u.host,
                sig,
                unlocked -> {
                    status(getString(R.string.busy));
                    io.execute(() -> {
                        try {
                            // The signature binds host and token. For example, host example.org
                            // and token abc give "TBLID2-ENROLL|example.org|abc".
                            String payload = "TBLID2-ENROLL|" + u.host + "|" + u.token;
                            String s = Keys.sign(unlocked, payload);
                            JSONObject body = new JSONObject()
                                    .put("t", u.token)
                                    .put("cred", credId)
                                    .put("pubkey", pubkey)
                                    .put("device", Build.MANUFACTURER + " " + Build.MODEL)
                                    .put("sig", s);
                            // Runs on the io thread. The response supplies login, display name and
                            // site, and any missing key becomes an empty string.
                            JSONObject res = Api.post(u.endpoint, body);
                            Account a = new Account(
                                    u.host,
                                    res.optString("user_login"),
                                    res.optString("display_name"),
                                    res.optString("site"),
                                    credId);
                            // Stored on the worker thread before posting back, so refreshList on
                            // the main thread already reads the new entry.
                            accounts.add(a);
                            main.post(() -> {
                                refreshList();
                                status("");
                                info(getString(R.string.enroll_ok, a.userLogin, u.host));
                            });
                        } catch (Exception e) {
                            Keys.delete(alias);
                            main.post(() -> {
                                status("");
                                error(e.getMessage());
                            });
                        }
                    });
                },
                () -> Keys.delete(alias));
    }

    // --- Inloggen ---------------------------------------------------------

    private void startLogin(TblidUrl u) {
        // Only accounts whose host matches the link's host, ignoring case, are candidates. With
        // more than one, the user picks by login name, and which is an index into that same
        // candidates list.
        List<Account> candidates = accounts.forHost(u.host);
        if (candidates.isEmpty()) {
            error(getString(R.string.no_account, u.host));
            return;
        }
        if (candidates.size() == 1) {
            fetchInfo(u, candidates.get(0));
        } else {
            String[] names = new String[candidates.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = candidates.get(i).userLogin;
            }
            new MaterialAlertDialogBuilder(this)
                    .setTitle(getString(R.string.choose_account, u.host))
                    .setItems(names, (d, which) -> fetchInfo(u, candidates.get(which)))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /** Haalt de aanvraaginformatie op (zonder handtekening) en toont die aan de gebruiker. */
    private void fetchInfo(TblidUrl u, Account account) {
        // This is the first of two requests. An unsigned info request fetches details of the
        // pending login, so the user can judge them before the key is used.
        status(getString(R.string.busy));
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("action", "info")
                        .put("s", u.sid)
                        .put("c", u.challenge);
                JSONObject info = Api.post(u.endpoint, body);
                main.post(() -> {
                    status("");
                    confirmLogin(u, account, info);
                });
            } catch (Exception e) {
                main.post(() -> {
                    status("");
                    error(e.getMessage());
                });
            }
        });
    }

    /**
     * The question shows the login, host, described browser and IP from the info response. The
     * dialog title is the site name, or the host if the response has none.
     */
    private void confirmLogin(TblidUrl u, Account account, JSONObject info) {
        String question = getString(
                R.string.login_question,
                account.userLogin,
                u.host,
                Browsers.describe(info.optString("user_agent")),
                info.optString("ip"));

        new MaterialAlertDialogBuilder(this)
                .setTitle(info.optString("site", u.host))
                .setMessage(question)
                .setPositiveButton(R.string.login_yes, (d, w) -> sign(u, account, "approve"))
                .setNegativeButton(R.string.login_no, (d, w) -> sign(u, account, "deny"))
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    // --- Ondertekenen -----------------------------------------------------

    private void sign(TblidUrl u, Account account, final String action) {
        final Signature sig;
        try {
            // KeyPermanentlyInvalidatedException means the key can no longer be used, since Keys
            // creates it to be invalidated by new biometric enrolment. The account is then offered
            // for removal instead of showing a plain error.
            sig = Keys.signer(account.alias());
        } catch (KeyPermanentlyInvalidatedException e) {
            keyInvalid(account);
            return;
        } catch (Exception e) {
            error(getString(R.string.key_error, e.getMessage()));
            return;
        }

        String title = getString("approve".equals(action) ? R.string.login_yes : R.string.login_no);
        authenticate(title, account.userLogin + " @ " + u.host, sig,
                unlocked -> {
                    status(getString(R.string.busy));
                    io.execute(() -> {
                        try {
                            // The action is part of the signed text. For example, approve on host
                            // example.org with sid s1 and challenge c1 signs
                            // "TBLID2-LOGIN|example.org|s1|c1"; a deny signs "TBLID2-DENY|…"
                            // instead.
                            String kind = "approve".equals(action) ? "LOGIN" : "DENY";
                            String payload = "TBLID2-" + kind + "|" + u.host + "|" + u.sid
                                    + "|" + u.challenge;
                            String s = Keys.sign(unlocked, payload);
                            JSONObject body = new JSONObject()
                                    .put("action", action)
                                    .put("s", u.sid)
                                    .put("c", u.challenge)
                                    .put("cred", account.credId)
                                    .put("sig", s);
                            // The response body is not used; only success or an exception matters
                            // here.
                            Api.post(u.endpoint, body);
                            main.post(() -> {
                                // After success the result stays in the status card rather than in
                                // a dialog, and the busy text is replaced.
                                status("approve".equals(action)
                                        ? getString(R.string.login_ok, u.host)
                                        : getString(R.string.login_denied));
                            });
                        } catch (Api.ApiException e) {
                            main.post(() -> {
                                status("");
                                // A tblid_unknown_cred error code offers to remove the local
                                // account. Any other API error is shown as its message.
                                if ("tblid_unknown_cred".equals(e.code)) {
                                    unlinked(account);
                                } else {
                                    error(e.getMessage());
                                }
                            });
                        } catch (Exception e) {
                            main.post(() -> {
                                status("");
                                error(e.getMessage());
                            });
                        }
                    });
                },
                null);
    }

    // --- Biometrie ---------------------------------------------------------

    private interface Unlocked {
        /**
         * Receives the Signature that the prompt unlocked, which is the object to sign with.
         */
        void run(Signature sig);
    }

    /**
     * Biometrische prompt (sterk, geen device-credential-fallback). Bij
     * succes krijgt onOk de ontgrendelde Signature terug.
     */
    private void authenticate(String title, String subtitle, Signature sig,
                              Unlocked onOk, Runnable onCancel) {
        // The callbacks run on the main executor, so they can show dialogs and update views
        // directly.
        BiometricPrompt prompt = new BiometricPrompt(this,
                ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        BiometricPrompt.CryptoObject co = result.getCryptoObject();
                        // Signing needs the CryptoObject from the result. Without it the key stays
                        // locked, and an error is shown instead of calling onOk.
                        if (co != null && co.getSignature() != null) {
                            onOk.run(co.getSignature());
                        } else {
                            error(getString(R.string.key_error, "geen CryptoObject"));
                        }
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // onCancel runs on every error, including cancels. For enrolment it
                        // deletes the unused key; for login it is null. The error dialog is
                        // skipped for user, negative-button and system cancels.
                        if (onCancel != null) onCancel.run();
                        if (errorCode != BiometricPrompt.ERROR_USER_CANCELED
                                && errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON
                                && errorCode != BiometricPrompt.ERROR_CANCELED) {
                            error(errString.toString());
                        }
                    }
                });

        // In the androidx biometric library, a negative button text is required when device
        // credentials are not allowed. A CryptoObject also requires BIOMETRIC_STRONG.
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButtonText(getString(android.R.string.cancel))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build();

        // Passing the Signature as a CryptoObject means a successful prompt unlocks that exact
        // Signature, for one use under the per-use key setup.
        prompt.authenticate(info, new BiometricPrompt.CryptoObject(sig));
    }

    // --- Beheer -----------------------------------------------------------

    private void confirmRemove(Account a) {
        // Removal deletes the stored entry and its keystore key. Nothing is sent to the server.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.remove_title)
                .setMessage(getString(R.string.remove_question, a.userLogin, a.host))
                .setPositiveButton(R.string.remove_yes, (d, w) -> {
                    accounts.remove(a);
                    refreshList();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Shown when the local key is permanently invalid. Confirming removes the account in the same
     * way as confirmRemove.
     */
    private void keyInvalid(Account a) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.key_invalid_title)
                .setMessage(getString(R.string.key_invalid, a.host))
                .setPositiveButton(R.string.remove_yes, (d, w) -> {
                    accounts.remove(a);
                    refreshList();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Shown when the server no longer knows the credential. Confirming removes the local entry and
     * key.
     */
    private void unlinked(Account a) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.unlinked_title)
                .setMessage(getString(R.string.unlinked, a.userLogin, a.host))
                .setPositiveButton(R.string.remove_yes, (d, w) -> {
                    accounts.remove(a);
                    refreshList();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Used for success messages such as a completed enrolment, and called only on the main thread.
     */
    private void info(String message) {
        new MaterialAlertDialogBuilder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Must run on the main thread; worker code reaches it through main.post.
     */
    private void error(String message) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.error_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown accepts no new tasks but lets a running request finish. Its posted result is
        // then dropped by the main handler, because the activity is destroyed.
        io.shutdown();
    }
}
