// Stand-in for a Philips Android TV (SSDP type MediaRenderer:1, manufacturer Philips): UPnP SOAP on
// its fixed ports. Port 49153 serves the description and RenderingControl:3 at
// /upnp/control/RenderingControl1 (GetVolume, SetVolume, GetMute, SetMute). Port 49154 serves
// ContentDirectory:3 at /upnp/control/ContentDirectoryNmsO, whose Browse of 0/TROOT/WatchTV lists
// the channels in pages of 50 (escaped DIDL-Lite items with upnp:channelName, upnp:channelID and a
// <res> URL), 0/TROOT/WatchSat none; a GET of a channel's res URL (/channel/<id>) switches to it.
// keys() holds each action ("SetVolume 21", "Browse 0/TROOT/WatchTV 0", "GET /channel/3").
package standin.tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * Runs two HTTP servers: the inherited one on 49153 for the description and RenderingControl, and
 * its own on 49154 for Browse and channel GETs, which close() stops after the inherited shutdown.
 * Both SOAP handlers read the action from SOAPACTION with its quotes stripped, and fault on any
 * other action or a missing argument tag.
 */
public class PhilipsTV extends StandInTV {
    public static final String TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String RENDERING = "urn:schemas-upnp-org:service:RenderingControl:3";
    private static final String DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:3";
    private static final int PAGE = 50;

    private final List<String> channels;
    private final HttpServer directory;

    /** channels: the TV's channel names, numbered (channelID) from 1. */
    public PhilipsTV(String host, String name, List<String> channels) throws IOException {
        super(host, 49153, TYPE, "standin-philips", deviceDescription(TYPE, name, "Philips",
                "Android TV Stand-in", "standin-philips",
                "<serviceList><service><serviceType>" + RENDERING + "</serviceType>"
                        + "<controlURL>/upnp/control/RenderingControl1</controlURL></service></serviceList>"));
        this.channels = channels;
        http.createContext("/upnp/control/RenderingControl1", this::rendering);
        directory = HttpServer.create(new InetSocketAddress(host, 49154), 0);
        directory.createContext("/upnp/control/ContentDirectoryNmsO", this::browse);
        directory.createContext("/channel/", this::watch);
        directory.start();
    }

    private static void soap(HttpExchange exchange, String type, String action, String result) throws IOException {
        reply(exchange, 200, "text/xml; charset=\"utf-8\"", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + "Response xmlns:u=\"" + type + "\">" + result + "</u:" + action + "Response>"
                + "</s:Body></s:Envelope>");
    }

    private static void fault(HttpExchange exchange) throws IOException {
        reply(exchange, 500, "text/xml", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring></s:Fault></s:Body></s:Envelope>");
    }

    private static String action(HttpExchange exchange, String type) {
        String action = exchange.getRequestHeaders().getFirst("SOAPACTION");
        action = action == null ? "" : action.replace("\"", "");
        return action.startsWith(type + "#") ? action.substring(type.length() + 1) : "";
    }

    private void rendering(HttpExchange exchange) throws IOException {
        String action = action(exchange, RENDERING);
        String body = body(exchange);
        if (action.equals("GetVolume")) {
            received(action);
            soap(exchange, RENDERING, action, "<CurrentVolume>" + volume() + "</CurrentVolume>");
        } else if (action.equals("SetVolume") && tag(body, "DesiredVolume") != null) {
            received(action + " " + tag(body, "DesiredVolume"));
            setVolume(Integer.parseInt(tag(body, "DesiredVolume")));
            soap(exchange, RENDERING, action, "");
        } else if (action.equals("GetMute")) {
            received(action);
            soap(exchange, RENDERING, action, "<CurrentMute>" + (muted() ? 1 : 0) + "</CurrentMute>");
        } else if (action.equals("SetMute") && tag(body, "DesiredMute") != null) {
            String mute = tag(body, "DesiredMute");
            received(action + " " + mute);
            setMuted(mute.equals("true") || mute.equals("1"));
            soap(exchange, RENDERING, action, "");
        } else {
            fault(exchange);
        }
    }

    private void browse(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        String object = tag(body, "ObjectID");
        String start = tag(body, "StartingIndex");
        if (!action(exchange, DIRECTORY).equals("Browse") || object == null || start == null) {
            fault(exchange);
            return;
        }
        received("Browse " + object + " " + start);
        int first = Integer.parseInt(start);
        // RequestedCount, BrowseFlag and the other Browse arguments are ignored: a UPnP
        // ContentDirectory returns at most RequestedCount items (0 meaning all), but this stub
        // always returns up to PAGE channels from StartingIndex, so 120 channels from index 100
        // give 20.
        int last = object.equals("0/TROOT/WatchTV") ? Math.min(channels.size(), first + PAGE) : first;
        StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        for (int i = first; i < last; i++) {
            int number = i + 1;
            didl.append("<item id=\"").append(object).append("/").append(number).append("\" parentID=\"").append(object)
                    .append("\" restricted=\"1\"><dc:title>").append(escape(channels.get(i)))
                    .append("</dc:title><upnp:class>object.item.videoItem.videoBroadcast</upnp:class><upnp:channelName>")
                    .append(escape(channels.get(i))).append("</upnp:channelName><upnp:channelID>").append(number)
                    .append("</upnp:channelID><res protocolInfo=\"http-get:*:video/mpeg:*\">http://").append(host())
                    .append(":49154/channel/").append(number).append("</res></item>");
        }
        didl.append("</DIDL-Lite>");
        int count = Math.max(0, last - first);
        soap(exchange, DIRECTORY, "Browse", "<Result>" + escape(didl.toString()) + "</Result><NumberReturned>" + count
                + "</NumberReturned><TotalMatches>" + (object.equals("0/TROOT/WatchTV") ? channels.size() : 0)
                + "</TotalMatches><UpdateID>1</UpdateID>");
    }

    private void watch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        received("GET " + path);
        String number = path.substring("/channel/".length());
        if (!number.matches("[0-9]+") || Integer.parseInt(number) < 1 || Integer.parseInt(number) > channels.size()) {
            reply(exchange, 404, "text/plain", "no such channel");
            return;
        }
        tune(Integer.parseInt(number));
        reply(exchange, 200, "text/plain", "channel " + number);
    }

    @Override
    public void close() {
        super.close();
        directory.stop(0);
    }
}
