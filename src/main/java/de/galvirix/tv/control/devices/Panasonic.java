/*
 * Controls a television's network-control service, found by SSDP, by posting remote-control key
 * events as SOAP requests over HTTP. The constructor creates the inner TVControlServer only when
 * the service type matches PANASONIC_REMOTE_URN. That object reads the control URL from the device
 * description. Channel and volume calls are passed to it. It turns them into key names and sends
 * one SOAP envelope per key. The auth status is cached in a field until reset clears it, and the
 * channel-mapping methods do nothing or return null.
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
import de.galvirix.tvproapp.tvpro.items.Channel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class Panasonic implements SSDPDeviceDriver {
    /**
     * Both timeouts are in milliseconds, so 10 * 1000 is ten seconds; performSOAPCall applies them
     * to every key request.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int RECEIVE_TIMEOUT = 10 * 1000;

    /**
     * Used both to decide in the constructor whether a control server is built and to form the
     * SOAPACTION header of each request.
     */
    public static final String PANASONIC_REMOTE_URN = "urn:panasonic-com:service:p00NetworkControl:1";
    private final String _uuid;
    private Service service;
    /**
     * Stays null when the service type differs from PANASONIC_REMOTE_URN; switchToChannel and
     * changeVolume then return without sending anything.
     */
    private TVControlServer tvControlServer;

    /**
     * Null means not yet asked; reset sets it back to null so the next getAuthStatus asks the
     * control server again.
     */
    private DeviceDriver.AuthStatus authStatus;

    public Panasonic(Service service, String uuid) {
        if (service == null) {
            throw new NullPointerException("`service` must not be null!");
        }
        if (uuid == null) {
            throw new NullPointerException("`uuid` must not be null!");
        }
        this._uuid = uuid;
        this.service = service;
        // A SAXException while reading the description is rethrown as IllegalArgumentException, so
        // construction fails instead of leaving a driver without its control URL.
        if (service.getServiceTypeURI().equals(Panasonic.PANASONIC_REMOTE_URN)) {
            try {
                this.tvControlServer = new TVControlServer(service, uuid);
            } catch (SAXException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    @Override
    public Service getService() {
        return service;
    }

    @Override
    public String getUUID() {
        return _uuid;
    }

    @Override
    public String getHost() {
        return getService().getLocation().getHost();
    }

    @Override
    public String getDisplayName() {
        return getService().getDescription().getFriendlyName();
    }

    @Override
    public AuthStatus getAuthStatus() throws IOException {
        if (authStatus != null) {
            return authStatus;
        }

        // The assignment inside the return stores the answer, so later calls return the cached
        // value until reset.
        return authStatus = tvControlServer.getAuthStatus();
    }

    @Override
    public void switchToChannel(Channel channel) throws DeviceDriver.NotAuthorizedException, IOException {
        if (tvControlServer != null) {
            tvControlServer.switchToChannel(channel);
        }
    }

    @Override
    public void changeVolume(VolumeCommandEnum volumeCommand) throws NotAuthorizedException, IOException {
        if (tvControlServer != null) {
            tvControlServer.changeVolume(volumeCommand);
        }
    }

    @Override
    public void reset() {
        authStatus = null;
    }

    @Override
    public boolean canChangeVolume() {
        return true;
    }

    @Override
    public boolean canMapChannelNumbers() {
        // Channels are reached by typing their digits, not by mapping, so the mapping methods
        // below return null or do nothing.
        return false;
    }

    @Override
    public void fetchChannelMapping() {

    }

    @Override
    public Map<Channel, TVChannel> mapChannelNumbers(List<Channel> channelList) throws NotAuthorizedException, IOException {
        return null;
    }

    @Override
    public Map<String, TVChannel> getRawChannels() {
        return null;
    }

    @Override
    public Map<Channel, TVChannel> reloadLastMapping(ArrayList<Channel> recentChannels) {
        return null;
    }

    @Override
    public void handleCallBack(DeviceDriver.CallBack callBack, String error) {

    }

    @Override
    public boolean replaces(DeviceDriver other) {
        return false;
    }

    // A class that abstracts communication with the television's control server
    private final class TVControlServer {

        private final URL _controlURL;

        /**
         * Takes the device element from the raw description XML and reads its controlURL text. It
         * then resolves that path against the description's base URL, so a relative path like
         * /nrc/control becomes a full URL on the TV's host.
         */
        public TVControlServer(Service service, String uuid) throws SAXException {
            ServiceDescription description = service.getDescription();
            Element deviceNode = ServiceDescription.getTag(description.getRawXMLDescription().getDocumentElement(), "device");
            String controlPath = ServiceDescription.getTagValue(deviceNode, "controlURL");
            this._controlURL = RemoteUtil.combineURLs(description.getBaseURL(), controlPath);
        }

        /**
         * Returns true only when the reply body has no s:Fault element. It returns false on HTTP
         * 403, a read timeout, a FileNotFoundException from getInputStream, or an empty or
         * unknown-length body. Other IOExceptions propagate to the caller.
         */
        private boolean performSOAPCall(URL url, String soapBody) throws IOException, NotAuthorizedException {
            HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            // SOAP 1.1 expects the action in quotes, here the X_SendKey action of the
            // network-control service.
            urlConnection.setRequestProperty("SOAPACTION", "\"" + Panasonic.PANASONIC_REMOTE_URN + "#X_SendKey\"");
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            urlConnection.setReadTimeout(RECEIVE_TIMEOUT); // 10 second timeout
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT); // 10 second timeout
            // setDoOutput must be set before getOutputStream is called; with a null body no output
            // is opened.
            urlConnection.setDoOutput(soapBody != null); // Trigger POST if there's some body

            if (soapBody != null) {
                OutputStream stream = urlConnection.getOutputStream();
                stream.write(soapBody.getBytes("utf-8"));
                stream.close();
            }

            urlConnection.connect();
            // 403 means we're not authorized
            if (urlConnection.getResponseCode() == 403) {
                urlConnection.disconnect();
                return false;
            }

            // For timeouts and not-found errors, the shared Manager's callback, when one is
            // registered, receives a distinct message code for each case before the connection is
            // dropped.
            InputStream stream = null;
            try {
                stream = urlConnection.getInputStream();
            } catch (SocketTimeoutException e) {
                if (Manager.getSharedInstance().getCallBack() != null) {
                    Manager.getSharedInstance().getCallBack().messageDispatch(2);
                }

                e.printStackTrace();
                urlConnection.disconnect();
                return false;
            } catch (FileNotFoundException e) {
                if (Manager.getSharedInstance().getCallBack() != null) {
                    Manager.getSharedInstance().getCallBack().messageDispatch(4);
                }

                e.printStackTrace();
                urlConnection.disconnect();
                return false;
            }

            // getContentLength returns -1 when the reply has no Content-Length header, so such
            // replies are treated as failures just like empty ones.
            int contentLength = urlConnection.getContentLength();
            if (contentLength <= 0) {
                stream.close();
                urlConnection.disconnect();
                return false;
            }

            // The buffer is sized exactly to the declared length, and the finally block closes the
            // stream and disconnects even if reading throws.
            byte[] apiKeyData = new byte[contentLength];
            try {
                RemoteUtil.readAll(stream, apiKeyData, 0, contentLength);
            } finally {
                stream.close();
                urlConnection.disconnect();
            }

            // The reply is decoded as UTF-8 and only checked for a SOAP fault; its other content
            // is not used.
            String result = new String(apiKeyData, 0, contentLength, "utf-8");
            String tag = RemoteUtil.getXMLTagValue(result, "s:Fault");
            return tag == null;
        }

        /**
         * Always Granted, so the check in switchToChannel never throws.
         */
        public final AuthStatus getAuthStatus() {
            // Panasonic doesn't have security
            return AuthStatus.Granted;
        }

        public void switchToChannel(Channel channel) throws DeviceDriver.NotAuthorizedException, IOException {
            AuthStatus authStatus = getAuthStatus();
            if (authStatus != AuthStatus.Granted) {
                throw new DeviceDriver.NotAuthorizedException(authStatus);
            }

            // Negative numbers are ignored silently. For channel 105 the string "105" yields
            // NRC_D1-ONOFF, NRC_D0-ONOFF and NRC_D5-ONOFF, followed by NRC_ENTER-ONOFF to confirm
            // the entry.
            int channelNumber = channel.getNumber();
            if (channelNumber < 0) {
                return;
            }

            ArrayList<String> keys = new ArrayList<>();
            String num = Integer.toString(channelNumber);
            for (int i = 0; i < num.length(); i++) {
                keys.add("NRC_D" + Integer.parseInt("" + num.charAt(i)) + "-ONOFF");
            }
            keys.add("NRC_ENTER-ONOFF");

            sendCommands(keys);
        }

        /**
         * Each key is posted in its own request, in list order. The boolean from performSOAPCall
         * is not checked, so a rejected key does not stop later keys, while an IOException ends
         * the loop at that key.
         */
        private void sendCommands(ArrayList<String> keys) throws IOException, NotAuthorizedException {
            String pre = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:X_SendKey xmlns:u=\"urn:panasonic-com:service:p00NetworkControl:1\"><X_KeyEvent>";
            String post = "</X_KeyEvent></u:X_SendKey></s:Body></s:Envelope>";

            for (String key : keys) {
                String postData = pre + key + post;
                performSOAPCall(this._controlURL, postData);
            }
        }

        /**
         * Any command other than the three handled here leaves the list empty, and sendCommands
         * then sends nothing.
         */
        public void changeVolume(VolumeCommandEnum volumeCommand) throws IOException, NotAuthorizedException {
            ArrayList<String> keys = new ArrayList<>();

            if (volumeCommand == VolumeCommandEnum.VolumeDown) {
                keys.add("NRC_VOLDOWN-ONOFF");
            } else if (volumeCommand == VolumeCommandEnum.VolumeUp) {
                keys.add("NRC_VOLUP-ONOFF");
            } else if (volumeCommand == VolumeCommandEnum.VolumeMute) {
                keys.add("NRC_MUTE-ONOFF");
            }

            sendCommands(keys);
        }

    }

}
