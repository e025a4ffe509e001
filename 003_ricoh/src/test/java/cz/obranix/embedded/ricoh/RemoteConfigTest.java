package cz.obranix.embedded.ricoh;

import static org.junit.jupiter.api.Assertions.*;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.PropManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RemoteConfigTest {
    @Test
    void theAdminToolConfiguresTheTerminalOverTheTcpLink() throws Exception {
        try (StandinTerminal t = new StandinTerminal(new JSONObject(), Map.of()).start()) {
            // 34144256 is 0x02090000, the version the other tests write into properties.json; the
            // reply carries the stored config with the new timeout.
            assertEquals(99, new JSONObject(t.control("set-config {\"version\":34144256,\"guiIdleTimeout\":99}"))
                    .getInt("guiIdleTimeout"));
            t.control("reconfigure");
            assertEquals(99, PropManager.getInstance().getGuiIdleTimeout());
            assertEquals(99, new JSONObject(t.control("get-config")).getInt("guiIdleTimeout"));

            // a language file whose English hint differs from the built-in one
            Path csv = t.home.resolve("lang.csv");
            // Starts from the built-in vocabulary, so the file is complete and only the one hint
            // differs.
            try (var in = Language.class.getResourceAsStream("vocabulary.txt")) {
                Files.writeString(csv, new String(in.readAllBytes(), StandardCharsets.UTF_8)
                        .replace("MSG_IDLE_PIN;\"PIN code required\"", "MSG_IDLE_PIN;\"Type your PIN\""));
            }
            assertTrue(new JSONObject(t.control("set-lang " + csv)).getBoolean("success"));
            // The static message field shows the loaded text straight after set-lang, with no
            // reconfigure needed.
            assertEquals("Type your PIN", Language.MSG_IDLE_PIN);
            t.control("clear-lang");
            assertEquals("PIN code required", Language.MSG_IDLE_PIN, "the built-in vocabulary again");

            // a skin: its name and its properties
            Path skin = Files.createDirectories(t.home.resolve("skin"));
            // A skin folder holds type, name and version files plus its own properties.json, whose
            // 45-second timeout replaces the 99 set above.
            Files.writeString(skin.resolve("res.type"), "res.skin.ricoh");
            Files.writeString(skin.resolve("res.name"), "Blue");
            Files.writeString(skin.resolve("res.version"), "1.0");
            Files.writeString(skin.resolve("properties.json"), "{\"version\":34144256,\"guiIdleTimeout\":45}");
            assertTrue(new JSONObject(t.control("set-skin " + skin)).getBoolean("success"));
            JSONObject config = new JSONObject(t.control("get-config"));
            assertEquals("Blue", config.getString("guiSkinName"));
            assertEquals(45, PropManager.getInstance().getGuiIdleTimeout());

            // certificates there and back, the logs
            Path certs = Files.writeString(t.home.resolve("certs.pem"), "-----BEGIN CERTIFICATE-----\n");
            t.control("set-certs " + certs);
            t.control("get-certs " + t.home.resolve("back.pem"));
            assertEquals(Files.readString(certs), Files.readString(t.home.resolve("back.pem")));
            t.control("get-logs " + t.home.resolve("log.txt"));
            // The log records each control command by name, so the earlier skin command must
            // appear in it.
            assertTrue(Files.readString(t.home.resolve("log.txt")).contains("TCP link CMD SET_SKIN"));
        }
    }
}
