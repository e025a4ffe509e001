package cz.obranix.embedded.ricoh.alt;

import static cz.obranix.embedded.ricoh.alt.AltStartTest.await;
import static org.junit.jupiter.api.Assertions.*;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.res.R;
import cz.obranix.embedded.ricoh.Main;
import cz.obranix.embedded.ricoh.alt.gui.AltLoginWindow;
import cz.obranix.embedded.ricoh.alt.gui.AltTopMenu;
import cz.obranix.embedded.ricoh.system.WindowManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.usb.UsbHostManager;

import jp.co.ricoh.dsdk.panel.Frame;
import jp.co.ricoh.dsdk.stub.UsbHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.server.StandinServer;

/** The variant's login window, top menu, card reader and scan to mail with the server stand-in. */
class AltLoginTest {
    /**
     * Root panel frame that startXlet attaches the Xlet's container to; every find, press, tap and
     * sendKey in the tests goes through it.
     */
    private final Frame root = new Frame();
    /**
     * Temporary folder that serves as the Xlet's home and install path and holds data.json,
     * properties.json, the originals feeder folder and the mail folder.
     */
    private Path home;
    private StandinServer server;
    private Main main;

    @BeforeEach
    void startServerAndTerminal() throws Exception {
        home = Files.createTempDirectory("xlet-home");
        String address = System.getProperty("standin.server.address", "127.0.0.2");
        int smtp;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(address))) {
            smtp = s.getLocalPort();
        }
        // The PIN matches the digits typePin sends, the card matches the swipe, and the credit
        // 12.5 must show as "12.50" in awaitTopMenu.
        JSONObject user = new JSONObject().put("id", 7).put("login", "eva").put("name", "Eva Dvorak").put("pin", "4711")
                .put("cards", new JSONArray().put("E7A1C0DE")).put("credit", 12.5).put("jobs", new JSONArray());
        // a scan profile: PDF from the feeder, and a subject to type
        JSONObject profile = new JSONObject().put("id", 1).put("name", "Profile").put("version", "1.0").put("fields",
                new JSONArray().put(setting(11, 102, "101")).put(setting(12, 101, "704")).put(new JSONObject()
                        .put("id", 21).put("type", 500).put("name", "Subject").put("readOnly", 0).put("emptyAllowed", 1)));
        // The menu names are the texts awaitTopMenu and scanToMe look for; Scan to me's
        // profileInfo id 1 ties it to the profile with id 1.
        Files.writeString(home.resolve("data.json"), new JSONObject().put("users", new JSONArray().put(user))
                .put("terminal", new JSONObject().put("idleTimeout", 300).put("language", "en"))
                .put("prices", new JSONObject().put("mono", 0.05).put("color", 0.25))
                .put("scanProfiles", new JSONArray().put(profile))
                .put("menu", new JSONArray().put(new JSONObject().put("action", 3).put("name", "My jobs"))
                        .put(new JSONObject().put("action", 10).put("name", "Applications"))
                        .put(new JSONObject().put("action", 5).put("name", "Scan to me")
                                .put("profileInfo", new JSONObject().put("id", 1).put("version", 1)))).toString());
        Files.writeString(home.resolve("properties.json"), new JSONObject().put("version", 0x02090000)
                .put("serverName", address).put("smtpPort", smtp).put("loginByIdCard", true).toString());
        // scanToMe writes its page images into this folder; stop clears the property so it does
        // not carry into other tests.
        System.setProperty("dsdk.scan.originals", home.resolve("originals").toString());
        // mail-dir is the folder that mail() searches for message.eml.
        server = new StandinServer(Map.of("address", address, "http-port", "0", "smtp-port", String.valueOf(smtp),
                "data", home.resolve("data.json").toString(), "mail-dir", home.resolve("mail").toString()));
        main = AltStartTest.startXlet(root, home);
        // Each test starts only once the login window shows its OK element, or setup fails after
        // await's 15 seconds.
        await(() -> WindowManager.getInstance().getCurrentWindow() instanceof AltLoginWindow && null != root.find("OK"),
                "the alt login window");
    }

    /**
     * The field's only item has the same value as the field, so it offers just that one choice.
     */
    private static JSONObject setting(int id, int type, String value) {
        return new JSONObject().put("id", id).put("type", type).put("name", "Setting " + id).put("value", value)
                .put("items", new JSONArray().put(new JSONObject().put("value", value)));
    }

    @AfterEach
    void stop() {
        // The finally block still closes the server and clears the feeder property when
        // destroyXlet throws.
        try {
            main.destroyXlet(true);
        } finally {
            server.close();
            System.clearProperty("dsdk.scan.originals");
        }
    }

    @Test
    void aPinTypedOnTheKeysOpensTheAltTopMenu() throws Exception {
        typePin();
        awaitTopMenu();
    }

    @Test
    void aCardSwipedOnTheReaderLogsTheUserIn() throws Exception {
        // plug(true) must succeed, and swipe is retried through await until the reader reports a
        // read; the reader is unplugged in finally so the next test starts without it.
        UsbHost usb = (UsbHost) UsbHostManager.getUsbServices();
        assertTrue(usb.plug(true));
        try {
            await(() -> usb.swipe("E7A1C0DE"), "the card reader reads");
            awaitTopMenu();
        } finally {
            usb.plug(false);
        }
    }

    @Test
    void scanToMeMailsTheFeedersPagesAsAPdfFromTheAltScanner() throws Exception {
        scanToMe();
        // The mail arrives asynchronously, so the check polls until the PDF part is in the file,
        // then checks the sender header.
        await(() -> mail().contains("Content-Type: application/pdf;"), "the mail with the PDF");
        assertTrue(mail().contains("From: scanner@mail.example"), "sent by the alt scanner");
    }

    @Test
    void scanToMeTellsTheUserWhenNobodyTakesTheMail() throws Exception {
        int nobody;
        // Takes a free port and closes it, so nothing listens there when the terminal tries to
        // send.
        try (ServerSocket s = new ServerSocket(0)) {
            nobody = s.getLocalPort();
        }
        // The admin command changes the port the scan mails go to; the server's JSON reply echoes
        // the port it now holds.
        assertEquals(nobody, new JSONObject(server.control("set-config {\"version\":34144256,\"smtpPort\":" + nobody + "}"))
                .getInt("smtpPort"), "the scan mails' port, set by the admin tool");
        scanToMe();
        await(() -> null != root.find(Language.MSG_JS_SEND_FAILED), "the send failure");
    }

    /** Puts two pages in the feeder, logs in and confirms Scan to me's dialog. */
    private void scanToMe() throws Exception {
        File feeder = home.resolve("originals").toFile();
        feeder.mkdirs();
        // Two blank 105 by 148 images become the feeder's two pages.
        for (int i = 0; i < 2; i++) {
            ImageIO.write(new BufferedImage(105, 148, BufferedImage.TYPE_INT_RGB), "png", new File(feeder, "page" + i + ".png"));
        }
        typePin();
        awaitTopMenu();
        assertTrue(root.press("Scan to me"));
        await(() -> null != root.find("Subject"), "the scan dialog");
        // Taps OK by position: x is the middle of the rightmost button (window width minus half a
        // button), y is the middle of the line at pw_container_offset_ok.
        assertTrue(root.tap(R.d.WINDOW_WIDTH - R.d.pw_BUTTON_WIDTH / 2,
                R.d.pw_container_offset_ok * R.d.pw_LINE_HEIGHT + R.d.pw_LINE_HEIGHT / 2), "OK");
    }

    private void typePin() {
        // The seeded user's PIN digits 4, 7, 1, 1, followed by key 11.
        for (int key : new int[] {4, 7, 1, 1, 11}) {
            root.sendKey(key);
        }
    }

    private void awaitTopMenu() throws InterruptedException {
        await(() -> WindowManager.getInstance().getCurrentWindow() instanceof AltTopMenu && null != root.find("My jobs"),
                "the alt top menu");
        assertNotNull(root.find("Eva Dvorak"), "the user's name");
        // The credit 12.5 from data.json must be shown with two decimals.
        assertNotNull(root.find(Language.LBL_CREDIT + " 12.50"), "the user's credit");
        // on DSDK 11 the device's running Xlets make the applications item
        assertNotNull(root.find("Applications"), "the applications item");
    }

    /** The mail the server received, or "" before it. */
    private String mail() {
        // Before any mail arrives the mail folder may not exist; walk then throws and the catch
        // returns "". Otherwise the first message.eml found is read.
        try (Stream<Path> files = Files.walk(home.resolve("mail"))) {
            Path message = files.filter(f -> f.endsWith("message.eml")).findFirst().orElse(null);
            return null == message ? "" : Files.readString(message);
        } catch (Exception e) {
            return "";
        }
    }
}
