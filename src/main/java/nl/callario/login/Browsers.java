/*
 * Turns a User-Agent header into a short Dutch phrase such as "Firefox op Windows". It takes the
 * first matching browser token and, independently, the first matching system token, then joins
 * whichever of the two were found.
 */
package nl.callario.login;

/** Maakt van een User-Agent een korte, leesbare omschrijving, bijv. "Firefox op Windows". */
public final class Browsers {
    private Browsers() {}

    /**
     * Example: the Pixel UA in the tests contains both "Linux" and "Android"; because Android is
     * tested first, the result is "Chrome op Android".
     */
    public static String describe(String ua) {
        if (ua == null || ua.trim().isEmpty()) {
            return "onbekende browser";
        }
        // De volgorde telt: Edge en Opera noemen ook Chrome, Chrome noemt ook Safari.
        String browser = ua.contains("Edg") ? "Edge"
                : ua.contains("OPR/") || ua.contains("Opera") ? "Opera"
                : ua.contains("SamsungBrowser/") ? "Samsung Internet"
                : ua.contains("Firefox/") || ua.contains("FxiOS/") ? "Firefox"
                : ua.contains("Chrome/") || ua.contains("CriOS/") ? "Chrome"
                : ua.contains("Safari/") ? "Safari"
                : null;
        // Android noemt ook Linux, iPhone en iPad noemen ook "like Mac OS X".
        String system = ua.contains("Windows") ? "Windows"
                : ua.contains("Android") ? "Android"
                : ua.contains("iPhone") ? "een iPhone"
                : ua.contains("iPad") ? "een iPad"
                : ua.contains("CrOS") ? "ChromeOS"
                : ua.contains("Mac OS X") ? "macOS"
                : ua.contains("Linux") ? "Linux"
                : null;
        // Example: "curl/8.5.0" matches neither chain, so both are null and the result is plain
        // "onbekende browser".
        if (browser == null) {
            return system == null ? "onbekende browser" : "onbekende browser op " + system;
        }
        // A UA with a known browser but no known system, such as one naming only Firefox/, gives
        // just "Firefox".
        return system == null ? browser : browser + " op " + system;
    }
}
