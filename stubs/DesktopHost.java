/*
 * Stand-in for the desktop host program, the app's peer. The real host captures and encodes the
 * desktop's screen and injects the tablet's input; this one only speaks the app's wire format so
 * that the app can run end to end on this machine. Its frames are a few made-up Annex B NAL units:
 * it is no encoder, and the input it receives is printed, not injected.
 *
 * Run: java stubs/DesktopHost.java PORT PIN
 *
 * Packets: 15-byte big-endian header (magic 0x5444, type u8, payload length u32, timestamp µs u64),
 * then the payload. It listens on this machine's loopback address and serves one connection after
 * another, printing what it receives.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Connections are served one at a time on the accepting thread, and the map of paired secrets
 * persists from one connection to the next. For each connection, serve reads HELLO and sends a
 * fresh 16-byte nonce and salt. If the device id is new, the expected HMAC-SHA256 of the nonce is
 * keyed with a PBKDF2 secret derived from the PIN and that salt; otherwise it is keyed with the
 * stored secret. Only after the answer matches does the host send the config and start a Stream
 * thread that writes frames. Meanwhile the serving thread keeps reading packets and sets Stream's
 * volatile keyframe flag. Both threads write to the same stream, so send synchronizes on it. While
 * waiting for a specific packet, expect answers any PINGs that arrive first. At end of stream, or
 * on an IOException, the finally block interrupts the Stream thread.
 */
public class DesktopHost {
    static final short MAGIC = 0x5444;
    static final byte VIDEO_CONFIG = 0x01, VIDEO_FRAME = 0x02, PONG = 0x03, AUTH_CHALLENGE = 0x04,
            AUTH_RESULT = 0x05, HELLO = 0x10, REQUEST_KEYFRAME = 0x11, TOUCH_EVENT = 0x12, PING = 0x13,
            AUTH_RESPONSE = 0x14, FRAME_ACK = 0x15;
    static final String[] ACTIONS = {"?", "DOWN", "MOVE", "UP", "RIGHT_CLICK", "SCROLL", "ZOOM", "HOVER"};
    static final String[] PHASES = {"NONE", "BEGAN", "CHANGED", "ENDED"};
    static final int WIDTH = 1280, HEIGHT = 800, FPS = 30;

    final String pin;
    final SecureRandom random = new SecureRandom();
    /** Secrets of the devices paired during this run, by device id. */
    final Map<String, byte[]> paired = new HashMap<>();

