/*
 * Runs one Xlet terminal against one standin server through ordered tests that share the terminal,
 * the server, the stub USB card reader and a print port. start() writes a copy of the bundled data
 * and the terminal's properties into a temporary home, starts both sides, plugs the reader and
 * waits for the PIN screen. Tests switch login methods through settings(), which stores, reloads
 * and waits for a rebuilt screen, as a server configuration would. They end with PIN_ONLY and
 * pinScreen() so the next test finds the PIN screen. Taps use coordinates from the R.d layout
 * constants, and waits poll GUI and terminal state through PinLoginTest.await.
 */
package cz.obranix.embedded.ricoh;

import static cz.obranix.embedded.ricoh.PinLoginTest.await;
import static org.junit.jupiter.api.Assertions.*;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.ProblemList;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.device.MfpState;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.net.serverlink.LoginType;
import cz.obranix.embedded.core.net.serverlink.ServerApi;
import cz.obranix.embedded.core.session.SessionManager;
import cz.obranix.embedded.core.spooler.LocalJobManager;
import cz.obranix.embedded.res.R;
import cz.obranix.embedded.ricoh.core.RicohPropManager;
import cz.obranix.embedded.ricoh.core.RicohProperties;
import cz.obranix.embedded.ricoh.gui.Window;
import cz.obranix.embedded.ricoh.gui.window.NewLoginCardWindow;
import cz.obranix.embedded.ricoh.system.WindowManager;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.usb.UsbHostManager;

import jp.co.ricoh.dsdk.auth.CopyPermission;
import jp.co.ricoh.dsdk.auth.external.ExternalAuthManager;
import jp.co.ricoh.dsdk.panel.Frame;
import jp.co.ricoh.dsdk.stub.UsbHost;
import jp.co.ricoh.dsdk.util.app.XletUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import standin.server.StandinServer;

