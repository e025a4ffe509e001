/*
 * Exercises scanning from the top menu of one terminal that all tests share through the per-class
 * lifecycle. The cases are a single scan mailed as a PDF, continuous batches mailed as JPEGs, a
 * busy scanner holding back a batch, scan to fax through a mail-to-fax address, and the terminal's
 * SMTP relay. Rig starts the server with one user, profiles and menu items, writes the terminal's
 * properties, starts the xlet and logs in by PIN. Its helpers fill the feeder folder, tap panel
 * positions and wait for mail. Because the session and mail folder are shared, mailed() moves each
 * received mail away so that a later test cannot match an earlier one.
 */
package cz.obranix.embedded.ricoh;

import static org.junit.jupiter.api.Assertions.*;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.net.serverlink.ScanForwarder;
import cz.obranix.embedded.core.session.SessionManager;
import cz.obranix.embedded.res.R;
import cz.obranix.embedded.ricoh.utils.RicohSMTP;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import jp.co.ricoh.dsdk.function.scan.ScanService;
import jp.co.ricoh.dsdk.function.scan.ScanServiceLookup;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScannerState;
import jp.co.ricoh.dsdk.panel.Frame;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import standin.server.StandinServer;

/** Easy Scan from the top menu, one by one and continuous, and the scan-to-mail relay, on one logged-in terminal. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EasyScanTest {
    /**
     * One rig for every test, built once in start; the per-class lifecycle is what allows that
     * method to be non-static.
     */
    Rig rig;

    @BeforeAll
    void start() throws Exception {
        // An editable subject that may stay empty; the PDF test checks that leaving it empty puts
        // no literal "null" in the mail's subject.
        JSONObject subject = new JSONObject().put("id", 21).put("type", 500).put("name", "Subject").put("readOnly", 0)
                .put("emptyAllowed", 1);
        JSONObject faxServer = new JSONObject().put("id", 41).put("type", 301).put("name", "Fax server").put("readOnly", 0)
                .put("address", "'num'.'rec'@fax.example.test");
        // Menu items refer to profiles by id: "Scan to me" to 1, "Scan batches" to 2 and "Scan to
        // fax" to 3, the profile holding the fax server field.
        rig = new Rig(new JSONArray().put(profile(1, setting(11, 102, "101"), setting(12, 101, "704"), subject))
                .put(profile(2, setting(11, 102, "102"), setting(12, 101, "702"), setting(15, 104, "801")))
                .put(profile(3, setting(11, 102, "101"), faxServer)), new JSONArray().put(item(5, "Scan to me", 1))
                .put(item(5, "Scan batches", 2)).put(item(5, "Scan to fax", 3)), new JSONObject());
    }

    @AfterAll
    void stop() {
        // Null when start threw before the rig existed.
        if (null != rig) {
            rig.close();
        }
    }

    @Test
    void easyScanIsRefusedWhileTheScannerIsBusyThenMailsTheFeederAsOnePdfAndCountsThePages() throws Exception {
        // Read first so the check is relative to whatever earlier tests have already counted.
        int counted = SessionManager.getInstance().getGui().getCurrentCount().scan;
        rig.originals(2);
        rig.press("Scan to me");
        PinLoginTest.await(() -> null != rig.root.find("Subject"), "the scan dialog");
        rig.okOnceTheScannerIsFree(Language.SL_PENDING_SCAN);
        Path mail = rig.mailed(".pdf");
        try (PDDocument document = Loader.loadPDF(Rig.find(mail, ".pdf").toFile())) {
            assertEquals(2, document.getNumberOfPages());
        }
        assertFalse(Files.readString(mail.resolve("message.eml")).contains("Subject: null"));
        // Two originals must raise the scan count by exactly two.
        assertEquals(counted + 2, SessionManager.getInstance().getGui().getCurrentCount().scan);
    }

    @Test
    void continuousScanCollectsTheFeederAndTheGlassUntilFinishAndMailsThemAsJpegs() throws Exception {
        rig.originals(2);
        rig.press("Scan batches");
        // Label prefix plus the running total, for example the prefix followed by 2 after the
        // feeder's two pages.
        String pages = Language.LBL_QUOTA_TOTAL_PAGES + ": ";
        PinLoginTest.await(() -> null != rig.root.find(pages + 2), "the feeder's batch");
        // With the feeder emptied, the next batch is the glass's, which takes the total from 2 to
        // 3.
        rig.originals(0);
        rig.tapContinuous(true);
        PinLoginTest.await(() -> null != rig.root.find(pages + 3), "the glass's batch");
        rig.tapContinuous(false);
        try (Stream<Path> mail = Files.list(rig.mailed(".jpg"))) {
            // One JPEG per page: two from the feeder and one from the glass.
            assertEquals(3, mail.filter(f -> f.toString().endsWith(".jpg")).count());
        }
    }

    @Test
    void aBatchThatCannotStartWhileTheScannerIsBusyLeavesNextAndFinishToTap() throws Exception {
        rig.originals(1);
        rig.press("Scan batches");
        String pages = Language.LBL_QUOTA_TOTAL_PAGES + ": ";
        PinLoginTest.await(() -> null != rig.root.find(pages + 1), "the first batch");
        ScanService scanner = ScanServiceLookup.lookupScanService(null, null);
        // Marks the scanner as held by the device's own job.
        scanner.change(ScannerState.PROCESSING, null);
        rig.tapContinuous(true); // the device's own job holds the scanner: the batch does not start
        // Freed again, so the second Next tap starts the batch.
        scanner.change(ScannerState.IDLE, null);
        rig.tapContinuous(true);
        PinLoginTest.await(() -> null != rig.root.find(pages + 2), "the next batch once the scanner is free");
        rig.tapContinuous(false);
        try (Stream<Path> mail = Files.list(rig.mailed(".jpg"))) {
            // The first batch's page plus the one after the scanner was freed.
            assertEquals(2, mail.filter(f -> f.toString().endsWith(".jpg")).count());
        }
    }

    @Test
    void scanToFaxTakesTheRecipientFromTheKeyboardAndTheNumberFromTheNumberKeys() throws Exception {
        rig.originals(1);
        rig.press("Scan to fax");
        PinLoginTest.await(() -> null != rig.root.find(Language.LBL_FAX_REC), "the fax dialog");
        assertTrue(rig.root.press(Language.LBL_FAX_REC));
        assertTrue(rig.root.enterText("office"));
        // The number keys feed the number field even after the keyboard was used for the
        // recipient.
        for (char digit : "5550101".toCharArray()) {
            rig.root.sendKey(digit - '0');
        }
        PinLoginTest.await(() -> null != rig.root.find("5550101"), "the number shown");
        // Plain OK with no busy-scanner step; this case only checks the fields.
        rig.ok();
        // The fax profile delivers through the mail server, so the result is a mail with a PDF.
        assertNotNull(Rig.find(rig.mailed(".pdf"), ".pdf"));
    }

    @Test
    void theRelayForwardsADevicesScanMailToTheServer() throws Exception {
        Path file = Files.writeString(rig.home.resolve("note.txt"), "scanned at the device");
        // Sends through the terminal's relay port on loopback with empty credentials; the relay
        // must pass the mail on to the server.
        RicohSMTP smtp = new RicohSMTP(InetAddress.getLoopbackAddress().getHostAddress(), ScanForwarder.LISTEN_PORT, "", "");
        smtp.to("alice@example.test");
        smtp.from("mfp@example.test");
        smtp.attach(file.toString());
        smtp.send();
        // The attachment must reach the server's mail unchanged.
        assertEquals("scanned at the device", Files.readString(rig.mailed("note.txt").resolve("note.txt")));
    }

    static JSONObject profile(int id, JSONObject... fields) {
        return new JSONObject().put("id", id).put("name", "Profile " + id).put("version", "1.0")
                .put("fields", new JSONArray(fields));
    }

    /** A read-only scan setting of this type: its value and the other items. */
    static JSONObject setting(int id, int type, String value, String... others) {
        // The selected value is the first item, followed by the other choices.
        JSONArray items = new JSONArray().put(new JSONObject().put("value", value));
        for (String other : others) {
            items.put(new JSONObject().put("value", other));
        }
        return new JSONObject().put("id", id).put("type", type).put("name", "Setting " + id).put("value", value)
                .put("items", items);
    }

    static JSONObject item(int action, String name, int profile) {
        return new JSONObject().put("action", action).put("name", name)
                .put("profileInfo", new JSONObject().put("id", profile).put("version", 1));
    }

    /** A server with one user (PIN 4711), these scan profiles and menu items, and its terminal with the user logged in. */
    static final class Rig implements AutoCloseable {
        final Path home;
        final Frame root = new Frame();
        private final StandinServer server;
        private final Main main;

        Rig(JSONArray profiles, JSONArray menu, JSONObject props) throws Exception {
            // A fresh temporary home for each rig.
            home = Files.createTempDirectory("xlet-home");
            String address = System.getProperty("standin.server.address", "127.0.0.2");
            int smtp;
            // Binding port 0 lets the system pick a free port on the address; the socket is closed
            // so the server can bind that port, which the terminal's properties also name.
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(address))) {
                smtp = s.getLocalPort();
            }
            // The login "eva" is also the prefix leftover() looks for in scan file names.
            JSONObject user = new JSONObject().put("id", 7).put("login", "eva").put("name", "Eva Dvorak")
                    .put("pin", "4711").put("password", "pw").put("cards", new JSONArray()).put("credit", 12.5)
                    .put("jobs", new JSONArray());
            Files.writeString(home.resolve("data.json"), new JSONObject().put("users", new JSONArray().put(user))
                    .put("terminal", new JSONObject().put("idleTimeout", 300).put("language", "en"))
                    .put("prices", new JSONObject().put("mono", 0.05).put("color", 0.25))
                    .put("scanProfiles", profiles).put("menu", menu).toString());
            // The file RicohDevice loads its properties from; serverName and smtpPort point the
            // terminal at the server, and put also changes the props object the caller passed in.
            Files.writeString(home.resolve("properties.json"), props.put("version", 0x02090000)
                    .put("serverName", address).put("smtpPort", smtp).toString());
            // as the device's launcher sets them
            System.setProperty("dsdk.dsdk.version", "11.0");
            System.setProperty("dsdk.machine.model.name", "DSDK STAND-IN");
            System.setProperty("dsdk.scan.originals", home.resolve("originals").toString());
            System.setProperty("dsdk.fax.outbox", home.resolve("fax-outbox").toString());
            server = new StandinServer(Map.of("address", address, "http-port", "0", "smtp-port", String.valueOf(smtp),
                    "control-port", "0", "data", home.resolve("data.json").toString(), "mail-dir", mail().toString()));
            // If startup or login fails, the constructor never returns, so close() could not be
            // called; the catch closes the xlet and the server itself and rethrows.
            Main started = null;
            try {
                started = MainTest.startXlet(root, home);
                // The idle login screen with its OK key shows the terminal is ready for the PIN.
                PinLoginTest.await(() -> GuiState.is(GuiState.IDLE) && null != root.find("OK"), "login screen");
                PinLoginTest.typePin(root, "4711");
                // The job selection state with the user's name shown means the top menu is open.
                PinLoginTest.await(() -> GuiState.is(GuiState.JOB_SELECTION) && null != root.find("Eva Dvorak"), "top menu");
            } catch (Exception | Error e) {
                close(started);
                throw e;
            }
            main = started;
        }

        Path mail() {
            return home.resolve("mail");
        }

        /** Puts this many originals (small coloured pages) in the feeder, taking away those lying there. */
        void originals(int n) throws IOException {
            File feeder = home.resolve("originals").toFile();
            feeder.mkdirs();
            // Old pages are removed first, so the feeder holds exactly n originals.
            for (File f : feeder.listFiles()) {
                f.delete();
            }
            for (int i = 0; i < n; i++) {
                // A page with the proportions of an A-series sheet.
                BufferedImage page = new BufferedImage(105, 148, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = page.createGraphics();
                // The green component differs by page, for example 0 for page 0 and 40 for page 1;
                // it stays within 0 to 255 only for n up to 7.
                g.setColor(new Color(200, 40 * i, 40));
                g.fillRect(0, 0, 105, 148);
                g.dispose();
                ImageIO.write(page, "png", new File(feeder, "page" + i + ".png"));
            }
        }

        /** Presses the button showing this text once the panel shows it enabled. */
        void press(String button) throws InterruptedException {
            boolean[] pressed = {false};
            // The flag remembers a successful press, so await keeps retrying until the button is
            // enabled but never presses twice.
            PinLoginTest.await(() -> pressed[0] || (pressed[0] = root.press(button)), button);
        }

        /**
         * Taps the continuous scan's Next (left) or Finish button once the batch before has handed on its last event:
         * the buttons are enabled just before the terminal clears that batch's job, so a faster tap loses its own.
         */
        void tapContinuous(boolean next) throws InterruptedException {
            PinLoginTest.await(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> "dsdk-scan".equals(t.getName())), "the batch's last event");
            boolean[] pressed = {false};
            // Next sits at a quarter of the window width and Finish at three quarters, both at the
            // vertical middle of the button row; with a width of 800 they would be 200 and 600.
            int x = next ? R.d.WINDOW_WIDTH / 4 : R.d.WINDOW_WIDTH * 3 / 4, y = R.d.cs_button_y + R.d.cs_button_h / 2;
            PinLoginTest.await(() -> pressed[0] || (pressed[0] = root.tap(x, y)), next ? "Next" : "Finish");
        }

        /** Taps OK while the device's own copy holds the scanner: refused with this message; then again when it is free. */
        void okOnceTheScannerIsFree(String refused) throws InterruptedException {
            ScanService scanner = ScanServiceLookup.lookupScanService(null, null);
            scanner.change(ScannerState.PROCESSING, null);
            ok();
            PinLoginTest.await(() -> null != root.find(refused), "refused while the scanner is busy");
            // Dismisses the refusal message before the scanner is freed.
            assertTrue(root.press(Language.BTN_OK));
            scanner.change(ScannerState.IDLE, null);
            ok();
        }

        /** Taps the profile dialog's OK icon. */
        void ok() {
            // The centre of the OK icon: the rightmost button column, in the row given by
            // pw_container_offset_ok.
            assertTrue(root.tap(R.d.WINDOW_WIDTH - R.d.pw_BUTTON_WIDTH / 2,
                    R.d.pw_container_offset_ok * R.d.pw_LINE_HEIGHT + R.d.pw_LINE_HEIGHT / 2));
        }

        /** The folder of the mail received with a file named so, taken from the server once the terminal's scan files are gone. */
        Path mailed(String suffix) throws Exception {
            PinLoginTest.await(() -> null != find(mail(), suffix) && !leftover(), "the mail with a " + suffix);
            // The whole mail folder is moved under a unique name, so later waits cannot match this
            // mail again.
            return Files.move(find(mail(), suffix).getParent(), home.resolve("received" + System.nanoTime()));
        }

        /** The first file below the folder whose name ends so, or null. */
        static Path find(Path folder, String suffix) {
            try (Stream<Path> files = Files.walk(folder)) {
                // A missing folder makes Files.walk throw, and that case gives null like no match.
                return files.filter(f -> f.toString().endsWith(suffix)).findFirst().orElse(null);
            } catch (IOException e) {
                return null;
            }
        }

        /** Whether scan files (pages, built PDF or TIFF) lie in the home folder. */
        boolean leftover() {
            // The terminal's scan files start with the user's login, so a note written to the home
            // folder does not count.
            return home.toFile().list((dir, name) -> name.startsWith("eva")).length > 0;
        }

        public void close() {
            close(main);
        }

        private void close(Main started) {
            // The server is closed and the launcher's properties cleared in finally, even when
            // shutting the xlet down throws.
            try {
                if (null != started) {
                    started.destroyXlet(true);
                }
            } finally {
                server.close();
                for (String key : new String[] {"dsdk.dsdk.version", "dsdk.machine.model.name", "dsdk.scan.originals", "dsdk.fax.outbox"}) {
                    System.clearProperty(key);
                }
            }
        }
    }
}
