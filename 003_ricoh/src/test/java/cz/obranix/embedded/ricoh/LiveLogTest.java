/*
 * Asks the control port for live-log 20 on another thread; while that call is pending, the main
 * thread keeps sending counters every 200 ms, and each counters command logs a GET_PAGE_COUNTERS
 * V3 line.
 */
package cz.obranix.embedded.ricoh;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class LiveLogTest {
    @Test
    void aConnectedClientReceivesTheLogLines() throws Exception {
        try (StandinTerminal t = new StandinTerminal(new JSONObject(), Map.of()).start()) {
            CompletableFuture<String> lines = CompletableFuture.supplyAsync(() -> t.control("live-log 20"));
            while (!lines.isDone()) {
                t.control("counters"); // the terminal logs the command
                Thread.sleep(200);
            }
            // The future is already done here, so the one-second timeout only bounds the get.
            String log = lines.get(1, TimeUnit.SECONDS);
            assertEquals(20, log.split("\n").length);
            assertTrue(log.contains("GET_PAGE_COUNTERS V3"), log);
        }
    }
}
