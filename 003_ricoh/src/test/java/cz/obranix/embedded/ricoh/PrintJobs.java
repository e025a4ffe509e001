package cz.obranix.embedded.ricoh;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.server.StandinServer;

/** Print jobs as clients send them (PJL, PostScript; raw and LPD), the device's print port, the server. */
public final class PrintJobs {
    private PrintJobs() {
    }

    /** A PJL job: JOB NAME, SET USERNAME (none when user is null), the settings lines, PostScript data. */
    public static byte[] pjl(String user, String name, String settings) {
        return ("\u001b%-12345X@PJL JOB NAME=\"" + name + "\"\r\n"
                + (null == user ? "" : "@PJL SET USERNAME=\"" + user + "\"\r\n") + settings
                + "@PJL ENTER LANGUAGE=POSTSCRIPT\r\n%!PS-Adobe-3.0\nshowpage\n\u001b%-12345X").getBytes(StandardCharsets.UTF_8);
    }

    /** A PostScript job naming its owner and title in DSC comments. */
    public static byte[] ps(String user, String title) {
        return ("%!PS-Adobe-3.0\n%%Creator: test\n%%For: (" + user + ")\n%%Title: (" + title + ")\n%%EndComments\n"
                + "showpage\n").getBytes(StandardCharsets.UTF_8);
    }

    /** Sends a job to a raw port of the terminal, retrying while the port is not open yet. */
    static void send(int port, byte[] job) throws Exception {
        try (Socket s = connect(port)) {
            s.getOutputStream().write(job);
        }
    }

    /** Sends a job by LPD (RFC 1179): receive job, control file (P owner, J name), data file. */
    static void lpd(int port, String queue, String user, String name, byte[] data) throws Exception {
        try (Socket s = connect(port)) {
            OutputStream os = s.getOutputStream();
            InputStream is = s.getInputStream();
            byte[] ctl = ("Htest\nP" + user + "\nJ" + name + "\nldfA001test\n").getBytes(StandardCharsets.UTF_8);
            command(os, is, "\u0002" + queue + "\n");
            command(os, is, "\u0002" + ctl.length + " cfA001test\n");
            file(os, is, ctl);
            command(os, is, "\u0003" + data.length + " dfA001test\n");
            file(os, is, data);
        }
    }

    private static void command(OutputStream os, InputStream is, String line) throws IOException {
        os.write(line.getBytes(StandardCharsets.US_ASCII));
        assertEquals(0, is.read(), "LPD acknowledges " + line.trim());
    }

    private static void file(OutputStream os, InputStream is, byte[] data) throws IOException {
        os.write(data);
        os.write(0);
        assertEquals(0, is.read(), "LPD acknowledges the file");
    }

    private static Socket connect(int port) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(200)) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
            }
        }
    }

    static void await(BooleanSupplier condition, long millis, String what) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    /**
     * The server stand-in on its own loopback address with alice (PIN 1234) and bob, announcing the config
     * flags; properties.json in home names it as the server.
     */
    static StandinServer server(Path home, int configFlags) throws IOException {
        String address = System.getProperty("standin.server.address", "127.0.0.2");
        JSONArray users = new JSONArray();
        for (String[] u : new String[][] {{"1", "alice", "Alice Novak", "1234"}, {"2", "bob", "Bob Svoboda", "5678"}}) {
            users.put(new JSONObject().put("id", Integer.parseInt(u[0])).put("login", u[1]).put("name", u[2])
                    .put("pin", u[3]).put("password", "pw").put("cards", new JSONArray()).put("credit", 10)
                    .put("jobs", new JSONArray()));
        }
        Files.writeString(home.resolve("data.json"), new JSONObject().put("users", users)
                .put("prices", new JSONObject().put("mono", 0.05).put("color", 0.25))
                .put("terminal", new JSONObject().put("idleTimeout", 60).put("language", "en").put("configFlags", configFlags))
                .put("menu", new JSONArray().put(new JSONObject().put("action", 3).put("name", "My jobs"))).toString());
        Files.writeString(home.resolve("properties.json"),
                new JSONObject().put("version", 0x02090000).put("serverName", address).toString());
        return new StandinServer(Map.of("address", address, "http-port", "0", "smtp-port", "0", "control-port", "0",
                "data", home.resolve("data.json").toString(), "mail-dir", home.resolve("mail").toString()));
    }

    /** A raw print port on loopback: every connection is one job, its bytes queued. */
    static final class PrintPort implements AutoCloseable {
        private final ServerSocket server;
        private final BlockingQueue<byte[]> jobs = new LinkedBlockingQueue<>();

        PrintPort(int port) throws IOException {
            server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
            Thread t = new Thread(() -> {
                while (!server.isClosed()) {
                    try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                        ByteArrayOutputStream job = new ByteArrayOutputStream();
                        in.transferTo(job);
                        jobs.add(job.toByteArray());
                    } catch (IOException e) {
                        // closed
                    }
                }
            }, "test-print-port");
            t.setDaemon(true);
            t.start();
        }

        int port() {
            return server.getLocalPort();
        }

        /** The next job printed, within the time given. */
        byte[] next(long millis) throws InterruptedException {
            byte[] job = jobs.poll(millis, TimeUnit.MILLISECONDS);
            assertNotNull(job, "a job at the print port");
            return job;
        }

        public void close() throws IOException {
            server.close();
        }
    }
}
