// Stand-in for the print-management server's administration and for the terminal administration tool, written
// from the terminal's UdpSrvCommand, TcpLink, LiveLogServer, CiphV2 and TestFramework: a line-based control port
// on the server's loopback address. Each line is a command (see HELP); its reply is one or more lines ended by a
// line ".". Commands go to the terminal that reported last over the server link. Its main() is a client that
// sends its arguments as one command and prints the reply.
package standin.server;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.EAXBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.JSONArray;
import org.json.JSONObject;

final class Control implements Closeable {
    static final String HELP = String.join("\n",
            "server link: lock | unlock SECONDS [color] | initialize | config-v2 LOGIN_FLAGS|- ADMIN_PIN|- [NEW_PASSWORD]",
            "  | server-name NAME | counters | reset-counters [print] [copy] [scan] | reset-offline-log | offline-log",
            "  | end-session",
            "TCP link: get-config | test-config JSON | set-config JSON | reconfigure | connect | disable [persist]",
            "  | get-logs FILE | set-skin DIR | clear-skin | set-lang CSV | clear-lang | set-certs FILE",
            "  | get-certs FILE | set-truststore FILE",
            "files: pack-lang CSV FILE | pack-skin DIR FILE",
            "diagnostics: live-log N | test JSON");
    /** The terminal's fixed ports: TCP link (TcpLink), live log (LiveLogServer), test automation (TestFramework). */
    private static final int TCP_LINK_PORT = 11108, LIVE_LOG_PORT = 10090, TEST_PORT = 10095;
    /** UDP server link commands (UdpSrvCommand). */
    private static final int SET_KC_LOCK = 0x27, SET_CONFIG_V2 = 0x30, GET_PAGE_COUNTERS_V3 = 0x38,
            RESET_PAGE_COUNTERS = 0x33, INITIALIZE = 0x39, RESET_OFFLINE_LOG = 0x3D, SET_SERVER_NAME = 0x3E;

    private final Store store;
    private final UdpLink udp;
    private final ServerSocket server;
    /** The configuration passwords given to the terminal (SET_CONFIG_V2), the stored one first: TCP link keys. */
    private final Deque<String> configPasswords = new ConcurrentLinkedDeque<>(List.of(""));

