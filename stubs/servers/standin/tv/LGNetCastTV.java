// Stand-in for an LG NetCast TV (2011-2013; SSDP type MediaRenderer:1, manufacturer LG, no webOS
// service): ROAP and UDAP over HTTP on port 8080, where it also serves its description.
// POST /roap/api/auth with <type>AuthKeyReq</type> makes the TV show its PIN (pin()); AuthReq with
// that PIN as <value> pairs (the reply carries a <session>), another value is refused with
// ROAPError 401. Once paired: /roap/api/data?target=channel_list lists the channels (<data> with
// major, minor, chname, sourceIndex, physicalNum), POST /roap/api/command HandleChannelChange
// switches to <major>, and POST /udap/api/command HandleKeyInput takes 24 (volume up), 25 (down)
// and 26 (mute). Every reply carries a ROAPError (200 = OK).
package standin.tv;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Random;

public class LGNetCastTV extends StandInTV {
    public static final String TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";

    private final List<String> channels;
    private final String pin = String.format("%06d", new Random().nextInt(1000000));
    private boolean pinShown;
    private boolean paired;

    /** channels: the TV's channel names, numbered from 1. */
    public LGNetCastTV(String host, String name, List<String> channels) throws IOException {
        super(host, 8080, TYPE, "standin-lg-netcast", deviceDescription(TYPE, name, "LG Electronics",
                "NetCast Stand-in", "standin-lg-netcast",
                "<serviceList><service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>"
                        + "<controlURL>/upnp/control/RenderingControl1</controlURL></service></serviceList>"));
        this.channels = channels;
        http.createContext("/roap/api/auth", this::auth);
        http.createContext("/roap/api/data", this::data);
        http.createContext("/roap/api/command", this::command);
        http.createContext("/udap/api/command", this::udap);
    }

    /** The PIN the TV shows for pairing. */
    public String pin() {
        return pin;
    }

    /** Whether the TV has shown its PIN. */
    public synchronized boolean pinShown() {
        return pinShown;
    }

    public synchronized boolean paired() {
        return paired;
    }

    private static void roap(HttpExchange exchange, int error, String more) throws IOException {
        reply(exchange, 200, "application/atom+xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><envelope>"
                + "<ROAPError>" + error + "</ROAPError><ROAPErrorDetail>" + (error == 200 ? "OK" : "Unauthorized")
                + "</ROAPErrorDetail>" + more + "</envelope>");
    }

    private void auth(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        String type = tag(body, "type");
        if ("AuthKeyReq".equals(type)) {
            received(type);
            synchronized (this) {
                pinShown = true;
            }
            roap(exchange, 200, "");
        } else if ("AuthReq".equals(type)) {
            String value = tag(body, "value");
            received(type + " " + value);
            boolean ok = value != null && unescape(value).equals(pin);
            synchronized (this) {
                paired = ok;
            }
            roap(exchange, ok ? 200 : 401, ok ? "<session>" + Math.abs(pin.hashCode()) + "</session>" : "");
        } else {
            roap(exchange, 400, "");
        }
    }

    private void data(HttpExchange exchange) throws IOException {
        body(exchange);
        if (!paired() || !"target=channel_list".equals(exchange.getRequestURI().getQuery())) {
            roap(exchange, 401, "");
            return;
        }
        StringBuilder list = new StringBuilder("<dataList name=\"Channel List\">");
        for (int i = 0; i < channels.size(); i++) {
            int number = i + 1;
            list.append("<data><chtype>satellite</chtype><sourceIndex>7</sourceIndex><physicalNum>").append(number)
                    .append("</physicalNum><major>").append(number).append("</major><minor>0</minor><chname>")
                    .append(escape(channels.get(i))).append("</chname></data>");
        }
        roap(exchange, 200, list.append("</dataList>").toString());
    }

    private void command(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        String major = tag(body, "major");
        received(tag(body, "type") + " " + major);
        if (!paired() || !"HandleChannelChange".equals(tag(body, "type")) || major == null
                || Integer.parseInt(major) < 1 || Integer.parseInt(major) > channels.size()) {
            roap(exchange, 401, "");
            return;
        }
        tune(Integer.parseInt(major));
        roap(exchange, 200, "");
    }

    private void udap(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        String value = tag(body, "value");
        received(tag(body, "name") + " " + value);
        if (!paired() || !"HandleKeyInput".equals(tag(body, "name"))) {
            roap(exchange, 401, "");
            return;
        }
        if ("24".equals(value)) {
            setVolume(volume() + 1);
        } else if ("25".equals(value)) {
            setVolume(volume() - 1);
        } else if ("26".equals(value)) {
            setMuted(!muted());
        }
        roap(exchange, 200, "");
    }
}
