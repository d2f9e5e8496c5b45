/*
 * Drives a networked Samsung television's remote-control receiver over raw TCP. It builds a driver
 * from a discovered SSDP service and resolves that service's host. It then probes port 55000 once,
 * so an unreachable set fails at construction. Each command opens a socket, asks the set for
 * authorization, sends key presses as framed little-endian packets, and closes the socket again.
 * Nested calls reuse the open socket; only the call that opened it closes it.
 */
package de.galvirix.tv.control.devices;

import android.util.Base64;

import de.galvirix.ssdp.Service;
import de.galvirix.tv.control.DeviceDriver;
import de.galvirix.tv.control.SSDPDeviceDriver;
import de.galvirix.tv.control.util.RemoteUtil;
import de.galvirix.tv.control.util.TVChannel;
import de.galvirix.tvproapp.tvpro.items.Channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Samsung2009 implements SSDPDeviceDriver {

    // Samsung device protocol constant
    public static final String SAMSUNG_REMOTE_CTRL_URN = "urn:samsung.com:device:RemoteControlReceiver:1";

    // internal timeouts
    private static final int RECEIVE_TIMEOUT = 4000;
    /**
     * The connect timeout bounds only the TCP handshake. The receive timeout becomes the socket
     * read timeout, so a silent TV makes any response read fail after 4 seconds instead of
     * blocking.
     */
    private static final int CONNECT_TIMEOUT = 2000;

    /**
     * The service is the driver's identity: equals and hashCode delegate to it, and host and
     * display name are read from it on each call.
     */
    private final Service _service;
    /**
     * Assigned once in the constructor, so it is never null after construction.
     */
    private final RemoteControl _remoteControl;

    private final String _uuid;

    /**
     * Rejects a null argument or a service type that differs from the URN, even by case. It also
     * throws IllegalArgumentException when the host cannot be resolved or the probe connection in
     * RemoteControl fails.
     */
    public Samsung2009(Service service, String uuid) {
        if (service == null) {
            throw new NullPointerException("`service` must not be null!");
        }
        if (uuid == null) {
            throw new NullPointerException("`uuid` must not be null!");
        }
        _uuid = uuid;
        _service = service;
        String serviceTypeURI = _service.getServiceTypeURI();
        if (!serviceTypeURI.equals(SAMSUNG_REMOTE_CTRL_URN)) {
            throw new IllegalArgumentException("service type not supported: " + serviceTypeURI);
        }
        try {
            _remoteControl = new RemoteControl(InetAddress.getByName(service.getLocation().getHost()));
        }
        catch (UnknownHostException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Builds the name shown on the TV's authorization prompt. A null or empty device name falls
     * back to "Android", giving "TV Pro (Android)".
     */
    private static String getAuthName() {
        String deviceName = RemoteUtil.getDeviceName();

        if (null == deviceName || deviceName.length() <= 0) {
            deviceName = "Android";
        }

        return  "TV Pro (" + deviceName + ")";
    }

    @Override
    public int hashCode() {
        return _service.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Samsung2009) {
            return _service.equals(((Samsung2009) obj)._service);
        }
        return false;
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
    public void handleCallBack(CallBack cbURL, String params) {
        // this device does not implement any call back functionality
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
        // Each call opens a fresh connection when none is open, so every status query re-sends the
        // authentication request.
        return _remoteControl != null ? _remoteControl.getAuthStatus() : AuthStatus.Undecided;
    }

    /**
     * Returns true only for a Samsung2013 instance; null and any other driver type give false.
     */
    @Override
    public boolean replaces(DeviceDriver device) {
        if (device != null) {
            if (device instanceof Samsung2013) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void reset() {

    }

    @Override
    public void fetchChannelMapping() {

    }

    /**
     * No channel lookup exists for this model, so the mapping methods below return null and only
     * raw channel numbers are dialed.
     */
    @Override
    public boolean canMapChannelNumbers() {
        return false;
    }

    @Override
    public boolean canChangeVolume() {
        return true;
    }

    /**
     * The channel's number is typed digit by digit on the remote. A negative number is silently
     * ignored.
     */
    @Override
    public void switchToChannel(Channel channel) throws NotAuthorizedException, IOException {
        if (_remoteControl != null) {
            _remoteControl.switchToChannel(channel);
        }
    }

    @Override
    public Map<Channel, TVChannel> mapChannelNumbers(List<Channel> channels) throws NotAuthorizedException, IOException {
        return null;
    }

    @Override
    public Map<String, TVChannel> getRawChannels() {
        return null;
    }

    @Override
    public Map<Channel, TVChannel> reloadLastMapping(ArrayList<Channel> channels) {
        return null;
    }

    /**
     * Any command other than the three handled values does nothing.
     */
    @Override
    public void changeVolume(VolumeCommandEnum command) throws NotAuthorizedException, IOException {
        if (_remoteControl != null) {
            if (VolumeCommandEnum.VolumeUp == command) {
                _remoteControl.volumeUp();
            } else if(VolumeCommandEnum.VolumeDown == command) {
                _remoteControl.volumeDown();
            } else if(VolumeCommandEnum.VolumeMute == command) {
                _remoteControl.volumeMute();
            }
        }
    }

    /**
     * Holds at most one open socket in _socket. connectSocket reports whether it created that
     * socket, and every public command uses the report to decide whether to authenticate first and
     * to close afterwards.
     */
    private static final class RemoteControl {

        private static final Charset CHARSET_ASCII = Charset.forName("US-ASCII");

        /**
         * The constant names themselves are the wire key names: sendKeyCode transmits
         * keyCode.toString() Base64-encoded.
         */
        public enum KeyCode {

            KEY_0,
            KEY_1,
            KEY_2,
            KEY_3,
            KEY_4,
            KEY_5,
            KEY_6,
            KEY_7,
            KEY_8,
            KEY_9,
            KEY_ENTER,
            KEY_VOLUP,
            KEY_VOLDOWN,
            KEY_MUTE;

            /**
             * Any character other than '0' to '9' yields null.
             */
            public static KeyCode forDigit(char digit) {
                switch(digit)
                {
                    case '0':
                        return KEY_0;
                    case '1':
                        return KEY_1;
                    case '2':
                        return KEY_2;
                    case '3':
                        return KEY_3;
                    case '4':
                        return KEY_4;
                    case '5':
                        return KEY_5;
                    case '6':
                        return KEY_6;
                    case '7':
                        return KEY_7;
                    case '8':
                        return KEY_8;
                    case '9':
                        return KEY_9;
                    default:
                        break;
                }
                return null;
            }

            /**
             * Splits the decimal text of the number into key codes, for example 407 → "407" →
             * KEY_4, KEY_0, KEY_7. A minus sign maps to no key, so the method returns null for a
             * negative number.
             */
            public static KeyCode[] codesForNumber(int number) {
                final String str = Integer.toString(number);
                final int strLen = str.length();
                KeyCode[] result = new KeyCode[strLen];
                for (int i = 0; i < strLen; ++i) {
                    result[i] = forDigit(str.charAt(i));
                    if (null == result[i]) {
                        return null;
                    }
                }
                return result;
            }
        }

        // command codes
        static final short CMD_CODE_PRESS_KEY = 0x00;
        /**
         * The authentication code is a request command, while the progress codes below are read
         * from the response. The request code shares 0x64 with AUTH_PROGRESS_DONE, but the two are
         * read in different directions.
         */
        static final short CMD_CODE_AUTHENTICATE = 0x64;

        // progress codes of authentication result dialog
        static final short AUTH_PROGRESS_PENDING = 0x0A;
        static final short AUTH_PROGRESS_DONE = 0x64;
        static final short AUTH_PROGRESS_TIMEOUT = 0x65;

        private final InetSocketAddress _tvAddress;
        /**
         * Null whenever no connection is open; closeSocket always resets it.
         */
        private Socket _socket;

        /**
         * The TV listens on fixed port 55000. The probe connection is closed at once, so no socket
         * stays open between commands.
         */
        public RemoteControl(InetAddress tvAddress) {
            _tvAddress = new InetSocketAddress(tvAddress, 55000);
            // try to establish a connection on creation to get an ConnectException on an unreachable host
            try {
                connectSocket();
                closeSocket();
            }
            catch (IOException ioex) {
                throw new IllegalArgumentException(ioex);
            }
        }

        /**
         * src must already be flipped. The payload is prefixed with its remaining byte count as a
         * short in dst's byte order, little-endian in every caller here.
         */
        private static void writePayload(ByteBuffer src, ByteBuffer dst) {
            dst.putShort((short) src.remaining());
            dst.put(src);
        }

        /**
         * Reads the unsigned 16-bit length and returns a view limited to that many bytes. The view
         * starts at the current position. slice() does not keep the byte order, so the original
         * order is set again. The source position is not moved past the payload.
         */
        private static ByteBuffer readPayload(ByteBuffer src) {
            final ByteOrder origOrder = src.order();
            final int len = src.getShort() & 0xffff;
            return (ByteBuffer) src.slice().order(origOrder).limit(len);
        }

        /**
         * Unsigned 16-bit length then ASCII bytes, the mirror of writeString. A prefix of 0x13
         * 0x00 in little-endian reads 19 bytes.
         */
        private static String readString(ByteBuffer buffer) {
            final int strLen = buffer.getShort() & 0xffff;
            final byte[] strBytes = new byte[strLen];
            buffer.get(strBytes);
            return new String(strBytes, CHARSET_ASCII);
        }

        /**
         * Characters outside US-ASCII are encoded as '?' by String.getBytes. The length prefix
         * counts bytes, so "iphone.iapp.samsung" is written as 19 followed by its 19 bytes.
         */
        private static void writeString(String str, ByteBuffer buffer) {
            final byte[] strBytes = str.getBytes(CHARSET_ASCII);
            buffer.putShort((short) strBytes.length);
            buffer.put(strBytes);
        }

        /**
         * NO_WRAP keeps the encoded text on one line, so the length prefix matches the single
         * string. A 5-byte value such as "KEY_5" becomes 8 Base64 characters.
         */
        private static void writeBase64String(String str, ByteBuffer buffer) {
            final byte[] strBytes = str.getBytes(CHARSET_ASCII);
            final String b64str = Base64.encodeToString(strBytes, Base64.NO_WRAP);
            writeString(b64str, buffer);
        }


        /**
         * Reassembles one response frame: a single leading byte, then exactly two length-prefixed
         * blocks (the header string and the payload). It reads through readAll so each block is
         * complete before it is copied.
         */
        private static ByteBuffer readPacket(Socket socket) throws IOException {
            byte[] arr = new byte[4096];
            final ByteBuffer buf = ByteBuffer.allocate(4096);
            final InputStream in = socket.getInputStream();

            RemoteUtil.readAll(in, arr, 0, 1);
            buf.put(arr, 0, 1);

            for (int i = 0; i < 2; ++i) {
                RemoteUtil.readAll(in, arr, 0, 2);
                // The length prefix is little-endian and unsigned: low byte first, then high byte
                // masked into bits 8 to 15.
                final int strLen = (arr[0] & 0xff) | ((arr[1] << 8) & 0xff00);
                final int totalLen = 2 + strLen;
                // A block larger than the scratch array gets a bigger array. The two prefix bytes
                // already read are copied in so the block can be appended with its prefix intact.
                if (totalLen > arr.length) {
                    final byte hiByte = arr[1];
                    final byte loByte = arr[0];
                    arr = new byte[totalLen];
                    arr[0] = loByte;
                    arr[1] = hiByte;
                }
                RemoteUtil.readAll(in, arr, 2, strLen);
                buf.put(arr, 0, totalLen);
            }

            // Responses are parsed with the same little-endian order used for requests, and flip
            // makes the collected bytes readable from the start.
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.flip();
            return buf;
        }

        private static void writeToSocket(Socket socket, ByteBuffer data) throws IOException {
            byte buffer[] = new byte[data.remaining()];
            OutputStream os = socket.getOutputStream();
            data.get(buffer);
            os.write(buffer);
        }

        /**
         * Returns true only when it created a new connection. A caller that gets false is running
         * inside a command that already opened, and possibly authorized, the socket.
         */
        private boolean connectSocket() throws IOException {
            if (_socket == null || !_socket.isConnected()) {
                _socket = new Socket();
                _socket.connect(_tvAddress, CONNECT_TIMEOUT);
                _socket.setSoTimeout(RECEIVE_TIMEOUT);
                return true;
            }
            return false;
        }

        /**
         * Close failures are ignored. The field is cleared in any case so the next connectSocket
         * builds a new socket.
         */
        private void closeSocket() {
            try {
                if (_socket != null) {
                    _socket.close();
                }
            }
            catch (IOException ignored) {
            }
            finally {
                _socket = null;
            }
        }

        /**
         * Sends the authentication request and maps the TV's single reply to a status. Called from
         * another command, it reuses that command's socket and leaves it open.
         */
        public AuthStatus getAuthStatus() throws IOException {
            boolean needsClose = connectSocket();
            try {
                final ByteBuffer initBuffer = ByteBuffer.allocate(4096);
                final ByteBuffer payloadBuffer = ByteBuffer.allocate(4096);
                initBuffer.order(ByteOrder.LITTLE_ENDIAN);
                payloadBuffer.order(ByteOrder.LITTLE_ENDIAN);

                // The payload is the command short, then three Base64 strings: this phone's local
                // IP as the TV sees it, the device UUID, and the display name.
                payloadBuffer.putShort(CMD_CODE_AUTHENTICATE);
                writeBase64String(_socket.getLocalAddress().getHostAddress(), payloadBuffer);
                writeBase64String(RemoteUtil.getDeviceUUID(), payloadBuffer);
                writeBase64String(getAuthName(), payloadBuffer);
                payloadBuffer.flip();

                // The frame is a zero byte, the length-prefixed header string, then the
                // length-prefixed payload. This is the same layout readPacket expects back.
                initBuffer.put((byte) 0x00);
                writeString("iphone.iapp.samsung", initBuffer);
                writePayload(payloadBuffer, initBuffer);
                initBuffer.flip();
                writeToSocket(_socket, initBuffer);

                // The leading byte and header string of the reply are read only to skip them.
                final ByteBuffer resultBuffer = readPacket(_socket);
                resultBuffer.get();
                readString(resultBuffer);
                final ByteBuffer response = readPayload(resultBuffer);
                final short cmdCode = response.getShort();

                switch (cmdCode) {
                    case AUTH_PROGRESS_PENDING:
                        return AuthStatus.Asked;
                    case AUTH_PROGRESS_DONE: {
                        final short result = response.getShort();
                        // In the done case a second short holds the decision: 0 means denied and
                        // any other value means granted. A timeout or an unknown code is reported
                        // as Undecided.
                        return result == 0 ? AuthStatus.Denied : AuthStatus.Granted;
                    }
                    case AUTH_PROGRESS_TIMEOUT:
                        return AuthStatus.Undecided;
                    default:
                        return AuthStatus.Undecided;
                }
            }
            finally {
                if (needsClose) {
                    closeSocket();
                }
            }
        }

        /**
         * When called alone it authenticates on its own connection first. Inside another command
         * it skips that step, because the outer call has already authorized the shared socket.
         */
        public boolean sendKeyCode(KeyCode keyCode) throws NotAuthorizedException, IOException {
            boolean needsClose = connectSocket();
            try {
                if (needsClose) {
                    AuthStatus authStatus = getAuthStatus();
                    if (authStatus != AuthStatus.Granted) {
                        throw new NotAuthorizedException(authStatus);
                    }
                }

                final ByteBuffer initBuffer = ByteBuffer.allocate(4096);
                final ByteBuffer payloadBuffer = ByteBuffer.allocate(4096);
                initBuffer.order(ByteOrder.LITTLE_ENDIAN);
                payloadBuffer.order(ByteOrder.LITTLE_ENDIAN);

                // A key press is the short 0, a zero byte, and the Base64 key name. For KEY_5 this
                // is 2 + 1 + 2 + 8 = 13 payload bytes.
                payloadBuffer.putShort((short) 0x00); // CMD_CODE_PRESS_KEY
                payloadBuffer.put((byte) 0x00);

                writeBase64String(keyCode.toString(), payloadBuffer);

                payloadBuffer.flip();
                initBuffer.put((byte) 0x00);
                writeString("iphone.iapp.samsung", initBuffer);
                writePayload(payloadBuffer, initBuffer);
                initBuffer.flip();
                writeToSocket(_socket, initBuffer);

                // The reply is read only to wait for the TV's acknowledgement; its content is
                // ignored.
                final ByteBuffer resultBuffer = readPacket(_socket);
                resultBuffer.get();
                readString(resultBuffer);
                readPayload(resultBuffer);
            }
            finally {
                if (needsClose) {
                    closeSocket();
                }
            }
            // Always true when no exception was thrown, so the false branches in the callers are
            // never taken by this method's result.
            return true;
        }

        /**
         * Returns false without connecting for a negative number. This also keeps codesForNumber
         * from returning null below.
         */
        public boolean switchToChannel(Channel channel) throws NotAuthorizedException, IOException{
            final int number = channel.getNumber();
            if (number < 0) {
                return false;
            }

            boolean needsClose = connectSocket();
            try {
                // Authorization happens once per outer command, so a multi-digit channel costs one
                // auth round trip rather than one per key.
                if (needsClose) {
                    AuthStatus authStatus = getAuthStatus();
                    if (authStatus != AuthStatus.Granted) {
                        throw new NotAuthorizedException(authStatus);
                    }
                }

                // Digits are sent 500 ms apart. An interrupt only ends a pause early and is
                // ignored.
                final KeyCode[] keyCodes = KeyCode.codesForNumber(number);
                for (KeyCode keyCode : keyCodes) {
                    if (!sendKeyCode(keyCode)) {
                        return false;
                    }
                    try {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException ignored) {
                    }
                }
                // Together with the pause after the last digit, ENTER follows about 1 second after
                // it.
                try {
                    Thread.sleep(500);
                }
                catch (InterruptedException ignored) {
                }
                return sendKeyCode(KeyCode.KEY_ENTER);
            }
            finally {
                if (needsClose) {
                    closeSocket();
                }
            }
        }

        /**
         * Presses volume up, waits 500 ms and sends ENTER on one authorized connection. The key
         * results are not checked.
         */
        public void volumeUp() throws IOException, NotAuthorizedException {
            boolean needsClose = connectSocket();
            try {
                if (needsClose) {
                    AuthStatus authStatus = getAuthStatus();
                    if (authStatus != AuthStatus.Granted) {
                        throw new NotAuthorizedException(authStatus);
                    }
                }

                sendKeyCode(KeyCode.KEY_VOLUP);
                try {
                    Thread.sleep(500);
                }
                catch (InterruptedException ignored) {
                }

                sendKeyCode(KeyCode.KEY_ENTER);

            }
            finally {
                if (needsClose) {
                    closeSocket();
                }
            }
        }

        /**
         * Same sequence as volumeUp with the volume-down key.
         */
        public void volumeDown() throws IOException, NotAuthorizedException {
            boolean needsClose = connectSocket();
            try {
                if (needsClose) {
                    AuthStatus authStatus = getAuthStatus();
                    if (authStatus != AuthStatus.Granted) {
                        throw new NotAuthorizedException(authStatus);
                    }
                }
                sendKeyCode(KeyCode.KEY_VOLDOWN);
                try {
                    Thread.sleep(500);
                }
                catch (InterruptedException ignored) {
                }

                sendKeyCode(KeyCode.KEY_ENTER);
            }
            finally {
                if (needsClose) {
                    closeSocket();
                }
            }
        }

        /**
         * Same sequence as volumeUp with the mute key.
         */
        public void volumeMute() throws IOException, NotAuthorizedException {
            boolean needsClose = connectSocket();
            try {
                if (needsClose) {
                    AuthStatus authStatus = getAuthStatus();
                    if (authStatus != AuthStatus.Granted) {
                        throw new NotAuthorizedException(authStatus);
                    }
                }
                sendKeyCode(KeyCode.KEY_MUTE);
                try {
                    Thread.sleep(500);
                }
                catch (InterruptedException ignored) {
                }

                sendKeyCode(KeyCode.KEY_ENTER);
            }
            finally {
                if (needsClose) {
                    closeSocket();
                }
            }
        }
    }
}
