/*
 * Vervanger voor het TBLiD-eindpunt van een website (een server, hier niet te hebben): een
 * HTTPS-server op localhost met het zelfondertekende certificaat dat de build maakt en dat de
 * test-JVM vertrouwt (javax.net.ssl.trustStore). Hij geeft koppel- en inlogcodes uit en
 * controleert tokens, uitdagingen en ECDSA-handtekeningen echt.
 */
package nl.callario.login;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class TblidSite implements AutoCloseable {
    private static final String HOST = "localhost";
    private static final String SITE = "Testsite";

    /** Een inlogverzoek van een browser; state wordt "approved" of "denied". */
    public static class Session {
        public final String url;
        final String id;
        final String challenge;
        final String userAgent;
        final String ip;
        public volatile String state = "pending";

        Session(String url, String id, String challenge, String userAgent, String ip) {
            this.url = url;
            this.id = id;
            this.challenge = challenge;
            this.userAgent = userAgent;
            this.ip = ip;
        }
    }

    private static class Refusal extends Exception {
        final int status;
        final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    private final Map<String, PublicKey> credentials = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final HttpsServer server;
    private final String base;

    public TblidSite() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/wp-json/tblid/v2/e", ex -> answer(ex, this::enroll));
        server.createContext("/wp-json/tblid/v2/l", ex -> answer(ex, this::login));
        server.start();
        base = "https://" + HOST + ":" + server.getAddress().getPort() + "/wp-json/tblid/v2";
    }

    /** Koppelcode voor een gebruiker, zoals de profielpagina hem als QR toont. */
    public String enrollCode(String userLogin, String displayName) {
        String token = hex(24);
        tokens.put(token, new String[] {userLogin, displayName});
        return base + "/e?t=" + token;
    }

    /** Inlogcode zoals het inlogscherm van een browser hem als QR toont. */
    public Session loginCode(String userAgent, String ip) {
        String id = hex(8);
        String challenge = hex(32);
        Session s = new Session(base + "/l?s=" + id + "&c=" + challenge, id, challenge,
                userAgent, ip);
        sessions.put(id, s);
        return s;
    }

    public boolean knows(String cred) {
        return credentials.containsKey(cred);
    }

    /** De site vergeet de koppeling, bijv. omdat de gebruiker hem op de site heeft verwijderd. */
    public void forget(String cred) {
        credentials.remove(cred);
    }

    private JSONObject enroll(JSONObject b) throws Exception {
        String token = b.optString("t");
        String[] user = tokens.get(token);
        if (user == null) {
            throw new Refusal(400, "tblid_bad_token", "Onbekende of al gebruikte koppelcode.");
        }
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(b.optString("pubkey"))));
        verify(key, "TBLID2-ENROLL|" + HOST + "|" + token, b);
        tokens.remove(token);
        credentials.put(b.getString("cred"), key);
        return new JSONObject()
                .put("user_login", user[0])
                .put("display_name", user[1])
                .put("site", SITE);
    }

    private synchronized JSONObject login(JSONObject b) throws Exception {
        notifyAll(); // voor een test die op dit verzoek wacht
        Session s = sessions.get(b.optString("s"));
        if (s == null || !s.challenge.equals(b.optString("c")) || !"pending".equals(s.state)) {
            throw new Refusal(404, "tblid_unknown_session", "Onbekend of verlopen inlogverzoek.");
        }
        String action = b.optString("action");
        if ("info".equals(action)) {
            return new JSONObject()
                    .put("site", SITE)
                    .put("user_agent", s.userAgent)
                    .put("ip", s.ip);
        }
        if (!"approve".equals(action) && !"deny".equals(action)) {
            throw new Refusal(400, "tblid_bad_action", "Onbekende actie.");
        }
        PublicKey key = credentials.get(b.optString("cred"));
        if (key == null) {
            throw new Refusal(403, "tblid_unknown_cred", "Deze koppeling is niet (meer) bekend.");
        }
        String kind = "approve".equals(action) ? "LOGIN" : "DENY";
        verify(key, "TBLID2-" + kind + "|" + HOST + "|" + s.id + "|" + s.challenge, b);
        s.state = "approve".equals(action) ? "approved" : "denied";
        return new JSONObject().put("ok", true);
    }

    private static void verify(PublicKey key, String payload, JSONObject b) throws Exception {
        Signature v = Signature.getInstance("SHA256withECDSA");
        v.initVerify(key);
        v.update(payload.getBytes(StandardCharsets.UTF_8));
        if (!v.verify(Base64.getDecoder().decode(b.optString("sig")))) {
            throw new Refusal(403, "tblid_bad_sig", "Ongeldige handtekening.");
        }
    }

    private interface Handler {
        JSONObject handle(JSONObject body) throws Exception;
    }

    private static void answer(HttpExchange ex, Handler handler) throws IOException {
        int status = 200;
        JSONObject out;
        try (InputStream in = ex.getRequestBody()) {
            out = handler.handle(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (Refusal r) {
            status = r.status;
            out = error(r.code, r.getMessage(), status);
        } catch (Exception e) {
            status = 400;
            out = error("tblid_bad_request", String.valueOf(e.getMessage()), status);
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static JSONObject error(String code, String message, int status) {
        try {
            return new JSONObject().put("code", code).put("message", message)
                    .put("data", new JSONObject().put("status", status));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
