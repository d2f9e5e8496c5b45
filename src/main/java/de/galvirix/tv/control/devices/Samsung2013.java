/*
 * Drives a Samsung TV over SOAP for the two service types the constructor accepts. For any other
 * service the inner server stays null, so channel switching, mapping and auth calls do nothing,
 * return null or report Undecided. The inner TVControlServer posts SOAP actions to the control URL
 * taken from the service description. It downloads the binary channel list the TV points to and
 * caches it in two maps on the outer object, one by major number and one by lower-case name.
 * getAuthStatus also acts as the loader: it refreshes a list older than eight hours and reads the
 * current channel type, and switchToChannel needs both before it can build a SetMainTVChannel
 * request.
 */
package de.galvirix.tv.control.devices;

import android.util.SparseArray;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import de.galvirix.ssdp.Service;
import de.galvirix.ssdp.ServiceDescription;
import de.galvirix.tv.control.DeviceDriver;
import de.galvirix.tv.control.SSDPDeviceDriver;
import de.galvirix.tv.control.util.RemoteUtil;
import de.galvirix.tv.control.util.TVChannel;
import de.galvirix.tvproapp.Settings;
import de.galvirix.tvproapp.tvpro.items.Channel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

final public class Samsung2013 implements SSDPDeviceDriver {
    /**
     * Service type for which, along with the MultiScreenService type, the constructor creates the
     * SOAP control server.
     */
    public final static String SAMSUNG_TV_SERVER_URN = "urn:samsung.com:device:MainTVServer2:1";

    private final String uuid;
    private final Service service;

    /**
     * Null unless the constructor matched one of its two service types; the channel and auth
     * methods check it before use, and canMapChannelNumbers reports it.
     */
    private TVControlServer tvServer;

    /**
     * Filled only by parseChannelList and keyed by the unsigned major number; switchToChannel
     * looks up channel.getNumber() here.
     */
    private final SparseArray<TVChannel> _channelListByMajor = new SparseArray<TVChannel>();
    /**
     * Holds the same entries, keyed by name lower-cased in the default locale; getRawChannels
     * returns this map itself and mapChannelNumbers matches against it.
     */
    private final Map<String, TVChannel> _channelListByLCName = new HashMap<String, TVChannel>();

    /**
     * Milliseconds allowed to open a SOAP connection.
     */
    private final static int CONNECT_TIMEOUT = 2000;

    /**
     * Read timeout in milliseconds for SOAP replies; performSOAPCall reports running out of it as
     * AuthStatus.Asked.
     */
    private final static int RECEIVE_TIMEOUT = 4000;

    /**
     * Holds the control URL and the state the TV returns between calls: the list type and fetch
     * time from GetChannelListURL, and the channel type from GetCurrentMainTVChannel, which
     * SetMainTVChannel needs.
     */
    private final class TVControlServer {
        /**
         * 480 * 60 = 28,800 s; mustUpdateChannelList multiplies it by 1000 to compare against
         * elapsed milliseconds.
         */
        private final static long MAX_CHAN_LIST_AGE_SECONDS = 480 * 60; // 8 Stunden

        private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

        private final String XML_UTF8_CONTENT_TYPE = "text/xml;charset=\"utf-8\"";
        private final String SOAP_REQUEST_PREFIX = "urn:samsung.com:service:MainTVAgent2:1#";

        private final URL _controlURL;
        private String _channelListType;
        private Date _channelListDate;
        private String _channelType;

        /**
         * Reads the first device element of the raw description and its first controlURL
         * descendant, both required, and resolves that path against the description's base URL. A
         * missing tag raises SAXException, which the outer constructor turns into
         * IllegalArgumentException.
         */
        public TVControlServer(Service service, String uuid) throws SAXException {
            ServiceDescription serviceDescription = service.getDescription();
            Element rootDescriptionElem = serviceDescription.getRawXMLDescription().getDocumentElement();

            Element deviceElement = getTag(rootDescriptionElem, "device", true);
            String controlURL = getTagValue(deviceElement, "controlURL", true);

            // create full absolute control url
            _controlURL = RemoteUtil.combineURLs(serviceDescription.getBaseURL(), controlURL);
        }

