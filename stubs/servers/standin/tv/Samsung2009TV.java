// Stand-in for a Samsung TV of 2009-2012 (SSDP type RemoteControlReceiver): the remote protocol
// on TCP port 55000. Each packet is a byte, a string "iphone.iapp.samsung" and a payload, with
// 16-bit little-endian lengths; the payload is an authentication (code 0x64 and three Base64
// strings: address, id, name) or a key press (code 0, a byte, the Base64 key name, e.g. KEY_5).
// A new client makes the TV show an allow/deny prompt: it is answered "pending" (0x0A) until
// answerPrompt() decides, then 0x64 with 1 (granted) or 0 (denied). Keys count only when granted.
package standin.tv;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Samsung2009TV extends StandInTV {
    public static final String TYPE = "urn:samsung.com:device:RemoteControlReceiver:1";

    private final ServerSocket remote;
    private Boolean allowed;
    private boolean prompted;

    public Samsung2009TV(String host, String name) throws IOException {
        super(host, 0, TYPE, "standin-samsung-2009",
                deviceDescription(TYPE, name, "Samsung Electronics", "Samsung TV 2009", "standin-samsung-2009", ""));
        remote = new ServerSocket();
        remote.setReuseAddress(true);
        remote.bind(new InetSocketAddress(InetAddress.getByName(host), 55000));
        Thread thread = new Thread(this::accept, "Samsung 2009 stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** The user at the TV answers its prompt (also ahead of it). */
    public synchronized void answerPrompt(boolean allow) {
        allowed = allow;
    }

    /** Whether the TV has shown its allow/deny prompt. */
    public synchronized boolean prompted() {
        return prompted;
    }

    private void accept() {
        while (!remote.isClosed()) {
            try (Socket socket = remote.accept()) {
                serve(socket);
            } catch (IOException e) {
                // the client closed the connection, or the stand-in was closed
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        while (true) {
            in.readUnsignedByte();
            readField(in);
            ByteBuffer payload = ByteBuffer.wrap(readField(in)).order(ByteOrder.LITTLE_ENDIAN);
            int code = payload.getShort() & 0xffff;
            ByteBuffer answer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            Boolean decision;
            synchronized (this) {
                prompted |= code == 0x64 && allowed == null;
                decision = allowed;
            }
            if (code == 0x64) {
                if (decision == null) {
                    answer.putShort((short) 0x0A);
                } else {
                    answer.putShort((short) 0x64).putShort((short) (decision ? 1 : 0));
                }
            } else if (code == 0 && Boolean.TRUE.equals(decision)) {
                payload.get();
                pressSamsungKey(readBase64(payload));
                answer.putShort((short) 0);
            } else {
                answer.putShort((short) 0x65);
            }
            answer.flip();
            write(out, answer);
        }
    }

    private static byte[] readField(DataInputStream in) throws IOException {
        int length = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private static String readBase64(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.getShort() & 0xffff];
        buffer.get(bytes);
        return new String(Base64.getDecoder().decode(bytes), StandardCharsets.US_ASCII);
    }

    private static void write(OutputStream out, ByteBuffer payload) throws IOException {
        byte[] name = "iapp.samsung".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer packet = ByteBuffer.allocate(5 + name.length + payload.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        packet.put((byte) 0).putShort((short) name.length).put(name).putShort((short) payload.remaining()).put(payload);
        out.write(packet.array());
        out.flush();
    }

    @Override
    public void close() {
        super.close();
        try {
            remote.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
