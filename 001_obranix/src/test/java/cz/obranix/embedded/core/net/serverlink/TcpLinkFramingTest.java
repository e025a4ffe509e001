/*
 * Checks TcpLink's per-session packet framing through one TcpLinkWorkItem of a running TcpLink. It
 * covers encrypt/decrypt round trips, issuing a session id and refusing commands that lack one. It
 * also rejects packets with another sid, a swapped pid, a flipped bit, a short frame or an
 * oversized length prefix.
 */
package cz.obranix.embedded.core.net.serverlink;

import static org.junit.jupiter.api.Assertions.*;

import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.TestDevice;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.cipher.Ciph;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TcpLinkFramingTest {
    private final TcpLink server = new TcpLink();
    private TcpLink.TcpLinkWorkItem link;

    @BeforeEach
    void setUp() {
        TestDevice.install();
        Ciph.setInstance(new Ciph());
        Ciph.getInstance().setCiphKey(Ciph.KID_TCP_DATA, new byte[16]); // no configuration password
        PropManager.setInstance(new PropManager() {
            {
                properties = new Properties() {};
            }
        });
        TcpLink.LISTEN_PORT = 0; // a work item needs the link's queue; any free port
        server.start();
        link = server.new TcpLinkWorkItem(new Socket());
        link.sessionId = "S1";
    }

    @AfterEach
    void tearDown() {
        server.stop();
        // LISTEN_PORT is static, so the port changed in setUp is put back for other tests.
        TcpLink.LISTEN_PORT = 11108;
    }

    private static JSONObject packet(String pid, String sid) {
        return new JSONObject().put("opcode", 0x13).put("pid", pid).put("sid", sid).put("value", "v");
    }

    @Test
    void theValueTravelsUnderTheSessionAndPidOfItsPacket() throws Exception {
        JSONObject back = link.decrypt(link.encrypt(packet("7", "S1")));

        assertEquals("v", back.get("value"));
        assertEquals("S1", back.get("sid"));
        assertEquals("7", back.get("pid"));
    }

    @Test
    void aSessionIdIsIssuedAndCommandsThatNeedItAreRefusedWithoutIt() throws Exception {
        JSONObject resp = new JSONObject();
        link.processPacket(new JSONObject().put("opcode", 0x10).put("pid", "1"), resp);
        assertEquals(String.valueOf(0x01020000), resp.get("param"));
        // 18 bytes in base64 take 18 / 3 * 4 = 24 characters, with no padding.
        assertEquals(24, resp.getString("value").length()); // 18 random bytes, base64

        resp = new JSONObject().put("opcode", 0);
        // The second packet carries no sid; processPacket still returns true but answers with
        // opcode 1, the refusal.
        assertTrue(link.processPacket(new JSONObject().put("opcode", 0x13).put("pid", "2"), resp));
        assertEquals(1, resp.getInt("opcode"));
    }

    @Test
    void packetsOfAnotherSessionWithAForeignPidDamagedOrOfWrongSizeAreRefused() throws Exception {
        assertThrows(MyqException.class, () -> link.decrypt(link.encrypt(packet("7", "S2"))));

        byte[] frame = link.encrypt(packet("7", "S1"));
        // hdrDecrypt with 48 opens the outer JSON. Its pid is changed to 8 and sealed again, so
        // the header no longer carries the packet's pid 7.
        JSONObject outer = new JSONObject(new String(Ciph.getInstance().hdrDecrypt(frame, 48), StandardCharsets.UTF_8));
        byte[] foreignPid = Ciph.getInstance().hdrEncrypt(outer.put("pid", "8").toString().getBytes(StandardCharsets.UTF_8), 48);
        assertThrows(MyqException.class, () -> link.decrypt(foreignPid));

        // The bit is flipped only after foreignPid was built from the intact frame.
        frame[20] ^= 1;
        assertThrows(MyqException.class, () -> link.decrypt(frame));
        // A bare 16-byte array is refused as well.
        assertThrows(MyqException.class, () -> link.decrypt(new byte[16]));

        byte[] len = new byte[4];
        Utils.writeInt(10001, len, 0);
        // The stream holds only a length prefix of 10001, so receive must fail with IOException
        // for it.
        link.input = new ByteArrayInputStream(len);
        assertThrows(IOException.class, () -> link.receive());
    }
}