        /**
         * Returns the first descendant with this tag name in document order, not only a direct
         * child; when there is none it throws if mandatory and otherwise returns null.
         */
        public Element getTag(Element element, String tag, boolean mandatory) throws SAXException {
            Element child = (Element) element.getElementsByTagName(tag).item(0);

            if (child == null) {
                if (mandatory) {
                    throw new SAXException("Mandatory tag " + tag + " not found!");
                } else {
                    return null;
                }
            }

            return child;
        }

        /**
         * Returns the text content of that first match, which includes the text of nested
         * elements, or null for a missing optional tag.
         */
        public String getTagValue(Element element, String tag, boolean mandatory) throws SAXException {
            Element child = getTag(element, tag, mandatory);
            return (child != null) ? child.getTextContent() : null;
        }

        public String getUserAgent() {
            return "DLNADOC/1.50 SEC_HHP_" + RemoteUtil.getDeviceName() + "/1.0";
        }

        /**
         * Posts one SOAP action and returns the reply body as UTF-8 text. The action header is the
         * quoted service prefix plus the action name, and a null request sends no body. A read
         * timeout and a missing-resource error become NotAuthorizedException with Asked and
         * Denied, and getAuthStatus hands that back as the authorization state.
         */
        private String performSOAPCall(URL controlURL, String soapAction, String soapRequest) throws IOException, NotAuthorizedException {
            String combinedSoapAction = "\"" + SOAP_REQUEST_PREFIX + soapAction + "\"";
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(controlURL.openConnection());

            conn.setRequestProperty("SOAPAction", combinedSoapAction);
            conn.setRequestProperty("User-Agent", getUserAgent());
            conn.setRequestProperty("Content-Type", XML_UTF8_CONTENT_TYPE);
            conn.setRequestProperty("Connection", "close");
            conn.setReadTimeout(RECEIVE_TIMEOUT);
            conn.setConnectTimeout(CONNECT_TIMEOUT);

            // Output must be enabled before getOutputStream is called, and only when there is a
            // body to write.
            conn.setDoOutput(soapRequest != null);

            if (soapRequest != null) {
                OutputStream outputStream = conn.getOutputStream();
                outputStream.write(soapRequest.getBytes(UTF8_CHARSET));
                outputStream.close();
            }

            conn.connect();
            InputStream inputStream = null;

            try {
                inputStream = conn.getInputStream();
            } catch (SocketTimeoutException e) {
                conn.disconnect();
                throw new NotAuthorizedException(AuthStatus.Asked);
            } catch (FileNotFoundException e) {
                conn.disconnect();
                throw new NotAuthorizedException(AuthStatus.Denied);
            }

            // Only a declared positive length is read; a length of 0, or -1 when the length is
            // unknown, ends in an empty string.
            int contentLength = conn.getContentLength();

            try {
                if (contentLength > 0) {
                    byte[] response_data = new byte[contentLength];
                    RemoteUtil.readAll(inputStream, response_data, 0, contentLength);

                    return new String(response_data, 0, contentLength, UTF8_CHARSET);
                }
            } finally {
                inputStream.close();
                conn.disconnect();
            }

            return "";
        }

        /**
         * Fetches the channel list file with default timeouts and returns it as a little-endian
         * buffer at position 0, or null when no positive length is declared; parseChannelList
         * treats null as failure.
         */
        private ByteBuffer downloadURL(URL url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            InputStream inputStream = conn.getInputStream();
            int contentLength = conn.getContentLength();

            try {
                if (contentLength > 0) {
                    ByteBuffer response_data = ByteBuffer.allocate(contentLength);

                    RemoteUtil.readAll(inputStream, response_data.array(), 0, contentLength);

                    // The byte order only affects the getShort and getInt reads in
                    // parseChannelList; filling the buffer through array() left the position at 0.
                    response_data.order(ByteOrder.LITTLE_ENDIAN);
                    return response_data;
                }
            } finally {
                inputStream.close();
                conn.disconnect();
            }

            return null;
        }

        /**
         * Returns true when there is no list yet, when the clock reads earlier than the last
         * fetch, or once 28,800,000 ms have passed; for example, a list fetched 7 h 59 min ago is
         * kept, and at 8 h it is fetched again.
         */
        private boolean mustUpdateChannelList() {
            if (_channelListDate == null) {
                return true;
            } else {
                long msecsNow = new Date().getTime();
                long msecsUpdate = _channelListDate.getTime();

                // A clock that moved backwards makes the list's age meaningless, so it forces a
                // refresh.
                if (msecsNow < msecsUpdate) {
                    return true;
                } else {
                    long diffMillis = msecsNow - msecsUpdate;

                    return diffMillis >= MAX_CHAN_LIST_AGE_SECONDS * 1000;
                }
            }
        }

