// Stand-in for the MNS push server the push library talks to (Config.VILKESERVERADDRESS,
// https://push.example:8443/mns/rest/): a small working HTTPS server (JDK com.sun.net.httpserver) for the protocol
// of com.neusoft.mnslib.util.HttpUtilities, under the base path /mns/rest/:
//   POST android/register/    form device_id, app_secret, registration_id[, username]  -> 200, stored
//   POST android/unregister/  form device_id, app_secret                               -> 200, removed (404 unknown)
//   GET  messages/<n>?registration_id=<id>  -> 200 with the payload of a category 9 push (404 for another device)
//   POST messages/<n>/ack     form registration_id                                    -> 200, receipt stored
// A wrong app secret gets 403; failWith(status) makes every call answer that status. send/sendFetchable/sendCustom
// push a payload to a registered user through Google's push service stand-in (GooglePushService.deliver).
// A second, plain HTTP listener on 127.0.0.1 serves the web side payloads point at (images put with putFile,
// feedback URLs) and records the requests it gets. Runs point push.example at 127.0.0.1 with the JVM's hosts file
// (-Djdk.net.hosts.file) and trust the test certificate with -Djavax.net.ssl.trustStore; the code is unchanged.
package mnsserver;

import com.google.android.gsf.GooglePushService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MnsPushServer {

    public static final String BASE_PATH = "/mns/rest/";

    /** One registered device */
    public static class Registration {
        public final String deviceId;
        public final String appSecret;
        public final String registrationId;
        public final String username;

        Registration(String deviceId, String appSecret, String registrationId, String username) {
            this.deviceId = deviceId;
            this.appSecret = appSecret;
            this.registrationId = registrationId;
            this.username = username;
        }
    }

    private final String mAppSecret;
    private HttpsServer mApi;
    private HttpServer mWeb;
    /** device_id -> registration */
    private final Map<String, Registration> mRegistrations = new LinkedHashMap<String, Registration>();
    /** message number -> payload to fetch, with the registration id it was sent to */
    private final Map<Integer, String[]> mFetchable = new HashMap<Integer, String[]>();
    private final List<String> mReceipts = new ArrayList<String>();
    private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
    private final List<String> mWebRequests = new ArrayList<String>();
    private int mMessageCounter;
    private int mFailStatus;

    public MnsPushServer(String appSecret) {
        mAppSecret = appSecret;
    }

    /**
     * Starts the HTTPS API on the given address with the key store's key, and the web side on 127.0.0.1.
     */
    public void start(InetSocketAddress apiAddress, InputStream keyStore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(keyStore, password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        mApi = HttpsServer.create(apiAddress, 0);
        mApi.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mApi.createContext(BASE_PATH, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                handleApi(exchange);
            }
        });
        mApi.start();

        mWeb = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mWeb.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                handleWeb(exchange);
            }
        });
        mWeb.start();
    }

    public void stop() {
        mApi.stop(0);
        mWeb.stop(0);
    }

    /** Base URL of the web side, e.g. http://127.0.0.1:40123 */
    public String webBase() {
        return "http://127.0.0.1:" + mWeb.getAddress().getPort();
    }

    /** Forgets registrations, messages, receipts, files and requests */
    public synchronized void clear() {
        mRegistrations.clear();
        mFetchable.clear();
        mReceipts.clear();
        mFiles.clear();
        mWebRequests.clear();
        mFailStatus = 0;
    }

    /** Every API call answers this status from now on (0: work normally) */
    public synchronized void failWith(int status) {
        mFailStatus = status;
    }

    public synchronized List<Registration> registrations() {
        return new ArrayList<Registration>(mRegistrations.values());
    }

    public synchronized Registration registrationOf(String username) {
        for (Registration r : mRegistrations.values()) {
            if (username.equals(r.username)) {
                return r;
            }
        }
        return null;
    }

    /** Receipts got, as "<message number>:<registration id>" */
    public synchronized List<String> receipts() {
        return new ArrayList<String>(mReceipts);
    }

    /** Paths with query of the requests the web side got */
    public synchronized List<String> webRequests() {
        return new ArrayList<String>(mWebRequests);
    }

    public synchronized void putFile(String path, byte[] content) {
        mFiles.put(path, content);
    }

    /**
     * Pushes a payload to the user's device with a receipt path.
     *
     * @return the message number, -1 when the user is not registered or the push service refused it
     */
    public int send(String username, String payload) {
        Registration r;
        int n;
        synchronized (this) {
            r = registrationOf(username);
            if (r == null) {
                return -1;
            }
            n = ++mMessageCounter;
        }
        return GooglePushService.deliver(r.registrationId, payload, "/messages/" + n) ? n : -1;
    }

    /**
     * Keeps the payload to be fetched and pushes a category 9 notice pointing at it (no receipt path).
     */
    public int sendFetchable(String username, String payload) {
        Registration r;
        int n;
        synchronized (this) {
            r = registrationOf(username);
            if (r == null) {
                return -1;
            }
            n = ++mMessageCounter;
            mFetchable.put(n, new String[] { r.registrationId, payload });
        }
        return GooglePushService.deliver(r.registrationId, "<t>9</t><n9>/messages/" + n + "</n9>", null) ? n : -1;
    }

    /**
     * Pushes an app-specific text as a category 10 payload (Base64 of its UTF-8 bytes).
     */
    public int sendCustom(String username, String text) {
        String q = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        return send(username, "<t>10</t><q>" + q + "</q>");
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
        String method = exchange.getRequestMethod();
        Map<String, String> form = "POST".equals(method) ? parse(new String(readAll(exchange.getRequestBody()),
                StandardCharsets.ISO_8859_1)) : parse(exchange.getRequestURI().getRawQuery());
        int status;
        String body = "";
        synchronized (this) {
            if (mFailStatus != 0) {
                status = mFailStatus;
            } else if ("POST".equals(method) && path.equals("android/register/")) {
                if (!mAppSecret.equals(form.get("app_secret"))) {
                    status = 403;
                } else if (form.get("device_id") == null || form.get("registration_id") == null) {
                    status = 400;
                } else {
                    mRegistrations.put(form.get("device_id"), new Registration(form.get("device_id"),
                            form.get("app_secret"), form.get("registration_id"), form.get("username")));
                    status = 200;
                }
            } else if ("POST".equals(method) && path.equals("android/unregister/")) {
                if (!mAppSecret.equals(form.get("app_secret"))) {
                    status = 403;
                } else {
                    status = (mRegistrations.remove(form.get("device_id")) != null) ? 200 : 404;
                }
            } else if ("GET".equals(method) && path.matches("messages/\\d+")) {
                String[] fetchable = mFetchable.get(Integer.valueOf(path.substring("messages/".length())));
                if (fetchable != null && fetchable[0].equals(form.get("registration_id"))) {
                    status = 200;
                    body = fetchable[1];
                } else {
                    status = 404;
                }
            } else if ("POST".equals(method) && path.matches("messages/\\d+/ack")) {
                mReceipts.add(path.split("/")[1] + ":" + form.get("registration_id"));
                status = 200;
            } else {
                status = 404;
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        }
        exchange.close();
    }

    private void handleWeb(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] file;
        synchronized (this) {
            mWebRequests.add(exchange.getRequestURI().toString());
            file = mFiles.get(path);
        }
        if (file == null) {
            file = "ok".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, file.length);
        exchange.getResponseBody().write(file);
        exchange.close();
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<String, String>();
        if (form == null || form.length() == 0) {
            return values;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.ISO_8859_1),
                    URLDecoder.decode(value, StandardCharsets.ISO_8859_1));
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
