/*
 * Robolectric tests of MainActivity's main screen without a site: resource ids, the empty state,
 * the biometrics warning, the rows of the account list, help, and refusal of links that are not
 * TBLiD codes. Each test starts the activity through AppTest.start, with or without a link, and
 * then reads views or the latest dialog.
 */
package nl.callario.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTest {

    @Test
    public void resourcesKeepTheIdsOfRJava() throws Exception {
        Resources res = context.getResources();
        int checked = 0;
        // For every field of every R inner class, the name is looked up in the packaged resources
        // and the two ids must match.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                String name = f.getName();
                int linked = res.getIdentifier(name, type.getSimpleName(), "nl.callario.login");
                if (linked == 0) {
                    // A name that is not found as it stands is retried with underscores turned
                    // into dots, because resource names such as style names may contain dots that
                    // R fields write as underscores.
                    linked = res.getIdentifier(name.replace('_', '.'), type.getSimpleName(),
                            "nl.callario.login");
                }
                // Fields that resolve under neither name are skipped rather than failed.
                if (linked != 0) {
                    assertEquals(type.getSimpleName() + "/" + name, f.getInt(null), linked);
                    checked++;
                }
            }
        }
        // Requiring more than 40 matches keeps the test from passing with nothing checked when
        // every lookup fails.
        assertTrue(checked > 40);
    }

    @Test
    public void startsWithTheEmptyText() {
        MainActivity a = start(null);
        // With no accounts and strong biometrics, only the empty text is shown and both cards stay
        // hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.accounts_card).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.status_card).getVisibility());
    }

    @Test
    public void statusCardTellsWhenStrongBiometricsAreMissing() {
        // Must run before start, so the activity sees the missing biometrics when it is created.
        biometrics(false);
        MainActivity a = start(null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.status_card).getVisibility());
        assertEquals(text(R.string.no_biometrics),
                ((TextView) a.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void listsStoredAccountsByDisplayNameOrLogin() {
        Accounts accounts = new Accounts(context);
        // Example: "Jan Jansen" gives avatar J and subtitle "jan · example.org"; with an empty
        // display name the login becomes the title, the avatar is A from "admin", and the subtitle
        // is just the host.
        accounts.add(new Account("example.org", "jan", "Jan Jansen", "Voorbeeld", "c1"));
        accounts.add(new Account("example.org", "admin", "", "Voorbeeld", "c2"));
        MainActivity a = start(null);
        assertEquals(View.GONE, a.findViewById(R.id.empty).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.accounts_card).getVisibility());
        ListView list = a.findViewById(R.id.accounts);
        assertRow(list, 0, "J", "Jan Jansen", "jan · example.org");
        assertRow(list, 1, "A", "admin", "example.org");
    }

    private static void assertRow(ListView list, int pos, String avatar, String title,
                                  String subtitle) {
        // getView with a null convertView builds a fresh row from the adapter.
        View row = list.getAdapter().getView(pos, null, list);
        assertEquals(avatar, ((TextView) row.findViewById(R.id.avatar)).getText().toString());
        assertEquals(title, ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(subtitle, ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
    }

    @Test
    public void helpShowsTheIntro() {
        start(null).findViewById(R.id.help).performClick();
        assertEquals(text(R.string.intro), message());
    }

    @Test
    public void refusesALinkThatIsNoTblidCode() {
        start("tblid://example.org/wp-json/tblid/v2/x?t=00");
        assertEquals(text(R.string.not_tblid), message());

        ActivityController<MainActivity> running =
                Robolectric.buildActivity(MainActivity.class).setup();
        // An https link without that path is also refused when it reaches an already running
        // activity.
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")));
        assertEquals(text(R.string.not_tblid), message());
    }
}
