/*
 * Feeds UdpSrvCommand.storeConfigV2 hand-built SET_CONFIG_V2 payloads and checks which changes
 * reach Properties. It covers the admin PIN format, proving a set password before any change, and
 * how login flags map onto configFlags.
 */
package cz.obranix.embedded.core.net.serverlink;

import static org.junit.jupiter.api.Assertions.*;

import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.TestDevice;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigV2ValidationTest {
    private final UdpSrvCommand cmd = new UdpSrvCommand();
    private final Properties props = new Properties() {};

    @BeforeEach
    void setUp() throws Exception {
        TestDevice.install();
        props.serverName = "server";
    }

    /** SET_CONFIG_V2 data: server address kept, login flags, admin PIN, current and new password (null: keep). */
    private boolean store(int flags, String pin, String current, String next) throws Exception {
        // Layout: flags at 21 (short), PIN length at 27 with up to 16 bytes from 28, current
        // password length at 44 with bytes from 45, and new password length at 61 with bytes from
        // 62. 62 + 16 = 78 sizes the buffer.
        ByteBuffer b = ByteBuffer.allocate(78).order(ByteOrder.LITTLE_ENDIAN).putInt(17, -1).putShort(21, (short) flags);
        // A length byte of -1 marks an absent value.
        b.put(27, (byte) (null == pin ? -1 : pin.length()));
        if (null != pin)
            b.put(28, pin.getBytes(StandardCharsets.US_ASCII));
        b.put(44, (byte) current.length()).put(45, current.getBytes(StandardCharsets.US_ASCII));
        b.put(61, (byte) (null == next ? -1 : next.length()));
        if (null != next)
            b.put(62, next.getBytes(StandardCharsets.US_ASCII));
        cmd.command = new UdpSrvPacket();
        cmd.command.remoteAddr = InetAddress.getLoopbackAddress();
        cmd.command.data = b.array();
        return cmd.storeConfigV2(props);
    }

    @Test
    void theAdminPinMustBeFourToSixteenDigits() throws Exception {
        assertFalse(store(-1, "123", "", null));
        assertFalse(store(-1, "12a4", "", null));
        assertTrue(store(-1, "1234", "", null));
        assertEquals("1234", props.adminPin);
        assertEquals("server", props.serverName);
    }

    @Test
    void aSetPasswordMustBeProvedBeforeAnythingChanges() throws Exception {
        // With no password set yet, an empty current password is accepted and "secret" becomes the
        // password.
        assertTrue(store(-1, null, "", "secret"));
        assertFalse(store(-1, "5678", "wrong!", null));
        // A prefix of the password is refused as well.
        assertFalse(store(-1, "5678", "secre", null));
        assertTrue(store(-1, "5678", "secret", ""));
        assertEquals("5678", props.adminPin);
        assertEquals(0, props.configPassword.length);
    }

    @Test
    void loginFlagsMapToTheConfigFlagsAndAllOnesKeepsThem() throws Exception {
        props.configFlags = 0x20 | 0x8;
        assertTrue(store(0x40 | 0x100, null, "", null));
        // 0x20 was cleared and 0x8 kept, so only some configFlags bits follow the login flags.
        assertEquals(0x40 | 0x8 | 0x1000000, props.configFlags);
        // A flags short of -1 (0xFFFF) leaves configFlags unchanged.
        assertTrue(store(-1, null, "", null));
        assertEquals(0x40 | 0x8 | 0x1000000, props.configFlags);
    }
}
