// Stand-in for the subscription (Gold) backend and its shop's purchase check, as the code at
// de.galvirix.subscription.communication calls them; a sign-in service is not rebuilt, it is
// kept plain. Started once per JVM on the port of the setting subscription.backend.url (the
// shop's setting, subscription.shop.url, names the same port), it keeps its state in memory for
// the run:
//   POST {backend}users/register          JSON email and password: 200, 409 for a taken email,
//                                         400 for a bad email or a short password (min_password_length)
//   GET  {backend}users                   Basic login by username or email: the user as JSON, else 401
//   GET  {backend}users/send_reset_password_instructions?login=  200 for a known login, else 404
//   GET  {backend}users/resend_confirmation  Basic login: 200 for an unconfirmed user, 422 if confirmed, else 401
//   POST {backend}in_app_purchases/products_description  OAuth 1.0a HMAC-SHA1 signed by the
//                                         consumer the app names: the product descriptions, else 401
//   GET  {backend}users/products/          Basic login: the user's purchases the backend holds
//   POST {shop}verifyPurchaseToken.php     a Play purchase, with or without a Basic login: it is
//                                         saved and answered {"status":"success"}. Only a purchase
//                                         Play confirms counts towards the user's purchases, and
//                                         this stand-in cannot ask Play: a saved purchase gives no Gold.
package standin.subscription;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.OAuth1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;


public class StandInSubscriptionBackend {

    static final int MIN_PASSWORD_LENGTH = 8;
    // The consumer the app signs the products request with (SubscriptionServerRequest).
    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

    private static StandInSubscriptionBackend instance;

    /** A user account; its purchases are those the backend holds for it. */
    public static class User {
        final int id;
        final String username;
        final String email;
        final String password;
        boolean confirmed;
        final List<JSONObject> purchases = new ArrayList<>();

        User(int id, String username, String email, String password, boolean confirmed) {
            this.id = id;
            this.username = username;
            this.email = email;
            this.password = password;
            this.confirmed = confirmed;
        }
    }

    /** A purchase posted to the shop, as it arrived; userId 0 when it came without a login. */
    public static class SavedPurchase {
        public final int userId;
        public final JSONObject purchase;

        SavedPurchase(int userId, JSONObject purchase) {
            this.userId = userId;
            this.purchase = purchase;
        }
    }

    private final List<User> users = new ArrayList<>();
    private final List<SavedPurchase> savedPurchases = new ArrayList<>();
    private final List<JSONObject> products = new ArrayList<>();
    private final String backendPath;
    private int nextId = 1001;

    /** The backend of this JVM, started on first use. */
    public static synchronized StandInSubscriptionBackend start() throws IOException {
        if (instance == null) {
            instance = new StandInSubscriptionBackend(URI.create(System.getProperty("subscription.backend.url")));
        }
        return instance;
    }

    private StandInSubscriptionBackend(URI backend) throws IOException {
        backendPath = backend.getPath();
        for (String[] p : new String[][]{{"tvpro_gold_1m", "1 Monat", "1 month", "4.99"}, {"tvpro_gold_3m", "3 Monate", "3 months", "13.99"},
                {"tvpro_gold_6m", "6 Monate", "6 months", "26.99"}, {"tvpro_gold_12m", "12 Monate", "12 months", "49.99"}}) {
            products.add(product(p[0], p[1], p[2], Double.parseDouble(p[3])));
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(backend.getHost(), backend.getPort()), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (JSONException e) {
                reply(exchange, 400, "{\"error\":\"bad_json\"}");
            } catch (RuntimeException e) {
                reply(exchange, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
            }
        });
        http.start();
    }

