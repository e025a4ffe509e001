// Stand-in for the print-management server's UDP server link, written from the terminal's UdpSrvPacket,
// UdpSrvLink and UdpSrvCommand: it acks each status report of a terminal and answers what the report shows
// with SET_SERVER_INFO, SET_SESSION_STATE (going online, UDP login and its form, card registration) and FINISH_SESSION_V2
// (logout, and a direct print session once the printer is idle again);
// it answers a cluster node query (ServerResolver) and sends the commands of the control port (call).
package standin.server;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

class UdpLink implements Closeable {
    // Packet: link version, terminal UID, KID | CRC32, PID, SID, flags, opcode, data (AES-encrypted from CRC on).
    private static final int LINK_VER = 0x4C, UID_POS = 1, UID_LEN = 6, KID_POS = 7, HDR_LEN = 8, CRC_POS = 8,
            PID_POS = 12, SID_POS = 16, FLG_POS = 20, OP_POS = 21, DATA_POS = 22;
    private static final int FLG_RESPONSE = 0x01, FLG_PID_VALID = 0x02, FLG_SID_VALID = 0x04;
    private static final int OP_ACK = 0x01, OP_NACK = 0x02, OP_STATUS = 0x10, CMD_SET_SESSION_STATE = 0x2D,
            CMD_SET_SERVER_INFO = 0x2E, CMD_FINISH_SESSION_V2 = 0x3A, OP_GET_NODE_INFO = 0x12, OP_NODE_INFO = 0x3C;
    /** SET_SERVER_INFO config flag: the addresses at its end are a server cluster. */
    private static final int FLG_SERVER_CLUSTER = 0x100000;
    /** Status report: ID slot #, GUI state, error flags, status flags, extended ID. */
    private static final int ST_SEQ = 4, ST_GUI = 22, ST_ERR = 23, ST_FLAGS = 25, ST_EXT_ID = 27;
    private static final int ERR_NO_SERVER_INFO = 0x8000, SF_PRINTER_IDLE = 0x40;
    /** GUI states (GuiState) and reasons (GuiSwitchReason) the server sets. */
    private static final int IDLE = 40, AUTHENTICATING = 60, IDC_REGISTRATION = 70, JOB_SELECTION = 80,
            LOGIN_FAILED = 120, LOGOUT_REQUESTED = 140;
    private static final int UNKNOWN_USER = 100, IDC_REGISTRATION_OK = 90, IDC_REGISTRATION_FAILED = 95;
    /** GUI state: the user fills in the server's form (the user's "sessionDialog") before the session starts. */
    private static final int SESSION_DIALOG = 65;
    /** Server version 5.8.0: from it on the terminal uses every HTTP command. */
    private static final int VERSION = 0x05080000;
    /** The terminal's default UDP key (KID 2, Ciph.KEY_UDP_DEFAULT). */
    private static final int KID_DEFAULT = 2;
    private static final SecretKeySpec KEY_DEFAULT = new SecretKeySpec(new byte[16], "AES");

    private static class Peer {
        byte[] uid;
        String name;
        SocketAddress addr;
        int sid;
        int pid;
        int seq = -1;
        /** The printer was reported busy (printing, or taken by direct print) and not idle since. */
        boolean printing;
    }

    private final Store store;
    private final String url;
    private final int smtpPort;
    private final DatagramSocket socket;
    private final Map<String, Peer> peers = new HashMap<>();
    /** Replies awaited by call(), by terminal UID and PID. */
    private final Map<String, CompletableFuture<byte[]>> replies = new ConcurrentHashMap<>();
    /** The terminal that reported last: the one call() talks to. */
    private volatile Peer last;
    /** The server cluster announced in SET_SERVER_INFO (IPv4 addresses), none when empty. */
    List<InetAddress> cluster = List.of();
    /** Told the UID of each terminal whose UDP login started a session. */
    Consumer<String> sessionStarted = terminal -> {};

