// Stand-in for the print-management server pushing a print job to a terminal, written from the terminal's
// PrinterLink: a 4-byte little-endian length and a UTF-8 JSON header {destinationAddress, destinationPort,
// encryption "none"|"ssl"}, then (after TLS on the same connection, the server in the server role) the job deflated.
// Usage: java -cp 'stubs/server/target/classes:stubs/server/target/lib/*' standin.server.PrintPush
//            [--terminal=127.0.0.1] [--port=10040] [--tls] [--destination=IP] [--destination-port=N] FILE
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

public final class PrintPush {
    private PrintPush() {
    }

    /**
     * Pushes a job to the terminal's print link. settings: terminal, port, tls (any value), destination,
     * destination-port; the destination is left to the terminal (its own print port) when not given.
     */
    public static void push(Map<String, String> settings, byte[] job) throws Exception {
        JSONObject header = new JSONObject().put("encryption", settings.containsKey("tls") ? "ssl" : "none");
        if (settings.containsKey("destination"))
            header.put("destinationAddress", settings.get("destination"));
        if (settings.containsKey("destination-port"))
            header.put("destinationPort", Integer.parseInt(settings.get("destination-port")));
        byte[] hdr = header.toString().getBytes(StandardCharsets.UTF_8);
        try (Socket plain = new Socket(settings.getOrDefault("terminal", "127.0.0.1"),
                Integer.parseInt(settings.getOrDefault("port", "10040")))) {
            OutputStream os = plain.getOutputStream();
            os.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(hdr.length).array());
            os.write(hdr);
            Socket s = plain;
            if (settings.containsKey("tls")) {
                // the terminal starts TLS as the client on the connection it accepted
                SSLSocket tls = (SSLSocket) tlsContext().getSocketFactory().createSocket(plain, null, plain.getPort(), false);
                tls.setUseClientMode(false);
                tls.startHandshake();
                s = tls;
            }
            try (DeflaterOutputStream out = new DeflaterOutputStream(s.getOutputStream())) {
                out.write(job);
            }
            StandinServer.log("pushed " + job.length + " bytes to " + plain.getInetAddress().getHostAddress()
                    + ":" + plain.getPort() + ("ssl".equals(header.getString("encryption")) ? " over TLS" : ""));
        }
    }

    /** A server context with a throw-away self-signed key made by the JDK's keytool. */
    private static SSLContext tlsContext() throws Exception {
        Path dir = Files.createTempDirectory("standin-push");
        File store = dir.resolve("key.p12").toFile();
        try {
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", store.toString(), "-storepass", "standin", "-alias", "push",
                    "-keyalg", "RSA", "-dname", "CN=standin", "-validity", "1").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (0 != p.waitFor())
                throw new IOException("keytool failed");
            KeyStore ks = KeyStore.getInstance(store, "standin".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "standin".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } finally {
            store.delete();
            dir.toFile().delete();
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new HashMap<>();
        String file = null;
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (arg.startsWith("--"))
                settings.put(arg.substring(2, eq < 0 ? arg.length() : eq), eq < 0 ? "" : arg.substring(eq + 1));
            else
                file = arg;
        }
        if (null == file) {
            System.err.println("usage: PrintPush [--terminal=IP] [--port=N] [--tls] [--destination=IP] "
                    + "[--destination-port=N] FILE");
            System.exit(2);
        }
        push(settings, Files.readAllBytes(Path.of(file)));
    }
}
