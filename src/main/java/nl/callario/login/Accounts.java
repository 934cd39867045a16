/*
 * Keeps the list of linked accounts as one JSON array string in a private SharedPreferences file.
 * Every read parses the whole array, and every change rewrites all of it. all() is the only
 * reader; add and remove read, modify and then write back through save. remove also deletes the
 * matching keystore key, so the stored entry and its key go together.
 */
package nl.callario.login;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Opslag van de gekoppelde accounts. Uitsluitend niet-geheim materiaal
 * (naam + verwijzing naar de sleutel in het Keystore); de sleutel zelf
 * kan hier nooit uit worden gelezen.
 */
public class Accounts {
    private static final String PREFS = "tblid_accounts";
    private static final String KEY = "accounts";

    private final SharedPreferences prefs;

    public Accounts(Context ctx) {
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public List<Account> all() {
        List<Account> result = new ArrayList<>();
        try {
            // A missing preference defaults to "[]", which parses to an empty list.
            JSONArray arr = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                result.add(Account.fromJson(arr.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // Beschadigde opslag: behandel als leeg.
        }
        return result;
    }

    public List<Account> forHost(String host) {
        List<Account> result = new ArrayList<>();
        for (Account a : all()) {
            if (a.host.equalsIgnoreCase(host)) {
                result.add(a);
            }
        }
        return result;
    }

    public void add(Account account) {
        List<Account> list = all();
        list.add(account);
        save(list);
    }

    public void remove(Account account) {
        List<Account> list = all();
        // Walks backwards so that removing index i does not shift entries not yet checked. Every
        // entry with the same credId is removed, including duplicates.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).credId.equals(account.credId)) {
                list.remove(i);
            }
        }
        save(list);
        Keys.delete(account.alias());
    }

    private void save(List<Account> list) {
        JSONArray arr = new JSONArray();
        try {
            for (Account a : list) {
                arr.put(a.toJson());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // the next all() already sees the new list.
        prefs.edit().putString(KEY, arr.toString()).apply();
    }
}