    UdpLink(Store store, InetAddress addr, int port, String url, int smtpPort) throws IOException {
        this.store = store;
        this.url = url;
        this.smtpPort = smtpPort;
        // The terminal binds 0.0.0.0 on the same port with SO_REUSEADDR.
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(addr, port));
        Thread t = new Thread(this::run, "standin-udp");
        t.setDaemon(true);
        t.start();
        StandinServer.log("UDP on " + addr.getHostAddress() + ":" + port + ", HTTP " + url + ", SMTP port " + smtpPort);
    }

    public void close() {
        socket.close();
    }

    private void run() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                receive(Arrays.copyOf(buf, p.getLength()), p.getSocketAddress());
            } catch (IOException | RuntimeException | GeneralSecurityException e) {
                if (!socket.isClosed())
                    StandinServer.log("UDP error: " + e);
            }
        }
    }

    private void receive(byte[] pkt, SocketAddress from) throws IOException, GeneralSecurityException {
        if (pkt.length < DATA_POS + 2 || 0 != (pkt.length - HDR_LEN) % 16 || (LINK_VER & 0xF0) != (pkt[0] & 0xF0)
                || KID_DEFAULT != pkt[KID_POS])
            return;
        crypt(Cipher.DECRYPT_MODE, pkt);
        ByteBuffer b = ByteBuffer.wrap(pkt).order(ByteOrder.LITTLE_ENDIAN);
        int crc = b.getInt(CRC_POS);
        b.putInt(CRC_POS, 0);
        if (crc != crc32(pkt))
            return;
        byte[] uid = Arrays.copyOfRange(pkt, UID_POS, UID_POS + UID_LEN);
        String name = HexFormat.of().withUpperCase().formatHex(uid);
        if (0 != (pkt[FLG_POS] & FLG_RESPONSE)) {
            if (OP_NACK == pkt[OP_POS])
                StandinServer.log("terminal refused command PID " + b.getInt(PID_POS) + ", code " + b.getShort(DATA_POS));
            CompletableFuture<byte[]> reply = replies.get(name + ":" + b.getInt(PID_POS));
            if (null != reply && OP_NACK == pkt[OP_POS])
                reply.completeExceptionally(new IOException("refused, code " + b.getShort(DATA_POS)));
            else if (null != reply)
                reply.complete(Arrays.copyOfRange(pkt, DATA_POS, pkt.length));
            return;
        }
        if (OP_GET_NODE_INFO == pkt[OP_POS]) {
            Peer node = new Peer();
            node.uid = uid;
            node.addr = from;
            node.sid = b.getInt(SID_POS);
            send(node, b.getInt(PID_POS), FLG_RESPONSE | FLG_SID_VALID, OP_NODE_INFO, new byte[4]); // 0: ready
            return;
        }
        if (OP_STATUS != pkt[OP_POS])
            return;
        Peer peer = peers.computeIfAbsent(name, k -> new Peer());
        last = peer;
        peer.uid = uid;
        peer.name = name;
        peer.addr = from;
        peer.sid = b.getInt(SID_POS);
        send(peer, b.getInt(PID_POS), FLG_RESPONSE | FLG_SID_VALID, OP_ACK, new byte[0]);
        status(peer, b.slice(DATA_POS, pkt.length - DATA_POS).order(ByteOrder.LITTLE_ENDIAN));
    }

    /** Answers what a status report shows. */
    private void status(Peer peer, ByteBuffer st) throws IOException, GeneralSecurityException {
        int gui = st.get(ST_GUI) & 0xFF;
        int seq = st.get(ST_SEQ) & 0xFF;
        boolean newId = seq != peer.seq;
        peer.seq = seq;
        if (0 == (st.getShort(ST_FLAGS) & SF_PRINTER_IDLE)) {
            peer.printing = true;
        } else if (peer.printing) {
            peer.printing = false;
            int direct = store.endDirectPrint(peer.name);
            if (0 != direct)
                finishSession(peer, direct);
        }
        if (0 != (st.getShort(ST_ERR) & ERR_NO_SERVER_INFO)) {
            command(peer, CMD_SET_SERVER_INFO, serverInfo());
        } else if (gui < IDLE) {
            command(peer, CMD_SET_SESSION_STATE, new byte[] {IDLE, 0});
        } else if (newId && (AUTHENTICATING == gui || IDC_REGISTRATION == gui)) {
            String[] id = extId(st);
            if (AUTHENTICATING == gui) {
                JSONObject user = store.login(peer.name, st.getShort(ST_FLAGS), id[0], id[1]);
                StandinServer.log("terminal " + peer.name + " login " + (null == user ? "failed" : user.getString("login")));
                command(peer, CMD_SET_SESSION_STATE, null == user ? new byte[] {LOGIN_FAILED, UNKNOWN_USER}
                        : new byte[] {(byte) (user.has("sessionDialog") ? SESSION_DIALOG : JOB_SELECTION), 0});
                if (null != user)
                    sessionStarted.accept(peer.name);
            } else {
                command(peer, CMD_SET_SESSION_STATE, new byte[] {IDC_REGISTRATION,
                        (byte) (store.registerCard(peer.name, id[0]) ? IDC_REGISTRATION_OK : IDC_REGISTRATION_FAILED)});
            }
        } else if (LOGOUT_REQUESTED == gui) {
            endSession(peer.name);
        }
    }

    /** Ends the session of the terminal with this UID (FINISH_SESSION_V2) and sets it idle; null: the last one. */
    void endSession(String terminal) throws IOException, GeneralSecurityException {
        Peer peer = null == terminal ? last : peers.get(terminal);
        if (null == peer)
            throw new IOException("no terminal has reported yet");
        finishSession(peer, store.endSession(peer.name));
        command(peer, CMD_SET_SESSION_STATE, new byte[] {IDLE, 0});
    }

    /** FINISH_SESSION_V2 of the session with this ID; 0 finishes them all. */
    private void finishSession(Peer peer, int id) throws IOException, GeneralSecurityException {
        command(peer, CMD_FINISH_SESSION_V2, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(id).array());
    }

    /** The two values of the extended ID (LoginId): UTF-8 texts, each ended by a zero byte. */
    private static String[] extId(ByteBuffer st) {
        String[] result = new String[2];
        int from = ST_EXT_ID;
        for (int i = 0; i < result.length; i++) {
            int end = from;
            while (end < st.limit() && 0 != st.get(end))
                end++;
            byte[] text = new byte[end - from];
            st.get(from, text);
            result[i] = new String(text, StandardCharsets.UTF_8);
            from = Math.min(end + 1, st.limit());
        }
        return result;
    }

    /**
     * SET_SERVER_INFO: version, URL, idle timeout, language, config flags, login ID, SMTP port; with a
     * cluster also the double-click map, store timeouts, job filters and archiving (all "keep") and
     * five node addresses.
     */
    private byte[] serverInfo() {
        JSONObject t = store.terminalSettings();
        ByteBuffer b = ByteBuffer.allocate(cluster.isEmpty() ? 268 : 309).order(ByteOrder.LITTLE_ENDIAN).putInt(VERSION);
        b.put(url.getBytes(StandardCharsets.UTF_8)).position(4 + 250);
        b.putShort((short) t.getInt("idleTimeout")).put(t.getString("language").getBytes(StandardCharsets.US_ASCII), 0, 2);
        b.putInt(t.optInt("configFlags") | (cluster.isEmpty() ? 0 : FLG_SERVER_CLUSTER)).putInt(0).putShort((short) smtpPort);
        if (!cluster.isEmpty()) {
            b.putInt(-1).putInt(-1).putInt(-1).putInt(-1).putShort((short) 0).put(new byte[] {2, 0, 0});
            cluster.forEach(node -> b.put(node.getAddress()));
        }
        return b.array();
    }

    private void command(Peer peer, int opcode, byte[] data) throws IOException, GeneralSecurityException {
        synchronized (peer) {
            send(peer, ++peer.pid, FLG_PID_VALID | FLG_SID_VALID, opcode, data);
        }
    }

    /**
     * Sends a command to the terminal that reported last and waits for its reply: the reply's data,
     * null without a reply in 3 s; a refusal (NACK) throws.
     */
    byte[] call(int opcode, byte[] data) throws Exception {
        return call(last, opcode, data);
    }

    /** The same with the terminal of this UID. */
    byte[] call(String terminal, int opcode, byte[] data) throws Exception {
        return call(peers.get(terminal), opcode, data);
    }

    private byte[] call(Peer peer, int opcode, byte[] data) throws Exception {
        if (null == peer)
            throw new IOException("no terminal has reported yet");
        CompletableFuture<byte[]> reply = new CompletableFuture<>();
        String key;
        synchronized (peer) {
            key = peer.name + ":" + (peer.pid + 1);
            replies.put(key, reply);
            command(peer, opcode, data);
        }
        try {
            return reply.get(3, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            return null;
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        } finally {
            replies.remove(key);
        }
    }

    /** The address of the terminal with this UID, null before its first report. */
    InetAddress address(String terminal) {
        Peer peer = peers.get(terminal);
        return null == peer ? null : ((InetSocketAddress) peer.addr).getAddress();
    }

    /** Sets the GUI state of the terminal with this UID (SET_SESSION_STATE, no reason). */
    void sessionState(String terminal, int state) throws IOException, GeneralSecurityException {
        Peer peer = peers.get(terminal);
        if (null != peer)
            command(peer, CMD_SET_SESSION_STATE, new byte[] {(byte) state, 0});
    }

    /** The address of the terminal that reported last, null before any report. */
    InetAddress terminal() {
        Peer peer = last;
        return null == peer ? null : ((InetSocketAddress) peer.addr).getAddress();
    }

    private void send(Peer peer, int pid, int flags, int opcode, byte[] data)
            throws IOException, GeneralSecurityException {
        byte[] pkt = new byte[HDR_LEN + (DATA_POS - HDR_LEN + data.length + 15) / 16 * 16];
        pkt[0] = LINK_VER;
        System.arraycopy(peer.uid, 0, pkt, UID_POS, UID_LEN);
        pkt[KID_POS] = KID_DEFAULT;
        ByteBuffer b = ByteBuffer.wrap(pkt).order(ByteOrder.LITTLE_ENDIAN).putInt(PID_POS, pid).putInt(SID_POS, peer.sid);
        pkt[FLG_POS] = (byte) flags;
        pkt[OP_POS] = (byte) opcode;
        System.arraycopy(data, 0, pkt, DATA_POS, data.length);
        b.putInt(CRC_POS, crc32(pkt));
        crypt(Cipher.ENCRYPT_MODE, pkt);
        socket.send(new DatagramPacket(pkt, pkt.length, peer.addr));
    }

    /** AES-128/ECB of everything after the 8-byte header, in place. */
    private static void crypt(int mode, byte[] pkt) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(mode, KEY_DEFAULT);
        c.doFinal(pkt, HDR_LEN, pkt.length - HDR_LEN, pkt, HDR_LEN);
    }

    /** CRC32 with the reflected polynomial 0xEDB88320, init 0 and no final XOR (Ciph.getCrc32). */
    private static int crc32(byte[] buf) {
        int crc = 0;
        for (byte x : buf) {
            crc ^= x & 0xFF;
            for (int i = 0; i < 8; i++)
                crc = 0 == (crc & 1) ? crc >>> 1 : (crc >>> 1) ^ 0xEDB88320;
        }
        return crc;
    }
}
