// Stand-in for the SSDP side of the TVs on the home network: one UDP responder that answers
// M-SEARCH for the stand-in TVs it knows (ST equal to a TV's type, or ssdp:all) with unicast
// "HTTP/1.1 200 OK" replies (ST, USN, LOCATION, CACHE-CONTROL), and announces them with NOTIFY
// ssdp:alive and ssdp:byebye. It listens on the address of the system property ssdp.address
// (default 239.255.255.250:1900). On a multicast address it joins the group and announces to it;
// on a unicast one (tests: 127.0.0.1:<port>) it announces to everyone who has searched it.
package standin.tv;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SSDPResponder implements Closeable {
    static final int MAX_AGE = 1800;

    private final InetSocketAddress address;
    private final MulticastSocket socket;
    private final List<StandInTV> tvs = new CopyOnWriteArrayList<>();
    private final Set<SocketAddress> searchers = ConcurrentHashMap.newKeySet();
    private final List<String> searches = new ArrayList<>();

    public SSDPResponder() throws IOException {
        this(System.getProperty("ssdp.address", "239.255.255.250:1900"));
    }

    public SSDPResponder(String hostAndPort) throws IOException {
        int colon = hostAndPort.lastIndexOf(':');
        address = new InetSocketAddress(hostAndPort.substring(0, colon), Integer.parseInt(hostAndPort.substring(colon + 1)));
        socket = new MulticastSocket(null);
        socket.setReuseAddress(true);
        if (address.getAddress().isMulticastAddress()) {
            socket.bind(new InetSocketAddress(address.getPort()));
            socket.joinGroup(address, null);
        } else {
            socket.bind(address);
        }
        Thread thread = new Thread(this::receive, "SSDP stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers searches for the TV from now on and announces it (ssdp:alive). */
    public void alive(StandInTV tv) throws IOException {
        if (!tvs.contains(tv)) {
            tvs.add(tv);
        }
        announce(tv, "ssdp:alive");
    }

    /** Announces that the TV leaves (ssdp:byebye) and answers no more searches for it. */
    public void byebye(StandInTV tv) throws IOException {
        tvs.remove(tv);
        announce(tv, "ssdp:byebye");
    }

    /** The M-SEARCH requests received, oldest first. */
    public synchronized List<String> searches() {
        return new ArrayList<>(searches);
    }

    private void receive() {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (message.startsWith("M-SEARCH ")) {
                    answer(message, packet.getSocketAddress());
                }
            } catch (IOException e) {
                // closed, or a reply could not be sent: go on with the next request
            }
        }
    }

    private void answer(String search, SocketAddress from) throws IOException {
        String target = null;
        boolean discover = false;
        for (String line : search.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("ST")) {
                target = line.substring(colon + 1).trim();
            } else if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("MAN")) {
                discover = line.substring(colon + 1).trim().equals("\"ssdp:discover\"");
            }
        }
        if (target == null || !discover) {
            return;
        }
        synchronized (this) {
            searches.add(target);
        }
        searchers.add(from);
        for (StandInTV tv : tvs) {
            if (target.equals("ssdp:all") || target.equals(tv.serviceType())) {
                send("HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=" + MAX_AGE + "\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: " + tv.location() + "\r\n"
                        + "SERVER: Linux/4.0 UPnP/1.0 StandInTV/1.0\r\n"
                        + "ST: " + tv.serviceType() + "\r\n"
                        + "USN: " + tv.usn() + "\r\n"
                        + "\r\n", from);
            }
        }
    }

    private void announce(StandInTV tv, String nts) throws IOException {
        String message = "NOTIFY * HTTP/1.1\r\n"
                + "HOST: 239.255.255.250:1900\r\n"
                + (nts.equals("ssdp:alive") ? "CACHE-CONTROL: max-age=" + MAX_AGE + "\r\n"
                        + "LOCATION: " + tv.location() + "\r\n"
                        + "SERVER: Linux/4.0 UPnP/1.0 StandInTV/1.0\r\n" : "")
                + "NT: " + tv.serviceType() + "\r\n"
                + "NTS: " + nts + "\r\n"
                + "USN: " + tv.usn() + "\r\n"
                + "\r\n";
        if (address.getAddress().isMulticastAddress()) {
            send(message, address);
        } else {
            for (SocketAddress searcher : searchers) {
                try {
                    send(message, searcher);
                } catch (IOException e) {
                    searchers.remove(searcher);
                }
            }
        }
    }

    private void send(String message, SocketAddress to) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.US_ASCII);
        socket.send(new DatagramPacket(bytes, bytes.length, to));
    }

    @Override
    public void close() {
        socket.close();
    }
}
