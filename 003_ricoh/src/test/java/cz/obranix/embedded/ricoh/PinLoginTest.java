package cz.obranix.embedded.ricoh;

import static org.junit.jupiter.api.Assertions.*;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.gui.GuiState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.co.ricoh.dsdk.panel.Frame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.server.StandinServer;

class PinLoginTest {
    @Test
    void aPinTypedOnThePanelLogsTheUserInAndAWrongPinIsRefused() throws Exception {
        Path home = Files.createTempDirectory("xlet-home");
        // the server on a loopback address of its own, its HTTP and SMTP ports free ones
        String address = System.getProperty("standin.server.address", "127.0.0.2");
        // Eva, with PIN 4711 and credit 12.5, is the only user the server knows, so 9999 matches
        // nobody.
        JSONObject user = new JSONObject().put("id", 7).put("login", "eva").put("name", "Eva Dvorak")
                .put("pin", "4711").put("password", "pw").put("cards", new JSONArray()).put("credit", 12.5)
                .put("jobs", new JSONArray());
        // data.json is the server's database: the user, the terminal settings (60-second idle
        // timeout, English) and a one-item menu whose name marks a successful login.
        Files.writeString(home.resolve("data.json"), new JSONObject().put("users", new JSONArray().put(user))
                .put("terminal", new JSONObject().put("idleTimeout", 60).put("language", "en"))
                .put("menu", new JSONArray().put(new JSONObject().put("action", 3).put("name", "My jobs"))).toString());
        Files.writeString(home.resolve("properties.json"),
                new JSONObject().put("version", 0x02090000).put("serverName", address).toString());
        Frame root = new Frame();
        // The inner finally destroys the Xlet before try-with-resources closes the server, so the
        // terminal never outlives its server.
        try (StandinServer server = new StandinServer(Map.of("address", address, "http-port", "0", "smtp-port", "0",
                "data", home.resolve("data.json").toString(), "mail-dir", home.resolve("mail").toString()))) {
            Main main = MainTest.startXlet(root, home);
            try {
                // online: the login screen
                await(() -> GuiState.is(GuiState.IDLE) && null != root.find("OK"), "login screen");
                typePin(root, "9999");
                await(() -> null != root.find(Language.MSG_LOGIN_UNKNOWN_USER), "login failed message");
                await(() -> GuiState.is(GuiState.IDLE) && null != root.find("OK"), "login screen again");
                typePin(root, "4711");
                await(() -> null != root.find("My jobs"), "the top menu");
                assertNotNull(root.find("Eva Dvorak"), "the user's name");
                // The credit of 12.5 appears with two decimals after the credit label.
                assertNotNull(root.find(Language.LBL_CREDIT + " 12.50"), "the user's credit");
            } finally {
                main.destroyXlet(true);
            }
        }
    }

    /**
     * Presses each digit key and then OK, asserting that each press found its button, so a missing
     * key fails at once instead of timing out later.
     */
    static void typePin(Frame root, String pin) {
        for (char digit : pin.toCharArray()) {
            assertTrue(root.press(String.valueOf(digit)), "key " + digit);
        }
        assertTrue(root.press("OK"));
    }

    /**
     * Polls every 20 ms for up to 15 seconds, then asserts the condition once more, so a condition
     * that turns true at the last moment still passes and a failure names what was awaited.
     */
    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean(), what);
    }
}