        /**
         * Decodes a 4-byte header whose second short is the entry count, followed by fixed
         * 124-byte entries. Both checks run before the maps are cleared, so malformed data leaves
         * the previous list and its timestamp in place. For example, a 252-byte file gives 252 %
         * 124 = 4 and must declare 2 entries, since 248 bytes remain after the header.
         */
        private boolean parseChannelList(ByteBuffer chanListBinaryData) {
            if (chanListBinaryData == null) {
                return false;
            }

            if ((chanListBinaryData.limit() % 124) != 4) {
                return false;
            }

            chanListBinaryData.getShort(); // skip header bytes
            // The count is read signed, so a value above 32767 turns negative and fails the next
            // check.
            int chanEntries = chanListBinaryData.getShort();

            if ((chanEntries * 124) != chanListBinaryData.remaining()) {
                return false;
            }

            _channelListByMajor.clear();
            _channelListByLCName.clear();

            // Names occupy a fixed 88-byte (0x58) slot; this buffer is reused for each entry.
            byte[] nameTmpBuf = new byte[0x58];
            while (chanListBinaryData.remaining() > 0) {
                // Every field of the entry is read, even unused ones, so the position lands on the
                // next entry: 12 + 8 + 2 + 2 + 88 + 1 + 2 + 4 + 4 + 1 = 124 bytes.
                int chanID = chanListBinaryData.getShort();
                // Masking with 0xFFFF reads these shorts as unsigned, so 0xFFFF gives 65535 rather
                // than -1.
                int majorNumber = chanListBinaryData.getShort() & 0xFFFF;
                int minorNumber = chanListBinaryData.getShort() & 0xFFFF;
                int PTC = chanListBinaryData.getShort() & 0xFFFF;
                int programNumber = chanListBinaryData.getShort() & 0xFFFF;
                int programID = chanListBinaryData.getShort() & 0xFFFF;
                int TTAchannelMajor = chanListBinaryData.getInt();
                int TTAchannelMinor = chanListBinaryData.getInt();
                chanListBinaryData.getShort();

                int chanNameLength = chanListBinaryData.getShort() & 0xFFFF;

                chanListBinaryData.get(nameTmpBuf);
                boolean isScrambled = chanListBinaryData.get() != 0;
                int dtvCID = chanListBinaryData.getShort() & 0xFFFF;
                int dtvPID = chanListBinaryData.getInt();
                int dtvSID = chanListBinaryData.getInt();
                int DD1 = chanListBinaryData.get() & 0xFF;

                // This check comes after the whole entry has been read, so skipping an entry keeps
                // the buffer aligned.
                if ((chanNameLength == 0) || (chanNameLength > 0x58)) { // strip off invalid channel name lengths
                    continue;
                }

                // Only the declared length is decoded as UTF-8 and then trimmed; the bytes after
                // it in the slot are ignored.
                String chanName = new String(nameTmpBuf, 0, chanNameLength, UTF8_CHARSET).trim();

                TVChannel tvChannel = new TVChannel();

                tvChannel.channelName = chanName;
                tvChannel.majorNumber = majorNumber;
                tvChannel.minorNumber = minorNumber;
                tvChannel.ptc = PTC;
                tvChannel.programNumber = programNumber;

                // A repeated major number or lower-case name overwrites the earlier entry in that
                // map.
                _channelListByMajor.append(majorNumber, tvChannel);
                _channelListByLCName.put(chanName.toLowerCase(Locale.getDefault()), tvChannel);
            }

            // The age clock restarts only after a complete, valid parse.
            _channelListDate = new Date();

            return true;
        }