/**
 * The jobs at the login screen, the ways out of a session and the admin menu, one terminal and one server for
 * all: the bundled data with a short idle timeout, print all after login, local spooling, a service message and a
 * user of the tests (Erik, one ready job). Each test leaves the PIN login screen as it found it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginScreenJobsTest {
    /** SET_SERVER_INFO config flags: print all after login, local spooling (the hold queue on port 10011). */
    static final int PRINT_ALL_AFTER_LOGIN = 0x400000, LOCAL_SPOOLER = 0x10000, HOLD_PORT = 10011;
    /**
     * Every loginBy flag is given explicitly, so a card, password or card-required setting from an
     * earlier test cannot linger once a test restores this.
     */
    static final JSONObject PIN_ONLY = new JSONObject().put("loginByPin", true).put("loginByPass", false)
            .put("loginByIdCard", false).put("loginIdCardRequired", false);

    /**
     * With one instance per class, these fields are filled once by start() and live across all the
     * tests.
     */
    Path home;
    String address;
    Frame root = new Frame();
    StandinServer server;
    Main main;
    /** The device's print port: takes what the server prints, unread. */
    ServerSocket printPort;

    @BeforeAll
    void start() throws Exception {
        home = Files.createTempDirectory("xlet-home");
        // The standin server binds this address and the terminal's properties name it as
        // serverName. Test 9 types it back in to reconnect.
        address = System.getProperty("standin.server.address", "127.0.0.2");
        // Port 0 takes any free port; its number goes into the data as the terminal's printPort,
        // so the server prints here.
        printPort = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        JSONObject data = new JSONObject(new String(StandinServer.class.getResourceAsStream("data.json").readAllBytes(),
                StandardCharsets.UTF_8));
        // idleTimeout 10 is what test 7 measures against, at least 9000 ms. configFlags ORs the
        // two flags, 0x400000 | 0x10000 = 0x410000.
        data.getJSONObject("terminal").put("idleTimeout", 10).put("configFlags", PRINT_ALL_AFTER_LOGIN | LOCAL_SPOOLER)
                .put("printPort", printPort.getLocalPort());
        // The one service message; test 1 waits for its description and for the line built from
        // date, reporter and status.
        data.put("problems", new JSONArray().put(new JSONObject().put("description", "Tray 2 is jammed")
                .put("reportedBy", "bob").put("reportDate", "03/03/2025 08:10").put("status", "new")));
        // User erik has one job with state 2, which test 1 sees as one ready job while print all
        // is unchecked.
        data.getJSONArray("users").put(new JSONObject().put("id", 9).put("login", "erik").put("name", "Erik Horak")
                .put("pin", "8642").put("password", "erik-pw").put("cards", new JSONArray().put("E1E2E3E4"))
                .put("credit", 20).put("jobs", new JSONArray().put(new JSONObject().put("id", 901).put("name", "Memo.pdf")
                        .put("monoPages", 1).put("copies", 1).put("format", 1).put("state", 2))));
        Files.writeString(home.resolve("data.json"), data.toString());
        // guestLogin lets test 5 reach the guest button on the login screen.
        Files.writeString(home.resolve("properties.json"), new JSONObject().put("version", 0x02090000)
                .put("serverName", address).put("guestLogin", true).put("guestScreen", 1000).toString());
        // A path relative to the working directory, so the test has to run from the module's root.
        Files.copy(Path.of("install/card.reader.properties"), home.resolve("card.reader.properties"));
        System.setProperty("dsdk.dsdk.version", "11.0"); // the launcher's default: no-login operations
        // Ports given as 0 let the server pick free ones. The data file is the one just written,
        // so the server and the home share it.
        server = new StandinServer(Map.of("address", address, "http-port", "0", "smtp-port", "0", "control-port", "0",
                "data", home.resolve("data.json").toString(), "mail-dir", home.resolve("mail").toString()));
        main = MainTest.startXlet(root, home);
        ((UsbHost) UsbHostManager.getUsbServices()).plug(false); // out first, in case it was left in
        ((UsbHost) UsbHostManager.getUsbServices()).plug(true);
        // start() returns only once the PIN screen shows, which is where test 1 begins.
        pinScreen();
    }

    @AfterAll
    void stop() throws Exception {
        // Clears the property that start() set.
        System.clearProperty("dsdk.dsdk.version");
        // Try-with-resources closes the print port and then the server even if unplugging or
        // destroyXlet throws.
        try (StandinServer s = server; ServerSocket p = printPort) {
            ((UsbHost) UsbHostManager.getUsbServices()).plug(false); // the reader's thread ends with it
            main.destroyXlet(true);
        }
    }

    @Test
    @Order(1)
    void printAllAfterLoginFollowsTheCheckboxAndTheAlertButtonListsTheServiceMessages() throws Exception {
        // the checkbox row lies between the PIN and OK rows, centred in four lines
        root.tap(R.d.lw_OFFSET_X + R.d.lw_LINE_HEIGHT / 2, 3 * R.d.lw_LINE_HEIGHT + R.d.lw_LOGO_HEIGHT_OFF);
        // The tap above unchecked the box, which starts checked, as the later await shows.
        pin("8642", "Erik Horak");
        // The second gives print all time to act if it wrongly did; the ready job must still be
        // counted.
        Thread.sleep(1000);
        assertEquals(1, SessionManager.getInstance().getGui().getReadyJobsCount(), "unchecked: no print all");
        logout();
        // checked again once the session is over: the GUI state's listener does it after the state has changed
        await(() -> ((RicohPropManager) PropManager.getInstance()).isPrintAllAfterLoginToggle(), "print all checked");
        pin("8642", "Erik Horak");
        // With the box checked, logging in prints erik's one ready job, so the count drops to 0.
        await(() -> 0 == SessionManager.getInstance().getGui().getReadyJobsCount(), "printed all");
        logout();
        // the login screen checks the service messages now and then; here at once
        assertEquals(1, ProblemList.getInstance().getProblems(true).length);
        WindowManager.getInstance().resetCurrentWindow();
        // Half a line in from the top-right corner is the alert button of the login screen.
        root.tap(R.d.WINDOW_WIDTH - R.d.lw_LINE_HEIGHT / 2, R.d.lw_LINE_HEIGHT / 2);
        await(() -> null != root.find("Tray 2 is jammed") && null != root.find("03/03/2025 08:10 bob new"), "the problems");
        // Half a button in from the top-left of the problem window closes it, back to the PIN
        // screen.
        root.tap(R.d.pw_BUTTON_WIDTH / 2, R.d.pw_LINE_HEIGHT / 2);
        pinScreen();
    }

    @Test
    @Order(2)
    void theLoginTypeFollowsTheSettingsAndTwoFactorNeedsCardAndSecret() throws Exception {
        ServerApi api = ServerApi.getInstance();
        // With PIN login on, a name, PIN and card together give PIN, while a card alone is
        // INVALID.
        assertEquals(LoginType.PIN, api.getLoginType("erik", "8642", "E1E2E3E4"));
        assertEquals(LoginType.INVALID, api.getLoginType(null, null, "E1E2E3E4"));
        settings(new JSONObject().put("loginByIdCard", true).put("loginByPass", true));
        // Once card login is on, a card given with a PIN wins.
        assertEquals(LoginType.CARD, api.getLoginType("erik", "8642", "E1E2E3E4"));
        assertEquals(LoginType.PWD, api.getLoginType("erik", "erik-pw", null));
        assertEquals(LoginType.PIN, api.getLoginType(null, "8642", null));
        // With a card required, card and secret must come together; the next two lines show that
        // either one alone is INVALID.
        settings(new JSONObject().put("loginByPass", false).put("loginIdCardRequired", true));
        assertEquals(LoginType.CARD_PIN, api.getLoginType(null, "8642", "E1E2E3E4"));
        assertEquals(LoginType.INVALID, api.getLoginType(null, null, "E1E2E3E4"));
        assertEquals(LoginType.INVALID, api.getLoginType(null, "8642", null));
        settings(new JSONObject().put("loginByPin", false).put("loginByPass", true));
        assertEquals(LoginType.CARD_PWD, api.getLoginType(null, "erik-pw", "E1E2E3E4"));
        // Restores PIN-only login; this changes the screen, so pinScreen() waits for the rebuilt
        // one.
        settings(PIN_ONLY);
        pinScreen();
    }

    @Test
    @Order(3)
    void aNameAndPasswordTypedOnTheSoftKeyboardLogIn() throws Exception {
        settings(new JSONObject().put("loginByPin", false).put("loginByPass", true));
        await(() -> null != root.find(Language.LBL_USER_NAME), "the name field");
        assertTrue(root.press(Language.LBL_USER_NAME));
        assertTrue(root.enterText("erik"));
        Thread ok = new Thread(() -> root.press("OK")); // the message holds the panel for 2 s
        ok.start();
        // A name without a password is refused.
        await(() -> null != root.find(Language.MSG_LOGIN_ACCESS_DENIED), "no password: the message");
        ok.join(); // the press returns once the login screen is built anew
        await(() -> null != root.find(Language.LBL_PASSWORD), "the login screen again");
        assertTrue(root.press(Language.LBL_USER_NAME));
        assertTrue(root.enterText("erik"));
        assertTrue(root.press(Language.LBL_PASSWORD));
        assertTrue(root.enterText("erik-pw"));
        assertTrue(root.press("OK"));
        await(() -> GuiState.is(GuiState.JOB_SELECTION) && null != root.find("Erik Horak"), "the top menu");
        logout();
        settings(PIN_ONLY);
        pinScreen();
    }

    @Test
    @Order(4)
    void anIdCardLogsInAloneOrWithPinOrPasswordAndAnUnknownCardIsRefused() throws Exception {
        settings(new JSONObject().put("loginByIdCard", true));
        // No user in the data has card 99999.
        swipe("99999");
        await(() -> null != root.find(Language.MSG_LOGIN_UNKNOWN_USER), "unknown card: the reason");
        // PIN login is still on, so the PIN screen comes back after the refusal.
        pinScreen();
        swipe("E1E2E3E4");
        await(() -> null != root.find("Erik Horak"), "card alone: the top menu");
        logout();
        settings(new JSONObject().put("loginIdCardRequired", true));
        // With a card required, the login screen turns into NewLoginCardWindow, which waits for a
        // swipe before any secret.
        await(() -> WindowManager.getInstance().getCurrentWindow() instanceof NewLoginCardWindow, "swipe the card");
        swipe("E1E2E3E4");
        // No name is given because PIN 1111 is refused, so there is no top menu to wait for.
        pin("1111", null);
        await(() -> null != root.find(Language.MSG_LOGIN_UNKNOWN_USER), "card and a wrong PIN: refused");
        await(() -> WindowManager.getInstance().getCurrentWindow() instanceof NewLoginCardWindow, "swipe again");
        swipe("E1E2E3E4");
        pin("8642", "Erik Horak");
        logout();
        // The card stays required from above, so this means card plus password.
        settings(new JSONObject().put("loginByPin", false).put("loginByPass", true));
        await(() -> WindowManager.getInstance().getCurrentWindow() instanceof NewLoginCardWindow, "swipe the card");
        swipe("E1E2E3E4");
        await(() -> null != root.find(Language.LBL_PASSWORD), "the password field");
        assertTrue(root.press(Language.LBL_PASSWORD));
        assertTrue(root.enterText("erik-pw"));
        assertTrue(root.press("OK"));
        await(() -> null != root.find("Erik Horak"), "card and password: the top menu");
        logout();
        settings(PIN_ONLY);
        pinScreen();
    }

    @Test
    @Order(5)
    void theGuestGoesToTheCopierAndTheDeviceIsUsedWithoutLoginWhenAllowed() throws Exception {
        // Half a line in from the top-left of the login rows is the guest button, allowed by
        // guestLogin in the properties.
        root.tap(R.d.lw_OFFSET_X + R.d.lw_LINE_HEIGHT / 2, R.d.lw_LINE_HEIGHT / 2);
        // The guest lands on the copier Xlet in front with monochrome copying permitted.
        await(() -> GuiState.is(GuiState.PRINT_COPY) && "COPY".equals(front()) && copies(),
                "the guest at the copier");
        // The home key, 88 as named below, ends the guest session.
        root.sendKey(88);
        loggedOut();
        await(() -> !copies(), "the guest logged out");
        settings(new JSONObject().put("noLoginOperations", 3));
        pinScreen();
        // The same corner as the alert button in test 1; here it starts a local session, as the
        // await checks.
        root.tap(R.d.WINDOW_WIDTH - R.d.lw_LINE_HEIGHT / 2, R.d.lw_LINE_HEIGHT / 2);
        await(() -> Terminal.getInstance().isLocalSession() && "COPY".equals(front()) && copies(),
                "copying without login");
        main.pauseXlet(); // the copier is in front; the home key brings the terminal back
        root.sendKey(88);
        // Resumes the paused Xlet so that it can end the local session.
        main.startXlet();
        await(() -> !Terminal.getInstance().isLocalSession() && !copies(), "the local session over");
        // Setting 0 goes back to login-only use for the later tests.
        settings(new JSONObject().put("noLoginOperations", 0));
        pinScreen();
    }

    @Test
    @Order(6)
    void theServersFormsAtLoginAreFilledInWithADatasetPickAndSent() throws Exception {
        // PIN 1357 belongs to a user of the bundled data whose login brings server forms. No name
        // is awaited because the form comes first.
        pin("1357", null);
        await(() -> null != root.find("Before you start"), "the form");
        assertTrue(root.press("Department"));
        await(() -> null != root.find("Support"), "the dataset");
        assertTrue(root.press("Support"));
        await(() -> null != root.find("Support") && null != root.find("Before you start"), "the value picked");
        // The OK button sits at the right edge, on row pw_container_offset_ok of the form window;
        // both forms reuse this spot.
        int okX = R.d.WINDOW_WIDTH - R.d.pw_BUTTON_WIDTH / 2;
        int okY = R.d.pw_container_offset_ok * R.d.pw_LINE_HEIGHT + R.d.pw_LINE_HEIGHT / 2;
        root.tap(okX, okY);
        // The first OK sends the picked value, and the server answers with its next form.
        await(() -> null != root.find("Print rules"), "the server's next form");
        root.tap(okX, okY);
        await(() -> GuiState.is(GuiState.JOB_SELECTION) && null != root.find("Dana Kralova"), "the session");
        logout();
    }

    @Test
    @Order(7)
    void theSessionEndsByTheLogoutButtonTheHomeKeyTheServerAndTheIdleTimeout() throws Exception {
        pin("8642", "Erik Horak");
        logout();
        pin("8642", "Erik Horak");
        root.sendKey(88);
        loggedOut();
        pin("8642", "Erik Horak");
        // The standin server's end-session control ends the session from the server side and
        // answers with this text.
        assertEquals("session ended", server.control("end-session"));
        loggedOut();
        pin("8642", "Erik Horak");
        // The timestamp taken after login is the base for both timing checks below.
        long start = System.currentTimeMillis();
        // The wait stops at idle or after 14 s, whichever comes first, so a missing idle timeout
        // shows as a failure of loggedOut().
        await(() -> GuiState.is(GuiState.IDLE) || System.currentTimeMillis() - start > 14000, "idle");
        loggedOut();
        // The idle timeout is 10 s; 9000 ms leaves a second of slack.
        assertTrue(System.currentTimeMillis() - start >= 9000, "not before the idle timeout");
        pinScreen();
    }

    @Test
    @Order(8)
    void theAdminPinTypedBeforeALogoTapOrAfterOneOpensTheMenu() throws Exception {
        tapLogo(); // the PIN field is empty
        // PIN 2222 is not the admin PIN, so tapping the logo after it must not open the menu.
        typePin("2222");
        tapLogo();
        assertFalse(Terminal.getInstance().isAdminMode(), "not the admin PIN");
        root.sendKey(10);
        // 1087 is the default admin PIN, as test 10 asserts.
        typePin("1087");
        tapLogo();
        adminMenu();
        assertNotNull(root.find("SMTP port:\u00A0"), "a no-break space, not its HTML entity");
        cross();
        settings(new JSONObject().put("loginByIdCard", true).put("loginByPin", false));
        // On the card login screen there is no PIN field, so the logo opens a separate admin PIN
        // screen.
        tapLogo(); // on the card login screen
        await(() -> null != root.find(Language.LBL_ADMIN_PIN), "the admin PIN screen");
        typePin("2222");
        assertTrue(root.press("OK"));
        assertFalse(Terminal.getInstance().isAdminMode(), "not the admin PIN");
        root.sendKey(10);
        typePin("1087");
        assertTrue(root.press("OK"));
        adminMenu();
        cross();
        settings(PIN_ONLY);
        pinScreen();
    }

    @Test
    @Order(9)
    void eachRowChangesItsSettingLeaveSavesThemForTheTerminalAndTheCrossDoesNot() throws Exception {
        // A PJL header sent to the hold port, open because of the local spooling flag, gives the
        // terminal a held job for the wipe below to remove.
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), HOLD_PORT); OutputStream os = s.getOutputStream()) {
            os.write("\u001b%-12345X@PJL SET USERNAME=\"alice\"\r\n@PJL SET JOBNAME=\"held.txt\"\r\n@PJL ENTER LANGUAGE=PCL\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
        }
        await(() -> 0 < LocalJobManager.getInstance().getTotalJobsSize(), "a job held by the terminal");
        openMenu();
        assertTrue(root.press(Language.BTN_ICONS));
        await(() -> null != root.find(Language.LBL_DISABLED), "icons off");
        cross();
        // properties.json on disk still has icons enabled after the cross.
        assertTrue(stored().getBoolean("iconsEnabled"), "the cross saves nothing");
        pinScreen();
        openMenu();
        assertTrue(root.press("Server"));
        assertTrue(root.enterText("127.0.0.9"));
        assertTrue(root.press(Language.BTN_LOGIN_TYPE));
        assertTrue(root.press(Language.LBL_ID_CARD + " + " + Language.LBL_PIN));
        assertTrue(root.press(Language.BTN_OK));
        assertTrue(root.press(Language.BTN_SMTP_PORT));
        assertTrue(root.enterText("2526"));
        assertTrue(root.press(Language.BTN_ICONS));
        assertTrue(root.press(Language.BTN_IDLE_LOGOUT));
        root.tap(R.d.WINDOW_WIDTH / 2 + R.d.pw_BUTTON_WIDTH / 2, R.d.pw_container_offset_pgdown * R.d.pw_LINE_HEIGHT
                + R.d.pw_LINE_HEIGHT / 2); // the second page
        assertTrue(root.press(Language.BTN_LOG_LEVEL));
        // The chosen default format is stored as 8, as asserted below.
        assertTrue(root.press("Default Format"));
        assertTrue(root.press(Language.BTN_WIPE_JOBS));
        assertTrue(root.press(Language.BTN_YES));
        // Wiping, once confirmed, empties the local job store at once.
        assertEquals(0, LocalJobManager.getInstance().getTotalJobsSize(), "jobs wiped");
        // Leaving the menu is what writes the changed settings to properties.json.
        assertTrue(root.press(Language.BTN_LEAVE_ADMIN_MENU));
        JSONObject p = stored();
        assertEquals("127.0.0.9", p.getString("serverName"));
        assertTrue(p.getBoolean("loginIdCardRequired") && p.getBoolean("loginByPin") && p.getBoolean("loginByIdCard"));
        assertEquals(2526, p.getInt("smtpPort"));
        assertFalse(p.getBoolean("iconsEnabled") || p.getBoolean("idleLogout"));
        assertEquals(10, p.getInt("logLevel"));
        assertEquals(8, p.getInt("defaultFormat"));
        // the terminal works with them: no server there, card and PIN required
        await(() -> GuiState.is(GuiState.OFFLINE), "offline");
        assertTrue(PropManager.getInstance().isIDCardLoginRequired());
        assertEquals(10, PropManager.getInstance().getLogLevel());
        // back to the server and the PIN, from the offline banner's logo
        tapLogo();
        await(() -> null != root.find(Language.LBL_ADMIN_PIN), "the admin PIN screen");
        typePin("1087");
        assertTrue(root.press("OK"));
        adminMenu();
        assertTrue(root.press("Server"));
        // Retypes the original server address so the terminal reconnects to the standin server.
        assertTrue(root.enterText(address));
        assertTrue(root.press(Language.BTN_LOGIN_TYPE));
        assertTrue(root.press(Language.LBL_PIN));
        assertTrue(root.press(Language.BTN_OK));
        assertTrue(root.press(Language.BTN_LEAVE_ADMIN_MENU));
        pinScreen();
    }

    @Test
    @Order(10)
    void anAdminPinOfFewerThanFourDigitsOrNotOnlyDigitsIsTheDefault() throws Exception {
        // Pairs of input and expected PIN. At least four digits are kept trimmed (" 98765 " gives
        // "98765"). Three digits, a letter or an empty string give the default 1087.
        String[][] pins = {{"4321", "4321"}, {" 98765 ", "98765"}, {"987", "1087"}, {"12a4", "1087"}, {"", "1087"}};
        for (String[] pin : pins) {
            RicohProperties p = new RicohProperties();
            p.parseJson(new JSONObject().put("version", 0x02090000).put("adminPin", pin[0]));
            assertEquals(pin[1], p.adminPin, "'" + pin[0] + "'");
        }
    }

    /** Changes settings as a configuration from the server does: stored, reloaded, the screen built anew. */
    static void settings(JSONObject changes) throws Exception {
        // Starting from the stored properties makes the changes merge into the current settings
        // instead of replacing them.
        Properties p = PropManager.getInstance().getStoredProperties();
        // Parsing a copy keeps the version put from landing in the caller's object, such as the
        // shared PIN_ONLY.
        p.parseJson(new JSONObject(changes.toString()).put("version", 0x02090000));
        PropManager.getInstance().setProperties(p);
        // The window from before lets the await tell when the reload has built a new one.
        Window before = WindowManager.getInstance().getCurrentWindow();
        PropManager.getInstance().reloadProperties();
        await(() -> null != WindowManager.getInstance().getCurrentWindow()
                && before != WindowManager.getInstance().getCurrentWindow(), "the screen of the settings");
    }

    void pinScreen() throws InterruptedException {
        // Idle state alone is not enough; the PIN label and the OK button show the PIN screen is
        // built.
        await(() -> GuiState.is(GuiState.IDLE) && null != root.find(Language.LBL_PIN) && null != root.find("OK"),
                "the PIN login screen");
    }

    /** Types the PIN on the keypad and presses OK; with a name, waits for the user's top menu. */
    void pin(String pin, String name) throws InterruptedException {
        typePin(pin);
        assertTrue(root.press("OK"));
        if (null != name) {
            await(() -> GuiState.is(GuiState.JOB_SELECTION) && null != root.find(name), "the top menu of " + name);
        }
    }

    void logout() throws InterruptedException {
        // The logout icon sits at the right end of the top menu's header.
        root.tap(R.d.WINDOW_WIDTH - R.d.tm_ICON_SIZE / 2, R.d.tm_HEADER_HEIGHT / 2);
        loggedOut();
    }

    static void loggedOut() throws InterruptedException {
        // the next user may log in once the printer is done with what print all released
        await(() -> GuiState.is(GuiState.IDLE) && MfpState.getInstance().isPrintIdle(), "logged out");
    }

    static void swipe(String card) throws Exception {
        // The stub's swipe returns false when the card could not be delivered.
        assertTrue(((UsbHost) UsbHostManager.getUsbServices()).swipe(card), "card " + card);
    }

    static String front() {
        // Null while no Xlet is in front.
        return null == XletUtils.getFront() ? null : XletUtils.getFront().getName();
    }

    static boolean copies() {
        // Copy permission stands for a session that may use the copier, whether a guest or a local
        // one.
        return ExternalAuthManager.permits(new CopyPermission("MONOCHRO_COPY"));
    }

    JSONObject stored() throws Exception {
        // Reads the file on disk rather than the loaded properties, so it shows only what was
        // saved.
        return new JSONObject(Files.readString(home.resolve("properties.json")));
    }

    /**
     * Centre of the logo, one line down from the top of the login window.
     */
    void tapLogo() {
        root.tap(R.d.lw_OFFSET_X + R.d.lw_logo_w / 2, R.d.lw_LINE_HEIGHT + R.d.lw_logo_h / 2);
    }

    void typePin(String pin) throws InterruptedException {
        await(() -> null != root.find("0"), "the keypad"); // a window of its own, shown after the screen
        for (char digit : pin.toCharArray()) {
            assertTrue(root.press(String.valueOf(digit)), "key " + digit);
        }
    }

    void openMenu() throws InterruptedException {
        // Enters the default admin PIN and then taps the logo, the first order test 8 covers.
        typePin("1087");
        tapLogo();
        adminMenu();
    }

    void adminMenu() throws InterruptedException {
        await(() -> Terminal.getInstance().isAdminMode() && null != root.find("Admin Menu"), "the admin menu");
    }

    void cross() throws InterruptedException {
        root.tap(R.d.WINDOW_WIDTH - R.d.pw_LINE_HEIGHT / 2, R.d.pw_LINE_HEIGHT / 2);
        // Admin mode has to be off and the terminal idle before the next step.
        await(() -> !Terminal.getInstance().isAdminMode() && GuiState.is(GuiState.IDLE), "the admin menu left");
    }
}
