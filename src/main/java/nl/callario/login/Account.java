/*
 * Immutable record of one linked account: the host, login, display name and site, plus the
 * credential id that alias() turns into the keystore key alias through Keys.aliasFor. toJson and
 * fromJson convert it to and from the JSON object that Accounts stores.
 */
package nl.callario.login;

import org.json.JSONException;
import org.json.JSONObject;

/** Eén gekoppelde account: hostnaam + gebruikersnaam + referentie naar de sleutel. */
public class Account {
    public final String host;
    public final String userLogin;
    public final String displayName;
    public final String site;
    public final String credId;

    public Account(String host, String userLogin, String displayName, String site, String credId) {
        this.host = host;
        this.userLogin = userLogin;
        this.displayName = displayName;
        this.site = site;
        this.credId = credId;
    }

    public String alias() {
        return Keys.aliasFor(credId);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("host", host)
                .put("user_login", userLogin)
                .put("display_name", displayName)
                .put("site", site)
                .put("cred", credId);
    }

    /**
     * optString gives an empty string for a missing key, so a stored object without some fields
     * still loads, with empty strings instead of null.
     */
    static Account fromJson(JSONObject o) {
        return new Account(
                o.optString("host"),
                o.optString("user_login"),
                o.optString("display_name"),
                o.optString("site"),
                o.optString("cred"));
    }
}
