/*
 * Writes a small PostScript job through Ciph's encrypting stream into memory, then reads it back
 * through a second Ciph's decrypting stream and expects the same bytes.
 */
package cz.obranix.embedded.core.cipher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CiphStreamTest {
    @Test
    void anEncryptedSpoolJobReadsBackAsItWasWritten() throws Exception {
        byte[] job = "%!PS-Adobe-3.0\nshowpage\n".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // Closing the stream before the bytes are taken lets it write out any data it still holds.
        try (OutputStream os = new Ciph().getEncStream(stored, null)) {
            os.write(job);
        }
        assertArrayEquals(job, new Ciph().getDecStream(new ByteArrayInputStream(stored.toByteArray()), null).readAllBytes());
    }
}
