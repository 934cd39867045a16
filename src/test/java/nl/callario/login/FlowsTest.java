/*
 * End-to-end tests of linking and logging in against a local TblidSite. The app opens enrollment
 * and login links, the test answers the dialogs and the fingerprint prompt through PromptShadow,
 * and then checks stored accounts, AndroidKeyStore entries and the site's session state. The
 * helpers build on each other: link enrolls an account, open hands a login link to the running
 * activity, login also answers the question dialog, and answerLogin combines all three. A fresh
 * site is created before each test and closed after it. The file also covers Api error mapping and
 * Browsers.describe.
 */
package nl.callario.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.security.KeyStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBiometricPrompt;

public class FlowsTest extends AppTest {
    /**
     * The expected text "Firefox op Windows" in the login question comes from this string through
     * Browsers.describe.
     */
    private static final String FIREFOX =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:133.0) Gecko/20100101 Firefox/133.0";
    private TblidSite site;
    /**
     * Uses the same application context as the activity under test, so accounts added here are the
     * ones the activity lists.
     */
    private final Accounts accounts = new Accounts(context);

    @Before
    public void site() throws Exception {
        site = new TblidSite();
    }

    @After
    public void close() {
        site.close();
    }

    /** Koppelt via de app, zoals een gebruiker: link, bevestigen, vinger. */
    private MainActivity link(String login, String name) throws Exception {
        // The expected host is localhost because the site's enrollment link points at the local
        // test server.
        MainActivity a = start(site.enrollCode(login, name));
        assertEquals(text(R.string.enroll_question, "localhost"), message());
        confirm();
        // Confirming opens the biometric prompt; succeed then returns the CryptoObject the app
        // passed in, which the enrollment needs.
        PromptShadow.succeed();
        String ok = text(R.string.enroll_ok, login, "localhost");
        // Enrollment finishes off the main thread, so the dialog text is polled until the success
        // message appears.
        waitFor(() -> ok.equals(message()));
        return a;
    }

    private static int keys() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // load(null) must come before size; size counts every alias in the store, so 1 after
        // linking means exactly one key was made.
        ks.load(null);
        return ks.size();
    }

    private static String status(MainActivity a) {
        return ((TextView) a.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void linkingStoresAndListsTheAccount() throws Exception {
        MainActivity a = link("jan", "Jan Jansen");
        Account stored = accounts.all().get(0);
        assertEquals("jan", stored.userLogin);
        assertEquals("Testsite", stored.site);
        // site.knows checks that the credential id was registered on the site as well as stored
        // locally.
        assertTrue(site.knows(stored.credId));
        assertEquals(1, ((ListView) a.findViewById(R.id.accounts)).getAdapter().getCount());
        assertEquals(1, keys());
    }

    @Test
    public void cancellingThePromptLeavesNoKey() throws Exception {
        start(site.enrollCode("jan", ""));
        confirm();
        // The key already exists once the prompt is open, so it is generated before the
        // fingerprint is asked for.
        assertEquals(1, keys());
        ShadowBiometricPrompt.cancelCurrentSession();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the prompt must delete that key again and store no account.
        assertEquals(0, keys());
        assertTrue(accounts.all().isEmpty());
    }

    /** Een browser toont een inlogcode; de app opent hem terwijl ze al draait. */
    private TblidSite.Session open(MainActivity a) {
        // The user agent and IP address given here must reappear in the login question that login
        // expects.
        TblidSite.Session s = site.loginCode(FIREFOX, "203.0.113.7");
        // Calling onNewIntent directly acts like a link opened while the activity is already
        // running.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(s.url)));
        return s;
    }

    private TblidSite.Session login(MainActivity a, int button) throws Exception {
        TblidSite.Session s = open(a);
        String question = text(R.string.login_question, "jan", "localhost",
                "Firefox op Windows", "203.0.113.7");
        // The question appears only after background work, so it is polled rather than read at
        // once.
        waitFor(() -> question.equals(message()));
        press(button);
        return s;
    }

    /** Koppelt, beantwoordt de inlogvraag met button en legt de vinger op de sensor. */
    private void answerLogin(int button, String state, String shown) throws Exception {
        MainActivity a = link("jan", "");
        TblidSite.Session s = login(a, button);
        PromptShadow.succeed();
        // Both the site's session state and the status line are checked, so the answer must reach
        // both the server and the screen.
        waitFor(() -> state.equals(s.state));
        waitFor(() -> shown.equals(status(a)));
    }

    @Test
    public void approvingSignsTheChallenge() throws Exception {
        answerLogin(DialogInterface.BUTTON_POSITIVE, "approved", text(R.string.login_ok, "localhost"));
    }

    @Test
    public void denyingIsSignedToo() throws Exception {
        // Denying also goes through the fingerprint prompt, and the site records denied, so a
        // denial is a signed answer too.
        answerLogin(DialogInterface.BUTTON_NEGATIVE, "denied", text(R.string.login_denied));
    }

    @Test
    public void severalAccountsForTheHostBringTheChooser() throws Exception {
        // Two accounts for localhost force a choice before the question; piet, added second, is at
        // index 1.
        accounts.add(new Account("localhost", "jan", "", "", "c1"));
        accounts.add(new Account("localhost", "piet", "", "", "c2"));
        open(start(null));
        assertEquals(2, dialog().getListView().getCount());
        // Position 1 and id 1 pick piet, so the question must name piet instead of jan.
        dialog().getListView().performItemClick(null, 1, 1);
        String question = text(R.string.login_question, "piet", "localhost",
                "Firefox op Windows", "203.0.113.7");
        waitFor(() -> question.equals(message()));
    }

    @Test
    public void anAnswerAfterTheScreenClosedShowsNoDialog() throws Exception {
        accounts.add(new Account("localhost", "jan", "", "", "c1"));
        // wait releases the site's monitor for at most 10 s, so the site's reply can go ahead only
        // after the activity above has been destroyed.
        synchronized (site) { // de site antwoordt pas als het scherm weg is
            Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                    Uri.parse(site.loginCode(FIREFOX, "").url))).setup().pause().stop().destroy();
            site.wait(10000);
        }
        // Gives the late reply about two seconds to show a dialog; a destroyed activity must show
        // none.
        for (int i = 0; i < 200 && dialog() == null; i++) Thread.sleep(10);
        assertNull(dialog());
    }

    @Test
    public void noAccountForTheHost() {
        // The only account belongs to example.org, so the localhost login link matches no account.
        accounts.add(new Account("example.org", "jan", "", "", "c1"));
        open(start(null));
        assertEquals(text(R.string.no_account, "localhost"), message());
    }

    @Test
    public void aCredentialTheSiteForgotCanBeRemoved() throws Exception {
        MainActivity a = link("jan", "");
        // The site drops the credential while the app still holds it and its key.
        site.forget(accounts.all().get(0).credId);
        TblidSite.Session s = login(a, DialogInterface.BUTTON_POSITIVE);
        PromptShadow.succeed();
        String unlinked = text(R.string.unlinked, "jan", "localhost");
        waitFor(() -> unlinked.equals(message()));
        confirm();
        assertTrue(accounts.all().isEmpty());
        assertEquals(0, keys());
        // The session stays pending because the site did not accept an answer signed with the
        // forgotten credential.
        assertEquals("pending", s.state);
    }

    @Test
    public void aKeyInvalidatedByNewBiometricsCanBeRemoved() throws Exception {
        MainActivity a = link("jan", "");
        // The error appears without PromptShadow.succeed, so the invalid key is detected before
        // any fingerprint is given.
        SoftKeyStore.invalidateAll();
        login(a, DialogInterface.BUTTON_POSITIVE);
        assertEquals(text(R.string.key_invalid, "localhost"), message());
        confirm();
        assertTrue(accounts.all().isEmpty());
    }

    @Test
    public void tappingARowAndConfirmingRemovesTheAccount() throws Exception {
        MainActivity a = link("jan", "");
        ListView list = a.findViewById(R.id.accounts);
        list.performItemClick(null, 0, 0);
        assertEquals(text(R.string.remove_question, "jan", "localhost"), message());
        confirm();
        assertTrue(accounts.all().isEmpty());
        assertEquals(0, keys());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void apiMapsTheSiteErrorAndNetworkFailures() throws Exception {
        // Removes the query string so that only the endpoint URL remains.
        String endpoint = site.enrollCode("jan", "").replaceFirst("\\?.*", "");
        try {
            // Token 00 is unknown to the site, which answers with its JSON error.
            Api.post(endpoint, new JSONObject().put("t", "00"));
            fail();
        } catch (Api.ApiException e) {
            assertEquals("tblid_bad_token", e.code);
            assertEquals("Onbekende of al gebruikte koppelcode.", e.getMessage());
        }
        // After close nothing answers on that address, so post throws IOException rather than
        // ApiException.
        site.close();
        try {
            Api.post(endpoint, new JSONObject());
            fail();
        } catch (java.io.IOException e) {
            assertNotNull(e.getMessage());
        }
    }

    @Test
    public void browsersAreDescribedReadably() {
        // The Edge UA also names Chrome and Safari, and the Android UA names Linux, so these cases
        // test the order of the checks in describe.
        assertEquals("Firefox op Windows", Browsers.describe(FIREFOX));
        assertEquals("Chrome op Android", Browsers.describe("Mozilla/5.0 (Linux; Android 14; Pixel 8) "
                + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"));
        assertEquals("Safari op een iPhone", Browsers.describe("Mozilla/5.0 (iPhone; CPU iPhone OS 17_5 "
                + "like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.5 Mobile/15E148 Safari/604.1"));
        assertEquals("Edge op Windows", Browsers.describe("Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
                + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36 Edg/131.0.0.0"));
        assertEquals("onbekende browser", Browsers.describe(""));
        // curl contains no known token at all, so neither a browser nor a system is found.
        assertEquals("onbekende browser", Browsers.describe("curl/8.5.0"));
    }
}
