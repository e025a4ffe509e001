// Stand-in for the print-management server the terminal works with (written from the terminal's own protocol
// code): the UDP server link, the HTTP commands and an SMTP receiver, all on one loopback address, answering
// from a JSON data file (users, their jobs, projects, scan profiles, the top menu) whose state it keeps.
// Usage: java -cp 'stubs/server/target/classes:stubs/server/target/lib/*' standin.server.StandinServer
//            [--address=127.0.0.2] [--udp-port=11108] [--http-port=8080] [--smtp-port=2525]
//            [--data=FILE] [--mail-dir=DIR] [--control-port=11109] [--cluster=IP,IP...]
//            [--config-flags=N] (SET_SERVER_INFO flags, else terminal.configFlags of the data file)
package standin.server;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandinServer implements Closeable {
    private final Store store;
    private final MailDrop mail;
    private final HttpApi http;
    private final UdpLink udp;
    private final Control control;

    /**
     * settings: address, udp-port, http-port, smtp-port, control-port (0 = any free port), data, mail-dir, cluster
     * (the server cluster's addresses, comma-separated).
     */
    public StandinServer(Map<String, String> settings) throws IOException {
        InetAddress addr = InetAddress.getByName(settings.getOrDefault("address", "127.0.0.2"));
        store = Store.load(settings.get("data"));
        if (settings.containsKey("config-flags"))
            store.terminalSettings().put("configFlags", Integer.decode(settings.get("config-flags")));
        mail = new MailDrop(addr, port(settings, "smtp-port", 2525), Path.of(settings.getOrDefault("mail-dir",
                Path.of(System.getProperty("java.io.tmpdir"), "standin-server-mail").toString())));
        http = new HttpApi(store, addr, port(settings, "http-port", 8080));
        udp = new UdpLink(store, addr, port(settings, "udp-port", 11108),
                "http://" + addr.getHostAddress() + ":" + http.port(), mail.port());
        TopMenuCommands.register(http.commands, store, udp);
        ScanCommands.register(http.commands, store, udp);
        LoginCommands.register(http.commands, store, udp);
        List<InetAddress> cluster = new ArrayList<>();
        for (String node : settings.getOrDefault("cluster", "").split(",")) {
            if (!node.isBlank())
                cluster.add(InetAddress.getByName(node.trim()));
        }
        udp.cluster = cluster;
        control = new Control(store, udp, addr, port(settings, "control-port", 11109));
    }

    /** Runs a command of the control port (Control.HELP) and returns its reply. */
    public String control(String command) {
        return control.execute(command);
    }

    private static int port(Map<String, String> settings, String name, int def) {
        return Integer.parseInt(settings.getOrDefault(name, String.valueOf(def)));
    }

    public void close() {
        try {
            control.close();
        } catch (IOException e) {
            log("control error: " + e);
        }
        udp.close();
        http.close();
        mail.close();
    }

    static void log(String msg) {
        System.out.println("[server] " + msg);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> settings = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (!arg.startsWith("--") || eq < 0) {
                System.err.println("usage: StandinServer [--address=IP] [--udp-port=N] [--http-port=N] "
                        + "[--smtp-port=N] [--data=FILE] [--mail-dir=DIR] [--control-port=N] [--cluster=IP,IP...] [--config-flags=N]");
                System.exit(2);
            }
            settings.put(arg.substring(2, eq), arg.substring(eq + 1));
        }
        new StandinServer(settings);
    }
}
