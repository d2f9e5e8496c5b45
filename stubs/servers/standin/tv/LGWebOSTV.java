// Stand-in for an LG webOS TV (2014 on; SSDP type MediaRenderer:1, manufacturer LG, with the
// service urn:lge-com:service:webos-second-screen:1): the SSAP WebSocket ws://<host>:3000/.
// "register" with a client-key the TV gave out answers "registered"; without one it starts PIN
// pairing (response pairingType PIN; the TV shows pin()), a second register meanwhile gets
// "409 register already in progress". ssap://pairing/setPin with that PIN answers "registered"
// with a new client-key, another PIN "403 User denied access". A registered client may call
// ssap://tv/getChannelList, ssap://tv/openChannel (by channelId, else by channelNumber
// "major-minor"), ssap://audio/volumeUp, volumeDown, getMute and setMute; others get
// "401 insufficient permissions". keys() holds every request's uri.
package standin.tv;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Pairs clients by PIN and then serves a few SSAP calls over a WebSocket on port 3000, and the
 * constructor waits up to five seconds for that server to start. SSAPServer hands each text
 * message to register or request. register and setPin are synchronized on the TV, so the single
 * pairing slot, its register id and pinShown change together. A correct PIN gets a response under
 * the setPin id, followed by a registered message under the original register id. The registered
 * set holds the sockets allowed to call services and drops each one on close, while issued
 * client-keys stay valid.
 */
public class LGWebOSTV extends StandInTV {
    public static final String TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";

    private final List<String> channels;
    private final String pin = String.format("%06d", new Random().nextInt(1000000));
    private final Set<String> clientKeys = ConcurrentHashMap.newKeySet();
    private final Set<WebSocket> registered = ConcurrentHashMap.newKeySet();
    private final SSAPServer ssap;
    // the client waiting to enter the PIN, and the id of its register request
    private WebSocket pairing;
    private String pairingId;
    private boolean pinShown;

