// Stand-in for the programme-guide server (api.programguide.example/api/v1/, not rebuilt). It
// serves ProgrammeGuide's data on the root the setting programguide.url names (tests:
// http://127.0.0.1:18080/api/v1/), once per JVM through ensureStarted(). Paths under the root:
//   GET  sender                                      all senders
//   GET  sender/{id}/sendungen/tvdatum/{isoDate}     one channel's shows of that TV day
//   GET  sendungen/{showId}                          show details
//   GET  senderinfo/{id}, gruppen/{id}               sender and group info (HAL)
//   GET  magazin/tvdatum/{isoDate}?sender=..&portrait_columns=N|landscape_columns=N
//   GET  topMerkliste/tvdatum/{isoDate}              user tips: the day's most marked shows
//   POST merkliste/{showId}                          counts one watch-list mark (empty body)
//   POST userid                                      {"userid": new id} (empty body)
//   POST quoten/sender                               ChannelMap[] for a JSON array of SenderKurz
//   GET  quoten/de                                   live ratings [{channel_id, rating}]
//   GET  bilder/{tablet|thumbnail|stretched}/{path}, senderlogos/{id}.png   solid-colour PNGs
// Dates look like 2024-05-03T05:01:37.512+02:00; the TV day runs from 05:00 to 05:00.
package standin.programguide;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ProgrammeGuideServer extends ProgrammeGuide {

    private static ProgrammeGuideServer running;

    private final String root;
    private final HttpServer http;

    /** Starts the stand-in on the programguide.url setting's host and port, once per JVM. */
    public static synchronized ProgrammeGuideServer ensureStarted() throws IOException {
        if (running == null) {
            running = new ProgrammeGuideServer(System.getProperty("programguide.url", "http://127.0.0.1:18080/api/v1/"));
        }
        return running;
    }

    private ProgrammeGuideServer(String url) throws IOException {
        root = url;
        URI uri = URI.create(url);
        http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "programguide-standin");
            t.setDaemon(true);
            return t;
        }));
        http.createContext(uri.getPath(), exchange -> {
            try {
                handle(exchange, exchange.getRequestURI().getPath().substring(uri.getPath().length()).split("/"));
            } catch (DateTimeException | NumberFormatException e) {
                reply(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        // Started from a daemon thread, so that the dispatcher thread is a daemon too.
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The API root it serves, ending with "/". */
    public String url() {
        return root;
    }

    private void handle(HttpExchange ex, String[] p) throws IOException {
        boolean post = ex.getRequestMethod().equals("POST");
        String path = String.join("/", p);
        if (!post && !ex.getRequestMethod().equals("GET")) {
            reply(ex, 405, "text/plain", new byte[0]);
        } else if (path.equals("sender")) {
            json(ex, post, sendersJson());
        } else if (p.length == 5 && p[0].equals("sender") && p[2].equals("sendungen") && p[3].equals("tvdatum")) {
            Channel c = channel(Integer.parseInt(p[1]));
            json(ex, post, c == null ? null : showsJson(shows(tvDay(p[4]), c.id())));
        } else if (p.length == 2 && p[0].equals("sendungen")) {
            Show s = show(Integer.parseInt(p[1]));
            json(ex, post, s == null ? null : detailsJson(s));
        } else if (p.length == 2 && p[0].equals("senderinfo")) {
            Channel c = channel(Integer.parseInt(p[1]));
            json(ex, post, c == null ? null : senderInfoJson(c, root + path));
        } else if (p.length == 2 && p[0].equals("gruppen")) {
            boolean known = data.get("groups").has(p[1]);
            json(ex, post, known ? groupJson(Integer.parseInt(p[1]), root + path) : null);
        } else if (p.length == 3 && p[0].equals("magazin") && p[1].equals("tvdatum")) {
            String orientation = "portrait";
            int columns = 4;
            Set<Integer> senders = new HashSet<>();
            for (String param : String.valueOf(ex.getRequestURI().getQuery()).split("&")) {
                String[] kv = param.split("=", 2);
                if (kv[0].equals("sender") && kv.length == 2) {
                    Arrays.stream(kv[1].split(",")).filter(s -> !s.isEmpty()).forEach(s -> senders.add(Integer.parseInt(s)));
                } else if (kv[0].endsWith("_columns") && kv.length == 2) {
                    orientation = kv[0].substring(0, kv[0].length() - 8);
                    columns = Math.max(1, Integer.parseInt(kv[1]));
                }
            }
            json(ex, post, magazineJson(tvDay(p[2]), senders, orientation, columns));
        } else if (p.length == 3 && p[0].equals("topMerkliste") && p[1].equals("tvdatum")) {
            json(ex, post, showsJson(userTips(tvDay(p[2]))));
        } else if (p.length == 2 && p[0].equals("merkliste")) {
            Show s = show(Integer.parseInt(p[1]));
            json(ex, !post, !post || s == null ? null : JSON.createObjectNode().put("Id", s.id()).put("WatchlistCount", countWatchMark(s.id())));
        } else if (path.equals("userid")) {
            json(ex, !post, post ? JSON.createObjectNode().put("userid", newUserId()) : null);
        } else if (path.equals("quoten/sender")) {
            JsonNode names = post ? JSON.readTree(ex.getRequestBody().readAllBytes()) : null;
            json(ex, !post, names == null || !names.isArray() ? null : channelMapJson(names, LocalDateTime.now()));
        } else if (path.equals("quoten/de")) {
            json(ex, post, ratingsJson(LocalDateTime.now()));
        } else if (p.length == 3 && p[0].equals("bilder") && p[1].matches("tablet|thumbnail|stretched")) {
            int w = p[1].equals("thumbnail") ? 160 : 480;
            reply(ex, 200, "image/png", png(w, p[1].equals("stretched") ? 160 : w * 9 / 16, colour(p[2])));
        } else if (p.length == 2 && p[0].equals("senderlogos") && p[1].endsWith(".png")
                && channel(Integer.parseInt(p[1].substring(0, p[1].length() - 4))) != null) {
            reply(ex, 200, "image/png", png(96, 96, colour(p[1])));
        } else {
            reply(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** The TV day of a date path segment such as 2024-05-03T05:01:37.512+02:00. */
    private static LocalDate tvDay(String segment) {
        return tvDay(OffsetDateTime.parse(segment).toLocalDateTime());
    }

    /** Replies with the JSON, 405 for the wrong method, or 404 for null. */
    private static void json(HttpExchange ex, boolean wrongMethod, JsonNode body) throws IOException {
        if (wrongMethod) {
            reply(ex, 405, "text/plain", new byte[0]);
        } else if (body == null) {
            reply(ex, 404, "text/plain", new byte[0]);
        } else {
            reply(ex, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(body));
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getRequestBody().readAllBytes();
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A PNG of one solid colour. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            byte[] row = new byte[1 + 3 * width]; // filter byte 0, then RGB
            for (int x = 0; x < width; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < height; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        new DataOutputStream(header).writeLong((long) width << 32 | height);
        header.write(new byte[] {8, 2, 0, 0, 0}); // 8 bits, RGB, deflate, no filter, no interlace
        chunk(d, "IHDR", header.toByteArray());
        chunk(d, "IDAT", pixels.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