        /**
         * Asks the TV for the list type and the list URL, then downloads and parses the file. A
         * missing tag, a bad URL or a failed download gives false, while an IOException from the
         * SOAP call itself propagates to getAuthStatus. The list type is stored even when a later
         * step fails, and SetMainTVChannel sends it back to the TV.
         */
        private boolean updateChannelList() throws NotAuthorizedException, IOException {
            String soapRequest =
                    "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
                            "<u:GetChannelListURL xmlns:u=\"urn:samsung.com:service:MainTVAgent2:1\">" +
                            "</u:GetChannelListURL>" +
                            "</s:Body></s:Envelope>";

            String soapResponse = performSOAPCall(_controlURL, "GetChannelListURL", soapRequest);

            // retrieve values from there
            _channelListType = RemoteUtil.getXMLTagValue(soapResponse, "ChannelListType");

            if (_channelListType == null) {
                return false;
            }

            String channelListURL = RemoteUtil.getXMLTagValue(soapResponse, "ChannelListURL");

            if (channelListURL == null) {
                return false;
            }

            // then parse the result
            URL chanListFileURL;

            try {
                chanListFileURL = new URL(channelListURL);
            } catch (MalformedURLException e) {
                return false;
            }

            ByteBuffer chanListBinaryData;

            try {
                chanListBinaryData = downloadURL(chanListFileURL);
            } catch (IOException e) {
                return false;
            }

            return parseChannelList(chanListBinaryData);
        }

        /**
         * Reads the type of the channel currently on screen; switchToChannel sends it as ChType.
         */
        private boolean updateChannelType() throws NotAuthorizedException, IOException {
            String soapRequest =
                    "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
                            "<u:GetCurrentMainTVChannel xmlns:u=\"urn:samsung.com:service:MainTVAgent2:1\">" +
                            "</u:GetCurrentMainTVChannel>" +
                            "</s:Body></s:Envelope>";

            String soapResponse = performSOAPCall(_controlURL, "GetCurrentMainTVChannel", soapRequest);
            String currentChannelXML = RemoteUtil.getXMLTagValue(soapResponse, "CurrentChannel");

            if (currentChannelXML == null) {
                return false;
            }

            // The CurrentChannel value is escaped XML text, so these three entities are undone
            // before ChType can be found in it; any other entities are left as they are.
            currentChannelXML = currentChannelXML.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"");

            String channelType = RemoteUtil.getXMLTagValue(currentChannelXML, "ChType");

            if (channelType == null) {
                return false;
            }

            _channelType = channelType;

            return true;
        }

        /**
         * Serves as both the authorization probe and the loader: Granted means the list (when
         * stale) and the channel type were fetched. A NotAuthorizedException from performSOAPCall
         * supplies Asked or Denied, and any IOException gives Undecided. The channel type is
         * fetched on every call, even when the list is fresh.
         */
        public final AuthStatus getAuthStatus() {
            try {
                if (mustUpdateChannelList()) {
                    if (!updateChannelList()) {
                        return AuthStatus.Undecided;
                    }
                }

                if (!updateChannelType()) {
                    return AuthStatus.Undecided;
                }
            } catch (NotAuthorizedException e) {
                return e.getAuthStatus();
            } catch (IOException e) {
                return AuthStatus.Undecided;
            }

            return AuthStatus.Granted;
        }

