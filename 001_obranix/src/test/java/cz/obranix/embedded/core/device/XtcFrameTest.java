package cz.obranix.embedded.core.device;

import static org.junit.jupiter.api.Assertions.*;

import cz.obranix.embedded.core.TestDevice;
import cz.obranix.embedded.core.cipher.Ciph;
import cz.obranix.embedded.core.net.UdpLogWriter;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class XtcFrameTest {
    private final UdpLogWriter log = new UdpLogWriter() {
        public String formatMsg(String msg) {
            return msg;
        }
    };
    private PaymentTerminalXtc.XtcUdpPacket pkt;

    @BeforeEach
    void setUp() {
        TestDevice.install();
        Ciph.setInstance(new Ciph());
        pkt = new PaymentTerminalXtc().new XtcUdpPacket();
    }

    @Test
    void theCrcIsCcittWithInitialOnes() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals((short) 0x29B1, Ciph.getInstance().getCrc16(check, 0, check.length));
    }

    @Test
    void aFrameIsTheTextBetweenStxAndEtxWithItsCrc() {
        pkt.opcode = PaymentTerminalXtc.XtcUdpPacket.CMD_CHARGE;
        pkt.cardId = "A1B2";
        pkt.value = "       125";
        String text = "02;A1B2;       125;";
        assertTrue(("\u0002" + text + crc(text) + "\u0003").equalsIgnoreCase(
                new String(pkt.encode(log), StandardCharsets.US_ASCII)));

        byte[] in = ("\u000201;C9;2550;500;" + crc("01;C9;2550;500;") + "\u0003").getBytes(StandardCharsets.US_ASCII);
        assertTrue(pkt.decode(in, 0, in.length, log));
        assertEquals(1, pkt.opcode);
        assertEquals("C9", pkt.cardId);
        assertEquals("2550", pkt.value);
        assertEquals("500", pkt.value2);
    }

    @Test
    void framesWithAWrongCrcOrWithoutStxEtxAreRefused() {
        byte[] badCrc = ("\u000201;C9;2550;500;" + crc("01;C9;2550;501;") + "\u0003").getBytes(StandardCharsets.US_ASCII);
        assertFalse(pkt.decode(badCrc, 0, badCrc.length, log));
        byte[] noEtx = ("\u000201;C9;2550;500;" + crc("01;C9;2550;500;") + " ").getBytes(StandardCharsets.US_ASCII);
        assertFalse(pkt.decode(noEtx, 0, noEtx.length, log));
    }

    private static String crc(String text) {
        return String.format("%04X", Ciph.getInstance().getCrc16(text.getBytes(StandardCharsets.US_ASCII), 0, text.length()) & 0xFFFF);
    }
}
