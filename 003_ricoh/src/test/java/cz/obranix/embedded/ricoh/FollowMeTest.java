package cz.obranix.embedded.ricoh;

import static org.junit.jupiter.api.Assertions.*;

import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.cipher.CiphV2;
import cz.obranix.embedded.core.devicelink.DeviceLink;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.spooler.LocalJob;
import cz.obranix.embedded.core.spooler.LocalJobManager;
import cz.obranix.embedded.core.spooler.Spooler;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import jp.co.ricoh.dsdk.panel.Frame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.server.StandinServer;

/**
 * Local follow-me (server flags 0x10000 and 0x200000) as far as one host shows it: the test is the other terminal
 * of the site, asking over the device link (TCP 10030) for a user's job to be printed at its own print port.
 * The search by UDP broadcast runs between two terminals in network namespaces (README).
 */
class FollowMeTest {
    @Test
    void aFollowJobIsPrintedToThePrintPortOfTheTerminalThatAsks() throws Exception {
        Path home = Files.createTempDirectory("xlet-home");
        try (StandinServer server = PrintJobs.server(home, 0x210000); PrintJobs.PrintPort peer = new PrintJobs.PrintPort(0)) {
            Frame root = new Frame();
            Main main = MainTest.startXlet(root, home);
            try {
                PrintJobs.await(() -> GuiState.is(GuiState.IDLE) && null != root.find("OK"), 20000, "the login screen");
                byte[] job = PrintJobs.pjl("alice", "Follow me.pdf", "");
                PrintJobs.send(Spooler.RAW_FOLLOW_PORT, job);
                PrintJobs.await(() -> !follow("alice").isEmpty(), 15000, "the follow job in the spool");
                // JOBS_PRINT as DeviceLink sends it: length, a CiphV2 record (key 2) of the header (type, flags,
                // message ID, authData) and the JSON data naming the jobs and the raw port to print to
                LocalJob spooled = (LocalJob) follow("alice").get(0);
                JSONObject data = new JSONObject().put("user", "alice").put("viewId", 4).put("rawPort", peer.port())
                        .put("jobIds", new JSONArray().put(spooled.getId()));
                byte[] header = new byte[22];
                new Random().nextBytes(header);
                Utils.writeInt(DeviceLink.TYPE_JOBS_PRINT, header, 0);
                Utils.writeInt(0, header, 4);
                byte[] record = CiphV2.getInstance().encrypt(header, data.toString().getBytes(StandardCharsets.UTF_8), (byte) 2);
                try (Socket s = new Socket(InetAddress.getLoopbackAddress(), DeviceLink.LISTEN_PORT)) {
                    OutputStream os = s.getOutputStream();
                    Utils.writeInt(os, record.length);
                    os.write(record);
                }
                assertArrayEquals(job, peer.next(15000));
                PrintJobs.await(() -> spooled.isPrinted() && follow("alice").contains(spooled), 5000,
                        "the job kept in the spool as printed");
            } finally {
                main.destroyXlet(true);
            }
        }
    }

    /** The user's jobs on the follow queue, as the device link offers them to other terminals. */
    private static List follow(String owner) {
        return LocalJobManager.getInstance().getJobs(owner, 4, true, true, null, null);
    }
}
