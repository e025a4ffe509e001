package cz.obranix.embedded.ricoh;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TestAutomationTest {
    /**
     * Builds the command as "test " followed by the JSON object. StandinTerminal.control already
     * throws on a reply starting with "error", so only well-formed replies are parsed here.
     */
    private static JSONObject run(StandinTerminal t, String name, JSONObject params) {
        return new JSONObject(t.control("test " + new JSONObject().put("name", name).put("version", 1).put("params", params)));
    }

    @Test
    void aRemoteTestLogsInPrintsPressesATopMenuButtonAndReadsProperties() throws Exception {
        try (StandinTerminal t = new StandinTerminal(new JSONObject(), Map.of()).start()) {
            assertEquals(0, run(t, "login", new JSONObject().put("pwdPin", "1234")).getInt("code"));
            assertEquals(0, run(t, "waitStateJobSelection", new JSONObject()).getInt("code"));
            assertEquals(0, run(t, "waitForScreen", new JSONObject().put("screen", "2")).getInt("code"));
            assertEquals(0, run(t, "checkLoadedJobs", new JSONObject().put("listId", 0).put("count", 2)).getInt("code"));
            assertEquals(0, run(t, "printJobs", new JSONObject().put("listId", 0).put("count", 1)).getInt("code"));
            assertEquals(0, run(t, "pressTopMenuButtonByName", new JSONObject().put("name", "My jobs")).getInt("code"));
            assertEquals(0, run(t, "waitForScreen", new JSONObject().put("screen", "3")).getInt("code"), "the job list");
            assertEquals(0, run(t, "checkProperty", new JSONObject().put("method", "getServerName")
                    .put("value", StandinTerminal.ADDRESS)).getInt("code"));
            assertEquals(0, run(t, "logout", new JSONObject()).getInt("code"));
            assertEquals(0, run(t, "waitStateIdle", new JSONObject()).getInt("code"));
        }
    }
}
