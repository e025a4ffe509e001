/*
 * Checks that the config-v2 and server-name control commands only store the config password and
 * server name for the next load. The stored properties change at once, while the running ones
 * change only after reconfigure. get-config reports an empty password field both before and after.
 */
package cz.obranix.embedded.ricoh;

import static org.junit.jupiter.api.Assertions.*;

import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ServerSettingsTest {
    @Test
    void theServerStoresTheConfigPasswordAndTheServerNameForTheNextLoad() throws Exception {
        try (StandinTerminal t = new StandinTerminal(new JSONObject(), Map.of()).start()) {
            // config-v2 is given only the password; the stored copy holds its UTF-8 bytes.
            t.control("config-v2 - - secret");
            t.control("server-name 127.0.0.9");
            Properties stored = PropManager.getInstance().getStoredProperties();
            assertArrayEquals("secret".getBytes(StandardCharsets.UTF_8), stored.configPassword);
            assertEquals("127.0.0.9", stored.serverName);
            // Not in force yet: the running properties still have no password.
            assertFalse(PropManager.getInstance().isConfigPasswordSet());
            // the TCP link still takes the key of the password in force, then that of the new one
            assertEquals("", new JSONObject(t.control("get-config")).getString("configPassword"));
            // reconfigure loads the stored properties, after which both the password and the new
            // server name apply.
            t.control("reconfigure");
            assertTrue(PropManager.getInstance().isConfigPasswordSet());
            assertEquals("127.0.0.9", PropManager.getInstance().getServerName());
            assertEquals("", new JSONObject(t.control("get-config")).getString("configPassword"));
        }
    }
}
