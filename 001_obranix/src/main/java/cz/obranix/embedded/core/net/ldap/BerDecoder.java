package cz.obranix.embedded.core.net.ldap;

import java.io.IOException;

/**
 * Minimal BER decoder for LDAP messages. Reads elements one after another from a byte range;
 * malformed or truncated input raises an IOException.
 */
public class BerDecoder {

    private final byte[] buf;
    private final int end;
    private int pos;

    public BerDecoder(byte[] buf, int offset, int len) {
        this.buf = buf;
        this.pos = offset;
        this.end = offset + len;
    }

    /**
     * Reads the header of a SEQUENCE (tag 0x30). Its content length is stored in rlen[0] when
     * rlen is not null.
     * @return the tag read
     */
    public int parseSeq(int[] rlen) throws IOException {
        int tag = parseByte();
        if (tag != 0x30) {
            throw new IOException("Encountered ASN.1 tag 0x" + Integer.toHexString(tag)
                    + " (expected SEQUENCE 0x30)");
        }
        int len = parseLength();
        if (null != rlen) {
            rlen[0] = len;
        }
        return tag;
    }

    /** Reads an INTEGER (tag 0x02). */
    public int parseInt() throws IOException {
        return parseIntWithTag(0x02);
    }

    /** Reads an ENUMERATED (tag 0x0A). */
    public int parseEnumeration() throws IOException {
        return parseIntWithTag(0x0A);
    }

    /** Reads the next raw byte, e.g. a tag. */
    public int parseByte() throws IOException {
        if (pos >= end) {
            throw new IOException("Insufficient data");
        }
        return buf[pos++] & 0xff;
    }

    /**
     * Reads a definite length in short or long form and checks that that many bytes follow.
     */
    public int parseLength() throws IOException {
        int len = parseByte();
        if ((len & 0x80) != 0) {
            int lenLen = len & 0x7f;
            if (lenLen == 0) {
                throw new IOException("Indefinite length not supported");
            }
            if (lenLen > 4) {
                throw new IOException("Encoding too long");
            }
            len = 0;
            for (int i = 0; i < lenLen; i++) {
                len = (len << 8) | parseByte();
            }
            if (len < 0) {
                throw new IOException("Invalid length");
            }
        }
        if (len > end - pos) {
            throw new IOException("Insufficient data");
        }
        return len;
    }

    private int parseIntWithTag(int expectedTag) throws IOException {
        int tag = parseByte();
        if (tag != expectedTag) {
            throw new IOException("Encountered ASN.1 tag 0x" + Integer.toHexString(tag)
                    + " (expected tag 0x" + Integer.toHexString(expectedTag) + ")");
        }
        int len = parseLength();
        if (len < 1 || len > 4) {
            throw new IOException("INTEGER length " + len + " not supported");
        }
        // Sign-extend from the first byte
        int value = buf[pos++];
        for (int i = 1; i < len; i++) {
            value = (value << 8) | (buf[pos++] & 0xff);
        }
        return value;
    }
}
