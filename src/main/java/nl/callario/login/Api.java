/*
 * Sends one JSON object by HTTP POST and returns the parsed JSON reply, or turns any non-2xx reply
 * into an ApiException carrying the site's code and message. post writes the body and reads the
 * status. It then reads either the normal stream or the error stream through read, which accepts a
 * missing stream. The connection is disconnected in finally on every path. Network failures
 * surface as IOException, and a success body that is not JSON surfaces as JSONException.
 */
package nl.callario.login;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** JSON-verzoeken aan het TBLiD-eindpunt van de site. Alleen aanroepen buiten de main thread. */
public final class Api {

    /** Een foutantwoord van de site: code is de foutcode van de site, de melding die van de site. */
    public static class ApiException extends Exception {
        /**
         * Empty string when the error body had no code field or was not JSON at all, because post
         * reads it with optString.
         */
        public final String code;

        ApiException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private Api() {}

    /** POST body als JSON naar endpoint en geeft het JSON-antwoord terug. */
    public static JSONObject post(String endpoint, JSONObject body)
            throws IOException, JSONException, ApiException {
        HttpURLConnection c = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            // Only 2xx counts as success; every other status goes to the error branch below.
            boolean ok = status >= 200 && status < 300;
            // getErrorStream can return null, for example when the server sent no body, and read
            // maps that to an empty string.
            String text = read(ok ? c.getInputStream() : c.getErrorStream());
            if (ok) {
                return new JSONObject(text);
            }
            // Foutvorm van de site: {"code": "...", "message": "...", "data": {"status": N}}.
            JSONObject err;
            try {
                err = new JSONObject(text);
            } catch (JSONException e) {
                // An error body that is empty or not JSON, such as an HTML error page, falls back
                // to an empty object so that the status-based message below still applies.
                err = new JSONObject();
            }
            // Example: a 500 with an HTML body throws code "" and message "HTTP 500"; a JSON error
            // body gives the site's own code and message.
            throw new ApiException(err.optString("code"),
                    err.optString("message", "HTTP " + status));
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream s = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // The loop ends when read returns -1 at end of stream; with a 4096-byte buffer read
            // does not return 0.
            for (int n; (n = s.read(b)) > 0; ) buf.write(b, 0, n);
            // Decoding only after all bytes are collected keeps a multi-byte UTF-8 character that
            // was split across two reads intact.
            return buf.toString("UTF-8");
        }
    }
}
