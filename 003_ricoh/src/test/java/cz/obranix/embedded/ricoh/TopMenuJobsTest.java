package cz.obranix.embedded.ricoh;

import static org.junit.jupiter.api.Assertions.*;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.ProblemList;
import cz.obranix.embedded.core.device.MfpState;
import cz.obranix.embedded.core.net.serverlink.ServerJob;
import cz.obranix.embedded.core.net.serverlink.ServerJobManager;
import cz.obranix.embedded.core.session.Counter;
import cz.obranix.embedded.core.session.ProjectList;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.session.SessionManager;
import cz.obranix.embedded.ricoh.system.CounterManager;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.usb.UsbHostManager;

import jp.co.ricoh.dsdk.auth.CopyPermission;
import jp.co.ricoh.dsdk.auth.external.ColorModeName;
import jp.co.ricoh.dsdk.auth.external.DetectionCopyEvent;
import jp.co.ricoh.dsdk.auth.external.DetectionPrinterEvent;
import jp.co.ricoh.dsdk.auth.external.DetectionSystem;
import jp.co.ricoh.dsdk.auth.external.ExternalAuthManager;
import jp.co.ricoh.dsdk.panel.Frame;
import jp.co.ricoh.dsdk.stub.UsbHost;
import jp.co.ricoh.dsdk.util.app.XletUtils;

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
 * The jobs of the top menu, one terminal and one server (the bundled data) for all: each test logs a user in
 * with the PIN, works through the screens and logs out. The server's state carries over, hence the order.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TopMenuJobsTest {
    /** Panel points (WVGA): the top menu's logout and back icons, the list windows' header and rows. */
    static final int LOGOUT_X = 770, HEADER_Y = 42, ROW_X = 300, LINE = 74;
    /** The list windows' header buttons (x) from the right: first (ready tab, print...), second, third, fourth. */
    static final int FIRST = 750, SECOND = 650, THIRD = 550, FOURTH = 450, SELECT_ALL = 340;
    /** The OK button of the list and dialog windows. */
    static final int OK_X = 750, OK_Y = 5 * LINE + LINE / 2;

    Path home;
    Frame root = new Frame();
    StandinServer server;
    Main main;
    ServerSocket printPort;
    /**
     * Written by the receiver thread and read by the test thread, hence a thread-safe list; each
     * entry is the whole byte stream of one connection.
     */
    final List<String> printed = new CopyOnWriteArrayList<>();

    @BeforeAll
    void start() throws Exception {
        home = Files.createTempDirectory("xlet-home");
        String address = System.getProperty("standin.server.address", "127.0.0.2");
        // Port 0 picks a free port with a backlog of 8, bound to loopback only; the chosen port is
        // read back below.
        printPort = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        // A daemon thread, so a receiver blocked in accept() does not keep the JVM alive if stop()
        // never closes the socket.
        Thread t = new Thread(this::receivePrints);
        t.setDaemon(true);
        t.start();
        JSONObject data;
        // The bundled data sits beside StandinServer on the class path; if the resource is
        // missing, the stream is null and readAllBytes throws.
        try (InputStream in = StandinServer.class.getResourceAsStream("data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The data's terminal object gets this socket's port as printPort, so the printed list can
        // fill with the terminal's print jobs.
        data.getJSONObject("terminal").put("printPort", printPort.getLocalPort());
        Files.writeString(home.resolve("data.json"), data.toString());
        Files.writeString(home.resolve("properties.json"), new JSONObject().put("version", 0x02090000)
                .put("serverName", address).put("loginByPin", true).put("loginByIdCard", true).put("faxModule", true)
                .toString());
        // Copied from an "install" directory relative to the working directory, so the tests must
        // run from the module's root.
        for (String file : new String[] {"card.reader.properties", "model.properties", "scan.properties"}) {
            Files.copy(Path.of("install", file), home.resolve(file));
        }
        System.setProperty("dsdk.xlets", "scanapp"); // another Xlet running on the device
        System.setProperty("dsdk.dsdk.version", "11.0"); // the launcher's default: application lists
        // Like StandinTerminal, but the server loads the edited data.json from the home instead of
        // its bundled data.
        server = new StandinServer(Map.of("address", address, "http-port", "0", "smtp-port", "0", "control-port", "0",
                "data", home.resolve("data.json").toString(), "mail-dir", home.resolve("mail").toString()));
        main = MainTest.startXlet(root, home);
        ((UsbHost) UsbHostManager.getUsbServices()).plug(false); // out first, in case it was left in
        ((UsbHost) UsbHostManager.getUsbServices()).plug(true);
    }

    @AfterAll
    void stop() throws Exception {
        try {
            ((UsbHost) UsbHostManager.getUsbServices()).plug(false);
            // Plugging the reader out and destroying the Xlet sit in try, so the finally block
            // still closes the server and the socket and clears both system properties if either
            // throws.
            main.destroyXlet(true);
        } finally {
            server.close();
            // Closing the socket makes the blocked accept() throw, and the loop test in
            // receivePrints then ends the thread.
            printPort.close();
            System.clearProperty("dsdk.xlets");
            System.clearProperty("dsdk.dsdk.version");
        }
    }

    /**
     * Accepts one connection at a time and reads it to end of stream, so a print only counts once
     * the sender closes its side. Any exception, including the one from accept() when stop()
     * closes the socket, is swallowed. The loop then rechecks isClosed.
     */
    private void receivePrints() {
        while (!printPort.isClosed()) {
            try (Socket s = printPort.accept(); InputStream in = s.getInputStream()) {
                printed.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                // closed
            }
        }
    }

    @Test
    @Order(1)
    void theHeaderShowsNameCreditAndQuotaAndTheGridPagesAndOpensSubmenus() throws Exception {
        // The top menu's header shows the logged-in user's name and credit; the menu grid has more
        // than one page, and "More" opens a submenu.
        login("1234", "Alice Novak");
        assertNotNull(root.find(Language.LBL_CREDIT + " 25.50"));
        assertNull(root.find("Register card"), "second page hidden");
        assertTrue(root.press(">"));
        await(() -> null != root.find("Register card"), "second page");
        assertTrue(root.press("More"));
        await(() -> null != root.find("Document box"), "submenu");
        assertNull(root.find("My jobs"));
        // The header's left edge at x 30 is the submenu's back control; "My jobs" only reappears
        // on the top level.
        root.tap(30, HEADER_Y);
        await(() -> null != root.find("My jobs"), "back to the top level");
        logout();
        login("2468", "Carl Dvorak");
        // For Carl the header's captions come from Language for the current GUI: exactly two, and
        // the first one holds the colour page count.
        Language.Msg[] captions = Language.getInstance().getCaptionMsg(SessionManager.getInstance().getGui());
        assertEquals(2, captions.length);
        assertTrue(captions[0].text.contains("18"), captions[0].text); // colour pages 18 of 20 first
        assertNotNull(root.find(captions[0].text));
        assertNotNull(root.find(captions[1].text));
        logout();
    }

    @Test
    @Order(2)
    void theJobListSelectsMarksDeletesDownloadsAndPrintsWithOptionsWithinTheCredit() throws Exception {
        // In the list window, the four header positions are tabs (ready, favourites, printed,
        // roaming) while nothing is selected, and actions once a row is selected.
        login("1234", "Alice Novak");
        assertTrue(root.press("My jobs"));
        await(() -> null != root.find("Poster.pdf"), "the ready jobs");
        assertTrue(root.press("Quarterly report.pdf"));
        await(() -> null != root.find(Language.LBL_SELECTED + ": 1"), "one selected");
        // One selected job costs 0.60; with both selected the cost rises to 1.10, so the other job
        // adds 0.50.
        assertNotNull(root.find(Language.LBL_COST + " 0.60"));
        root.tap(SELECT_ALL, LINE / 2);
        await(() -> null != root.find(Language.LBL_COST + " 1.10"), "both selected, their cost");
        // Marking favourites clears the selection, which brings the tabs back, so the second
        // position then opens the favourites tab.
        root.tap(THIRD, LINE / 2); // favourite
        await(() -> null != root.find(Language.TAB_JOBS_READY), "the tabs again");
        root.tap(SECOND, LINE / 2);
        await(() -> null != root.find(Language.TAB_JOBS_FAVORITE) && null != root.find("Quarterly report.pdf"),
                "the favourites");
        root.tap(THIRD, LINE / 2);
        await(() -> null != root.find("Invoice 2025-017.pdf"), "the printed jobs");
        row(1);
        await(() -> null != root.find(Language.LBL_SELECTED + ": 1"), "printed job selected");
        // With a printed job selected, the fourth position deletes it after the yes/no
        // confirmation.
        root.tap(FOURTH, LINE / 2); // delete
        await(() -> null != root.find(Language.BTN_YES), "delete asks");
        assertTrue(root.press(Language.BTN_YES));
        await(() -> null == root.find("Invoice 2025-017.pdf"), "deleted");
        root.tap(FOURTH, LINE / 2);
        await(() -> null != root.find("Slides from office B.pptx"), "the roaming jobs");
        row(1);
        await(() -> null != root.find(Language.LBL_SELECTED + ": 1"), "roaming job selected");
        root.tap(FIRST, LINE / 2); // download
        await(() -> null != root.find(Language.TAB_JOBS_REMOTE), "downloading");
        row(1);
        await(() -> null != root.find(Language.LBL_SELECTED + ": 1"), "downloading job selected");
        // While a download runs its row can be selected again, and the second position then
        // cancels it; the tab stays on the remote jobs.
        root.tap(SECOND, LINE / 2); // cancel the download, then download again
        await(() -> null != root.find(Language.TAB_JOBS_REMOTE), "download cancelled");
        root.tap(FOURTH, LINE / 2);
        // Gives the roaming list time to reload before its first row is tapped.
        Thread.sleep(500);
        row(1);
        await(() -> null != root.find(Language.LBL_SELECTED + ": 1"), "the roaming job again");
        root.tap(FIRST, LINE / 2);
        await(() -> null != root.find(Language.TAB_JOBS_REMOTE), "downloading again");
        root.tap(FIRST, LINE / 2); // the ready tab, reloaded by a tap on it until the job has arrived
        // The tap is inside the condition, so each poll taps the ready tab again and reloads the
        // list until the downloaded job appears.
        await(() -> root.tap(FIRST, LINE / 2) && null != root.find("Slides from office B.pptx"),
                "the downloaded job is ready");
        // Remembering the count before the print lets the check read the first print received
        // after it, whatever earlier tests sent.
        int before = printed.size();
        assertTrue(root.press("Quarterly report.pdf")); // options, then print without a project
        await(() -> null != root.find(Language.LBL_SELECTED + ": 1"), "ready job selected");
        // With a ready job selected, the second position opens printing with options: project
        // choice first, then the options dialog.
        root.tap(SECOND, LINE / 2);
        await(() -> null != root.find(Language.LBL_WITHOUT_PROJECT), "the projects");
        assertTrue(root.press(Language.LBL_WITHOUT_PROJECT));
        root.tap(OK_X, OK_Y);
        // Pressing Copies may only work once the options dialog has drawn, so the press is retried
        // inside the condition.
        await(() -> null != root.find(Language.LBL_PRINT_OPTIONS) && root.press(Language.LBL_COPIES),
                "the job's options");
        await(() -> root.enterText("2"), "the copies keyboard");
        root.tap(OK_X, OK_Y);
        await(() -> printed.size() > before, "printed");
        assertTrue(printed.get(before).contains("Quarterly report.pdf") && printed.get(before).contains("COPIES=2"),
                printed.get(before));
        root.tap(50, LINE / 2); // back to the top menu
        // The credit falls from 25.50 to 24.30: two copies at 0.60 each cost 1.20.
        await(() -> null != root.find(Language.LBL_CREDIT + " 24.30"), "the credit less the cost of both copies");
        logout();
        login("5678", "Bob Svoboda"); // credit 3.20 < 3.40
        assertTrue(root.press("My jobs"));
        await(() -> null != root.find("Thesis draft.docx"), "Bob's job");
        row(1);
        await(() -> null != root.find(Language.LBL_COST + " 3.40"), "its cost");
        // tap returns false here because the print button is disabled, so an enabled button would
        // fail the test.
        assertFalse(root.tap(FIRST, LINE / 2), "print disabled by the credit");
        // Two back taps: the first leaves the job selection, the second leaves the list for the
        // top menu.
        root.tap(50, LINE / 2);
        root.tap(50, LINE / 2);
        await(() -> null != root.find("My jobs"), "the top menu");
        logout();
    }

    @Test
    @Order(3)
    void printAllReleasesTheReadyJobsWithTheProjectFoundByTheSearch() throws Exception {
        login("1234", "Alice Novak");
        // The top menu shows the ready jobs' count and total cost as plain labels.
        assertNotNull(root.find("2"), "the ready jobs' count");
        assertNotNull(root.find("0.80"), "their cost");
        int before = printed.size();
        assertTrue(root.press("Print all"));
        await(() -> null != root.find(Language.LBL_WITHOUT_PROJECT) && null != root.find("Research"), "the projects");
        // Typing "mark" filters the project list so that "Marketing events" stays and "Research"
        // disappears.
        assertTrue(root.press(Language.MSG_ENTER_QUERY));
        await(() -> root.enterText("mark"), "the search keyboard");
        await(() -> null != root.find("Marketing events") && null == root.find("Research"), "the projects found");
        assertTrue(root.press("Marketing events"));
        root.tap(OK_X, OK_Y);
        await(() -> printed.size() == before + 2, "both jobs printed");
        // The credit falls from 24.30 to 23.50, the 0.80 the top menu showed for the ready jobs.
        await(() -> null != root.find(Language.LBL_CREDIT + " 23.50"), "the credit less their cost");
        ServerJobManager jobs = ServerJobManager.getInstance();
        // Reloads Alice's jobs from the server. The loop then expects project 0 for names starting
        // with "Quarterly" and project 3 for every other job listed.
        jobs.refreshJobs("alice", 2, true);
        for (Object job : jobs.getJobs("alice", 2, true, true, null, null)) {
            ServerJob j = (ServerJob) job;
            assertEquals(j.getName().startsWith("Quarterly") ? 0 : 3, j.getProject(), j.getName());
        }
        logout();
    }

    @Test
    @Order(4)
    void creditIsRechargedByAVoucherOfTheChosenProviderAndThePriceListShown() throws Exception {
        login("1234", "Alice Novak");
        assertTrue(root.press("Recharge credit"));
        await(() -> null != root.find("Shop card"), "the payment providers");
        assertTrue(root.press("Voucher"));
        await(() -> null != root.find(Language.LBL_CODE), "the voucher code");
        // The voucher dialog's header has a price-list button at x 650; x 750 then leaves the
        // price list for the code field again.
        root.tap(650, LINE / 2);
        await(() -> null != root.find(Language.LBL_PRINT), "the price list");
        assertNotNull(root.find("0.25"), "the colour print price");
        root.tap(750, LINE / 2);
        assertTrue(root.press(Language.LBL_CODE));
        await(() -> root.enterText("NOVOUCHER"), "the code keyboard");
        root.tap(OK_X, OK_Y);
        await(() -> null != root.find("Voucher code NOVOUCHER is not valid"), "the server's refusal");
        // A refused voucher returns to the top menu, so pressing "Recharge credit" succeeds only
        // once the refusal is gone; the press is retried until then.
        await(() -> root.press("Recharge credit"), "the top menu");
        await(() -> null != root.find("Voucher") && root.press("Voucher"), "the payment providers again");
        await(() -> null != root.find(Language.LBL_CODE) && root.press(Language.LBL_CODE), "the voucher code");
        await(() -> root.enterText("VOUCHER10"), "the code keyboard");
        root.tap(OK_X, OK_Y);
        await(() -> null != root.find(Language.MSG_CREDIT_RECHARGED), "recharged");
        // The valid voucher raises the credit from 23.50 to 33.50, adding 10.00.
        await(() -> null != root.find(Language.LBL_CREDIT + " 33.50"), "the new credit");
        logout();
    }

    @Test
    @Order(5)
    void theProfileDialogIsSubmittedAndTheServersRefusalShown() throws Exception {
        login("1234", "Alice Novak");
        assertTrue(root.press("Edit profile"));
        await(() -> null != root.find("Full name") && root.press("E-mail"), "the profile dialog");
        await(() -> root.enterText("alice.example.test"), "the e-mail keyboard");
        root.tap(OK_X, OK_Y);
        // The server checks the e-mail and its refusal text, which names the rejected value, is
        // shown on the panel.
        await(() -> null != root.find("The e-mail address alice.example.test is not valid"), "the server's refusal");
        await(() -> root.press("Edit profile"), "the top menu");
        await(() -> null != root.find("E-mail") && root.press("Full name"), "the profile dialog again");
        await(() -> root.enterText("Alice Novakova"), "the name keyboard");
        assertTrue(root.press("Notify me by e-mail"));
        // The position one row above OK switches the profile dialog to its next page, where the
        // department field lives.
        root.tap(OK_X, 4 * LINE + LINE / 2); // the next page
        await(() -> root.press("Department"), "the dataset field");
        await(() -> root.press("Support"), "the dataset");
        // "2/2" is the page indicator, so the picked value is shown on the profile's second page.
        await(() -> null != root.find("Support") && null != root.find("2/2"), "the value picked");
        root.tap(OK_X, OK_Y);
        await(() -> root.press("Edit profile"), "the top menu");
        // Opening the profile again shows the stored values, read back from the server rather than
        // from the dialog's last input.
        await(() -> null != root.find("Alice Novakova"), "the name stored");
        root.tap(OK_X, 4 * LINE + LINE / 2);
        await(() -> null != root.find("Support"), "the department stored, shown by its name");
        root.tap(50, LINE / 2);
        logout();
    }

    @Test
    @Order(6)
    void aCardSwipedForRegistrationIsAssignedToTheUserOnceOnly() throws Exception {
        login("1234", "Alice Novakova"); // the name from her profile
        assertTrue(root.press(">"));
        await(() -> root.press("Register card"), "the second page");
        await(() -> null != root.find(Language.MSG_IDC_REGISTRATION), "swipe a card");
        UsbHost usb = (UsbHost) UsbHostManager.getUsbServices();
        Thread.sleep(2000); // a card swiped in the session's first 2 s is ignored
        // swipe is retried by await until the reader reports the card as read.
        await(() -> usb.swipe("C0FFEE01"), "the card read");
        await(() -> null != root.find(Language.MSG_IDCREG_OK), "registered");
        await(() -> root.press(">"), "the top menu");
        await(() -> root.press("Register card"), "the second page");
        await(() -> null != root.find(Language.MSG_IDC_REGISTRATION), "swipe a card");
        await(() -> usb.swipe("C0FFEE01"), "the card read again");
        // Registering the same card a second time must fail, since it is already assigned to
        // Alice.
        await(() -> null != root.find(Language.MSG_IDCREG_FAILED), "a card already assigned is refused");
        await(() -> null == root.find(Language.MSG_IDCREG_FAILED), "the message closes");
        logout();
        // The swipe is retried only once the login screen's OK key is shown, so the card is read
        // by the login screen rather than the session just ended.
        await(() -> null != root.find("OK") && usb.swipe("C0FFEE01"), "the login screen reads the card");
        await(() -> GuiState.is(80) && null != root.find("My jobs"), "the card logs the user in");
        logout();
    }

    @Test
    @Order(7)
    void aProblemReportTypedOnTheKeyboardReachesTheServer() throws Exception {
        login("5678", "Bob Svoboda");
        assertTrue(root.press("Report a problem"));
        await(() -> root.enterText("Paper jam in tray 2"), "the report keyboard");
        await(() -> root.press(Language.BTN_REPORT), "the report confirmed");
        boolean found = false;
        // Polls up to 50 times at 100 ms, about 5 s, for a problem list entry with this exact
        // description that Bob reported.
        for (int i = 0; i < 50 && !found; i++) {
            for (ProblemList.Problem p : ProblemList.getInstance().getProblems(true))
                found |= "Paper jam in tray 2".equals(p.description) && "bob".equals(p.reportedBy);
            Thread.sleep(100);
        }
        assertTrue(found, "the server's service messages hold the report");
        logout();
    }

    @Test
    @Order(8)
    void theDevicesFunctionsOpenWithTheSessionsRightsAndCountAndStopItsCopies() throws Exception {
        login("1234", "Alice Novakova");
        assertTrue(root.press("Copy"));
        await(() -> null != root.find("Research") && root.press("Research"), "the projects");
        root.tap(OK_X, OK_Y);
        // The copier only comes to the front after the project is confirmed; pausing the Xlet then
        // stands for the device taking over the panel.
        await(() -> null != XletUtils.getFront() && "COPY".equals(XletUtils.getFront().getName()), "the copier in front");
        main.pauseXlet();
        // The copy runs under project 2, the id of "Research" chosen above.
        assertEquals(2, ProjectList.getSelectedId(), "the copy's project");
        assertTrue(ExternalAuthManager.permits(new CopyPermission()), "colour copies allowed");
        Counter global = CounterManager.getInstance().getGlobal();
        int copies = global.copy.getTotal(), prints = global.print.getTotal();
        // count returns the number of pages made. The counters below are read against totals taken
        // just before it, since earlier tests and other Xlets may have counted pages already.
        assertEquals(3, DetectionSystem.count(new DetectionCopyEvent(ColorModeName.CHARGE_FULL_COLOR, null, 5), 3));
        // each Xlet this test JVM started hears the device's pages: its listener stays with the device
        int perPage = (global.copy.getTotal() - copies) / 3;
        assertTrue(perPage >= 1 && global.copy.getTotal() == copies + 3 * perPage, "3 copies counted");
        assertEquals(3 * perPage, SessionManager.getInstance().getGui().getCurrentCount().copy.getColor());
        assertTrue(ExternalAuthManager.permitsPrint("alice"), "a print job of the device is let through");
        // A device print of 2 black pages adds 2 times perPage to the global print total, counted
        // like the copies.
        assertEquals(2, DetectionSystem.count(new DetectionPrinterEvent(ColorModeName.CHARGE_BLACK, null, 5), 2));
        assertEquals(prints + 2 * perPage, global.print.getTotal());
        // Restarting the Xlet stands for the return from the copier; the menu and an idle printer
        // must come back before logout.
        main.startXlet(); // back from the copier
        await(() -> GuiState.is(80) && null != root.find("My jobs"), "the top menu again");
        await(() -> MfpState.getInstance().isPrintIdle(), "the copier idle");
        logout();
        login("2468", "Carl Dvorak"); // no colour copies; 40 of 100 pages used
        assertTrue(root.press("Copy"));
        await(() -> null != XletUtils.getFront() && "COPY".equals(XletUtils.getFront().getName()), "the copier");
        main.pauseXlet();
        assertFalse(ExternalAuthManager.permits(new CopyPermission()), "colour copies refused");
        assertTrue(ExternalAuthManager.permits(new CopyPermission("MONOCHRO_COPY")));
        // Asks for 80 black pages. Because of the quota, the count must stop early, but the
        // assertion only bounds it between 1 and 79 rather than expecting exactly 60.
        int made = DetectionSystem.count(new DetectionCopyEvent(ColorModeName.CHARGE_BLACK, null, 5), 80);
        assertTrue(made > 0 && made < 80, "the copy stopped at the quota (60 pages left): " + made);
        main.startXlet();
        await(() -> GuiState.is(80) && null != root.find("My jobs"), "the top menu again");
        await(() -> MfpState.getInstance().isPrintIdle(), "the copier idle");
        logout();
    }

    @Test
    @Order(9)
    void theRunningApplicationsAreListedAndOneBroughtToTheFront() throws Exception {
        login("1234", "Alice Novakova");
        assertTrue(root.press(">"));
        await(() -> root.press("More"), "the second page");
        await(() -> root.press("Applications"), "the submenu");
        // The running applications list this Xlet and "scanapp", the one named by the dsdk.xlets
        // property set in start().
        await(() -> null != root.find("xlet") && root.press("scanapp"), "the running applications");
        await(() -> null != XletUtils.getFront() && "scanapp".equals(XletUtils.getFront().getProductId()),
                "the application in front");
        root.tap(50, LINE / 2);
        await(() -> root.press(">"), "the top menu");
        await(() -> root.press("More"), "the second page");
        await(() -> root.press("Unlock"), "the submenu");
        await(() -> root.press(Language.LBL_WITHOUT_PROJECT), "the projects");
        // Unlock with no project hands the device's functions to the session. The pause and
        // restart below then bring back the top menu.
        root.tap(OK_X, OK_Y);
        // unlocked: the device's functions are allowed to the session (no application of its own to show)
        await(() -> GuiState.is(100) && ExternalAuthManager.permits(new CopyPermission()), "the device unlocked");
        main.pauseXlet();
        main.startXlet();
        await(() -> GuiState.is(80) && root.press(">"), "the top menu again");
        await(() -> root.press("More"), "the second page");
        await(() -> root.press("Scanner app"), "the submenu");
        await(() -> "scanapp".equals(XletUtils.getFront().getProductId()), "the application in front");
        main.pauseXlet();
        main.startXlet();
        logout();
    }

    /** Taps a row of a list window (1 = the first). */
    void row(int n) {
        assertTrue(root.tap(ROW_X, n * LINE + LINE / 2), "row " + n);
    }

    /**
     * Waits for the idle login screen with its keypad, presses one key per PIN digit, then OK. The
     * login counts as done only when the given name appears, so a wrong PIN or name fails after
     * the wait.
     */
    void login(String pin, String name) throws InterruptedException {
        await(() -> GuiState.is(GuiState.IDLE) && null != root.find("OK") && null != root.find("1"), "login screen");
        for (char digit : pin.toCharArray()) {
            assertTrue(root.press(String.valueOf(digit)), "key " + digit);
        }
        assertTrue(root.press("OK"));
        await(() -> GuiState.is(80) && null != root.find(name), "the top menu of " + name);
    }

    /**
     * Requires the top menu's first page, since "My jobs" must be visible; callers must first go
     * back from any list, dialog or submenu.
     */
    void logout() throws InterruptedException {
        await(() -> GuiState.is(80) && null != root.find("My jobs"), "the top menu");
        root.tap(LOGOUT_X, HEADER_Y);
        // the next user may log in once the printer has finished the jobs released
        await(() -> GuiState.is(GuiState.IDLE) && MfpState.getInstance().isPrintIdle(), "logged out");
    }

    /**
     * Checks at once, then up to 75 more times, 200 ms apart. Conditions that press or tap
     * therefore repeat their action on every check until it succeeds. When time runs out, the
     * assertion fails with the given description.
     */
    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 75 && !met; i++) { // 15 s
            Thread.sleep(200);
            met = condition.getAsBoolean();
        }
        assertTrue(met, what);
    }
}
