package cz.obranix.embedded.core.net.ldap;

import java.io.UnsupportedEncodingException;

/**
 * Minimal BER encoder for LDAP messages. Sequences may be nested; their definite lengths are
 * written when the sequence is closed, using the long form for lengths above 127.
 */
public class BerEncoder {

    private byte[] buf = new byte[256];
    private int curPos = 0;

    // Offsets just past the tag of every open sequence, innermost last
    private int[] seqStarts = new int[8];
    private int seqDepth = 0;

    public BerEncoder() {
    }

    /** Returns the internal buffer; only the first getDataLen() bytes are valid. */
    public byte[] getBuf() {
        return buf;
    }

    /** Number of encoded bytes in getBuf(). */
    public int getDataLen() {
        return curPos;
    }

    /** Starts a constructed element with the given tag; close it with endSeq(). */
    public void beginSeq(int tag) {
        if (seqDepth == seqStarts.length) {
            int[] grown = new int[seqStarts.length * 2];
            System.arraycopy(seqStarts, 0, grown, 0, seqDepth);
            seqStarts = grown;
        }
        ensureFree(1);
        buf[curPos++] = (byte) tag;
        seqStarts[seqDepth++] = curPos;
    }

    /** Closes the innermost open sequence, inserting its length before its contents. */
    public void endSeq() {
        if (seqDepth == 0) {
            throw new IllegalStateException("endSeq() without beginSeq()");
        }
        int start = seqStarts[--seqDepth];
        int len = curPos - start;
        int lenLen = lengthSize(len);
        ensureFree(lenLen);
        System.arraycopy(buf, start, buf, start + lenLen, len);
        curPos = start;
        writeLength(len);
        curPos += len;
    }

    /** Encodes an INTEGER (tag 0x02) in the minimal number of two's-complement bytes. */
    public void encodeInt(int value) {
        int len = 4;
        // Drop leading bytes while the top 9 bits are all zeros or all ones
        while (len > 1) {
            int top = value >> ((len - 1) * 8 - 1);
            if (top != 0 && top != -1) {
                break;
            }
            len--;
        }
        ensureFree(2 + len);
        buf[curPos++] = 0x02;
        buf[curPos++] = (byte) len;
        for (int i = len - 1; i >= 0; i--) {
            buf[curPos++] = (byte) (value >> (i * 8));
        }
    }

    /** Encodes an OCTET STRING (tag 0x04) holding s in UTF-8, or ISO-8859-1 when utf8 is false. */
    public void encodeString(String s, boolean utf8) {
        byte[] bytes;
        try {
            bytes = (null == s) ? new byte[0] : s.getBytes(utf8 ? "UTF-8" : "ISO-8859-1");
        }
        catch (UnsupportedEncodingException e) {
            // Both charsets are mandatory on every Java platform
            throw new IllegalStateException(e.toString());
        }
        encodeOctetString(bytes, 0x04);
    }

    /** Encodes the given bytes as a primitive element with the given tag. */
    public void encodeOctetString(byte[] b, int tag) {
        int len = (null == b) ? 0 : b.length;
        ensureFree(1 + lengthSize(len) + len);
        buf[curPos++] = (byte) tag;
        writeLength(len);
        if (len > 0) {
            System.arraycopy(b, 0, buf, curPos, len);
            curPos += len;
        }
    }

    private static int lengthSize(int len) {
        if (len < 0x80) {
            return 1;
        }
        int size = 1;
        for (int l = len; l != 0; l >>>= 8) {
            size++;
        }
        return size;
    }

    private void writeLength(int len) {
        int size = lengthSize(len);
        if (size == 1) {
            buf[curPos++] = (byte) len;
            return;
        }
        buf[curPos++] = (byte) (0x80 | (size - 1));
        for (int i = size - 2; i >= 0; i--) {
            buf[curPos++] = (byte) (len >> (i * 8));
        }
    }

    private void ensureFree(int n) {
        if (curPos + n > buf.length) {
            int newLen = Math.max(buf.length * 2, curPos + n);
            byte[] grown = new byte[newLen];
            System.arraycopy(buf, 0, grown, 0, curPos);
            buf = grown;
        }
    }
}
