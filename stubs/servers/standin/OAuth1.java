// Part of the stand-in servers (the feature-notes service and the subscription backend): checks an
// OAuth 1.0a request signature as both receive them (RFC 5849, HMAC-SHA1, consumer key only, no
// token).
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class OAuth1 {

    private OAuth1() {
    }

    /**
     * The consumer key whose secret (secretOf gives it, null for an unknown key) signs this
     * request, or null. The signature covers the method, the request URL and the sorted oauth_
     * and query parameters; a body is not signed.
     */
    public static String signer(HttpExchange exchange, Function<String, String> secretOf) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("OAuth ")) {
            return null;
        }
        Map<String, String> oauth = new HashMap<>();
        for (String part : header.substring(6).split(",")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2) {
                oauth.put(decode(pair[0]), decode(pair[1].replaceAll("^\"|\"$", "")));
            }
        }
        String consumer = oauth.get("oauth_consumer_key");
        String signature = oauth.remove("oauth_signature");
        oauth.remove("realm");
        String secret = consumer == null ? null : secretOf.apply(consumer);
        if (secret == null || signature == null || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) {
            return null;
        }
        TreeMap<String, List<String>> params = new TreeMap<>();
        oauth.forEach((k, v) -> params.computeIfAbsent(encode(k), x -> new ArrayList<>()).add(encode(v)));
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String part : query.split("&")) {
                String[] pair = part.split("=", 2);
                params.computeIfAbsent(encode(URLDecoder.decode(pair[0], StandardCharsets.UTF_8)), x -> new ArrayList<>())
                        .add(encode(pair.length == 2 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : ""));
            }
        }
        StringBuilder normalized = new StringBuilder();
        params.forEach((k, values) -> values.stream().sorted().forEach(v ->
                normalized.append(normalized.length() == 0 ? "" : "&").append(k).append('=').append(v)));
        String host = exchange.getRequestHeaders().getFirst("Host");
        InetSocketAddress local = exchange.getLocalAddress();
        String baseUri = "http://" + (host != null ? host.toLowerCase() : local.getHostString() + ":" + local.getPort())
                .replaceAll(":80$", "") + exchange.getRequestURI().getRawPath();
        String base = exchange.getRequestMethod().toUpperCase() + "&" + encode(baseUri) + "&" + encode(normalized.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(secret) + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] expected = mac.doFinal(base.getBytes(StandardCharsets.UTF_8));
            // oauth_timestamp and oauth_nonce are covered by the signature, but their values are
            // never checked, so the same signed request passes again and again. RFC 5849 instead
            // has the server refuse a nonce, timestamp and token combination it has already
            // accepted.
            return MessageDigest.isEqual(expected, Base64.getDecoder().decode(signature)) ? consumer : null;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** RFC 3986 percent-encoding, as OAuth requires. */
    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
