// Stand-in for a TV on the home network (a device, not rebuilt): it serves its UPnP device
// description over HTTP, always with a Content-Length, at http://<host>:<port>/desc.xml.
package standin.tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class StandInTV implements Closeable {
    protected final HttpServer http;
    private final String description;

    /** Listens on host:port (0 picks a free port) and serves the given description. */
    public StandInTV(String host, int port, String description) throws IOException {
        this.description = description;
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/desc.xml", exchange -> reply(exchange, 200, "text/xml", this.description));
        http.start();
    }

    public URL location() throws IOException {
        InetSocketAddress address = http.getAddress();
        return new URL("http", address.getHostString(), address.getPort(), "/desc.xml");
    }

    protected static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
