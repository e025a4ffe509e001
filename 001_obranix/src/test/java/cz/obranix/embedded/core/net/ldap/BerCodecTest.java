/*
 * Checks that BerDecoder refuses malformed BER with IOException: a SEQUENCE that claims more bytes
 * than it is given, and an INTEGER read where ENUMERATED is expected.
 */
package cz.obranix.embedded.core.net.ldap;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class BerCodecTest {

    @Test
    void truncatedOrMistaggedInputIsRejected() {
        // The SEQUENCE header announces 5 content bytes, but only 2 follow.
        byte[] truncated = {0x30, 0x05, 0x02, 0x01};
        assertThrows(IOException.class, () -> new BerDecoder(truncated, 0, truncated.length).parseSeq(null));
        byte[] intNotEnum = {0x02, 0x01, 0x00};
        assertThrows(IOException.class, () -> new BerDecoder(intNotEnum, 0, 3).parseEnumeration());
    }
}
