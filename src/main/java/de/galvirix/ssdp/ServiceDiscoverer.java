package de.galvirix.ssdp;

import android.util.Log;

import de.galvirix.tv.control.Manager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Finds services on the local network over SSDP (UDP): it sends M-SEARCH requests for the
 * search targets, reads the unicast replies and the NOTIFY announcements (ssdp:alive and
 * ssdp:byebye), keeps each Service until its max-age runs out, and tells the listeners.
 *
 * The SSDP address is the protocol's multicast group 239.255.255.250:1900 unless the system
 * property "ssdp.address" names another host:port. With a unicast address the searches go to
 * that address alone, and announcements are expected on the search socket.
 */
public class ServiceDiscoverer {

    /**
     * Added is the first sighting of a service, Seen every later one (reply or ssdp:alive), Expired
     * an ssdp:byebye or a max-age that ran out.
     */
    public enum Event {
        Added, Seen, Expired
    }

    public interface EventListener {
        void onSSDPServiceEvent(Event event, Service service);
    }

    private static final String DEFAULT_ADDRESS = "239.255.255.250:1900";
    private static final Charset CHARSET_ASCII = Charset.forName("US-ASCII");

    // Searches are repeated, since UDP may lose them and announcements may be missed.
    private static final long SEARCH_INTERVAL = 30000;
    private static final int MX_SECONDS = 2;
    // The receive timeout is also the period of the expiry check.
    private static final int RECEIVE_TIMEOUT = 1000;
    // Used when a device sends no usable CACHE-CONTROL header (UPnP's minimum is 1800 s).
    private static final int DEFAULT_MAX_AGE = 1800;

    private final InetSocketAddress _ssdpAddress;

    private final Set<EventListener> _listeners = new LinkedHashSet<EventListener>();

    // Known services by USN and service type (the pair that makes a Service's identity)
    private final Map<String, Service> _services = new HashMap<String, Service>();

    private MulticastSocket _searchSocket, _notifySocket;
    private volatile boolean _running;

    public ServiceDiscoverer() {
        String address = System.getProperty("ssdp.address", DEFAULT_ADDRESS);
        int colon = address.lastIndexOf(':');
        _ssdpAddress = new InetSocketAddress(address.substring(0, colon),
                Integer.parseInt(address.substring(colon + 1)));
    }

    public void addEventListner(EventListener listener) {
        synchronized (_listeners) {
            _listeners.add(listener);
        }
    }

    public void removeEventListener(EventListener listener) {
        synchronized (_listeners) {
            _listeners.remove(listener);
        }
    }

    /**
     * Opens the sockets and starts searching and listening. Calling it again while monitoring does
     * nothing.
     * @throws IOException when a socket cannot be opened or the multicast group cannot be joined
     */
    public synchronized void startMonitoring() throws IOException {
        if (_running)
            return;

        InetAddress ssdpHost = _ssdpAddress.getAddress();
        if (ssdpHost == null)
            throw new IOException("Unknown SSDP host: " + _ssdpAddress);

        _searchSocket = new MulticastSocket(0);
        _searchSocket.setSoTimeout(RECEIVE_TIMEOUT);
        if (ssdpHost.isMulticastAddress()) {
            _searchSocket.setTimeToLive(2);
            try {
                // Announcements go to the group, so a second socket listens on the SSDP port
                _notifySocket = new MulticastSocket(null);
                _notifySocket.setReuseAddress(true);
                _notifySocket.bind(new InetSocketAddress(_ssdpAddress.getPort()));
                _notifySocket.joinGroup(_ssdpAddress, null);
            } catch (IOException e) {
                _searchSocket.close();
                if (_notifySocket != null)
                    _notifySocket.close();
                throw e;
            }
        }

        _running = true;
        final MulticastSocket searchSocket = _searchSocket;
        Thread searchThread = new Thread(new Runnable() {
            public void run() {
                searchLoop(searchSocket);
            }
        }, "SSDP search");
        searchThread.setDaemon(true);
        searchThread.start();

        if (_notifySocket != null) {
            final MulticastSocket notifySocket = _notifySocket;
            Thread notifyThread = new Thread(new Runnable() {
                public void run() {
                    receiveLoop(notifySocket);
                }
            }, "SSDP notify");
            notifyThread.setDaemon(true);
            notifyThread.start();
        }
    }

    /**
     * Closes the sockets; the threads end on their own. It does not wait for them, since a listener
     * may be busy in a call that waits for the caller of this method.
     */
    public synchronized void stopMonitoring() {
        _running = false;
        if (_searchSocket != null)
            _searchSocket.close();
        if (_notifySocket != null)
            _notifySocket.close();
        _searchSocket = null;
        _notifySocket = null;
    }

    /**
     * Adds a service known from elsewhere (e.g. saved earlier) as if it had announced itself, and
     * reports it to the listeners before returning.
     * @param ttl milliseconds until the service expires unless it is seen again
     */
    public void manuallyAddService(URL location, String usn, String serviceType, long ttl) {
        sighted(new Service(location, usn, serviceType, new Date(System.currentTimeMillis() + ttl)));
    }

    /**
     * The search targets are Manager.deviceArray, each once.
     */
    private static List<String> getSearchTargets() {
        List<String> result = new ArrayList<String>();
        for (String target : Manager.deviceArray) {
            if (!result.contains(target))
                result.add(target);
        }
        return result;
    }