    Control(Store store, UdpLink udp, InetAddress addr, int port) throws IOException {
        this.store = store;
        this.udp = udp;
        server = new ServerSocket(port, 8, addr);
        Thread t = new Thread(this::run, "standin-control");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    private void run() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "standin-control-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed())
                    StandinServer.log("control error: " + e);
            }
        }
    }

    private void serve(Socket s) {
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
            for (String line; null != (line = in.readLine()); ) {
                out.print(execute(line) + "\n.\n");
                out.flush();
            }
        } catch (IOException e) {
            StandinServer.log("control error: " + e);
        }
    }

    /** Runs one command line; the reply, "error: ..." when it failed. */
    String execute(String line) {
        String[] w = line.trim().split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        List<String> args = arg.isEmpty() ? List.of() : Arrays.asList(arg.split("\\s+"));
        try {
            StandinServer.log("control: " + line);
            switch (w[0]) {
                case "lock":
                    return done(udp.call(SET_KC_LOCK, new byte[6]), "locked");
                case "unlock":
                    return done(udp.call(SET_KC_LOCK, ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                            .put((byte) (args.contains("color") ? 0x81 : 0x01)).putInt(Integer.parseInt(args.get(0)))
                            .array()), "unlocked");
                case "initialize":
                    byte[] started = udp.call(INITIALIZE, TerminalConfig.hash(store.config()));
                    return null == started ? "error: no reply" : 1 == started[0] ? "configuration started" : "nothing to do";
                case "config-v2":
                    return configV2(args);
                case "server-name":
                    byte[] name = arg.getBytes(StandardCharsets.UTF_8);
                    return done(udp.call(SET_SERVER_NAME, ByteBuffer.allocate(2 + name.length).order(ByteOrder.LITTLE_ENDIAN)
                            .putShort((short) name.length).put(name).array()), "server name set");
                case "counters":
                    return counters(udp.call(GET_PAGE_COUNTERS_V3, new byte[0]));
                case "reset-counters":
                    int bits = (args.contains("print") ? 4 : 0) | (args.contains("copy") ? 2 : 0) | (args.contains("scan") ? 1 : 0);
                    return done(udp.call(RESET_PAGE_COUNTERS, new byte[] {(byte) (0 == bits ? 7 : bits)}), "counters reset");
                case "end-session":
                    udp.endSession(null);
                    return "session ended";
                case "reset-offline-log":
                    return done(udp.call(RESET_OFFLINE_LOG, new byte[0]), "offline log reset");
                case "offline-log":
                    synchronized (TerminalConfig.offlineLog) {
                        return new JSONArray(TerminalConfig.offlineLog).toString();
                    }
                case "pack-lang":
                    Files.write(Path.of(args.get(1)), TcpLinkClient.packLanguage(Files.readAllBytes(Path.of(args.get(0)))));
                    return "written";
                case "pack-skin":
                    Files.write(Path.of(args.get(1)), skin(args.get(0)));
                    return "written";
                case "live-log":
                    return liveLog(Integer.parseInt(args.get(0)));
                case "test":
                    return test(arg);
                case "help":
                    return HELP;
                default:
                    return tcpLink(w[0], arg, args);
            }
        } catch (Exception e) {
            return "error: " + e;
        }
    }

    private static String done(byte[] reply, String what) {
        return null == reply ? "error: no reply" : what;
    }

    /** SET_CONFIG_V2: V1 part keeping the server address, login flags, admin PIN, current and new password. */
    private String configV2(List<String> args) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(78).order(ByteOrder.LITTLE_ENDIAN).putInt(17, -1);
        b.putShort(21, "-".equals(args.get(0)) ? -1 : Integer.decode(args.get(0)).shortValue());
        byte[] pin = args.get(1).getBytes(StandardCharsets.US_ASCII);
        b.put(27, (byte) ("-".equals(args.get(1)) ? -1 : pin.length)).put(28, pin, 0, Math.min(16, pin.length));
        byte[] current = configPasswords.getFirst().getBytes(StandardCharsets.UTF_8);
        b.put(44, (byte) current.length).put(45, current);
        byte[] next = args.size() > 2 ? args.get(2).getBytes(StandardCharsets.UTF_8) : null;
        b.put(61, (byte) (null == next ? -1 : next.length));
        if (null != next)
            b.put(62, next, 0, Math.min(16, next.length));
        byte[] reply = udp.call(SET_CONFIG_V2, b.array());
        if (null != reply && null != next)
            configPasswords.addFirst(args.get(2));
        return done(reply, "configuration set");
    }

    /** GET_PAGE_COUNTERS_V3 (Counter.appendToUdpV3): print and copy pages by color, scans; -1: not counted. */
    private static String counters(byte[] data) {
        if (null == data)
            return "error: no reply";
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        JSONObject print = new JSONObject().put("mono", b.getInt(8)).put("color", b.getInt(12));
        JSONObject copy = new JSONObject().put("mono", b.getInt(76)).put("color", b.getInt(80));
        return new JSONObject().put("print", print).put("copy", copy).put("scan", b.getInt(152)).toString();
    }

    /** A skin resource from a folder: each file is an item of that name (res.type, res.name, properties.json...). */
    private static byte[] skin(String dir) throws Exception {
        Map<String, byte[]> items = new TreeMap<>();
        for (File f : new File(dir).listFiles(File::isFile)) {
            items.put(f.getName(), Files.readAllBytes(f.toPath()));
        }
        return TcpLinkClient.packResource(items);
    }

    private InetAddress terminal() throws IOException {
        InetAddress t = udp.terminal();
        if (null == t)
            throw new IOException("no terminal has reported yet");
        return t;
    }

    /** The TCP link commands, each in a session of its own. */
    private String tcpLink(String cmd, String arg, List<String> args) throws Exception {
        try (TcpLinkClient link = new TcpLinkClient(new InetSocketAddress(terminal(), TCP_LINK_PORT),
                configPasswords)) {
            switch (cmd) {
                case "get-config":
                    return link.request(TcpLinkClient.GET_CONFIG, null, null).getString("value");
                case "test-config":
                    return link.request(TcpLinkClient.TEST_CONFIG, null, arg).getString("value");
                case "set-config":
                    return link.request(TcpLinkClient.SET_CONFIG, null, arg).getString("value");
                case "reconfigure":
                    link.request(TcpLinkClient.RECONFIGURE, null, null);
                    return "reconfigured";
                case "connect":
                    return link.request(TcpLinkClient.CONNECT, null, null).get("value").toString();
                case "disable":
                    link.request(TcpLinkClient.DISABLE, args.contains("persist") ? "persist" : null, null);
                    return "disabled";
                case "get-logs":
                    link.request(TcpLinkClient.GET_LOG_ALL, null, null);
                    Files.writeString(Path.of(arg), link.receiveLogs());
                    return "written";
                case "clear-skin":
                    link.request(TcpLinkClient.CLEAR_SKIN, null, null);
                    return "skin cleared";
                case "clear-lang":
                    link.request(TcpLinkClient.CLEAR_LANG_FILE, null, null);
                    return "language file cleared";
                case "set-skin":
                case "set-lang":
                    boolean isSkin = "set-skin".equals(cmd);
                    link.request(isSkin ? TcpLinkClient.SET_SKIN : TcpLinkClient.SET_LANG_FILE, null, null);
                    link.send(isSkin ? skin(arg) : TcpLinkClient.packLanguage(Files.readAllBytes(Path.of(arg))));
                    return link.request(TcpLinkClient.GET_LAST_RESULT, null, null).getString("value");
                case "set-certs":
                case "set-truststore":
                    link.request("set-certs".equals(cmd) ? TcpLinkClient.SET_CERTIFICATES : TcpLinkClient.SET_TRUSTSTORE,
                            null, null);
                    link.send(Files.readAllBytes(Path.of(arg)));
                    link.request(TcpLinkClient.GET_LAST_RESULT, null, null);
                    return "sent";
                case "get-certs":
                    link.request(TcpLinkClient.GET_CERTIFICATES, null, null);
                    Files.write(Path.of(arg), link.receive());
                    return "written";
                default:
                    return "error: unknown command, see help";
            }
        }
    }

    /** The next n lines of the terminal's live log: records of a 4-byte length and a CiphV2 record (common key). */
    private String liveLog(int n) throws Exception {
        PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator();
        gen.init(new byte[16], null, 14);
        KeyParameter key = (KeyParameter) gen.generateDerivedParameters(128);
        List<String> lines = new ArrayList<>();
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(terminal(), LIVE_LOG_PORT), 5000);
            s.setSoTimeout(30000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (lines.size() < n) {
                byte[] rec = new byte[Integer.reverseBytes(in.readInt())];
                in.readFully(rec);
                // lead, key ID, IV type, IV (16), header length, header, body length, body, MAC (16)
                ByteBuffer b = ByteBuffer.wrap(rec).order(ByteOrder.LITTLE_ENDIAN);
                int bodyPos = 23 + b.getInt(19) + 4;
                EAXBlockCipher eax = new EAXBlockCipher(AESEngine.newInstance());
                eax.init(false, new AEADParameters(key, 128, Arrays.copyOfRange(rec, 3, 19)));
                eax.processAADBytes(rec, 0, bodyPos);
                byte[] plain = new byte[b.getInt(bodyPos - 4)];
                int len = eax.processBytes(rec, bodyPos, rec.length - bodyPos, plain, 0);
                eax.doFinal(plain, len);
                lines.add(new String(plain, StandardCharsets.UTF_8));
            }
        }
        return String.join("\n", lines);
    }

    /** A test automation instruction (one JSON line) and the terminal's reply line. */
    private String test(String instruction) throws IOException {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(terminal(), TEST_PORT), 5000);
            s.setSoTimeout(120000);
            s.getOutputStream().write((instruction + "\n").getBytes(StandardCharsets.UTF_8));
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    /** Client: Control [--address=IP] [--control-port=N] COMMAND...: sends the command, prints the reply. */
    public static void main(String[] args) throws IOException {
        String address = "127.0.0.2";
        int port = 11109;
        int i = 0;
        for (; i < args.length && args[i].startsWith("--"); i++) {
            String value = args[i].substring(args[i].indexOf('=') + 1);
            if (args[i].startsWith("--address="))
                address = value;
            else
                port = Integer.parseInt(value);
        }
        try (Socket s = new Socket(address, port)) {
            s.getOutputStream().write((String.join(" ", Arrays.copyOfRange(args, i, args.length)) + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            boolean failed = false;
            for (String line; null != (line = in.readLine()) && !".".equals(line); ) {
                failed |= line.startsWith("error:");
                System.out.println(line);
            }
            System.exit(failed ? 1 : 0);
        }
    }
}