    DesktopHost(String pin) {
        this.pin = pin;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/DesktopHost.java PORT PIN");
            System.exit(2);
        }
        DesktopHost host = new DesktopHost(args[1]);
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress())) {
            log("listening on " + server.getLocalSocketAddress());
            while (true) {
                try (Socket socket = server.accept()) {
                    log("connection from " + socket.getRemoteSocketAddress());
                    host.serve(socket);
                } catch (IOException e) {
                    log("connection error: " + e);
                }
                log("connection closed");
            }
        }
    }

    static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** One connection: HELLO, pairing or answer check, then video until the tablet goes away. */
    void serve(Socket socket) throws Exception {
        socket.setTcpNoDelay(true);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        Stream stream = null;
        try {
            ByteBuffer hello = expect(in, out, HELLO);
            int transport = hello.get();
            String deviceId = string(hello);
            String deviceName = string(hello);
            int caps = hello.get();
            log(String.format("HELLO transport=%s device=%s name=%s hevc=%b lowLatency=%b"
                            + " fps2944x1840=%d/%d fps1920x1200=%d/%d panel=%dx%d@%dHz",
                    transport == 1 ? "USB" : transport == 2 ? "WIFI" : "?" + transport, deviceId, deviceName,
                    (caps & 1) != 0, (caps & 2) != 0, hello.get() & 0xFF, hello.get() & 0xFF, hello.get() & 0xFF,
                    hello.get() & 0xFF, hello.getShort() & 0xFFFF, hello.getShort() & 0xFFFF, hello.get() & 0xFF));

            byte[] nonce = randomBytes(16);
            byte[] salt = randomBytes(16);
            boolean pairing = !paired.containsKey(deviceId);
            send(out, AUTH_CHALLENGE, now(), ByteBuffer.allocate(35).put((byte) (pairing ? 1 : 0))
                    .put((byte) 16).put(nonce).put((byte) 16).put(salt).array());
            log("AUTH_CHALLENGE pairing=" + pairing);
            ByteBuffer response = expect(in, out, AUTH_RESPONSE);
            byte[] answer = new byte[response.remaining()];
            response.get(answer);
            byte[] secret = pairing ? deriveSecret(pin, salt) : paired.get(deviceId);
            if (!MessageDigest.isEqual(hmac(secret, nonce), answer)) {
                send(out, AUTH_RESULT, now(), new byte[] {0x02});
                log("AUTH_RESULT REJECTED device=" + deviceId);
                return;
            }
            paired.put(deviceId, secret);
            send(out, AUTH_RESULT, now(), new byte[] {0x01});
            log("AUTH_RESULT APPROVED device=" + deviceId);

            byte[] parameterSets = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1F, 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
            send(out, VIDEO_CONFIG, now(), ByteBuffer.allocate(6 + parameterSets.length).put((byte) 0x01)
                    .putShort((short) WIDTH).putShort((short) HEIGHT).put((byte) FPS).put(parameterSets).array());
            log("VIDEO_CONFIG H264 " + WIDTH + "x" + HEIGHT + "@" + FPS);
            stream = new Stream(out);
            stream.start();

            while (true) {
                Packet packet = readPacket(in);
                ByteBuffer payload = packet.payload();
                switch (packet.type()) {
                    case PING -> send(out, PONG, packet.timestampUs(), new byte[0]);
                    case REQUEST_KEYFRAME -> {
                        stream.keyframeRequested = true;
                        log("REQUEST_KEYFRAME");
                    }
                    case TOUCH_EVENT -> {
                        int action = payload.get();
                        float x = payload.getFloat(), y = payload.getFloat(), dx = payload.getFloat(), dy = payload.getFloat();
                        int phase = payload.get();
                        log(String.format("TOUCH_EVENT action=%s x=%.3f y=%.3f dx=%.2f dy=%.2f phase=%s",
                                action > 0 && action < ACTIONS.length ? ACTIONS[action] : "?" + action, x, y, dx, dy,
                                phase >= 0 && phase < PHASES.length ? PHASES[phase] : "?" + phase));
                    }
                    case FRAME_ACK -> log("FRAME_ACK frame=" + payload.getInt());
                    default -> log("ignored packet type " + packet.type());
                }
            }
        } catch (EOFException e) {
            // The tablet closed the connection.
        } finally {
            if (stream != null) stream.interrupt();
        }
    }

    /** Sends frames at FPS: a keyframe first and after each REQUEST_KEYFRAME, delta frames between. */
    final class Stream extends Thread {
        final OutputStream out;
        volatile boolean keyframeRequested = true;

        Stream(OutputStream out) {
            this.out = out;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                for (int frameId = 1; !isInterrupted(); frameId++) {
                    boolean keyframe = keyframeRequested;
                    keyframeRequested = false;
                    byte[] nal = keyframe
                            ? new byte[] {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x00, 0x33, (byte) frameId}
                            : new byte[] {0, 0, 0, 1, 0x41, (byte) 0x9A, 0x02, 0x04, (byte) frameId};
                    send(out, VIDEO_FRAME, now(), ByteBuffer.allocate(5 + nal.length).putInt(frameId)
                            .put((byte) (keyframe ? 1 : 0)).put(nal).array());
                    if (keyframe) log("VIDEO_FRAME keyframe frame=" + frameId);
                    Thread.sleep(1000 / FPS);
                }
            } catch (IOException | InterruptedException e) {
                // Connection gone.
            }
        }
    }

    record Packet(byte type, long timestampUs, ByteBuffer payload) {}

    static Packet readPacket(DataInputStream in) throws IOException {
        if (in.readShort() != MAGIC) throw new IOException("bad magic");
        byte type = in.readByte();
        int length = in.readInt();
        if (length < 0 || length > 4 * 1024 * 1024) throw new IOException("bad length " + length);
        long timestampUs = in.readLong();
        byte[] payload = new byte[length];
        in.readFully(payload);
        return new Packet(type, timestampUs, ByteBuffer.wrap(payload));
    }

    /** Reads up to the wanted packet, answering the PINGs before it. */
    static ByteBuffer expect(DataInputStream in, OutputStream out, byte wanted) throws IOException {
        Packet packet = readPacket(in);
        while (packet.type() == PING) {
            send(out, PONG, packet.timestampUs(), new byte[0]);
            packet = readPacket(in);
        }
        if (packet.type() != wanted) throw new IOException("expected packet type " + wanted + ", got " + packet.type());
        return packet.payload();
    }

    static void send(OutputStream out, byte type, long timestampUs, byte[] payload) throws IOException {
        synchronized (out) {
            out.write(ByteBuffer.allocate(15 + payload.length).putShort(MAGIC).put(type).putInt(payload.length)
                    .putLong(timestampUs).put(payload).array());
            out.flush();
        }
    }

    static String string(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.get() & 0xFF];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static long now() {
        return System.currentTimeMillis() * 1000L;
    }

    byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    static byte[] deriveSecret(String pin, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 10_000, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    static byte[] hmac(byte[] secret, byte[] nonce) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return mac.doFinal(nonce);
    }
}
