// Stand-in for the Firebase backend the app's Firebase libraries call (Google's servers, not
// rebuilt): the Installations API (firebaseinstallations.googleapis.com) and the Remote Config
// fetch (firebaseremoteconfig.googleapis.com). The libraries fix those hosts in their code, so
// start() also installs a URLStreamHandlerFactory that sends https requests for just these two
// hosts to this stand-in (plain http, same path) and leaves every other URL to the JVM's own
// handlers. Started once per JVM on the port of the setting firebase.backend.url (default
// http://127.0.0.1:18083/); it keeps its state in memory for the run:
//   POST /v1/projects/{project}/installations     gzip JSON {fid, appId, authVersion FIS_v2}, with
//        x-goog-api-key: a new installation {name, fid, refreshToken, authToken {token, expiresIn}},
//        under the fid the app made if it is well-formed and new, else under a new one
//   POST /v1/projects/{project}/installations/{fid}/authTokens:generate   Authorization
//        "FIS_v2 <refresh token of that fid>": a new auth token {token, expiresIn}, else 401
//   POST /v1/projects/{project}/namespaces/{namespace}:fetch   X-Goog-Firebase-Installations-Auth
//        a live auth token of the body's appInstanceId, else 401: the template it holds as
//        {state UPDATE, entries, templateVersion} with an ETag, {state NO_CHANGE} when If-None-Match
//        names the current one, {state NO_TEMPLATE} while it holds none (the default; the app's
//        in-app defaults then apply). A test sets the template's entries with setEntries.
package standin.firebase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class StandInFirebaseBackend {
    /** The hosts the Firebase libraries call, sent to this stand-in. */
    static final List<String> HOSTS = Arrays.asList("firebaseinstallations.googleapis.com", "firebaseremoteconfig.googleapis.com");
    static final long TOKEN_SECONDS = 7 * 24 * 3600;

    private static final Pattern CREATE = Pattern.compile("/v1/projects/([^/]+)/installations");
    private static final Pattern GENERATE = Pattern.compile("/v1/projects/([^/]+)/installations/([^/]+)/authTokens:generate");
    private static final Pattern FID = Pattern.compile("[c-f][A-Za-z0-9_-]{21}");
    private static final Pattern FETCH = Pattern.compile("/v1/projects/([^/]+)/namespaces/([^/:]+):fetch");

    private static StandInFirebaseBackend instance;

    private final SecureRandom random = new SecureRandom();
    // refresh token -> fid; auth token -> fid and its end (ms)
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String> authTokens = new HashMap<>();
    private final Map<String, Long> authTokenEnds = new HashMap<>();
    private Map<String, String> entries;
    private int templateVersion;

    /** The backend of this JVM, started on first use, with the https hosts sent to it. */
    public static synchronized StandInFirebaseBackend start() throws IOException {
        if (instance == null) {
            URI backend = URI.create(System.getProperty("firebase.backend.url", "http://127.0.0.1:18083/"));
            instance = new StandInFirebaseBackend(backend);
            // A URL made before the factory keeps the JVM's own https handler; other hosts go through it.
            URL jvmHttps = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new Redirect(jvmHttps, backend) : null);
        }
        return instance;
    }

    private StandInFirebaseBackend(URI backend) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(backend.getHost(), backend.getPort()), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (JSONException e) {
                reply(exchange, 400, error(400, "INVALID_ARGUMENT", e.getMessage()), null);
            } catch (RuntimeException e) {
                reply(exchange, 500, error(500, "INTERNAL", e.toString()), null);
            }
        });
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "standin-firebase");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
    }

    /** Publishes a template with these entries (a new version); null: no template. */
    public synchronized void setEntries(Map<String, String> entries) {
        this.entries = entries == null ? null : new LinkedHashMap<>(entries);
        templateVersion++;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        if (!exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 405, error(405, "METHOD_NOT_ALLOWED", path), null);
            return;
        }
        JSONObject body = new JSONObject(read(exchange));
        if (exchange.getRequestHeaders().getFirst("x-goog-api-key") == null) {
            reply(exchange, 403, error(403, "PERMISSION_DENIED", "API key missing"), null);
            return;
        }
        Matcher m;
        if ((m = CREATE.matcher(path)).matches()) {
            if (!body.has("appId") || !"FIS_v2".equals(body.optString("authVersion"))) {
                reply(exchange, 400, error(400, "INVALID_ARGUMENT", "appId and authVersion FIS_v2 required"), null);
                return;
            }
            // The id the app made is kept when it is well-formed and new; else the installation gets a new one.
            String fid = body.optString("fid");
            if (!FID.matcher(fid).matches() || refreshTokens.containsValue(fid)) {
                fid = newFid();
            }
            String refreshToken = "3_" + token(48);
            refreshTokens.put(refreshToken, fid);
            reply(exchange, 200, new JSONObject().put("name", "projects/" + m.group(1) + "/installations/" + fid)
                    .put("fid", fid).put("refreshToken", refreshToken).put("authToken", newAuthToken(fid)).toString(), null);
        } else if ((m = GENERATE.matcher(path)).matches()) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String fid = auth != null && auth.startsWith("FIS_v2 ") ? refreshTokens.get(auth.substring("FIS_v2 ".length())) : null;
            if (fid == null || !fid.equals(m.group(2))) {
                reply(exchange, 401, error(401, "UNAUTHENTICATED", "refresh token not valid for this installation"), null);
            } else {
                reply(exchange, 200, newAuthToken(fid).toString(), null);
            }
        } else if (FETCH.matcher(path).matches()) {
            String token = exchange.getRequestHeaders().getFirst("X-Goog-Firebase-Installations-Auth");
            String fid = token == null ? null : authTokens.get(token);
            if (fid == null || authTokenEnds.get(token) < System.currentTimeMillis() || !fid.equals(body.optString("appInstanceId"))) {
                reply(exchange, 401, error(401, "UNAUTHENTICATED", "installation auth token not valid"), null);
            } else if (entries == null) {
                reply(exchange, 200, new JSONObject().put("state", "NO_TEMPLATE").toString(), null);
            } else {
                String etag = "etag-" + templateVersion;
                if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                    reply(exchange, 200, new JSONObject().put("state", "NO_CHANGE").toString(), etag);
                } else {
                    reply(exchange, 200, new JSONObject().put("state", "UPDATE").put("entries", new JSONObject(entries))
                            .put("templateVersion", String.valueOf(templateVersion)).toString(), etag);
                }
            }
        } else {
            reply(exchange, 404, error(404, "NOT_FOUND", path), null);
        }
    }

    private JSONObject newAuthToken(String fid) throws JSONException {
        String token = "eyJ" + token(96);
        authTokens.put(token, fid);
        authTokenEnds.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        return new JSONObject().put("token", token).put("expiresIn", TOKEN_SECONDS + "s");
    }

    /** A new installation id: 22 URL-safe Base64 characters of 128 bits whose first four are 0111. */
    private String newFid() {
        byte[] bytes = new byte[17];
        random.nextBytes(bytes);
        bytes[0] = (byte) (0x70 | (bytes[0] & 0x0F));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).substring(0, 22);
    }

    private String token(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).substring(0, length);
    }

    private static String error(int code, String status, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message).put("status", status)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        String text = bytes.toString(StandardCharsets.UTF_8);
        return text.isEmpty() ? "{}" : text;
    }

    private static void reply(HttpExchange exchange, int status, String body, String etag) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        if (etag != null) {
            exchange.getResponseHeaders().set("ETag", etag);
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The https handler: the two Firebase hosts go to the stand-in, all others to the JVM's own. */
    private static final class Redirect extends URLStreamHandler {
        private final URL jvmHttps;
        private final URI backend;

        Redirect(URL jvmHttps, URI backend) {
            this.jvmHttps = jvmHttps;
            this.backend = backend;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return target(url).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            return target(url).openConnection(proxy);
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }

        private URL target(URL url) throws IOException {
            if (HOSTS.contains(url.getHost().toLowerCase())) {
                return new URL("http", backend.getHost(), backend.getPort(), url.getFile());
            }
            // Same protocol as the context: the new URL takes the context's (the JVM's) handler.
            return new URL(jvmHttps, url.toExternalForm());
        }
    }
}