        /**
         * Loads state through getAuthStatus only when the list is stale or no channel type is
         * known, and throws any status other than Granted. The app channel number is matched
         * against the TV's major number, and no match returns false without contacting the TV. The
         * SetMainTVChannel reply is not inspected, so true means the request was sent without an
         * exception.
         */
        public final boolean switchToChannel(Channel channel) throws NotAuthorizedException, IOException {
            if (mustUpdateChannelList() || (_channelType == null)) {
                AuthStatus authStatus = getAuthStatus();

                if (authStatus != AuthStatus.Granted) {
                    throw new NotAuthorizedException(authStatus);
                }
            }

            TVChannel chan = _channelListByMajor.get(channel.getNumber());

            if (chan == null) {
                return false;
            }

            String channelXML =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
                            "<Channel>" +
                            "<ChType>" + _channelType + "</ChType>" +
                            "<MajorCh>" + chan.majorNumber + "</MajorCh>" +
                            "<MinorCh>" + chan.minorNumber + "</MinorCh>" +
                            "<PTC>" + chan.ptc + "</PTC>" +
                            "<ProgNum>" + chan.programNumber + "</ProgNum>" +
                            "</Channel>";

            // encode XML for between <Channel></Channel>
            channelXML = channelXML.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");

            // The inner XML travels as escaped text inside Channel, next to the list type stored
            // by updateChannelList.
            String soapRequest =
                    "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
                            "<u:SetMainTVChannel xmlns:u=\"urn:samsung.com:service:MainTVAgent2:1\">" +
                            "<ChannelListType>" + _channelListType + "</ChannelListType>" +
                            "<Channel>" + channelXML + "</Channel>" +
                            "</u:SetMainTVChannel>" +
                            "</s:Body></s:Envelope>";

            // now finally set the channel
            performSOAPCall(_controlURL, "SetMainTVChannel", soapRequest);
            return true;
        }
    }

    /**
     * Only the two listed service types get a control server; other services still build a driver
     * that reports no channel capability. A description missing the device or controlURL tag
     * becomes IllegalArgumentException.
     */
    public Samsung2013(Service inService, String inUUID) {
        if (inService == null) {
            throw new NullPointerException("`service` must not be null!");
        }

        if (inUUID == null) {
            throw new NullPointerException("`uuid` must not be null!");
        }

        uuid = inUUID;
        service = inService;

        String service_type_uri = service.getServiceTypeURI();

        if (service_type_uri.equals(SAMSUNG_TV_SERVER_URN) || service_type_uri.equals("urn:samsung.com:service:MultiScreenService:1")) { // TV Server SSDP Client
            try {
                tvServer = new TVControlServer(service, uuid);
            } catch (SAXException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * Drivers are equal exactly when they wrap equal services, so two drivers for the same service
     * collapse into one entry in hash-based collections.
     */
    @Override
    public int hashCode() {
        return service.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Samsung2013) {
            return service.equals(((Samsung2013) o).service);
        } else {
            return false;
        }
    }

    public Service getService() {
        return service;
    }

    public String getUUID() {
        return uuid;
    }

    public String getHost() {
        return service.getLocation().getHost();
    }

    @Override
    public String getDisplayName() {
        return service.getDescription().getFriendlyName();
    }

    @Override
    public boolean canMapChannelNumbers() {
        return tvServer != null;
    }

    @Override
    public void fetchChannelMapping() {
        // nothing to do
    }

    /**
     * Returns the live map, not a copy; it stays empty until getAuthStatus or switchToChannel has
     * parsed a list.
     */
    @Override
    public Map<String, TVChannel> getRawChannels() {
        return _channelListByLCName;
    }

    @Override
    public Map<Channel, TVChannel> reloadLastMapping(ArrayList<Channel> channels) {
        // Restores the mapping stored in Settings under this device's uuid and keeps it in
        // mapping.
        mapping = Settings.getSharedInstance(null).getLastMapping(uuid, channels);
        return mapping;
    }

    @Override
    public Map<Channel, TVChannel> mapChannelNumbers(List<Channel> channels) throws NotAuthorizedException, IOException {
        if (tvServer == null) {
            return null;
        }

        // Matches by name against the cached map only, with no request to the TV, so the result
        // reflects whatever list was last parsed.
        mapping = RemoteUtil.mapChannelNumbers(channels, _channelListByLCName);
        return mapping;
    }

    /**
     * Set by reloadLastMapping and mapChannelNumbers.
     */
    private Map<Channel, TVChannel> mapping;

    public AuthStatus getAuthStatus() throws IOException {
        if (tvServer != null) {
            return tvServer.getAuthStatus();
        } else {
            return AuthStatus.Undecided;
        }
    }

    public void handleCallBack(CallBack cb, String data) {
        // not used / required
    }

    public void switchToChannel(Channel channel) throws NotAuthorizedException, IOException {
        if (tvServer != null) {
            tvServer.switchToChannel(channel);
        }
    }

    public boolean canChangeVolume() {
        return false;
    }

    public void changeVolume(VolumeCommandEnum cmd) throws NotAuthorizedException, IOException {
        return;
    }

    /**
     * Returns true only when both are Samsung2013 drivers and this one has a control server while
     * the other lacks one, so two equally capable drivers never replace each other.
     */
    public boolean replaces(DeviceDriver other) {
        if (other == null) {
            return false;
        }

        if (!(other instanceof Samsung2013)) {
            return false; // different type
        }

        if (tvServer == null) {
            return false; // we have a less capable object
        }

        return (((Samsung2013) other).tvServer == null);
    }

    @Override
    public void reset() {
        // nothing to do
    }
}
