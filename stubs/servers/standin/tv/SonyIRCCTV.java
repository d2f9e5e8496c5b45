// Stand-in for a Sony Bravia TV with the IRCC service (SSDP type urn:schemas-sony-com:service:
// IRCC:1): a GET of the description URL is the driver's access check (200 = granted), and a POST
// there with SOAPAction X_SendIRCC carries one <IRCCCode>: Num0 ... Num9 (the TV switches after a
// short pause, there is no Enter), VolumeUp, VolumeDown, Mute. The description has no
// X_UNR_DeviceInfo, so the driver keeps to the description URL.
package standin.tv;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public class SonyIRCCTV extends StandInTV {
    public static final String TYPE = "urn:schemas-sony-com:service:IRCC:1";

    public SonyIRCCTV(String host, String name) throws IOException {
        super(host, 0, TYPE, "standin-sony-ircc", deviceDescription("urn:schemas-upnp-org:device:MediaRenderer:1",
                name, "Sony Corporation", "Bravia IRCC Stand-in", "standin-sony-ircc",
                "<serviceList><service><serviceType>" + TYPE + "</serviceType></service></serviceList>"));
    }

    @Override
    protected void descriptionPost(HttpExchange exchange, String body) throws IOException {
        String action = exchange.getRequestHeaders().getFirst("SOAPAction");
        String code = tag(body, "IRCCCode");
        if (action == null || !action.replace("\"", "").equals(TYPE + "#X_SendIRCC") || code == null) {
            reply(exchange, 500, "text/xml", "<s:Fault><faultstring>UPnPError</faultstring></s:Fault>");
            return;
        }
        received(code);
        if (code.matches("Num[0-9]")) {
            digit(code.charAt(3) - '0');
        } else if (code.equals("VolumeUp")) {
            setVolume(volume() + 1);
        } else if (code.equals("VolumeDown")) {
            setVolume(volume() - 1);
        } else if (code.equals("Mute")) {
            setMuted(!muted());
        }
        reply(exchange, 200, "text/xml; charset=\"utf-8\"", "<?xml version=\"1.0\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:X_SendIRCCResponse xmlns:u=\"" + TYPE + "\"></u:X_SendIRCCResponse></s:Body></s:Envelope>");
    }
}
