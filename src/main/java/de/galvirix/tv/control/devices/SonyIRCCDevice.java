/*
 * Drives a TV that offers the Sony IRCC service by posting one SOAP envelope over HTTP for each
 * remote-control code. The constructor checks its arguments and the service type, then builds the
 * inner TVServer, which picks the control URL once from the device description. Channel switching
 * first probes authorisation through TVServer.getAuthStatus and only sends digit codes when it
 * gets Granted. Volume commands go straight to TVServer without that probe. Channel mapping is not
 * supported, so the mapping methods return false or null and the remaining hooks do nothing.
 */
package de.galvirix.tv.control.devices;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import de.galvirix.ssdp.Service;
import de.galvirix.ssdp.ServiceDescription;
import de.galvirix.tv.control.DeviceDriver;
import de.galvirix.tv.control.SSDPDeviceDriver;
import de.galvirix.tv.control.util.RemoteUtil;
import de.galvirix.tv.control.util.TVChannel;
import de.galvirix.tvproapp.tvpro.items.Channel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 *
 * Sony Device supporting Sony's IRCC protocol
 *
 */
public final class SonyIRCCDevice implements SSDPDeviceDriver {

    /**
     * Compared by exact string equality in the constructor, and any other service type is rejected
     * there.
     */
    public static final String SONY_IRCCDEVICE_SERVICE_TYPE = "urn:schemas-sony-com:service:IRCC:1";

    /**
     * Both timeouts are in milliseconds and are set on every connection TVServer opens.
     */
    private static final int CONNECT_TIMEOUT = 2000;
    private static final int RECEIVE_TIMEOUT = 4000;

    private String _uuid;
    private Service _service;
    private TVServer _tvServer;

    /**
     * Throws NullPointerException for a null argument and IllegalArgumentException for a non-IRCC
     * service type, so a constructed instance always has a TVServer.
     */
    public SonyIRCCDevice(Service service, String uuid) throws SAXException {
        if (service == null) {
            throw new NullPointerException("`service` must not be null!");
        }
        if (uuid == null) {
            throw new NullPointerException("`uuid` must not be null!");
        }

        _uuid = uuid;
        _service = service;

        String serviceType = service.getServiceTypeURI();
        if (serviceType.equals(SONY_IRCCDEVICE_SERVICE_TYPE)) {
            _tvServer = new TVServer(service, uuid);
        } else {
            throw new IllegalArgumentException("service type not supported: " + serviceType);
        }
    }

    @Override
    public Service getService() {
        return _service;
    }

    @Override
    public String getUUID() {
        return _uuid;
    }

    @Override
    public String getHost() {
        return _service.getLocation().getHost();
    }

    @Override
    public String getDisplayName() {
        return _service.getDescription().getFriendlyName();
    }

    @Override
    public AuthStatus getAuthStatus() throws IOException {
        if (_tvServer != null) {
            try {
                return _tvServer.getAuthStatus();
            } catch (NotAuthorizedException e) {
                return e.getAuthStatus();
            } catch (IOException e) {
                return AuthStatus.Undecided;
            }
        }
        return AuthStatus.Undecided;
    }

    @Override
    public void switchToChannel(Channel channel) throws NotAuthorizedException, IOException {

        // Each switch costs an extra HTTP probe, and every result other than Granted, including
        // Undecided after a network error, aborts with NotAuthorizedException.
        AuthStatus authStatus = getAuthStatus();

        if (authStatus != AuthStatus.Granted) {
            throw new NotAuthorizedException(authStatus);
        }

        int majorNumberToSwitch = channel.getNumber();
        // A negative number is what RemoteUtil.mapChannelNumbers stores when no remote channel
        // matched, so there is nothing to send.
        if (majorNumberToSwitch < 0) {
            return;
        }

        ArrayList<String> commands = new ArrayList<String>();

        String numberStr = Integer.toString(majorNumberToSwitch);

        // Each decimal digit becomes its own code, in order: channel 123 yields "Num1", "Num2",
        // "Num3".
        for (int i = 0; i < numberStr.length(); i++) {
            commands.add("Num" + Integer.parseInt("" + numberStr.charAt(i)));
        }

        // The codes go out one POST at a time in list order, so the digits reach the TV in the
        // same order.
        _tvServer.sendIRCCommands(commands);
    }

    @Override
    public boolean canChangeVolume() {
        return true;
    }

    @Override
    public void changeVolume(VolumeCommandEnum volume) throws NotAuthorizedException, IOException {
        // Unlike switchToChannel, this does not check the authorisation status before sending.
        _tvServer.changeVolume(volume);
    }

    @Override
    public boolean canMapChannelNumbers() {
        return false;
    }

    @Override
    public Map<Channel, TVChannel> mapChannelNumbers(List<Channel> iChannels) throws NotAuthorizedException, IOException {
        return null;
    }

    @Override
    public void reset() {
    }

    @Override
    public void fetchChannelMapping() {
    }

    @Override
    public Map<String, TVChannel> getRawChannels() {
        return null;
    }

    @Override
    public boolean replaces(DeviceDriver theOtherDevice) {
        return false;
    }

    @Override
    public Map<Channel, TVChannel> reloadLastMapping(
            ArrayList<Channel> channels) {
        return null;
    }

    @Override
    public void handleCallBack(CallBack callBack, String payload) {

    }

    /*
     *
     * TVServer hierarchy container
     *
     */

    private class TVServer {

        private final String IRCCEndpoint = "/IRCC";
        private final Element X_UNR_DeviceInfo;
        private final Element X_CERS_ActionList_URL;
        private URL _controlURL;
        private AuthStatus authStatus;