    private void searchLoop(MulticastSocket socket) {
        long nextSearch = 0;
        while (_running) {
            try {
                if (System.currentTimeMillis() >= nextSearch) {
                    search(socket);
                    nextSearch = System.currentTimeMillis() + SEARCH_INTERVAL;
                }
                receive(socket);
            } catch (SocketTimeoutException e) {
                // time to check for expired services
            } catch (IOException e) {
                if (!_running)
                    return;
                Log.d("ServiceDiscoverer", "SSDP search failed: " + e);
                // e.g. no route to the group yet: try again with the next search
                nextSearch = System.currentTimeMillis() + SEARCH_INTERVAL;
                sleep(RECEIVE_TIMEOUT);
            }
            expireServices();
        }
    }

    private void receiveLoop(MulticastSocket socket) {
        while (_running) {
            try {
                receive(socket);
            } catch (IOException e) {
                if (!_running)
                    return;
                Log.d("ServiceDiscoverer", "SSDP receive failed: " + e);
                sleep(RECEIVE_TIMEOUT);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // go on
        }
    }

    private void search(MulticastSocket socket) throws IOException {
        List<String> targets = getSearchTargets();
        String host = _ssdpAddress.getAddress().getHostAddress() + ":" + _ssdpAddress.getPort();
        for (String target : targets) {
            byte[] message = ("M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: " + host + "\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: " + MX_SECONDS + "\r\n"
                    + "ST: " + target + "\r\n"
                    + "\r\n").getBytes(CHARSET_ASCII);
            socket.send(new DatagramPacket(message, message.length, _ssdpAddress));
        }
    }

    private void receive(MulticastSocket socket) throws IOException {
        byte[] buffer = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        handleMessage(new String(packet.getData(), 0, packet.getLength(), CHARSET_ASCII));
    }

    // Reads a search reply or an announcement; anything else (such as other searches) is ignored.
    private void handleMessage(String message) {
        String[] lines = message.split("\r?\n");
        String startLine = lines[0].trim().toUpperCase(Locale.US);
        boolean reply = startLine.startsWith("HTTP/1.1 200");
        boolean notify = startLine.startsWith("NOTIFY ");
        if (!reply && !notify)
            return;

        Map<String, String> headers = new HashMap<String, String>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toUpperCase(Locale.US),
                        lines[i].substring(colon + 1).trim());
            }
        }

        String usn = headers.get("USN");
        String serviceType = reply ? headers.get("ST") : headers.get("NT");
        if (usn == null || usn.length() == 0 || serviceType == null || serviceType.length() == 0)
            return;
        if (!getSearchTargets().contains(serviceType))
            return;

        if (notify && "ssdp:byebye".equalsIgnoreCase(headers.get("NTS"))) {
            Service gone;
            synchronized (_services) {
                gone = _services.remove(key(usn, serviceType));
            }
            if (gone != null)
                fireEvent(Event.Expired, gone);
            return;
        }
        // a NOTIFY that is neither alive nor byebye (e.g. ssdp:update) only tells about a change
        if (notify && !"ssdp:alive".equalsIgnoreCase(headers.get("NTS")))
            return;

        URL location;
        try {
            location = new URL(headers.get("LOCATION"));
        } catch (MalformedURLException e) {
            Log.d("ServiceDiscoverer", "Bad LOCATION from " + usn + ": " + headers.get("LOCATION"));
            return;
        }
        long maxAge = getMaxAge(headers.get("CACHE-CONTROL"));
        sighted(new Service(location, usn, serviceType, new Date(System.currentTimeMillis() + maxAge * 1000)));
    }

    // "max-age = 1800" (spaces allowed, other directives may follow) gives 1800
    private static long getMaxAge(String cacheControl) {
        if (cacheControl != null) {
            for (String directive : cacheControl.split(",")) {
                String[] parts = directive.split("=");
                if (parts.length == 2 && parts[0].trim().equalsIgnoreCase("max-age")) {
                    try {
                        return Long.parseLong(parts[1].trim());
                    } catch (NumberFormatException e) {
                        break;
                    }
                }
            }
        }
        return DEFAULT_MAX_AGE;
    }

    private static String key(String usn, String serviceType) {
        return usn + "\n" + serviceType;
    }

    // A known service takes over location and expiry from the new sighting; a new one is kept.
    private void sighted(Service service) {
        Service known;
        synchronized (_services) {
            known = _services.get(key(service.getUsnURI(), service.getServiceTypeURI()));
            if (known == null)
                _services.put(key(service.getUsnURI(), service.getServiceTypeURI()), service);
            else
                known.update(service);
        }
        if (known == null)
            fireEvent(Event.Added, service);
        else
            fireEvent(Event.Seen, known);
    }

    private void expireServices() {
        List<Service> expired = new ArrayList<Service>();
        synchronized (_services) {
            Iterator<Service> it = _services.values().iterator();
            while (it.hasNext()) {
                Service service = it.next();
                if (service.isExpired()) {
                    it.remove();
                    expired.add(service);
                }
            }
        }
        for (Service service : expired)
            fireEvent(Event.Expired, service);
    }

    // Listeners are called on the discoverer's threads (or the caller's, for manuallyAddService),
    // outside any lock of this class.
    private void fireEvent(Event event, Service service) {
        List<EventListener> listeners;
        synchronized (_listeners) {
            listeners = new ArrayList<EventListener>(_listeners);
        }
        for (EventListener listener : listeners)
            listener.onSSDPServiceEvent(event, service);
    }
}
