package cz.obranix.embedded.ricoh;

import cz.obranix.embedded.core.gui.GuiState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import jp.co.ricoh.dsdk.panel.Frame;

import org.json.JSONObject;

import standin.server.StandinServer;

/**
 * The server stand-in on a loopback address of its own (bundled data unless settings name other, free HTTP,
 * SMTP and control ports) and the terminal started on the device stand-in with properties.json naming it.
 */
final class StandinTerminal implements AutoCloseable {
    static final String ADDRESS = System.getProperty("standin.server.address", "127.0.0.2");
    final Path home;
    final Frame root = new Frame();
    final StandinServer server;
    private Main main;

    StandinTerminal(JSONObject props, Map<String, String> settings) throws Exception {
        home = Files.createTempDirectory("xlet-home");
        Files.writeString(home.resolve("properties.json"),
                props.put("version", 0x02090000).put("serverName", ADDRESS).toString());
        Map<String, String> all = new HashMap<>(Map.of("address", ADDRESS, "http-port", "0", "smtp-port", "0",
                "control-port", "0", "mail-dir", home.resolve("mail").toString()));
        all.putAll(settings);
        server = new StandinServer(all);
    }

    /** Starts the terminal and waits until it is online and shows its login screen. */
    StandinTerminal start() throws Exception {
        main = MainTest.startXlet(root, home);
        PinLoginTest.await(() -> GuiState.is(GuiState.IDLE) && null != root.find("OK"), "online, the login screen");
        return this;
    }

    /** A control command of the server stand-in; its reply must not be an error. */
    String control(String command) {
        String reply = server.control(command);
        if (reply.startsWith("error"))
            throw new AssertionError(command + ": " + reply);
        return reply;
    }

    public void close() {
        try {
            if (null != main)
                main.destroyXlet(true);
        } finally {
            server.close();
        }
    }
}
