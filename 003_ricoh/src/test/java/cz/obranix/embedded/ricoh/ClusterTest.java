/*
 * Checks cluster failover. A terminal is configured with two cluster nodes: its own server and a
 * second one started here. Once the terminal knows the cluster, its first server is closed. The
 * test then polls the second node for up to 90 seconds until the terminal reports to it, and
 * finally drives a PIN login through that node's control channel and expects the user on the
 * panel.
 */
package cz.obranix.embedded.ricoh;

import static org.junit.jupiter.api.Assertions.*;

import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.gui.GuiState;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.server.StandinServer;

class ClusterTest {
    @Test
    void whenItsServerStopsAnsweringTheTerminalGoesOnWithTheNextClusterNode() throws Exception {
        // The second node's address can be set by a system property, for machines where the
        // default loopback address cannot be bound.
        String second = System.getProperty("standin.server.address2", "127.0.0.3");
        String cluster = StandinTerminal.ADDRESS + "," + second;
        try (StandinServer next = new StandinServer(Map.of("address", second, "cluster", cluster, "http-port", "0",
                "smtp-port", "0", "control-port", "0", "mail-dir", System.getProperty("java.io.tmpdir") + "/cluster-mail"));
                StandinTerminal t = new StandinTerminal(new JSONObject(), Map.of("cluster", cluster)).start()) {
            // The first server must not close before the terminal has learned the cluster, or it
            // would have no node to go on with.
            PinLoginTest.await(() -> PropManager.getInstance().isSrvClusterActive(), "the cluster known");
            t.server.close();
            long end = System.currentTimeMillis() + 90000;
            // An "error" reply means the terminal has not yet reached this node; the loop ends on
            // the first other reply or after 90 s, and the assertion below then shows which.
            while (next.control("test {\"name\":\"waitStateIdle\",\"version\":1,\"params\":{}}").startsWith("error")
                    && System.currentTimeMillis() < end) {
                Thread.sleep(500); // until the terminal reports to the next node
            }
            assertEquals("{\"code\":0,\"data\":\"\"}",
                    next.control("test {\"name\":\"login\",\"version\":1,\"params\":{\"pwdPin\":\"1234\"}}"));
            PinLoginTest.await(() -> null != t.root.find("Alice Novak"), "logged in through the next node");
            assertTrue(GuiState.isUserLoggedIn());
        }
    }
}
