// Stand-in for a Samsung TV of 2013 (SSDP type MainTVServer2, ProductCap "Y2013"): the SOAP
// service MainTVAgent2 at the description's controlURL. GetChannelListURL names the binary channel
// list this TV serves (little endian: a 4-byte header with the count, then 124-byte records with
// the major number at 2 and the name's length and bytes at 22 and 24); GetCurrentMainTVChannel
// tells the current channel as escaped XML; SetMainTVChannel switches to the escaped channel's
// MajorCh. Every action is kept in keys() as "<Action>" or "SetMainTVChannel <major>".
package standin.tv;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class Samsung2013TV extends StandInTV {
    public static final String TYPE = "urn:samsung.com:device:MainTVServer2:1";
    private static final String AGENT = "urn:samsung.com:service:MainTVAgent2:1";
    private static final String LIST_TYPE = "0x11";
    private static final String CHANNEL_TYPE = "CDTV";

    private final List<String> channels;

    /** channels: the TV's channel names, numbered from 1. */
    public Samsung2013TV(String host, String name, List<String> channels) throws IOException {
        super(host, 0, TYPE, "standin-samsung-2013", deviceDescription(TYPE, name, "Samsung Electronics",
                "Samsung TV 2013", "standin-samsung-2013",
                "<sec:ProductCap xmlns:sec=\"http://www.sec.co.kr/dlna\">Resolution:1920X1080,Y2013</sec:ProductCap>"
                        + "<serviceList><service><serviceType>" + AGENT + "</serviceType>"
                        + "<controlURL>/smp_4_</controlURL></service></serviceList>"));
        this.channels = channels;
        http.createContext("/smp_4_", this::control);
        http.createContext("/chlist.dat", exchange -> reply(exchange, 200, "application/octet-stream", channelList()));
    }

    private void control(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestHeaders().getFirst("SOAPAction");
        action = action == null ? "" : action.replace("\"", "").replace(AGENT + "#", "");
        String body = body(exchange);
        String result;
        if (action.equals("GetChannelListURL")) {
            received(action);
            result = "<Result>OK</Result><ChannelListURL>http://" + host() + ":" + http.getAddress().getPort()
                    + "/chlist.dat</ChannelListURL><ChannelListType>" + LIST_TYPE + "</ChannelListType>";
        } else if (action.equals("GetCurrentMainTVChannel")) {
            received(action);
            // Before any switch, channel() is -1 and this reports channel 1, so the answer does
            // not show that no channel was ever set; MinorCh is always 65534 and PTC and ProgNum
            // simply repeat the major number.
            int current = Math.max(channel(), 1);
            result = "<Result>OK</Result><CurrentChannel>" + escape("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><Channel>"
                    + "<ChType>" + CHANNEL_TYPE + "</ChType><MajorCh>" + current + "</MajorCh><MinorCh>65534</MinorCh>"
                    + "<PTC>" + current + "</PTC><ProgNum>" + current + "</ProgNum></Channel>") + "</CurrentChannel>";
        } else if (action.equals("SetMainTVChannel") && tag(body, "Channel") != null) {
            String major = tag(unescape(tag(body, "Channel")), "MajorCh");
            received(action + " " + major);
            if (!LIST_TYPE.equals(tag(body, "ChannelListType")) || major == null) {
                reply(exchange, 500, "text/xml", "<s:Fault><faultstring>bad channel</faultstring></s:Fault>");
                return;
            }
            tune(Integer.parseInt(major));
            result = "<Result>OK</Result>";
        } else {
            reply(exchange, 401, "text/xml", "<s:Fault><faultstring>Invalid Action</faultstring></s:Fault>");
            return;
        }
        reply(exchange, 200, "text/xml; charset=\"utf-8\"", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + "Response xmlns:u=\"" + AGENT + "\">" + result + "</u:" + action + "Response>"
                + "</s:Body></s:Envelope>");
    }

    private byte[] channelList() {
        ByteBuffer list = ByteBuffer.allocate(4 + 124 * channels.size()).order(ByteOrder.LITTLE_ENDIAN);
        list.putShort((short) 0).putShort((short) channels.size());
        for (int i = 0; i < channels.size(); i++) {
            int number = i + 1;
            int start = list.position();
            byte[] name = channels.get(i).getBytes(StandardCharsets.UTF_8);
            list.putShort((short) number).putShort((short) number).putShort((short) 65534)
                    .putShort((short) number).putShort((short) number).putShort((short) number);
            list.position(start + 22);
            list.putShort((short) name.length).put(name);
            list.position(start + 124);
        }
        return list.array();
    }
}
