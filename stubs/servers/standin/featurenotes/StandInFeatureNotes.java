// Stand-in for the feature-notes service (its check-in host and my.featurenotes.com/api, not
// rebuilt): it checks each request's OAuth 1.0a HMAC-SHA1 signature (consumer key = app token,
// consumer secret = app secret, no token), answers PUT /api/checkin/<token> with the notes it holds
// for that app, takes POST /api/direct_uploads and the PUT of the bytes to the URL it hands out,
// and keeps each POST /api/feedback with its attachments. Started once per JVM on the port of the
// setting featurenotes.api.url; apps and their notes are set through its methods.
package standin.featurenotes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.OAuth1;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class StandInFeatureNotes {
    /** The longest feedback message the service takes; longer text goes as an attachment. */
    static final int MAX_MESSAGE_LENGTH = 1000;

    public static class Blob {
        public final String filename;
        public final String contentType;
        final String app;
        final long byteSize;
        final String checksum;
        public byte[] data;

        Blob(String app, JSONObject blob) throws JSONException {
            this.app = app;
            filename = blob.getString("filename");
            contentType = blob.getString("content_type");
            byteSize = blob.getLong("byte_size");
            checksum = blob.getString("checksum");
        }
    }

    public static class Feedback {
        public final String title;
        public final String message;
        public final String submittedBy;
        public final List<Blob> files = new ArrayList<>();

        Feedback(JSONObject feedback) throws JSONException {
            title = feedback.getString("title");
            message = feedback.getString("message");
            submittedBy = feedback.optString("submitted_by", "");
        }
    }

    private static StandInFeatureNotes instance;

    private final Map<String, String> secrets = new HashMap<>();
    private final Map<String, JSONObject> notes = new HashMap<>();
    private final Map<String, Blob> blobsById = new HashMap<>();
    private final Map<String, Blob> blobsByKey = new HashMap<>();
    private final Map<String, List<Feedback>> feedback = new HashMap<>();

    /** The one service of this JVM, listening on the port of featurenotes.api.url. */
    public static synchronized StandInFeatureNotes start() throws IOException {
        if (instance == null) {
            instance = new StandInFeatureNotes(URI.create(System.getProperty("featurenotes.api.url")).getPort());
        }
        return instance;
    }

    private StandInFeatureNotes(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "standin-featurenotes");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
    }

    /** Registers an app: requests signed with this token and secret are taken. */
    public synchronized void addApp(String token, String secret) {
        secrets.put(token, secret);
        notes.remove(token);
    }

    /**
     * Sets what a check-in of the app answers: the version, its notes (objects with id, title,
     * subtitle, image, content, language) and a lockdown object, or null for none.
     */
    public synchronized void setNotes(String token, String version, JSONArray appNotes, JSONObject lockdown)
            throws JSONException {
        notes.put(token, checkInAnswer(version, appNotes, lockdown));
    }

    private static JSONObject checkInAnswer(String version, JSONArray appNotes, JSONObject lockdown)
            throws JSONException {
        JSONObject gradient = new JSONObject()
                .put("colors", new JSONArray().put("#094ba3").put("#47aaf0"))
                .put("startPoint", new JSONArray().put(0.0).put(0.0))
                .put("endPoint", new JSONArray().put(1.0).put(1.0));
        return new JSONObject()
                .put("version", version)
                .put("presentation_style", "modal")
                .put("notes", appNotes)
                .put("theme", new JSONObject().put("text_color", "#000000").put("background_color", "#FFFFFF")
                        .put("background_gradient", gradient))
                .put("lockdown", lockdown != null ? lockdown : new JSONObject().put("active", false));
    }

    /** The feedback the app has sent so far, waiting up to millis for the first. */
    public synchronized List<Feedback> feedback(String token, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!feedback.containsKey(token) && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return new ArrayList<>(feedback.getOrDefault(token, new ArrayList<>()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            synchronized (this) {
                if (method.equals("PUT") && path.startsWith("/api/uploads/")) {
                    upload(exchange, path.substring("/api/uploads/".length()), body);
                    return;
                }
                String app = OAuth1.signer(exchange, secrets::get);
                if (app == null) {
                    reply(exchange, 401, "{\"error\":\"unauthorized\"}");
                } else if (method.equals("PUT") && path.equals("/api/checkin/" + app)) {
                    checkIn(exchange, app, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                } else if (method.equals("POST") && path.equals("/api/direct_uploads")) {
                    directUpload(exchange, app, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                } else if (method.equals("POST") && path.equals("/api/feedback")) {
                    feedback(exchange, app, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                } else {
                    reply(exchange, 404, "{\"error\":\"not found\"}");
                }
            }
        } catch (JSONException e) {
            reply(exchange, 400, "{\"error\":\"bad request\"}");
        } finally {
            exchange.close();
        }
    }

    // The notes of the first preferred language that has any, with those that name no language.
    private void checkIn(HttpExchange exchange, String app, JSONObject body) throws IOException, JSONException {
        JSONObject answer = notes.containsKey(app) ? notes.get(app) : checkInAnswer("", new JSONArray(), null);
        JSONArray languages = body.getJSONObject("app_info").optJSONArray("preferredLanguages");
        JSONArray all = answer.getJSONArray("notes");
        String chosen = "";
        for (int i = 0; languages != null && i < languages.length() && chosen.isEmpty(); i++) {
            for (int j = 0; j < all.length(); j++) {
                if (all.getJSONObject(j).optString("language").equals(languages.getString(i))) {
                    chosen = languages.getString(i);
                }
            }
        }
        JSONArray shown = new JSONArray();
        for (int j = 0; j < all.length(); j++) {
            String language = all.getJSONObject(j).optString("language");
            if (language.isEmpty() || language.equals(chosen)) {
                shown.put(all.getJSONObject(j));
            }
        }
        reply(exchange, 200, new JSONObject(answer.toString()).put("notes", shown).toString());
    }

    private void directUpload(HttpExchange exchange, String app, JSONObject body) throws IOException, JSONException {
        Blob blob = new Blob(app, body.getJSONObject("blob"));
        String signedId = UUID.randomUUID().toString();
        String key = UUID.randomUUID().toString().replace("-", "");
        blobsById.put(signedId, blob);
        blobsByKey.put(key, blob);
        JSONObject headers = new JSONObject().put("Content-Type", blob.contentType).put("Content-MD5", blob.checksum);
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/api/uploads/" + key;
        reply(exchange, 200, new JSONObject().put("signed_id", signedId)
                .put("direct_upload", new JSONObject().put("url", url).put("headers", headers)).toString());
    }

    // The bytes must be those the direct upload announced.
    private void upload(HttpExchange exchange, String key, byte[] body) throws IOException {
        Blob blob = blobsByKey.get(key);
        if (blob == null || blob.data != null) {
            reply(exchange, 404, "");
        } else if (body.length != blob.byteSize || !blob.checksum.equals(md5(body))) {
            reply(exchange, 422, "{\"error\":\"checksum\"}");
        } else {
            blob.data = body;
            reply(exchange, 200, "");
        }
    }

    private void feedback(HttpExchange exchange, String app, JSONObject body) throws IOException, JSONException {
        Feedback entry = new Feedback(body.getJSONObject("feedback"));
        JSONArray files = body.getJSONObject("feedback").optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            Blob blob = blobsById.get(files.getString(i));
            if (blob == null || blob.data == null || !blob.app.equals(app)) {
                reply(exchange, 422, "{\"error\":\"unknown file\"}");
                return;
            }
            entry.files.add(blob);
        }
        if (entry.message.length() > MAX_MESSAGE_LENGTH) {
            reply(exchange, 422, "{\"error\":\"message too long\"}");
            return;
        }
        feedback.computeIfAbsent(app, k -> new ArrayList<>()).add(entry);
        notifyAll();
        reply(exchange, 201, new JSONObject().put("id", feedback.get(app).size()).toString());
    }

    private static String md5(byte[] data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
