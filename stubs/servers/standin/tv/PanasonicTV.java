// Stand-in for a Panasonic Viera TV (SSDP type p00NetworkControl): the SOAP action X_SendKey of
// the service urn:panasonic-com:service:p00NetworkControl:1 at the description's controlURL. Each
// request carries one key in <X_KeyEvent>: NRC_D0-ONOFF ... NRC_D9-ONOFF, NRC_ENTER-ONOFF,
// NRC_VOLUP-ONOFF, NRC_VOLDOWN-ONOFF, NRC_MUTE-ONOFF. The TV needs no pairing.
package standin.tv;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * Checks each request's SOAPACTION and its X_KeyEvent, records the key, and maps digit, enter,
 * volume and mute keys onto the inherited calls; an unrecognised key is still recorded and
 * answered with an empty X_SendKeyResponse.
 */
public class PanasonicTV extends StandInTV {
    public static final String TYPE = "urn:panasonic-com:service:p00NetworkControl:1";

    public PanasonicTV(String host, String name) throws IOException {
        super(host, 0, TYPE, "standin-panasonic", deviceDescription("urn:panasonic-com:device:p00RemoteController:1",
                name, "Panasonic", "Viera Stand-in", "standin-panasonic",
                "<serviceList><service><serviceType>" + TYPE + "</serviceType>"
                        + "<controlURL>/nrc/control_0</controlURL></service></serviceList>"));
        http.createContext("/nrc/control_0", this::control);
    }

    private void control(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestHeaders().getFirst("SOAPACTION");
        String key = tag(body(exchange), "X_KeyEvent");
        if (action == null || !action.replace("\"", "").equals(TYPE + "#X_SendKey") || key == null) {
            reply(exchange, 500, "text/xml", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring></s:Fault></s:Body></s:Envelope>");
            return;
        }
        received(key);
        if (key.matches("NRC_D[0-9]-ONOFF")) {
            digit(key.charAt(5) - '0');
        } else if (key.equals("NRC_ENTER-ONOFF")) {
            enter();
        } else if (key.equals("NRC_VOLUP-ONOFF")) {
            setVolume(volume() + 1);
        } else if (key.equals("NRC_VOLDOWN-ONOFF")) {
            setVolume(volume() - 1);
        } else if (key.equals("NRC_MUTE-ONOFF")) {
            setMuted(!muted());
        }
        reply(exchange, 200, "text/xml; charset=\"utf-8\"", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:X_SendKeyResponse xmlns:u=\"" + TYPE + "\"></u:X_SendKeyResponse></s:Body></s:Envelope>");
    }
}