        /**
         * Reads the raw description DOM: the device element under the root, X_UNR_DeviceInfo under
         * that device element, and X_CERS_ActionList_URL directly under the root.
         */
        public TVServer(Service service, String TVServerPassword) throws SAXException {

            ServiceDescription description = service.getDescription();

            Document rawXMLDescription = description.getRawXMLDescription();
            Element rawService = rawXMLDescription.getDocumentElement();
            Element deviceElement = ServiceDescription.getTag(rawService, "device");
            X_UNR_DeviceInfo = ServiceDescription.getTag(deviceElement, "X_UNR_DeviceInfo");
            X_CERS_ActionList_URL = ServiceDescription.getTag(rawService, "X_CERS_ActionList_URL");

            // The service location is the default target and stays in place if either tag is
            // missing or the URL below cannot be built.
            _controlURL = service.getLocation();

            if ((X_UNR_DeviceInfo != null) && (X_CERS_ActionList_URL != null)) {
                if (service.getLocation() != null) {
                    try {
                        _controlURL = new URL(service.getLocation().getProtocol(), service.getLocation().getHost(), 80, IRCCEndpoint);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        /**
         * Only VolumeDown, VolumeUp and VolumeMute map to a code (Mute for the last), and any
         * other value leaves the list empty, so no request is sent.
         */
        public void changeVolume(VolumeCommandEnum volume) throws IOException, NotAuthorizedException {

            ArrayList<String> irccCommands = new ArrayList<String>();

            if (volume == VolumeCommandEnum.VolumeDown) {
                irccCommands.add("VolumeDown");
            } else if (volume == VolumeCommandEnum.VolumeUp) {
                irccCommands.add("VolumeUp");
            } else if (volume == VolumeCommandEnum.VolumeMute) {
                irccCommands.add("Mute");
            }

            sendIRCCommands(irccCommands);

        }

        /**
         * Builds a complete SOAP envelope per code, inserting the code text unescaped into the
         * IRCCCode element, and posts each envelope separately to the control URL chosen in the
         * constructor.
         */
        private void sendIRCCommands(ArrayList<String> irccCommands) throws IOException {
            String payload;
            for (String irccCommand : irccCommands) {
                payload = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:X_SendIRCC xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\"><IRCCCode>"
                        + irccCommand
                        + "</IRCCCode></u:X_SendIRCC></s:Body></s:Envelope>";
                performCall(_controlURL, payload);
            }
        }

        /**
         * Returns false when the TV answers 403 and true for every other status code, and always
         * disconnects before returning.
         */
        private boolean performCall(URL controlURL, String payload) throws IOException {

            HttpURLConnection connection;

            // The connection is wrapped by Firebase Performance Monitoring so that the request is
            // recorded.
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(controlURL.openConnection());

            connection.setRequestMethod("POST");

            // Request properties and setDoOutput must be set before getOutputStream, because
            // opening the output stream connects and fixes the request headers.
            connection.setRequestProperty("SOAPAction", "\"urn:schemas-sony-com:service:IRCC:1#X_SendIRCC\"");
            connection.setRequestProperty("X-CERS-DEVICE-ID", "TVPro:Android");
            connection.setRequestProperty("X-CERS-DEVICE-INFO", RemoteUtil.getDeviceName());
            connection.setReadTimeout(RECEIVE_TIMEOUT);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setDoOutput(payload != null);

            if (payload != null) {
                OutputStream stream = connection.getOutputStream();
                stream.write(payload.getBytes("utf-8"));
                stream.close();
            }

            connection.connect();

            // Reading the response code waits for the TV's answer, so the read timeout applies
            // here.
            int responseCode = connection.getResponseCode();

            if (responseCode == 403) {
                connection.disconnect();
                return false;
            }

            responseCode = connection.getResponseCode();
            connection.disconnect();

            return true;

        }

        /**
         * Sends a plain GET to the control URL and maps the outcome: a non-200 code or a null body
         * gives Denied, a 200 with a readable body gives Granted. A connect or read failure before
         * a code is received propagates as IOException.
         */
        public AuthStatus getAuthStatus() throws IOException, NotAuthorizedException {

            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(_controlURL.openConnection());

            // Never cache this request
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setReadTimeout(RECEIVE_TIMEOUT);
            connection.setConnectTimeout(CONNECT_TIMEOUT);

            connection.connect();

            int code = connection.getResponseCode();

            if (code != 200) {
                connection.disconnect();
                return AuthStatus.Denied;
            }

            InputStream zeStream;

            try {
                zeStream = connection.getInputStream();

                if (zeStream == null) {
                    connection.disconnect();
                    return AuthStatus.Denied;
                }
            } catch (SocketTimeoutException e) {
                connection.disconnect();
                throw new NotAuthorizedException(
                        AuthStatus.Asked);
            } catch (FileNotFoundException e) {
                connection.disconnect();
                throw new NotAuthorizedException(
                        AuthStatus.Denied);
            }

            code = connection.getResponseCode();
            zeStream.close();
            connection.disconnect();

            if (code == 200) {
                return AuthStatus.Granted;
            }

            return AuthStatus.Denied;

        }


    }

    /**
     * Yields "TV Pro (Android)" when the device name is null or empty, otherwise "TV Pro (<device
     * name>)".
     */
    private static String getAuthName() {
        String name = RemoteUtil.getDeviceName();

        if (name == null || name.length() <= 0) {
            return "TV Pro (Android)";
        }
        return "TV Pro (" + name + ")";
    }

}
