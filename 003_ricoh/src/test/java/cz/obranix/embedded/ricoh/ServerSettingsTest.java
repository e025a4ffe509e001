package cz.obranix.embedded.ricoh;

import static org.junit.jupiter.api.Assertions.*;

import cz.obranix.embedded.core.PropManager;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ServerSettingsTest {
    @Test
    void theServerSetsTheAdminPinTheConfigPasswordAndTheServerName() throws Exception {
        try (StandinTerminal t = new StandinTerminal(new JSONObject(), Map.of()).start()) {
            t.control("config-v2 - 4321 secret");
            assertEquals("4321", PropManager.getInstance().getAdminPin());
            assertTrue(PropManager.getInstance().isConfigPasswordSet());
            // the TCP link now takes the key made from the new password
            assertEquals("", new JSONObject(t.control("get-config")).getString("configPassword"));

            t.control("server-name 127.0.0.9");
            assertEquals("127.0.0.9", PropManager.getInstance().getServerName());
        }
    }
}
