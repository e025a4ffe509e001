/*
 * Checks that the panel's language chooses the terminal's vocabulary. The first test copies the
 * bundled server data with Czech as the terminal language, sets the JVM default locale to English,
 * and packs a language file with a Czech column into the terminal's home. It then switches the
 * stub panel between English and Czech and waits for the PIN prompt in each language. The second
 * test puts a ten-byte language file in the home and expects the built-in prompt.
 */
package cz.obranix.embedded.ricoh;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import jp.co.ricoh.dsdk.stub.PanelLanguage;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.server.StandinServer;

class LanguageTest {
    @Test
    void thePanelsLanguageSwitchesTheTerminalsToTheLanguageFileFromItsHome() throws Exception {
        // Kept so the finally block can put back the JVM-wide default locale that is set to
        // English below.
        Locale machine = Locale.getDefault();
        Path data = Files.createTempFile("data", ".json");
        try (var in = StandinServer.class.getResourceAsStream("data.json")) {
            JSONObject d = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            d.getJSONObject("terminal").put("language", "cs"); // the users' language, Czech
            Files.writeString(data, d.toString());
        }
        Locale.setDefault(Locale.ENGLISH);
        try (StandinTerminal t = new StandinTerminal(new JSONObject(), Map.of("data", data.toString()))) {
            // a language file with a Czech column, packed with its checksum into the home folder
            Path csv = t.home.resolve("cs.csv");
            try (var in = cz.obranix.embedded.core.Language.class.getResourceAsStream("vocabulary.txt")) {
                // The header gains a cs column, and only the PIN prompt row gets a Czech text,
                // which is enough for the awaits to tell the two languages apart.
                Files.writeString(csv, new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceFirst("key;en", "key;en;cs")
                        .replace("MSG_IDLE_PIN;\"PIN code required\"", "MSG_IDLE_PIN;\"PIN code required\";\"Zadejte PIN\""));
            }
            // The pack-lang control command writes the packed langres file into the home, so it
            // has to run before start() for the terminal to find it.
            t.control("pack-lang " + csv + " " + t.home.resolve("langres"));
            t.start();
            // an English panel keeps the terminal English, a Czech one makes it Czech
            PinLoginTest.await(() -> null != t.root.find("PIN code required"), "English");
            PanelLanguage.set("cs");
            PinLoginTest.await(() -> null != t.root.find("Zadejte PIN"), "Czech");
            PanelLanguage.set("en");
            PinLoginTest.await(() -> null != t.root.find("PIN code required"), "English again");
        } finally {
            Locale.setDefault(machine);
        }
    }

    @Test
    void aTooShortLanguageFileInTheHomeIsSkippedAndTheTerminalStartsWithItsOwnVocabulary() throws Exception {
        try (StandinTerminal t = new StandinTerminal(new JSONObject(), Map.of())) {
            Files.write(t.home.resolve("langres"), new byte[10]); // too short to hold even its checksum
            t.start();
            assertNotNull(t.root.find("PIN code required"), "the built-in vocabulary");
        }
    }
}
