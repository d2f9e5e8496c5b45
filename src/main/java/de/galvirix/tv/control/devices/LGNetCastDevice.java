/*
 * Drives an LG TV found through SSDP as a MediaRenderer, sending XML bodies over HTTP to port 8080
 * of the SSDP location's host. The ROAP paths are used to request and send the pairing key, read
 * the channel list and change channel, and the UDAP path sends key presses for volume. A pairing
 * round normally runs getAuthStatus, then DeviceControl.runAuthState and authorizationKeyRequest,
 * then a PIN prompt through the Manager callback, then handleCallBack, then authorizationKeyInput.
 * A 200 answer carrying a session tag stores the key in Settings and marks the driver Authorized.
 * All steps share connectState, pairingKey, authStat, the two channel collections and the static
 * Channel.mapping.
 */
package de.galvirix.tv.control.devices;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import de.galvirix.ssdp.Service;
import de.galvirix.ssdp.ServiceDescription;
import de.galvirix.tv.control.DeviceDriver;
import de.galvirix.tv.control.Manager;
import de.galvirix.tv.control.SSDPDeviceDriver;
import de.galvirix.tv.control.util.RemoteUtil;
import de.galvirix.tv.control.util.TVChannel;
import de.galvirix.tvproapp.Settings;
import de.galvirix.tvproapp.tvpro.items.Channel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class LGNetCastDevice implements SSDPDeviceDriver {

    /**
     * The only service type the constructor accepts, and the string must match exactly.
     */
    public static final String LG_REMOTE_CTRL_URN = "urn:schemas-upnp-org:device:MediaRenderer:1";

    /** URI postfix parameters */
    private static String AuthEP = "/roap/api/auth";
    /**
     * The query selects the channel list; iflocationSupported also probes this path to detect the
     * device.
     */
    private static String ChannelListEP = "/roap/api/data?target=channel_list";
    private static String CommandEP = "/roap/api/command";
    /**
     * Every request goes to this port, whatever port the SSDP location URL names; only its
     * protocol and host are reused.
     */
    private static int PORT = 8080;


    /**
     * Both timeouts are in milliseconds and are applied to the ROAP requests; the UDAP requests in
     * makeCall set none.
     */
    private static final int CONNECT_TIMEOUT = 2000;
    private static final int RECEIVE_TIMEOUT = 4000;

    /**
     * Stays null until authorizationKeyInput gets a 200 answer with a session; getAuthStatus
     * returns it once set, and reset clears it.
     */
    public DeviceDriver.AuthStatus authStat;

    /**
     * Steps of the pairing state machine that runAuthState switches on; any failed exchange sends
     * the driver back to Unauthorized.
     */
    public enum ConnectStateEnum {

        /**
         * Starting state, and the state after a failed or unparsable ROAP exchange.
         */
        Unauthorized,

        /** Before requesting the Authorization key, to verifying the older PIN */
        VerifyingOldPIN,
        /** Before Requesting the TV to display the Auth Key for the user to input*/
        AuthKeyRequest,
        /** The TV shows the authorization key; the user is asked to enter it. */
        AuthKeyInput,
        /** Enter the authorization key to send*/
        AuthKeySend,
        /** AuthorizedState */
        Authorized

    };

    /**
     * Target of the volume key commands, which use the UDAP envelope format instead of the ROAP
     * one.
     */
    public static final String UDAP_PATH_COMMAND = "/udap/api/command";


    /**
     * Keys are channel names lower-cased with the default locale, and RemoteUtil.mapChannelNumbers
     * matches against them; when names repeat, the last parsed entry wins.
     */
    private final Map<String, TVChannel> channelListByLCName = new HashMap<>();
    /**
     * Null until reloadLastMapping or fetchChannels assigns it; fetchChannels swaps in a new list
     * instead of editing this one.
     */
    private ArrayList<TVChannel> channelList;

    /**
     * Key under which the pairing key and the last channel mapping are stored in Settings.
     */
    private String uuid;

    /**
     * Loaded from Settings when DeviceControl is built, set after a successful key exchange, and
     * cleared (in memory and in Settings) when an auth or channel request fails.
     */
    private String pairingKey;
    private Service service;
    private DeviceControl deviceControl;

    /**
     * Per-instance copy of the channel list path, read by fetchChannels.
     */
    private String TVRLGDeviceChannelListEndpoint = ChannelListEP;

    /**
     * Public, so callers outside this class can read or move the pairing state too.
     */
    public ConnectStateEnum connectState = ConnectStateEnum.Unauthorized;


    /**
     * Create a new remote control service from an SSDP service.
     *
     * @param service
     *            the SSDP service
     */
    public LGNetCastDevice(Service service, String uuid) {
        // Both checks run before any field is used, so a bad argument fails fast with a message
        // naming it.
        if (service == null) {
            throw new NullPointerException("`service` must not be null!");
        }
        if (uuid == null) {
            throw new NullPointerException("`uuid` must not be null!");
        }
        // uuid must be assigned before DeviceControl is built below, because that constructor
        // reads it to load the stored pairing key.
        this.uuid = uuid;
        this.service = service;
        String serviceType = service.getServiceTypeURI();

        // A service of another type is rejected here, before DeviceControl runs, so no stored key
        // is loaded for it.
        if (!serviceType.equals(LG_REMOTE_CTRL_URN)) {
            throw new IllegalArgumentException("service type not supported: " + serviceType);
        }
        deviceControl = new DeviceControl();

    }

    /**
     * Any XML answer from the channel list path counts as support, even an error answer, since a
     * TV that is not yet paired still replies in that format. A refused connection gives false,
     * while other I/O errors, such as a timeout, reach the caller.
     */
    public static boolean iflocationSupported(Service service) throws IOException {
        URL url = new URL(service.getLocation().getProtocol(), service.getLocation().getHost(), PORT, ChannelListEP);

        return performHTTPCall(url);

    }

    private static boolean performHTTPCall(URL url) throws IOException {
        HttpURLConnection conn;
        try {
            // The connection is wrapped by the Firebase performance library so that it is
            // measured; after the cast it is used as a plain HttpURLConnection.
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            conn.setReadTimeout(RECEIVE_TIMEOUT);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setDoOutput(true);
            conn.connect();
        } catch (ConnectException e) {
            // A refused connection means nothing listens on the port, so the host is treated as
            // unsupported instead of as an error.
            return false;
        }

        if (conn == null) {
            return false;
        }

        // getContentLength returns -1 when the response has no Content-Length header, so a chunked
        // or empty answer counts as unsupported.
        if (conn.getContentLength() <= 0) {
            conn.disconnect();
            return false;
        }

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

        try {

            DocumentBuilder dBuilder = newDocumentBuilder(dbFactory);
            Document doc = dBuilder.parse(conn.getInputStream(), "");
            if (doc == null) {
                return false;
            }

            // A document without a root element still counts as an answer from the TV.
            Element rootElement = doc.getDocumentElement();
            if (rootElement == null) {
                return true;
            }

            // Each branch from here returns true; the ROAPError value is read but does not change
            // the result.
            String value = ServiceDescription.getTagValue(rootElement, "ROAPError");

            if (value != null) {
                return true;
            }
            return true;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
            return true;
        } finally {
            conn.disconnect();
        }
        // Only reached after a ParserConfigurationException, which gives false.
        return false;
    }

    /**
     * Turns off external general and parameter entities, external DTD loading and entity expansion
     * before the builder is made. A factory that lacks one of these features throws
     * ParserConfigurationException, which every caller catches.
     */
    private static DocumentBuilder newDocumentBuilder(DocumentBuilderFactory factory)
            throws ParserConfigurationException {
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    @Override
    public Service getService() {
        return this.service;
    }

    @Override
    public void handleCallBack(DeviceDriver.CallBack type, String pin) throws IOException {
        if (type == DeviceDriver.CallBack.ENTERPIN) {
            connectState = ConnectStateEnum.AuthKeySend;
            deviceControl.authorizationKeyInput(pin);
        }
    }

    @Override
    public Map<Channel, TVChannel> reloadLastMapping(ArrayList<Channel> channels) {
        Channel.mapping = Settings.getSharedInstance(null).getLastMapping(uuid, channels);

        channelList = Channel.mapping != null ? new ArrayList<TVChannel>(Channel.mapping.values())
                : new ArrayList<TVChannel>();

        if (Channel.mapping != null) {
            return Channel.mapping;
        }

        Channel.mapping = new HashMap<Channel, TVChannel>();
        return Channel.mapping;
    }

    @Override
    public Map<String, TVChannel> getRawChannels() {
        return channelListByLCName;
    }

    @Override
    public String getUUID() {
        return this.uuid;
    }

    @Override
    public String getHost() {
        return this.service.getLocation().getHost();
    }

    @Override
    public String getDisplayName() {
        return this.service.getDescription().getFriendlyName();
    }

    /**
     * Both branches return true, and the local state value is not read.
     */
    @Override
    public boolean canMapChannelNumbers() {
        if (deviceControl != null) {
            ConnectStateEnum state = ConnectStateEnum.Authorized;
            return true;
        }
        return true;
    }

    @Override
    public void fetchChannelMapping() {
        try {
            deviceControl.fetchChannels();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public DeviceDriver.AuthStatus getAuthStatus() throws IOException {
        if (pairingKey == null) {
            connectState = ConnectStateEnum.AuthKeyRequest;
        }

        if (authStat != null) {
            return authStat;
        }

        if (deviceControl != null) {
            deviceControl.runAuthState();
        }

        return DeviceDriver.AuthStatus.Waiting;
    }

    @Override
    public void switchToChannel(Channel channel) throws DeviceDriver.NotAuthorizedException, IOException {
        if (deviceControl != null) {
            deviceControl.switchToChannel(channel);
        }

    }

    @Override
    public void changeVolume(DeviceDriver.VolumeCommandEnum command) throws DeviceDriver.NotAuthorizedException, IOException {
        if (command == DeviceDriver.VolumeCommandEnum.VolumeDown) {
            deviceControl.volumeDown();
        } else if (command == DeviceDriver.VolumeCommandEnum.VolumeUp) {
            deviceControl.volumeUp();
        } else if (command == DeviceDriver.VolumeCommandEnum.VolumeMute) {
            deviceControl.volumeMute();
        }
    }

    @Override
    public Map<Channel, TVChannel> mapChannelNumbers(List<Channel> channels) throws DeviceDriver.NotAuthorizedException, IOException {
        if (deviceControl == null) {
            return null;
        }

        if (channelList.isEmpty()) {
            canMapChannelNumbers();
        }

        Channel.mapping = RemoteUtil.mapChannelNumbers(channels, channelListByLCName);

        return Channel.mapping;
    }

    @Override
    public void reset() {
        channelListByLCName.clear();

        if (channelList != null) {
            channelList.clear();
        }

        Channel.mapping = null;
        pairingKey = null;
        authStat = null;
        connectState = ConnectStateEnum.Unauthorized;
        Settings.getSharedInstance(null).setTVFeatureSelectedDeviceClientKey(uuid, null);
    }

    @Override
    public boolean canChangeVolume() {
        return true;
    }

    @Override
    public boolean replaces(DeviceDriver other) {
        return false;
    }

    /**
     * Inner class that reads and writes the outer driver's fields directly; each request runs
     * synchronously on the calling thread.
     */
    private final class DeviceControl {

        private TVChannel channel;

        /**
         * Reads the stored key so that runAuthState can try it before asking the TV for a new one.
         */
        public DeviceControl() {
            if (uuid != null) {
                pairingKey = Settings.getSharedInstance(null).getTVFeatureSelectedDeviceClientKey(uuid);
            }
        }

        /**
         * Performs only the action for the current state. Some actions move the state forward and
         * call this again: a successful key request goes on to the PIN prompt, and a successful
         * key input goes on to the Authorized branch. From Unauthorized, a stored key is tried
         * directly, which skips the prompt; VerifyingOldPIN does nothing.
         */
        public void runAuthState() throws IOException {
            if (connectState == ConnectStateEnum.Unauthorized) {
                if (pairingKey != null) {
                    authorizationKeyInput(pairingKey);
                } else {
                    authorizationKeyRequest();
                }
            } else if (connectState == ConnectStateEnum.VerifyingOldPIN) {

            } else if (connectState == ConnectStateEnum.AuthKeyRequest) {
                authorizationKeyRequest();
            } else if (connectState == ConnectStateEnum.AuthKeyInput) {
                //Send call back for pin, set the connectState=ConnectStateEnum.AuthKeySend when received callback
                if (Manager.getSharedInstance().getCallBack() != null) {
                    // The prompt is only opened here; the PIN comes back through handleCallBack,
                    // which sets AuthKeySend.
                    Manager.getSharedInstance().getCallBack().openPinPrompt(true);
                }
            } else if (connectState == ConnectStateEnum.AuthKeySend) {
                authorizationKeyInput(pairingKey);
            } else if (connectState == ConnectStateEnum.Authorized) {
                canMapChannelNumbers();
            }
        }

        /**
         * Returns false at once unless the driver is Authorized. The tables are replaced only when
         * ROAPError is 200 and the answer has data elements, so an answer without entries leaves
         * the old channels in place.
         */
        private boolean fetchChannels() throws IOException {
            if (connectState != ConnectStateEnum.Authorized) {
                return false;
            }

            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(service
                                                                     .getLocation()
                                                                     .getProtocol(), service.getLocation().getHost(),
                                                             PORT, TVRLGDeviceChannelListEndpoint).openConnection());

            conn.setRequestProperty("Content-Type", "application/atom+xml");
            conn.setReadTimeout(RECEIVE_TIMEOUT);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.connect();

            // A response without a Content-Length header is treated like an empty one, and the
            // state is left unchanged.
            if (conn.getContentLength() <= 0) {
                conn.disconnect();
                return false;
            }
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            try {

                DocumentBuilder dBuilder = newDocumentBuilder(dbFactory);
                Document doc = dBuilder.parse(conn.getInputStream(), "");
                if (doc == null) {
                    connectState = ConnectStateEnum.Unauthorized;
                    return false;
                }

                Element rootElement = doc.getDocumentElement();
                if (rootElement == null) {
                    connectState = ConnectStateEnum.Unauthorized;
                    return false;
                }

                String errorval = ServiceDescription.getTagValue(rootElement, "ROAPError");

                if (errorval != null && errorval.equalsIgnoreCase("200")) {
                    NodeList nodes = rootElement.getElementsByTagName("data");

                    if (nodes != null && nodes.getLength() > 0) {
                        channelListByLCName.clear();
                        ArrayList<TVChannel> tempList = new ArrayList<TVChannel>();
                        TVChannel lgTvChannel;
                        for (int i = 0; i < nodes.getLength(); i++) {
                            lgTvChannel = parseChannelData(nodes.item(i));

                            if (lgTvChannel != null && lgTvChannel.channelName != null && !lgTvChannel.channelName
                                    .isEmpty()) {
                                // Names of a single character are dropped from both the map and
                                // the list, along with null and empty ones.
                                if (lgTvChannel.channelName.length() > 1) {
                                    channelListByLCName.put(lgTvChannel.channelName
                                                              .toLowerCase(Locale.getDefault()), lgTvChannel);
                                    tempList.add(lgTvChannel);
                                }
                            }
                        }

                        channelList = tempList;
                        // When every entry was filtered out, the UI callback is told with message
                        // code 5.
                        if (channelList.isEmpty() && Manager.getSharedInstance().getCallBack() != null) {
                            Manager.getSharedInstance().getCallBack()
                                       .messageDispatch(5);
                        }
                    }
                }
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                connectState = ConnectStateEnum.Unauthorized;
                return false;
            } catch (SAXException e) {
                e.printStackTrace();
            } finally {
                // The PIN prompt is closed whatever the outcome, because this can run straight
                // after pairing.
                if (Manager.getSharedInstance().getCallBack() != null) {
                    Manager.getSharedInstance().getCallBack().openPinPrompt(false);
                }
                conn.disconnect();
            }

            connectState = ConnectStateEnum.Unauthorized;
            return false;
        }

        /**
         * Every field is filled before the channel is returned. For example, a chname tag that
         * reads fine followed by a sourceIndex that is not a number still makes the whole entry
         * null.
         */
        private TVChannel parseChannelData(Node rootElement) {

            TVChannel channel = new TVChannel();
            // The node comes from getElementsByTagName, so the cast to Element holds for every
            // item passed in.
            Element element = (Element) rootElement;
            // A tag that is not a number makes Integer.parseInt throw NumberFormatException, and
            // the entry is then skipped.
            try {
                channel.majorNumber = Integer.parseInt(ServiceDescription.getTagValue(element, "major"));
                channel.minorNumber = Integer.parseInt(ServiceDescription.getTagValue(element, "minor"));
                channel.channelName = ServiceDescription.getTagValue(element, "chname");
                channel.ptc = Integer.parseInt(ServiceDescription.getTagValue(element, "sourceIndex"));
                channel.programNumber = Integer.parseInt(ServiceDescription.getTagValue(element, "physicalNum"));
            } catch (NumberFormatException e) {
                return null;
            }

            return channel;

        }

        //Send the key to the TV.
        private boolean authorizationKeyInput(String pin) throws IOException {
            // POSTs an AuthReq holding the PIN to the auth path. Only a ROAPError of 200 together
            // with a session tag counts as success. A missing ROAPError, any other code or a
            // malformed body falls through to the end, which clears the key in memory and in
            // Settings.
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(service
                                                                     .getLocation()
                                                                     .getProtocol(), service.getLocation().getHost(),
                                                             PORT, AuthEP).openConnection());
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/atom+xml");
            conn.setReadTimeout(RECEIVE_TIMEOUT);
            conn.setConnectTimeout(CONNECT_TIMEOUT);

            // the key is user input, so it is escaped before it goes into the XML body
            String escapedPin = pin == null ? null
                    : pin.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            // The existing escaping replaces & before < and >, so an entity it has just produced
            // is not escaped a second time: "a<b" becomes "a&lt;b", while a typed "&lt;" becomes
            // "&amp;lt;". A null pin is formatted as the literal text null.
            String bodyToSend = String.format(
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><auth><type>AuthReq</type><value>%s</value></auth>",
                    escapedPin);
            conn.setDoOutput(true);

            // Writing to getOutputStream already sends the request, so the connect call after it
            // has no further effect.
            if (bodyToSend != null) {
                OutputStream os = conn.getOutputStream();
                os.write(bodyToSend.getBytes("utf-8"));
                os.close();
            }
            conn.connect();

            // An empty answer drops the stored key but leaves connectState as it was and does not
            // close the PIN prompt.
            if (conn.getContentLength() <= 0) {
                conn.disconnect();
                pairingKey = null;
                Settings.getSharedInstance(null).setTVFeatureSelectedDeviceClientKey(uuid, null);
                return false;
            }

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            try {

                DocumentBuilder dBuilder = newDocumentBuilder(dbFactory);
                Document doc = dBuilder.parse(conn.getInputStream(), "");
                if (doc == null) {
                    connectState = ConnectStateEnum.Unauthorized;
                    return false;
                }

                Element rootElement = doc.getDocumentElement();
                if (rootElement == null) {
                    pairingKey = null;
                    Settings.getSharedInstance(null).setTVFeatureSelectedDeviceClientKey(uuid, null);
                    connectState = ConnectStateEnum.Unauthorized;
                    return false;
                }

                String value = ServiceDescription.getTagValue(rootElement, "ROAPError");
                if (value == null) {

                } else if (value.equalsIgnoreCase("200")) {
                    if (ServiceDescription.getTagValue(rootElement, "session") != null) {

                        // The PIN becomes the pairing key only after the TV confirms a session,
                        // and it is saved so that later starts can skip the prompt.
                        pairingKey = pin;
                        Settings.getSharedInstance(null).setTVFeatureSelectedDeviceClientKey(uuid, pairingKey);
                        connectState = ConnectStateEnum.Authorized;
                        authStat = DeviceDriver.AuthStatus.Granted;
                        // Runs the Authorized branch before the finally block closes the PIN
                        // prompt and the connection.
                        runAuthState();
                        return true;
                    }
                }
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                connectState = ConnectStateEnum.Unauthorized;
                return false;
            } catch (SAXException e) {
                e.printStackTrace();
            } finally {
                if (Manager.getSharedInstance().getCallBack() != null) {
                    Manager.getSharedInstance().getCallBack().openPinPrompt(false);
                }

                conn.disconnect();
            }

            connectState = ConnectStateEnum.Unauthorized;
            pairingKey = null;
            Settings.getSharedInstance(null).setTVFeatureSelectedDeviceClientKey(uuid, null);
            return false;
        }

        /**
         * POSTs an AuthKeyReq, which asks the TV to display a key. A 200 answer moves to
         * AuthKeyInput and opens the PIN prompt through runAuthState. An empty answer returns
         * false without changing the state, and other failures reset it to Unauthorized.
         */
        private boolean authorizationKeyRequest() throws IOException {
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(service
                                                                     .getLocation()
                                                                     .getProtocol(), service.getLocation().getHost(),
                                                             PORT, AuthEP).openConnection());

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/atom+xml");
            conn.setReadTimeout(RECEIVE_TIMEOUT);
            conn.setConnectTimeout(CONNECT_TIMEOUT);

            String bodyToSend = "<?xml version=\"1.0\" encoding=\"utf-8\"?><auth><type>AuthKeyReq</type></auth>";
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            os.write(bodyToSend.getBytes("utf-8"));
            os.close();

            conn.connect();

            if (conn.getContentLength() <= 0) {
                conn.disconnect();
                return false;
            }

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            try {

                DocumentBuilder dBuilder = newDocumentBuilder(dbFactory);

                Document doc = dBuilder.parse(conn.getInputStream(), "");
                if (doc == null) {
                    connectState = ConnectStateEnum.Unauthorized;
                    return false;
                }

                Element rootElement = doc.getDocumentElement();
                if (rootElement == null) {
                    connectState = ConnectStateEnum.Unauthorized;
                    return false;
                }

                String value = ServiceDescription.getTagValue(rootElement, "ROAPError");
                if (value != null && value.equalsIgnoreCase("200")) {
                    connectState = ConnectStateEnum.AuthKeyInput;
                    runAuthState();
                    return true;
                }
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                connectState = ConnectStateEnum.Unauthorized;
                return false;
            } catch (SAXException e) {
                e.printStackTrace();
            } finally {
                conn.disconnect();
            }

            connectState = ConnectStateEnum.Unauthorized;
            return false;
        }

        /**
         * Without a channel list this call does not change the channel; it only advances the
         * pairing or calls canMapChannelNumbers. Once a list exists, the channel is looked up and
         * sent, and I/O errors are only printed.
         */
        public void switchToChannel(Channel channel) {

            if (channelList == null || channelList.isEmpty()) {

                if (connectState != ConnectStateEnum.Authorized) {
                    try {
                        runAuthState();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    canMapChannelNumbers();
                }
            } else {
                try {
                    TVChannel tvChannel = getFromChannelList(channel);
                    if (tvChannel != null) {
                        setChannel(tvChannel);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Matches on the major number alone and returns the first hit. For example, channels 5-1
         * and 5-2 both match number 5, and 5-1 wins if it comes first in the list.
         */
        private TVChannel getFromChannelList(Channel channel) {
            for (TVChannel tvChannel : channelList) {
                if (tvChannel.majorNumber == channel.getNumber()) {
                    return tvChannel;
                }
            }

            return null;
        }

        /**
         * The four values come back in the same tags that parseChannelData read them from. For
         * example, major 5, minor 1, ptc 3 and programNumber 20 produce major 5, minor 1,
         * sourceIndex 3 and physicalNum 20. Any answer other than ROAPError 200 clears the pairing
         * key and resets the state.
         */
        public boolean setChannel(TVChannel channel) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(service
                                                                     .getLocation()
                                                                     .getProtocol(), service.getLocation().getHost(),
                                                             PORT, CommandEP).openConnection());
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/atom+xml");
            conn.setReadTimeout(RECEIVE_TIMEOUT);
            conn.setConnectTimeout(CONNECT_TIMEOUT);

            String bodyToSend = String.format(
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><command><type>HandleChannelChange</type><major>%1$s</major><minor>%2$s</minor>" +
                    "<sourceIndex>%3$s</sourceIndex><physicalNum>%4$s</physicalNum></command>",
                    channel.majorNumber, channel.minorNumber, channel.ptc, channel.programNumber);

            conn.setDoOutput(true);

            if (bodyToSend != null) {
                OutputStream os = conn.getOutputStream();
                os.write(bodyToSend.getBytes("utf-8"));
                os.close();
            }
            conn.connect();

            // As in authorizationKeyInput, an empty answer clears the key but leaves connectState
            // as it was.
            if (conn.getContentLength() <= 0) {

                conn.disconnect();
                pairingKey = null;
                Settings.getSharedInstance(null).setTVFeatureSelectedDeviceClientKey(uuid, null);
                return false;
            }

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            try {

                DocumentBuilder dBuilder = newDocumentBuilder(dbFactory);
                Document doc = dBuilder.parse(conn.getInputStream(), "");
                if (doc == null) {
                    connectState = ConnectStateEnum.Unauthorized;

                    return false;
                }

                Element rootElement = doc.getDocumentElement();
                if (rootElement == null) {
                    pairingKey = null;
                    Settings.getSharedInstance(null).setTVFeatureSelectedDeviceClientKey(uuid, null);
                    connectState = ConnectStateEnum.Unauthorized;
                    return false;
                }

                String value = ServiceDescription.getTagValue(rootElement, "ROAPError");
                if (value == null) {

                } else if (value.equalsIgnoreCase("200")) {

                    return true;
                }
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                connectState = ConnectStateEnum.Unauthorized;
                return false;
            } catch (SAXException e) {
                e.printStackTrace();
            } finally {
                if (Manager.getSharedInstance().getCallBack() != null) {
                    Manager.getSharedInstance().getCallBack().openPinPrompt(false);
                }
                conn.disconnect();
            }

            connectState = ConnectStateEnum.Unauthorized;
            pairingKey = null;
            Settings.getSharedInstance(null).setTVFeatureSelectedDeviceClientKey(uuid, null);
            return false;
        }

        /**
         * The number is sent unchanged as the HandleKeyInput value.
         */
        public void volumeMute() {
            int val = 26;
            sendCommand(val);
        }

        public void volumeDown() {
            int val = 25;
            sendCommand(val);
        }

        public void volumeUp() {
            int val = 24;
            sendCommand(val);
        }


        /**
         * The URL is rebuilt on each call. A malformed URL or an I/O error is only printed, so
         * callers get no signal that the command failed.
         */
        public void sendCommand(int val) {
            URL url = null;
            String udapmsg = null;
            try {
                url = new URL(service.getLocation().getProtocol(), service.getLocation().getHost(), PORT,
                        UDAP_PATH_COMMAND);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            udapmsg = getHttpMessageForHandleKeyInput(val);

            try {
                if (url != null) {
                    makeCall(url, udapmsg);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * No timeouts are set, so a silent TV blocks the caller for as long as the platform
         * defaults allow. An HTTP 200 response ends the call without its body being read. Only a
         * non-200 response with a body is parsed, and a ROAPError of 200 inside it sends the
         * driver back to the PIN prompt.
         */
        private void makeCall(URL url, String xmlMessage) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setRequestProperty("User-Agent", "UDAP/2.0");
            conn.setDoOutput(true);

            if (xmlMessage != null) {
                OutputStream os = conn.getOutputStream();
                os.write(xmlMessage.getBytes("utf-8"));
                os.close();
            }
            conn.connect();

            if (conn.getContentLength() <= 0) {
                conn.disconnect();
                return;
            }

            if (conn.getResponseCode() == 200) {
                conn.disconnect();
                return;
            }

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder dBuilder = newDocumentBuilder(dbFactory);
                Document doc = dBuilder.parse(conn.getInputStream(), "");

                if (doc == null) {
                    connectState = ConnectStateEnum.Unauthorized;
                    return;
                }

                Element rootElement = doc.getDocumentElement();
                if (rootElement == null) {
                    return;
                }

                String value = ServiceDescription.getTagValue(rootElement, "ROAPError");
                if (value != null && value.equalsIgnoreCase("200")) {
                    connectState = ConnectStateEnum.AuthKeyInput;
                    runAuthState();
                }
                return;
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                connectState = ConnectStateEnum.Unauthorized;
                return;
            } catch (SAXException e) {
                e.printStackTrace();
            } finally {
                conn.disconnect();
            }

            return;
        }

        /**
         * For val 7 the body is the XML declaration, then an envelope holding an api element of
         * type command, with name HandleKeyInput and value 7 inside.
         */
        public String getHttpMessageForHandleKeyInput(int val) {
            String value = String.valueOf(val);

            Map<String, String> entries = new HashMap<String, String>();
            entries.put("name", "HandleKeyInput");
            entries.put("value", value);
            return getUDAPMessageBody("command", entries);
        }

        /**
         * Keys and values are inserted without XML escaping. The entries come from a HashMap, so
         * the order of the child elements is not fixed.
         */
        private String getUDAPMessageBody(String rootElement, Map<String, String> entries) {
            StringBuilder builder = new StringBuilder();
            builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            builder.append("<envelope>");
            builder.append("<api type=\"");
            builder.append(rootElement);
            builder.append("\">");

            for (Map.Entry<String, String> entry : entries.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                builder.append("<" + key + ">" + value + "</" + key + ">");
            }

            builder.append("</api>");
            builder.append("</envelope>");

            return builder.toString();
        }
    }


}
