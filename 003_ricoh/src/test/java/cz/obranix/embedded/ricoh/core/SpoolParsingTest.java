/*
 * Sets up the static singletons the spooler needs: a silent logger, an Xlet context rooted in a
 * temporary home, plain and spool storage with the job directories, the system manager, device,
 * cipher, secure storage and job manager. Each parsing test writes raw job bytes to a new
 * LocalJob's data path, runs a parser over that file and checks the owner, name and settings it
 * filled in. A separate test saves a job info with a size past the int range and loads it back.
 */
package cz.obranix.embedded.ricoh.core;

import static org.junit.jupiter.api.Assertions.*;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.cipher.CiphV2;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.device.HddStorage;
import cz.obranix.embedded.core.device.HddStorageSecure;
import cz.obranix.embedded.core.device.HddStorageSpool;
import cz.obranix.embedded.core.spooler.LocalJob;
import cz.obranix.embedded.core.spooler.LocalJobManager;
import cz.obranix.embedded.core.spooler.PSParser;
import cz.obranix.embedded.core.spooler.Parser;
import cz.obranix.embedded.ricoh.PrintJobs;
import cz.obranix.embedded.ricoh.system.SystemManager;
import cz.obranix.embedded.ricoh.system.XletContextManager;

import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import jp.co.ricoh.dsdk.panel.Container;
import jp.co.ricoh.dsdk.xlet.XletContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** How the spooler finds a job's owner and name: the PJL parser of the Ricoh spooler, then PostScript comments. */
class SpoolParsingTest {
    @BeforeAll
    static void storage() throws Exception {
        // Keeps a logger that another test class in the same JVM already installed, and installs
        // one otherwise.
        if (null == Logger.getInstance()) Logger.setInstance(new Logger());
        Logger.setLevel(Logger.Level.OFF); // no device to log with
        String home = Files.createTempDirectory("spool").toString();
        XletContextManager.setInstance(new XletContextManager(new XletContext(new Container(),
                Map.of("jp.co.ricoh.dsdk.xlet.home", home))));
        HddStorage.setInstance(new RicohHddStorage(home));
        HddStorageSpool.setInstance(new HddStorageSpool());
        // The spool directories must exist before any job data or job info is written into them.
        HddStorageSpool.getInstance().mkDir("/spooler");
        HddStorageSpool.getInstance().mkDir(LocalJob.STORE_PATH);
        HddStorageSpool.getInstance().mkDir(LocalJob.INFO_PATH);
        // job infos are stored encrypted with the device's key; loading one reserves its size with the job manager
        SystemManager.setInstance(new SystemManager(null));
        Device.setInstance(new RicohDevice());
        CiphV2.setInstance(new CiphV2());
        HddStorageSecure.setInstance(new HddStorageSecure());
        LocalJobManager.setInstance(new LocalJobManager());
    }

    @Test
    void pjlNamesOwnerJobAndPrintSettings() throws Exception {
        // The extra PJL lines ask for colour, 3 copies and duplex, and each must come back through
        // the parsed job's getters.
        LocalJob job = parse(new RicohPjlParser(), PrintJobs.pjl("alice", "Budget.xlsx",
                "@PJL SET RENDERMODE=COLOR\r\n@PJL SET QTY=3\r\n@PJL SET DUPLEX=ON\r\n"));
        assertEquals("alice", job.getOwnerLogin());
        assertEquals("Budget.xlsx", job.getName());
        assertTrue(job.isColor());
        assertEquals(3, job.getCopies());
        assertTrue(job.isDuplex());
        // without USERNAME the owner is the USERID
        assertEquals("carol", parse(new RicohPjlParser(), PrintJobs.pjl(null, "x", "@PJL SET USERID=\"carol\"\r\n"))
                .getOwnerLogin());
    }

    @Test
    void postScriptCommentsNameOwnerAndTitleWhenThereIsNoPjl() throws Exception {
        byte[] ps = PrintJobs.ps("bob", "Report \\(final\\)");
        // Data without PJL leaves the Ricoh parser with an empty owner, so the PostScript parser
        // must read the comments instead.
        LocalJob job = parse(new RicohPjlParser(), ps);
        assertEquals("", job.getOwnerLogin());
        job = parse(new PSParser(), ps);
        assertEquals("bob", job.getOwnerLogin());
        // The backslash-escaped parentheses of the PostScript string come back unescaped in the
        // job's name.
        assertEquals("Report (final)", job.getName());
    }

    @Test
    void aStoredJobOverTwoGigabytesLoadsBackWithItsSize() throws Exception {
        LocalJob job = new LocalJob();
        // 3000000000 is above the int maximum of 2147483647, so the loaded size matches only if
        // storedSize stays a long from JSON to LocalJob.
        Utils.saveJson(job.toJson().put("storedSize", 3000000000L), LocalJob.INFO_PATH + "/" + job.getFileName());
        assertEquals(3000000000L, LocalJob.load(job.getFileName()).getStoredSize());
    }

    /**
     * The stream is closed by try-with-resources before parsing, so the parser reads the complete
     * file from the job's data path and fills the same job object.
     */
    private static LocalJob parse(Parser parser, byte[] data) throws Exception {
        LocalJob job = new LocalJob();
        try (OutputStream os = HddStorageSpool.getInstance().openWrite(job.getDataPath())) {
            os.write(data);
        }
        parser.parse(job.getDataPath(), job);
        return job;
    }
}
