/*
 * Round-trips a JSON header and body through CiphV2 records under each key id and checks that a
 * changed byte is rejected, then round-trips a 32-byte block through Ciph's block cipher.
 */
package cz.obranix.embedded.core.cipher;

import static org.junit.jupiter.api.Assertions.*;

import cz.obranix.embedded.core.TestDevice;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CiphV2Test {
    /**
     * Installs the test device once, before both tests.
     */
    @BeforeAll
    static void setUp() {
        TestDevice.install();
    }

    @Test
    void recordRoundTripsUnderCommonAndDeviceKeyAndDetectsTampering() {
        CiphV2.setInstance(new CiphV2());
        CiphV2 ciph = CiphV2.getInstance();
        byte[] hdr = "{\"h\":1}".getBytes(StandardCharsets.UTF_8);
        byte[] body = "{\"b\":\"text\"}".getBytes(StandardCharsets.UTF_8);
        // Runs once for each key id from KEY_COMMON to KEY_DEVICE inclusive.
        for (byte key = CiphV2.KEY_COMMON; key <= CiphV2.KEY_DEVICE; key++) {
            byte[] rec = ciph.encrypt(hdr, body, key, CiphV2.IV_RAND);
            CiphRecord back = ciph.decript(rec, true);
            assertNotNull(back);
            assertEquals("text", back.getBodyAsJson().getString("b"));
            assertEquals(1, back.getHeaderAsJson().getInt("h"));

            // Flipping the lowest bit of the byte 20 from the end must make decript return null
            // rather than throw.
            rec[rec.length - 20] ^= 1;
            assertNull(ciph.decript(rec, true));
        }
    }

    @Test
    void udpBlockCipherRoundTrips() {
        Ciph ciph = new Ciph();
        // The cipher is plugged before it is used.
        ciph.plug();
        byte[] plain = new byte[32];
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) i;
        // The same second argument, 2, is given to decrypt below, and the ciphertext must differ
        // from the counting bytes 0 to 31.
        byte[] enc = ciph.encrypt(plain, 2);
        assertFalse(java.util.Arrays.equals(plain, enc));
        assertArrayEquals(plain, ciph.decrypt(enc, 2));
    }
}