    private static JSONObject product(String identifier, String german, String english, double oldPrice) {
        try {
            return new JSONObject().put("identifier", identifier).put("inactive", false).put("requires_account", false)
                    .put("old_price", oldPrice)
                    .put("title", new JSONObject().put("de", "TV Pro Gold " + german).put("en", "TV Pro Gold " + english))
                    .put("description", new JSONObject().put("de", "Alle Gold-Funktionen für " + german)
                            .put("en", "All Gold features for " + english));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds an account as if it had registered (and, if confirmed, confirmed its email). */
    public synchronized void addUser(String username, String email, String password, boolean confirmed) {
        users.add(new User(nextId++, username, email, password, confirmed));
    }

    /** Records a purchase the backend holds for the user, e.g. one bought on another platform. */
    public synchronized void addPurchase(String email, String productIdentifier, String validUntil, String purchasedAt) throws JSONException {
        find(email).purchases.add(new JSONObject().put("product_identifier", productIdentifier)
                .put("valid_until", validUntil).put("purchased_at", purchasedAt));
    }

    public synchronized List<SavedPurchase> savedPurchases() {
        return new ArrayList<>(savedPurchases);
    }

    public synchronized int userId(String email) {
        return find(email).id;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String route = path.startsWith(backendPath) ? path.substring(backendPath.length()) : path;

        if (method.equals("POST") && route.equals("users/register")) {
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            String email = body.optString("email"), password = body.optString("password");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                reply(exchange, 400, "{\"errors\":{\"email\":[\"invalid\"]}}");
            } else if (find(email) != null) {
                reply(exchange, 409, "{\"errors\":{\"email\":[\"taken\"]}}");
            } else if (password.length() < MIN_PASSWORD_LENGTH) {
                reply(exchange, 400, "{\"errors\":{\"password\":[\"min_password_length\"]},\"min_password_length\":" + MIN_PASSWORD_LENGTH + "}");
            } else {
                User user = new User(nextId++, freeUsername(email.substring(0, email.indexOf('@'))), email, password, false);
                users.add(user);
                reply(exchange, 200, json(user).toString());
            }
        } else if (method.equals("GET") && route.equals("users")) {
            User user = login(exchange);
            reply(exchange, user == null ? 401 : 200, user == null ? "{\"error\":\"unauthorized\"}" : json(user).toString());
        } else if (method.equals("GET") && route.equals("users/send_reset_password_instructions")) {
            String query = exchange.getRequestURI().getRawQuery();
            String login = query != null && query.startsWith("login=") ? decode(query.substring("login=".length())) : "";
            boolean known = find(login) != null;
            reply(exchange, known ? 200 : 404, known ? "{\"status\":\"sent\"}" : "{\"error\":\"not_found\"}");
        } else if (method.equals("GET") && route.equals("users/resend_confirmation")) {
            User user = login(exchange);
            if (user == null) {
                reply(exchange, 401, "{\"error\":\"unauthorized\"}");
            } else {
                reply(exchange, user.confirmed ? 422 : 200, user.confirmed ? "{\"error\":\"already_confirmed\"}" : "{\"status\":\"sent\"}");
            }
        } else if (method.equals("POST") && route.equals("in_app_purchases/products_description")) {
            read(exchange.getRequestBody());
            if (OAuth1.signer(exchange, key -> CONSUMER_KEY.equals(key) ? CONSUMER_SECRET : null) != null) {
                reply(exchange, 200, new JSONObject().put("products", new JSONArray(products)).toString());
            } else {
                reply(exchange, 401, "{\"error\":\"invalid_signature\"}");
            }
        } else if (method.equals("GET") && route.equals("users/products/")) {
            User user = login(exchange);
            reply(exchange, user == null ? 401 : 200, user == null ? "{\"error\":\"unauthorized\"}"
                    : new JSONObject().put("products", new JSONArray(user.purchases)).toString());
        } else if (method.equals("POST") && path.equals("/verifyPurchaseToken.php")) {
            JSONObject purchase = new JSONObject(read(exchange.getRequestBody()));
            User user = login(exchange);
            if (credentials(exchange) != null && user == null) {
                reply(exchange, 401, "{\"error\":\"unauthorized\"}");
            } else if (!purchase.has("productId") || !purchase.has("purchaseToken")) {
                reply(exchange, 400, "{\"error\":\"not_a_purchase\"}");
            } else {
                savedPurchases.add(new SavedPurchase(user == null ? 0 : user.id, purchase));
                reply(exchange, 200, "{\"status\":\"success\"}");
            }
        } else {
            reply(exchange, 404, "{\"error\":\"not_found\"}");
        }
    }

    private User find(String login) {
        for (User user : users) {
            if (user.username.equals(login) || user.email.equalsIgnoreCase(login)) {
                return user;
            }
        }
        return null;
    }

    private String freeUsername(String wanted) {
        String name = wanted;
        for (int i = 2; find(name) != null; i++) {
            name = wanted + i;
        }
        return name;
    }

    /** Login and password of a Basic Authorization header, or null without one. */
    private static String[] credentials(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    /** The user a Basic login (username or email) names with the right password, or null. */
    private User login(HttpExchange exchange) {
        String[] credentials = credentials(exchange);
        User user = credentials == null ? null : find(credentials[0]);
        return user != null && user.password.equals(credentials[1]) ? user : null;
    }

    private static JSONObject json(User user) throws JSONException {
        return new JSONObject().put("id", user.id).put("username", user.username).put("email", user.email)
                .put("confirmed?", user.confirmed).put("personal_voucher_code", "TVP-" + user.id);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