    /** channels: the TV's channel names, numbered from 1 (a radio channel follows them). */
    public LGWebOSTV(String host, String name, List<String> channels) throws IOException {
        super(host, 0, TYPE, "standin-lg-webos", deviceDescription(TYPE, name, "LG Electronics",
                "webOS TV Stand-in", "standin-lg-webos",
                "<serviceList><service><serviceType>urn:lge-com:service:webos-second-screen:1</serviceType>"
                        + "<serviceId>urn:lge-com:serviceId:webos-second-screen-3000-3001</serviceId></service></serviceList>"));
        this.channels = channels;
        ssap = new SSAPServer(new InetSocketAddress(host, 3000));
        ssap.setReuseAddr(true);
        ssap.start();
        try {
            if (!ssap.started.await(5, TimeUnit.SECONDS) || ssap.failure != null) {
                throw new IOException("webOS stand-in cannot listen on " + host + ":3000", ssap.failure);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** The PIN the TV shows for pairing. */
    public String pin() {
        return pin;
    }

    /** Whether the TV has shown its PIN. */
    public synchronized boolean pinShown() {
        return pinShown;
    }

    private static void send(WebSocket socket, String type, String id, JsonObject payload, String error) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        message.addProperty("id", id);
        if (error != null) {
            message.addProperty("error", error);
        }
        message.add("payload", payload == null ? new JsonObject() : payload);
        if (socket.isOpen()) {
            socket.send(message.toString());
        }
    }

    private static JsonObject answer(boolean ok) {
        JsonObject payload = new JsonObject();
        payload.addProperty("returnValue", ok);
        return payload;
    }

    private synchronized void register(WebSocket socket, String id, JsonObject payload) {
        JsonElement key = payload == null ? null : payload.get("client-key");
        if (key != null && clientKeys.contains(key.getAsString())) {
            registered(socket, id, key.getAsString());
        } else if (pairing != null && pairing.isOpen()) {
            send(socket, "error", id, null, "409 register already in progress");
        } else {
            pairing = socket;
            pairingId = id;
            pinShown = true;
            JsonObject answer = answer(true);
            answer.addProperty("pairingType", "PIN");
            send(socket, "response", id, answer, null);
        }
    }

    private synchronized void setPin(WebSocket socket, String id, JsonObject payload) {
        if (socket != pairing) {
            send(socket, "error", id, null, "500 no pairing in progress");
            return;
        }
        pairing = null;
        JsonElement entered = payload == null ? null : payload.get("pin");
        if (entered == null || !entered.getAsString().equals(pin)) {
            send(socket, "error", id, null, "403 User denied access");
            return;
        }
        send(socket, "response", id, answer(true), null);
        String key = UUID.randomUUID().toString().replace("-", "");
        clientKeys.add(key);
        registered(socket, pairingId, key);
    }

    private void registered(WebSocket socket, String id, String key) {
        registered.add(socket);
        JsonObject payload = new JsonObject();
        payload.addProperty("client-key", key);
        send(socket, "registered", id, payload, null);
    }

    private void request(WebSocket socket, String id, String uri, JsonObject payload) {
        received(uri);
        if (uri.equals("ssap://pairing/setPin")) {
            setPin(socket, id, payload);
            return;
        }
        if (!registered.contains(socket)) {
            send(socket, "error", id, null, "401 insufficient permissions");
            return;
        }
        JsonObject answer = answer(true);
        if (uri.equals("ssap://tv/getChannelList")) {
            answer.add("channelList", channelList());
        } else if (uri.equals("ssap://tv/openChannel")) {
            int number = channelNumber(payload);
            if (number < 1 || number > channels.size()) {
                answer = answer(false);
                answer.addProperty("errorText", "no such channel");
            } else {
                tune(number);
            }
        } else if (uri.equals("ssap://audio/volumeUp")) {
            setVolume(volume() + 1);
        } else if (uri.equals("ssap://audio/volumeDown")) {
            setVolume(volume() - 1);
        } else if (uri.equals("ssap://audio/getMute")) {
            answer.addProperty("mute", muted());
        } else if (uri.equals("ssap://audio/setMute") && payload != null && payload.has("mute")) {
            setMuted(payload.get("mute").getAsBoolean());
        } else {
            send(socket, "error", id, null, "404 no such service or method");
            return;
        }
        send(socket, "response", id, answer, null);
    }

    private static String channelId(int number) {
        return String.format("3_%d_%d_1_0_0_%d", number, number, 1100 + number);
    }

    // the channel a channelId (else a channelNumber "major-minor") names, or -1
    private int channelNumber(JsonObject payload) {
        if (payload == null) {
            return -1;
        }
        if (payload.has("channelId")) {
            for (int number = 1; number <= channels.size(); number++) {
                if (channelId(number).equals(payload.get("channelId").getAsString())) {
                    return number;
                }
            }
            return -1;
        }
        if (payload.has("channelNumber")) {
            String major = payload.get("channelNumber").getAsString().split("-")[0];
            return major.matches("[0-9]+") ? Integer.parseInt(major) : -1;
        }
        return -1;
    }

    private JsonArray channelList() {
        JsonArray list = new JsonArray();
        for (int i = 0; i <= channels.size(); i++) {
            int number = i + 1;
            boolean radio = i == channels.size();
            JsonObject channel = new JsonObject();
            channel.addProperty("channelId", channelId(number));
            channel.addProperty("channelName", radio ? "Bayern 3" : channels.get(i));
            channel.addProperty("channelType", radio ? "Cable Digital Radio" : "Cable Digital TV");
            channel.addProperty("channelNumber", number + "-1");
            channel.addProperty("majorNumber", number);
            channel.addProperty("minorNumber", 1);
            list.add(channel);
        }
        return list;
    }

    private class SSAPServer extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        SSAPServer(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            JsonObject message = JsonParser.parseString(text).getAsJsonObject();
            String type = message.has("type") ? message.get("type").getAsString() : "";
            String id = message.has("id") ? message.get("id").getAsString() : "";
            JsonObject payload = message.has("payload") && message.get("payload").isJsonObject()
                    ? message.getAsJsonObject("payload") : null;
            // A message of type subscribe, which real webOS TVs accept for ongoing updates, gets
            // "400 bad request" here, like any type other than register and request.
            if (type.equals("register")) {
                received("register");
                register(socket, id, payload);
            } else if (type.equals("request") && message.has("uri")) {
                request(socket, id, message.get("uri").getAsString(), payload);
            } else {
                send(socket, "error", id, null, "400 bad request");
            }
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            registered.remove(socket);
        }

        @Override
        public void onError(WebSocket socket, Exception ex) {
            if (socket == null) {
                failure = ex;
                started.countDown();
            }
        }
    }

    @Override
    public void close() {
        super.close();
        try {
            ssap.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
