// Stand-in for a TV on the home network (a device, not rebuilt): it serves its UPnP device
// description over HTTP, always with a Content-Length, at http://<host>:<port>/desc.xml, and keeps
// what a remote control sent it (keys, channel, volume, mute) for a test to read. The stand-ins of
// the single protocols build on it; SSDPResponder announces them.
package standin.tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInTV implements Closeable {
    // A TV switches to the typed number when no digit follows for this long (or on ENTER).
    static final long DIGIT_PAUSE = 1000;

    protected final HttpServer http;
    private final String description;
    private final String serviceType;
    private final String usn;

    private final List<String> keys = new ArrayList<>();
    private final StringBuilder digits = new StringBuilder();
    private long lastDigit;
    private int channel = -1;
    private int volume = 20;
    private boolean muted;

    /** Listens on host:port (0 picks a free port) and serves the given description. */
    public StandInTV(String host, int port, String description) throws IOException {
        this(host, port, null, null, description);
    }

    /** A TV announced over SSDP with this service type and the USN "uuid:<uuid>::<type>". */
    protected StandInTV(String host, int port, String serviceType, String uuid, String description)
            throws IOException {
        this.description = description;
        this.serviceType = serviceType;
        this.usn = uuid == null ? null : "uuid:" + uuid + "::" + serviceType;
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/desc.xml", exchange -> {
            if ("GET".equals(exchange.getRequestMethod())) {
                reply(exchange, 200, "text/xml", this.description);
            } else {
                descriptionPost(exchange, body(exchange));
            }
        });
        http.start();
    }

    /** A POST to the description's URL; the Sony IRCC TV takes its commands there. */
    protected void descriptionPost(HttpExchange exchange, String body) throws IOException {
        reply(exchange, 405, "text/plain", "");
    }

    public URL location() throws IOException {
        InetSocketAddress address = http.getAddress();
        return new URL("http", address.getHostString(), address.getPort(), "/desc.xml");
    }

    public String host() {
        return http.getAddress().getHostString();
    }

    public String serviceType() {
        return serviceType;
    }

    public String usn() {
        return usn;
    }

    /** Every key the TV received, as the protocol names it, oldest first. */
    public synchronized List<String> keys() {
        return new ArrayList<>(keys);
    }

    /** The channel number the TV shows, -1 before the first switch. */
    public synchronized int channel() {
        commitDigits(false);
        return channel;
    }

    public synchronized int volume() {
        return volume;
    }

    public synchronized boolean muted() {
        return muted;
    }

    // What the protocols' stand-ins report

    protected synchronized void received(String key) {
        keys.add(key);
    }

    protected synchronized void digit(int digit) {
        commitDigits(false);
        digits.append(digit);
        lastDigit = System.currentTimeMillis();
    }

    protected synchronized void enter() {
        commitDigits(true);
    }

    private void commitDigits(boolean now) {
        if (digits.length() > 0 && (now || System.currentTimeMillis() - lastDigit >= DIGIT_PAUSE)) {
            channel = Integer.parseInt(digits.toString());
            digits.setLength(0);
        }
    }

    protected synchronized void tune(int number) {
        digits.setLength(0);
        channel = number;
    }

    protected synchronized void setVolume(int level) {
        volume = Math.max(0, Math.min(100, level));
    }

    protected synchronized void setMuted(boolean mute) {
        muted = mute;
    }

    /** A key by the name both Samsung remote protocols send: KEY_0..KEY_9, KEY_ENTER, KEY_VOLUP, KEY_VOLDOWN, KEY_MUTE. */
    protected void pressSamsungKey(String key) {
        received(key);
        if (key.matches("KEY_[0-9]")) {
            digit(key.charAt(4) - '0');
        } else if (key.equals("KEY_ENTER")) {
            enter();
        } else if (key.equals("KEY_VOLUP")) {
            setVolume(volume() + 1);
        } else if (key.equals("KEY_VOLDOWN")) {
            setVolume(volume() - 1);
        } else if (key.equals("KEY_MUTE")) {
            setMuted(!muted());
        }
    }

    // HTTP and XML helpers

    protected static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    protected static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        reply(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    protected static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The text of the first element with this (prefixed) name, or null. */
    protected static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + Pattern.quote(name) + "(?:\\s[^>]*)?>(.*?)</" + Pattern.quote(name) + ">",
                Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    protected static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    protected static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    /** A UPnP root description with the device's elements (and a serviceList etc. in extra). */
    protected static String deviceDescription(String deviceType, String friendlyName, String manufacturer,
            String modelName, String uuid, String extra) {
        return "<?xml version=\"1.0\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>" + deviceType + "</deviceType>"
                + "<friendlyName>" + friendlyName + "</friendlyName>"
                + "<manufacturer>" + manufacturer + "</manufacturer>"
                + "<modelName>" + modelName + "</modelName>"
                + "<UDN>uuid:" + uuid + "</UDN>"
                + extra
                + "</device></root>";
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
