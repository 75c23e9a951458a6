/*
 * Stand-in for the relay server and the remote camera behind it, which cannot be had here.
 * It is not part of the app; it lets the app's login and video run on this machine.
 *
 *   java stubs/MotionServer.java ACCOUNT PASSWORD [-camera CAMERAPASSWORD] [-time SECONDS] LENS1.h263 [LENS2.h263 ...]
 *
 * Listens on UDP 127.0.0.1:6080 and speaks the datagram format written at the top of
 * src/main/jni/MotionClient.c. A login with ACCOUNT and PASSWORD is accepted, any other refused.
 * The camera (password 111111 unless -camera says another) has one lens a file, each file one
 * H.263 frame, which it sends a few times a second to the client that asked for video, until
 * told to stop, until the service time (300 s unless -time says another) runs out, or until this
 * program is stopped.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MotionServer {
    static final int COMMAND_P2P_CALLSOMEONE = 400;
    static final int COMMAND_P2P_ACCEPT_CONNECT = 402;
    static final int COMMAND_P2P_REFUSE_CONNECTSOMEONE = 403;
    static final int COMMAND_CLIENT_LOGIN = 500;
    static final int COMMAND_CLIENT_LOGOUT = 501;
    static final int COMMAND_CLIENT_SETLENS = 502;
    static final int COMMAND_CLIENT_RESPONSE = 503;
    static final int COMMAND_CLIENT_GETCOMPRESSOR = 504;
    static final int COMMAND_MOTION_ACCEPT = 600;
    static final int COMMAND_MOTION_REFUSE = 601;
    static final int COMMAND_MOTION_VIDEODATA = 602;
    static final int COMMAND_MOTION_OFFLINE = 605;
    static final int COMMAND_P2PSERVER_ACCEPT_S = 304;
    static final int COMMAND_P2PSERVER_REFUSE_S = 305;
    static final int COMMAND_P2PSERVER_5MINTIMEOUT = 311;

    static final int[][] SIZES = {{0, 0}, {128, 96}, {176, 144}, {352, 288}, {704, 576}, {1408, 1152}};

    final DatagramSocket socket;
    final String account, password;
    String cameraPassword = "111111";
    long serviceMillis = 300_000;
    final List<byte[]> frames = new ArrayList<>();
    SocketAddress viewer = null;      // the client receiving video, null when none
    int lens = 0;
    long viewStart = 0;

    MotionServer(String[] args) throws Exception {
        account = args[0];
        password = args[1];
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("-camera")) cameraPassword = args[++i];
            else if (args[i].equals("-time")) serviceMillis = Long.parseLong(args[++i]) * 1000;
            else frames.add(Files.readAllBytes(Paths.get(args[i])));
        }
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 6080));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java stubs/MotionServer.java ACCOUNT PASSWORD [-camera PASSWORD] [-time SECONDS] LENS1.h263 [LENS2.h263 ...]");
            System.exit(2);
        }
        MotionServer server = new MotionServer(args);
        Runtime.getRuntime().addShutdownHook(new Thread(server::offline));
        ScheduledExecutorService camera = Executors.newSingleThreadScheduledExecutor();
        camera.scheduleAtFixedRate(server::sendFrame, 200, 200, TimeUnit.MILLISECONDS);
        System.out.println("listening on 127.0.0.1:6080 with " + server.frames.size() + " lens(es)");
        server.serve();
    }

    void serve() throws Exception {
        byte[] buf = new byte[2048];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            socket.receive(p);
            if (p.getLength() < 20) continue;
            ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
            int command = b.getInt(0), arg1 = b.getInt(8);
            String[] strs = new String(buf, 20, p.getLength() - 20, StandardCharsets.UTF_8).split("\0");
            System.out.println("from " + p.getSocketAddress() + ": command " + command + " arg1 " + arg1
                    + " strings " + String.join(",", strs));
            handle(p.getSocketAddress(), command, arg1, strs);
        }
    }

    synchronized void handle(SocketAddress from, int command, int arg1, String[] strs) throws Exception {
        switch (command) {
            case COMMAND_CLIENT_LOGIN:
                if (strs.length >= 2 && strs[0].equals(account) && strs[1].equals(password)) {
                    send(from, COMMAND_P2PSERVER_ACCEPT_S, 0, 0, 0, null);
                } else {
                    send(from, COMMAND_P2PSERVER_REFUSE_S, 0, 0, 0, null);
                }
                break;
            case COMMAND_P2P_CALLSOMEONE:
                send(from, strs[0].equals(cameraPassword) ? COMMAND_P2P_ACCEPT_CONNECT
                        : COMMAND_P2P_REFUSE_CONNECTSOMEONE, 0, 0, 0, null);
                break;
            case COMMAND_CLIENT_GETCOMPRESSOR:
                if (!strs[0].equals(cameraPassword)) {
                    send(from, COMMAND_MOTION_REFUSE, 0, 0, 0, null);
                    break;
                }
                lens = Math.max(0, Math.min(arg1, frames.size() - 1));
                int[] size = SIZES[(frames.get(lens)[4] >> 2) & 7];
                send(from, COMMAND_MOTION_ACCEPT, size[0], size[1], frames.size(), null);
                if (viewer == null) viewStart = System.currentTimeMillis();
                viewer = from;
                break;
            case COMMAND_CLIENT_SETLENS:
                if (arg1 >= 0 && arg1 < frames.size()) lens = arg1;
                break;
            case COMMAND_CLIENT_RESPONSE:
                System.out.println("keep-alive from " + from);
                break;
            case COMMAND_CLIENT_LOGOUT:
                viewer = null;
                break;
        }
    }

    /** The camera's tick: the chosen lens's frame to the viewer, or the end of the service time. */
    synchronized void sendFrame() {
        if (viewer == null) return;
        try {
            if (System.currentTimeMillis() - viewStart > serviceMillis) {
                send(viewer, COMMAND_P2PSERVER_5MINTIMEOUT, 0, 0, 0, null);
                viewer = null;
            } else {
                send(viewer, COMMAND_MOTION_VIDEODATA, lens, 0, 0, frames.get(lens));
            }
        } catch (Exception e) {
            System.out.println("send failed: " + e);
        }
    }

    synchronized void offline() {
        try {
            if (viewer != null) send(viewer, COMMAND_MOTION_OFFLINE, 0, 0, 0, null);
        } catch (Exception e) {
            System.out.println("send failed: " + e);
        }
    }

    void send(SocketAddress to, int command, int arg1, int arg2, int arg3, byte[] payload) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(20 + (payload == null ? 0 : payload.length));
        b.putInt(command).putInt(0).putInt(arg1).putInt(arg2).putInt(arg3);
        if (payload != null) b.put(payload);
        socket.send(new DatagramPacket(b.array(), b.position(), to));
        if (command != COMMAND_MOTION_VIDEODATA) System.out.println("to " + to + ": command " + command);
    }
}
