// Stand-in for a Samsung Tizen TV (2014 on; SSDP type MultiScreenService, ProductCap "Tizen"):
// the remote's WebSocket ws://<host>:8001/api/v2/channels/samsung.remote.control?name=<Base64>.
// A new client makes the TV show an allow/deny prompt; once answerPrompt() decides, the TV sends
// ms.channel.connect listing the client's name (allowed) or ms.channel.clientDisconnect (denied),
// and until then answers the text "getAuth" with ms.error "No Authorized". Keys come as
// {"method":"ms.remote.control","params":{"Cmd":"Click","DataOfCmd":"KEY_x",...}} and count only
// for an allowed client.
package standin.tv;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SamsungTizenTV extends StandInTV {
    public static final String TYPE = "urn:samsung.com:service:MultiScreenService:1";
    private static final String PATH = "/api/v2/channels/samsung.remote.control";

    private final RemoteServer remote;
    // each open client's name as it came in the query (Base64, not form-decoded)
    private final Map<WebSocket, String> clients = new ConcurrentHashMap<>();
    private Boolean allowed;
    private boolean prompted;

    public SamsungTizenTV(String host, String name) throws IOException {
        super(host, 0, TYPE, "standin-samsung-tizen", deviceDescription(TYPE, name, "Samsung Electronics",
                "Samsung TV Tizen", "standin-samsung-tizen",
                "<sec:ProductCap xmlns:sec=\"http://www.sec.co.kr/dlna\">Tizen,Y2016</sec:ProductCap>"));
        remote = new RemoteServer(new InetSocketAddress(host, 8001));
        remote.setReuseAddr(true);
        remote.start();
        try {
            if (!remote.started.await(5, TimeUnit.SECONDS) || remote.failure != null) {
                throw new IOException("Tizen stand-in cannot listen on " + host + ":8001", remote.failure);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** The user at the TV answers its prompt (also ahead of it); open clients are told at once. */
    public void answerPrompt(boolean allow) {
        synchronized (this) {
            allowed = allow;
        }
        for (Map.Entry<WebSocket, String> client : clients.entrySet()) {
            tellDecision(client.getKey(), client.getValue());
        }
    }

    public synchronized boolean prompted() {
        return prompted;
    }

    private synchronized Boolean decision() {
        prompted |= allowed == null;
        return allowed;
    }

    private void tellDecision(WebSocket socket, String name) {
        Boolean decision = decision();
        JsonObject message = new JsonObject();
        JsonObject data = new JsonObject();
        if (decision == null) {
            message.addProperty("event", "ms.error");
            data.addProperty("message", "No Authorized");
        } else if (decision) {
            message.addProperty("event", "ms.channel.connect");
            JsonObject client = new JsonObject();
            client.addProperty("deviceName", name);
            client.addProperty("isHost", false);
            JsonArray list = new JsonArray();
            list.add(client);
            data.add("clients", list);
        } else {
            message.addProperty("event", "ms.channel.clientDisconnect");
            data.addProperty("deviceName", name);
        }
        message.add("data", data);
        if (socket.isOpen()) {
            socket.send(message.toString());
        }
    }

    private class RemoteServer extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        RemoteServer(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            String resource = handshake.getResourceDescriptor();
            int query = resource.indexOf("?name=");
            if (!resource.startsWith(PATH) || query < 0) {
                socket.close(CloseFrame.POLICY_VALIDATION, "unknown channel");
                return;
            }
            String name = resource.substring(query + 6);
            clients.put(socket, name);
            if (Boolean.TRUE.equals(decision())) {
                tellDecision(socket, name);
            }
        }

        @Override
        public void onMessage(WebSocket socket, String message) {
            String name = clients.get(socket);
            if (name == null) {
                return;
            }
            if (message.equals("getAuth")) {
                tellDecision(socket, name);
                return;
            }
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();
            // Cmd is never read, so Press, Release and Click each count as one key press here,
            // unlike a Tizen TV, which treats Press and Release as holding and letting go of the
            // key.
            if ("ms.remote.control".equals(json.get("method").getAsString())) {
                if (Boolean.TRUE.equals(decision())) {
                    pressSamsungKey(json.getAsJsonObject("params").get("DataOfCmd").getAsString());
                } else {
                    tellDecision(socket, name);
                }
            }
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            clients.remove(socket);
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
            remote.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
