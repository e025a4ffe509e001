package cz.obranix.embedded.core.net.ldap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class BerCodecTest {

    @Test
    void integersUseMinimalTwosComplementAndRoundTrip() throws IOException {
        int[] values = {0, 127, 128, -1, -128, -129, 65535, Integer.MAX_VALUE, Integer.MIN_VALUE};
        int[] sizes = {1, 1, 2, 1, 1, 2, 3, 4, 4};
        for (int i = 0; i < values.length; i++) {
            BerEncoder ber = new BerEncoder();
            ber.encodeInt(values[i]);
            assertEquals(2 + sizes[i], ber.getDataLen(), "size of " + values[i]);
            assertEquals(values[i], new BerDecoder(ber.getBuf(), 0, ber.getDataLen()).parseInt());
        }
    }

    @Test
    void nestedSequencesGetLongFormLengths() throws IOException {
        BerEncoder ber = new BerEncoder();
        ber.beginSeq(0x30);
        ber.beginSeq(0x61);
        ber.encodeOctetString(new byte[300], 0x04);
        ber.endSeq();
        ber.endSeq();
        byte[] out = Arrays.copyOf(ber.getBuf(), ber.getDataLen());
        // 0x30 0x82 0x0134 { 0x61 0x82 0x0130 { 0x04 0x82 0x012c ... } }
        assertArrayEquals(new byte[] {0x30, (byte) 0x82, 0x01, 0x34, 0x61, (byte) 0x82, 0x01, 0x30,
                0x04, (byte) 0x82, 0x01, 0x2c}, Arrays.copyOf(out, 12));
        assertEquals(12 + 300, out.length);

        BerDecoder dec = new BerDecoder(out, 0, out.length);
        int[] len = new int[1];
        dec.parseSeq(len);
        assertEquals(0x134, len[0]);
        assertEquals(0x61, dec.parseByte());
        assertEquals(0x130, dec.parseLength());
    }

    @Test
    void truncatedOrMistaggedInputIsRejected() {
        byte[] truncated = {0x30, 0x05, 0x02, 0x01};
        assertThrows(IOException.class, () -> new BerDecoder(truncated, 0, truncated.length).parseSeq(null));
        byte[] intNotEnum = {0x02, 0x01, 0x00};
        assertThrows(IOException.class, () -> new BerDecoder(intNotEnum, 0, 3).parseEnumeration());
    }
}
