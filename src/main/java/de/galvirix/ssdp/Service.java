package de.galvirix.ssdp;

import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Identity is the pair of USN and service type. Location, expiry and last-seen change through
 * update(), while discovery time stays fixed.
 */
public class Service {

    private Date _discovered, _expires;

    // DESIGN: What would an optimized & compact (in terms of memory use) data structure look like?

    // Instance data for the service. See access methods for details.
    private URL _location;
    private final String _usnURI, _serviceTypeURI;
    private Date _lastSeen;

    // The last-known description for this service
    private ServiceDescription _description;
    private Date _lastFetched;

    // Initializes a new SSDPService object with the given parameters.
    Service(URL loc, String usn, String serviceType, Date expires) {
        _location = loc;
        _usnURI = usn;
        _serviceTypeURI = serviceType;
        _expires = expires;
        _discovered = new Date();
        _lastSeen = _discovered;
    }

    /**
     * Returns the URL where this service's description can be fetched from.
     * @return Descriptor URL
     */
    public synchronized URL getLocation() {
        return _location;
    }

    /**
     * Returns the Universally Unique Service Name (USN) URI for this service.
     * @return USN URI
     */
    public String getUsnURI() {
        return _usnURI;
    }

    /**
     * Returns the Service Type URI for this service.
     * @return Service Type URI
     */
    public String getServiceTypeURI() {
        return _serviceTypeURI;
    }

    /**
     * Returns the date when this service was first discovered.
     * @return First discovery date
     */
    public Date getDiscoveryDate() {
        return _discovered;
    }

    /**
     * Returns the date when this service expires and will appear as no longer available.
     * @return Expiration date
     */
    public synchronized Date getExpirationDate() {
        return _expires;
    }

    /**
     * Returns true if the service has expired. Note that this does not necessarily mean the service
     * is no longer available.
     * @return True if the service currently appears as no longer available
     */
    public synchronized boolean isExpired() {
        // This is strictly before now, so a service whose expiry equals the current millisecond is
        // not yet expired.
        return _expires.before(new Date());
    }

    /**
     * Returns the milliseconds left until the service expires relative to the current time at the
     * moment of the call. A negative return value means the service has expired and is no longer to
     * be found. A positive value means the service has not expired, but may not live up to its
     * promise (since it may have failed to re-announce itself to the SSDP host).
     * @return The time in milliseconds until the service expires (or expired, if the value is negative)
     */
    public synchronized long getTimeToExpiration() {
        // For example, an expiry 5000 ms after now gives 5000, and one 2000 ms before now gives
        // -2000.
        return _expires.getTime() - (new Date()).getTime();
    }

    /**
     * Returns the date when this service was last seen.
     * @return Last date the service was seen
     */
    public synchronized Date getLastSeenDate() {
        return _lastSeen;
    }

    /**
     * Returns the current description for this service, if already fetched.
     * @return Service description or null
     */
    public synchronized ServiceDescription getDescription() {
        return _description;
    }

    /**
     * Returns the date of the last time the description of this service was fetched.
     * @return Date when the last fetch from this service was made
     */
    public synchronized Date getLastDescriptionFetchDate() {
        return _lastFetched;
    }

    /**
     * Fetch the service's description (see {@link de.galvirix.ssdp.ServiceDescription}) via HTTP.
     * This can take a few seconds, since a new connection is opened to the service to fetch the
     * current description.
     * @throws IOException TCP I/O errors
     * @throws SAXException partial or invalid XML responses
     */
    public synchronized ServiceDescription fetchDescription() throws IOException, SAXException {
        // This is set before connecting, so it records failed attempts as well as successful
        // fetches.
        _lastFetched = new Date();

        HttpURLConnection huc = (HttpURLConnection) FirebasePerfUrlConnection.instrument(_location.openConnection());
        // Both timeouts are in milliseconds, so a stalled device can block this synchronized call
        // for about 3 s to connect plus 6 s per blocked read.
        huc.setConnectTimeout(CONNECT_TIMEOUT);
        huc.setReadTimeout(RECEIVE_TIMEOUT);
        huc.connect();

        // A little bit of error checking
        int responseCode;
        try {
            responseCode = huc.getResponseCode();
        } catch (IOException e) {
            huc.disconnect();
            throw e;
        }
        // Only 2xx codes are accepted. Anything from 300 up, including redirects, fails here.
        if (responseCode<HttpURLConnection.HTTP_OK || responseCode>=HttpURLConnection.HTTP_MULT_CHOICE) {
            huc.disconnect();
            throw new IOException("Bad HTTP GET Response Code: " + responseCode);
        }
        int contentLen = huc.getContentLength();
        // The length is -1 when the header is absent. This case is only logged, and parsing still
        // goes ahead.
        if (contentLen<=0) {
            Log.d("Service", "Bad HTTP GET ContentLegnth: "+ contentLen);
            // DESIGN: Should we fail if we don't get a (valid) Content-Length?
        }

        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // Don't resolve external entities from the network-supplied XML
        try {
            // Unsupported features are ignored, so parsing goes ahead with the factory defaults.
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // Parser doesn't support these features
        }
        try {
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document doc = builder.parse(huc.getInputStream(), "");

            // The cached description is replaced only on a successful parse. IOException and
            // SAXException propagate and leave the previous one in place.
            _description = new ServiceDescription(doc, _location);
            return _description;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } finally {
            // This runs on every path, including exceptions thrown by the parser or the
            // description constructor.
            huc.disconnect();
        }
        // This is reached only after a ParserConfigurationException, and any earlier description
        // stays cached.
        return null;
    }

    public ServiceDescription getOrFetchDescription() throws IOException, SAXException {
        // A cached description is returned as is, with no check of its age or of a changed
        // location.
        if (_description != null)
            return _description;

        return fetchDescription();
    }

    private static final int CONNECT_TIMEOUT = 3000;
    private static final int RECEIVE_TIMEOUT = 6000;

    @Override
    public int hashCode() {
        // This uses the same two fields as equals(), so equal services hash alike.
        return _usnURI.hashCode() ^ _serviceTypeURI.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Service))
            return false;
        Service otherService = (Service)o;

        // USN URIs should be unique across an SSDP network, so we only
        // compare the USN and ST URIs.
        return _usnURI.equals(otherService._usnURI) && _serviceTypeURI.equals(otherService._serviceTypeURI);
    }

    // Human-readable output of the service (also used for logging/debugging)
    @Override
    public String toString() {
        String desc = null;
        if (_description != null) {
            desc = ", Description ((" + _description.toString() + "))";
        }
        return "<SSDPService USN: " + _usnURI +
                ", Type: " + _serviceTypeURI +
                ", Location: " + _location +
                ", Discovered: " + _discovered +
                ", Last Seen: " + _lastSeen +
                ", Expires: " + _expires +
                (desc != null ? desc : "") +
                ">";
    }

    // updates the service according to a new sighting data
    synchronized void update(Service newLocation) {
        // TODO: We should probably update the USN, etc. as well...
        if (!equals(newLocation))
            return;

        // Only location and expiry are taken over. The discovery date and the cached description
        // stay unchanged.
        _location = newLocation._location;
        _expires = newLocation._expires;
        _lastSeen = new Date();
    }

}
