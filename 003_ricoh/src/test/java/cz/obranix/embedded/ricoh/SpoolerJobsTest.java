package cz.obranix.embedded.ricoh;

import static org.junit.jupiter.api.Assertions.*;

import cz.obranix.embedded.core.device.HddStorageSpool;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.net.serverlink.PrinterLink;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionManager;
import cz.obranix.embedded.core.session.job.PrintJob;
import cz.obranix.embedded.core.spooler.JobSender;
import cz.obranix.embedded.core.spooler.LocalJob;
import cz.obranix.embedded.core.spooler.LocalJobManager;
import cz.obranix.embedded.core.spooler.Spooler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.ricoh.dsdk.panel.Frame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import standin.server.PrintPush;
import standin.server.StandinServer;

/** The local spooler of a running terminal (server flag 0x10000), the device's print port on loopback. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpoolerJobsTest {
    private Path home;
    private StandinServer server;
    private PrintJobs.PrintPort printer;
    /**
     * Replaced with a new frame when the last test restarts the terminal.
     */
    private Frame root = new Frame();
    /**
     * Reassigned on restart; stop destroys whichever instance is current.
     */
    private Main main;
    /** The threads before the terminal started. */
    private Set<Thread> before;

    @BeforeAll
    void start() throws Exception {
        home = Files.createTempDirectory("xlet-home");
        // PrintJobs.server writes data.json and properties.json into home, which must be done
        // before the Xlet starts.
        server = PrintJobs.server(home, 0x10000);
        // Listens on the port JobSender prints to, so every printed job lands in this queue.
        printer = new PrintJobs.PrintPort(JobSender.RAW_PORT);
        // The snapshot comes after the print port's thread starts but before the Xlet, so the
        // restart waits only for threads the terminal started.
        before = Thread.getAllStackTraces().keySet();
        main = MainTest.startXlet(root, home);
    }

    @AfterAll
    void stop() throws Exception {
        // finally closes the printer and server even when destroying the Xlet throws.
        try {
            main.destroyXlet(true);
        } finally {
            printer.close();
            server.close();
        }
    }

    @Test
    @Order(1)
    void jobsOnTheRawPortsAndByLpdAreSpooledForTheirOwners() throws Exception {
        // RENDERMODE=COLOR in the PJL header is what marks this job as colour below.
        byte[] budget = PrintJobs.pjl("alice", "Budget.xlsx", "@PJL SET RENDERMODE=COLOR\r\n");
        byte[] letter = PrintJobs.ps("bob", "Letter.doc");
        byte[] lpd = PrintJobs.ps("nobody", "Untitled");
        // The port a job arrives on sets its queue: hold for Budget, delegate for Letter.
        PrintJobs.send(Spooler.RAW_HOLD_PORT, budget);
        PrintJobs.send(Spooler.RAW_DELEGATE_PORT, letter);
        // the LPD control file names owner and job over the comments of the data
        PrintJobs.lpd(Spooler.LPR_PORT, "hold", "alice", "LPD job.txt", lpd);
        // Alice expects two jobs (the raw Budget and the LPD job) and Bob one.
        PrintJobs.await(() -> 2 == jobs("alice").size() && 1 == jobs("bob").size(), 15000, "the jobs in the spool");
        LocalJob job = job("alice", "Budget.xlsx");
        assertTrue(job.isOnHoldQueue() && job.isColor());
        // The spool keeps each job's bytes unchanged, PJL header included.
        assertArrayEquals(budget, job.getDataStream().readAllBytes());
        job = job("bob", "Letter.doc");
        assertTrue(job.isOnDelegateQueue());
        assertArrayEquals(letter, job.getDataStream().readAllBytes());
        assertArrayEquals(lpd, job("alice", "LPD job.txt").getDataStream().readAllBytes());
    }

    @Test
    @Order(2)
    void jobsOnTheDirectPortArePrintedAtOnceForTheirOwnersOneAfterAnother() throws Exception {
        // nobody at the panel: each owner is logged in by the server (login type 6) and the job printed; the server
        // finishes that session once the printer is idle again, so the next owner's job follows
        for (String owner : new String[] {"bob", "alice", "bob"}) {
            byte[] direct = PrintJobs.pjl(owner, "Direct.pdf", "");
            PrintJobs.send(Spooler.RAW_DIRECT_PORT, direct);
            // Each job gets up to 40 seconds, since it can only print after the previous owner's
            // session has ended.
            assertArrayEquals(direct, printer.next(40000), owner);
        }
    }

    @Test
    @Order(3)
    void aPrintStreamPushedByTheServerIsInflatedToThePrintPort() throws Exception {
        byte[] pushed = PrintJobs.ps("server", "Pushed");
        // The bytes pushed to the printer link port must reach the print port identical to what
        // was sent.
        PrintPush.push(Map.of("port", String.valueOf(PrinterLink.LISTEN_PORT), "tls", ""), pushed);
        assertArrayEquals(pushed, printer.next(10000));
    }

    @Test
    @Order(4)
    void heldJobsAreListedAfterLoginPrintedWhenReleasedAndDeleted() throws Exception {
        byte[] keep = PrintJobs.pjl("alice", "Keep.pdf", "");
        PrintJobs.send(Spooler.RAW_HOLD_PORT, keep);
        PrintJobs.send(Spooler.RAW_HOLD_PORT, PrintJobs.pjl("alice", "Drop.pdf", ""));
        PrintJobs.await(() -> null != job("alice", "Keep.pdf") && null != job("alice", "Drop.pdf"), 15000,
                "the held jobs in the spool");
        // the spool outlives a restart of the terminal
        main.destroyXlet(true);
        // the stopped terminal's threads may run one more round against the modules they find; those that end
        // (the status updater among them) have ended before the next start plugs in new ones
        long end = System.currentTimeMillis() + 5000;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only threads that were not there before the first start are joined.
            if (!before.contains(t))
                t.join(Math.max(1, end - System.currentTimeMillis()));
        }
        // A new frame for the new Xlet, held in the field so the helpers and lookups use it.
        main = MainTest.startXlet(root = new Frame(), home);
        PrintJobs.await(() -> GuiState.is(GuiState.IDLE) && null != root.find("OK"), 20000, "the login screen");
        // Alice's PIN 1234 is typed key by key on the panel.
        for (String key : new String[] {"1", "2", "3", "4", "OK"}) {
            assertTrue(root.press(key), key);
        }
        PrintJobs.await(() -> null != root.find("My jobs"), 15000, "the top menu");
        Session session = SessionManager.getInstance().getGui();
        // getJobs fills the given list with the session's jobs, the held local ones among them.
        List listed = session.jobs.getJobs(null, new ArrayList());
        PrintJob print = listed(listed, "Keep.pdf");
        LocalJob drop = (LocalJob) listed(listed, "Drop.pdf");
        // Printing the kept job must send its bytes to the print port unchanged.
        session.jobs.print(List.of(print.getUid()), false);
        assertArrayEquals(keep, printer.next(15000));
        session.jobs.delete(List.of(drop.getUid()));
        // Deleting removes the spool file under the store path as well as the entry in the
        // listing.
        assertFalse(HddStorageSpool.getInstance().exists(LocalJob.STORE_PATH + "/" + drop.getFileName()));
        assertNull(listed(session.jobs.getJobs(null, new ArrayList()), "Drop.pdf"));
    }

    /**
     * Reads the spool through LocalJobManager rather than a session, so it works with nobody
     * logged in.
     */
    private static List jobs(String owner) {
        return LocalJobManager.getInstance().getJobs(owner, 0, true, true, null, null);
    }

    private static LocalJob job(String owner, String name) {
        return (LocalJob) listed(jobs(owner), name);
    }

    /**
     * Returns the first job with the name, or null; callers cast to LocalJob where they need spool
     * details.
     */
    private static PrintJob listed(List jobs, String name) {
        for (Object job : jobs) {
            if (name.equals(((PrintJob) job).getName()))
                return (PrintJob) job;
        }
        return null;
    }
}
