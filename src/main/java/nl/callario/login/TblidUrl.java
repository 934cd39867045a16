package nl.callario.login;

import android.net.Uri;

import java.util.Locale;

/**
 * Ontleedt een TBLiD-QR-URL tot het soort verzoek en de bijbehorende parameters.
 *
 * <p>Ingangspunten (pad of ``rest_route``):
 * <ul>
 *   <li>eindigt op ``/tblid/v2/l``: inlogverzoek, ``s`` en ``c`` verplicht
 *       (``c`` = 64 hex-tekens).</li>
 *   <li>eindigt op ``/tblid/v2/e``: koppelverzoek, ``t`` verplicht (48 hex-tekens).</li>
 *   <li>``tblid://host/...``: wordt behandeld als ``https://host/...``.</li>
 * </ul>
 * Onbekende parameters worden genegeerd.
 */
public class TblidUrl {

    public enum Type { LOGIN, ENROLL }

    /** Het soort verzoek. */
    public final Type type;

    /** De host van het eindpunt, in kleine letters. */
    public final String host;

    /**
     * De eindpunt-URL: zonder query, behalve een eventuele ``rest_route``-parameter;
     * zonder ``rest_route`` valt ook het fragment weg.
     */
	public final String endpoint;

    /** Sessie-ID (alleen bij LOGIN). */
    public final String sid;

    /** De uitdaging als 64 hex-tekens (alleen bij LOGIN). */
    public final String challenge;

    /** Het koppeltoken als 48 hex-tekens (alleen bij ENROLL). */
    public final String token;

    private TblidUrl(Type type, String host, String endpoint, String sid, String challenge, String token) {
        this.type = type;
        this.host = host;
        this.endpoint = endpoint;
        this.sid = sid;
        this.challenge = challenge;
        this.token = token;
    }

    /** Ontleedt de gescande tekst, of geeft null als het geen geldige TBLiD-URL is. */
    public static TblidUrl parse(String raw) {
        if (raw == null) {
            return null;
        }
        String s = raw.trim();

        if (s.regionMatches(true, 0, "tblid://", 0, 8)) {
            s = "https://" + s.substring(8);
        }

        Uri u = Uri.parse(s);
        // Alleen https, en er moet een host zijn.
        if (!"https".equalsIgnoreCase(u.getScheme()) || u.getHost() == null) {
            return null;
        }

        // A rest_route value takes precedence over the real path, both for the suffix match and
        // for the endpoint.
        String rest = u.getQueryParameter("rest_route");
        String path = rest != null ? rest : u.getPath();
        if (path == null) {
            return null;
        }

        // Locale.ROOT keeps lowercasing independent of the device language.
        String host = u.getHost().toLowerCase(Locale.ROOT);
        // Only rest_route is kept in the endpoint, so s, c and t never travel with it; the
        // fragment is dropped only without rest_route.
        String endpoint = rest != null
                ? u.buildUpon().clearQuery().appendQueryParameter("rest_route", rest).build().toString()
                : u.buildUpon().clearQuery().fragment(null).build().toString();

        // Only the suffix is checked, so "/wp-json/tblid/v2/l" also counts as a login request.
        if (path.endsWith("/tblid/v2/l")) {
            String sid = u.getQueryParameter("s");
            String chalHex = u.getQueryParameter("c");

            // Lowercase hex only, and the whole value must be exactly 64 characters; uppercase is
            // rejected.
            boolean validChal = chalHex != null && chalHex.matches("[0-9a-f]{64}");
            if (sid == null || !validChal) {
                return null;
            }

            return new TblidUrl(Type.LOGIN, host, endpoint, sid, chalHex, null);
        }

        if (path.endsWith("/tblid/v2/e")) {
            String enrollTokenHex = u.getQueryParameter("t");
            if (enrollTokenHex == null || !enrollTokenHex.matches("[0-9a-f]{48}")) {
                return null;
            }
            return new TblidUrl(Type.ENROLL, host, endpoint, null, null, enrollTokenHex);
        }
        return null;
    }
}
