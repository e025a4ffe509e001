package cz.obranix.embedded.core;

import cz.obranix.embedded.core.cipher.CiphRecord;
import cz.obranix.embedded.core.cipher.CiphV2;
import cz.obranix.embedded.core.device.HddStorage;
import cz.obranix.embedded.core.device.HddStorageSecure;
import cz.obranix.embedded.core.device.Storage;
import cz.obranix.embedded.core.gui.GuiManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.universalchardet.Constants;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * Common utilities. Byte conversions assume little-endian data format.
 */
public abstract class Utils {
    
    /** Length of the buffer used in the copy() method. */
    public static int COPY_CHUNK_SIZE = 4096;
    
    /** Normal safety limit on resource size. */
    public static int RES_LEN_MAX = 1 * 1024 * 1024;

    /** A lock for this class. */
    private static final Object utilsLock = new Object();

    /** Characters used in the hex string representaion of byte data. */
    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
    
    /**
     * A condition that never holds; spinWait() with it simply sleeps for the whole timeout unless
     * the application stops.
     */
    public static final Condition falseCondition = new Condition() {
        @Override public boolean test() {
            return false;
        }
    };
   
    /** Backward move of the system time that makes UID generation fail. */
    private static final long TWELVE_HOURS = (60 * 60 * 12 * 1000);

    
    /** UID generator state. */
    private static long lastNow;

    /** UID generator state. */
    private static long lastLongUid;

    /** UID generator state. */
    private static int lastIntUid;

    /** Random numbers generator. */
    private static SecureRandom random;
    
    static { 
		try {
		    // Falls back to the platform default algorithm when SHA1PRNG is not available. The
		    // generator is shared and every use below goes through utilsLock.
		    random = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
		    random = new SecureRandom();
		}
    }

    /** Swaps a memory area. */
    public static void swap(byte[] buff, int offset, int len) {
        // Reverses len bytes in place, e.g. turning a little-endian field into big-endian. A len
        // of 0 or 1 leaves the buffer unchanged.
        int i = offset, j = offset + len - 1;
        while (i < j) {
            byte tmp = buff[i];
            buff[i] = buff[j];
            buff[j] = tmp;
            i++;
            j--;
        }
    }

    /** Writes the src value into dst at specified offset. */
    public static void writeShort(short src, byte[] dst, int offset) {
        dst[offset + 0] = (byte) src;
        dst[offset + 1] = (byte) (src >> 8);
    }

    /** Writes the src value into dst at specified offset. */
    public static void writeInt(int src, byte[] dst, int offset) {
        // Least significant byte first: 0x12345678 is stored as 78 56 34 12.
        dst[offset + 0] = (byte) src;
        dst[offset + 1] = (byte) (src >> 8);
        dst[offset + 2] = (byte) (src >> 16);
        dst[offset + 3] = (byte) (src >> 24);
    }

    /** Writes the src value into dst at specified offset. */
    public static void writeLong(long src, byte[] dst, int offset) {
        dst[offset + 0] = (byte) src;
        dst[offset + 1] = (byte) (src >> 8);
        dst[offset + 2] = (byte) (src >> 16);
        dst[offset + 3] = (byte) (src >> 24);
        dst[offset + 4] = (byte) (src >> 32);
        dst[offset + 5] = (byte) (src >> 40);
        dst[offset + 6] = (byte) (src >> 48);
        dst[offset + 7] = (byte) (src >> 56);
    }

    /** Converts a short into byte array. */
    public static byte[] getBytes(short src) {
        byte[] result = new byte[2];
        writeShort(src, result, 0);
        return result;
    }

    /** Converts an int into byte array. */
    public static byte[] getBytes(int src) {
        byte[] result = new byte[4];
        writeInt(src, result, 0);
        return result;
    }

    /** Converts a long into byte array. */
    public static byte[] getBytes(long src) {
        byte[] result = new byte[8];
        writeLong(src, result, 0);
        return result;
    }

    /** Returns a short value from specified offset in the buffer. */
    public static short readShort(byte[] src, int offset) {
        // Masking with 0xFF stops sign extension; without it byte 0x80 would read as 0xFFFFFF80
        // and overwrite the higher byte.
        return (short) ((0xFF & src[offset]) | ((0xFF & src[offset + 1]) << 8));
    }

    /** Returns an int value from specified offset in the buffer. */
    public static int readInt(byte[] src, int offset) {
        // Each byte is masked the same way; the top byte, shifted by 24, supplies the sign of the
        // result.
        return ((0xFF & src[offset + 0]) | (0xFF & src[offset + 1]) << 8)
                | ((0xFF & src[offset + 2]) << 16) | ((0xFF & src[offset + 3]) << 24);
    }

    /** Returns a long value from specified offset in the buffer. */
    public static long readLong(byte[] src, int offset) {
        // The 0xFFFFFFFFL mask keeps a negative low half such as 0x80000000 from filling the upper
        // 32 bits with ones when widened to long.
        return (0xFFFFFFFFL & readInt(src, offset))
                | ((0xFFFFFFFFL & readInt(src, offset + 4)) << 32);
    }

    /** Returns specified number of bytes starting at offset. */
    public static byte[] readBytes(byte[] src, int offset, int len) {
        byte[] dst = new byte[len];
        System.arraycopy(src, offset, dst, 0, len);
        return dst;
    }

    /**
     * Determines whether all flags in the mask are present in the array
     * (testing AND mask).
     */
    public static boolean isAllFlagsSet(int array, int mask) {
        // A zero mask always counts as all set.
        return mask == (mask & array);
    }

    /**
     * Determines whether at least one flag from the mask is present in the
     * array (testing OR mask).
     */
    public static boolean isAnyFlagSet(int array, int mask) {
        // A zero mask never counts as any set.
        return 0 != (mask & array);
    }

    /**
     * Sets / clears the flags depending on given boolean and returns whether
     * the array has been actually changed.
     */
    public static boolean setFlags(int array, int mask, boolean val) {
        int old = array;
        if (val)
            array |= mask;
        else
            array &= ~mask;
        // Returns whether applying the mask changes the value: array 0101, mask 0011, val true
        // gives 0111, so the result is true.
        return old != array;
    }

    /**
     * Sets the flags from specified array and returns whether the array has been
     * actually changed.
     */
    public static boolean setFlags(int array, int mask, int val) {
        int old = array;
        // Bits of val outside the mask are ignored: array 1100, mask 0110, val 0011 gives 1010.
        array = (array & ~mask) | (val & mask);
        return old != array;
    }

    /** Converts positive values to 1, -1 stays -1 and other values become 0. */
    public static int normalizeIntbool(int val) {
        // 5 gives 1, -1 stays -1, and -7 and 0 give 0. This is the -1/0/1 form that optIntBool()
        // also returns.
        return 0 < val ? 1 : -1 == val ? -1 : 0;
    }

    /** Returns the array with the flags in the mask toggled. */
    public static int toggleFlags(int array, int mask) {
        return array ^ mask;
    }

    /**
     * Combines two arrays into one. Handles nulls by converting them into empty
     * arrays.
     */
    public static byte[] combine(byte[] left, byte[] right) {
        // Both null gives null, not an empty array, because duplicate() returns null for a null
        // source.
        return combine(left, right, null != left ? left.length : 0, null != right ? right.length : 0);
    }

    /**
     * Combines two arrays into one, using specified arbitrary lengths.
     * Handles nulls by converting them into empty arrays.
     */
    public static byte[] combine(byte[] left, byte[] right, int leftLength, int rightLength) {
        // A null side returns a new copy of the other side's leading slice. A length beyond that
        // array yields null from duplicate() instead of an exception.
        if (null == left)
            return duplicate(right, 0, rightLength);
        if (null == right)
            return duplicate(left, 0, leftLength);
        byte[] result = new byte[leftLength + rightLength];
        System.arraycopy(left, 0, result, 0, leftLength);
        System.arraycopy(right, 0, result, leftLength, rightLength);
        return result;
    }

    /**
     * Combines two arrays into one. Handles nulls by converting them into empty
     * arrays.
     */
    public static int[] combine(int[] left, int[] right) {
        if (null == left)
            return duplicate(right);
        if (null == right)
            return duplicate(left);
        int[] result = new int[left.length + right.length];
        System.arraycopy(left, 0, result, 0, left.length);
        System.arraycopy(right, 0, result, left.length, right.length);
        return result;
    }

    /**
     * Combines two arrays into one. Handles nulls by converting them into empty
     * arrays.
     */
    public static long[] combine(long[] left, long[] right) {
        if (null == left)
            return duplicate(right);
        if (null == right)
            return duplicate(left);
        long[] result = new long[left.length + right.length];
        System.arraycopy(left, 0, result, 0, left.length);
        System.arraycopy(right, 0, result, left.length, right.length);
        return result;
    }

    /**
     * Combines two arrays into one. The returned array is the same type as left
     * argument. Handles nulls by converting them into empty arrays.
     */
    public static String[] combine(String[] left, String[] right) {
        // A null side returns the other array itself, not a copy, so the caller shares it.
        if (null == left)
            return right;
        if (null == right)
            return left;
        String[] result = new String[left.length + right.length];
        System.arraycopy(left, 0, result, 0, left.length);
        System.arraycopy(right, 0, result, left.length, right.length);
        return result;
    }

    /**
     * Combines two arrays into one. The returned array is the same type as left
     * argument. Handles nulls by converting them into empty arrays.
     */
    public static Object[] combine(Object[] left, Object[] right) throws Exception {
        if (null == left)
            return duplicate(right);
        if (null == right)
            return duplicate(left);
        // The result takes the component type of left, so storing an element of right that does
        // not fit that type throws ArrayStoreException.
        Object[] result = (Object[]) Array.newInstance(left.getClass().getComponentType(), left.length + right.length);
        System.arraycopy(left, 0, result, 0, left.length);
        System.arraycopy(right, 0, result, left.length, right.length);
        return result;
    }

    /** Adds one array to another, adding item by item. */
    public static void add(int[] src, int[] dst) {
        // Loops over dst.length, so src needs at least as many elements as dst.
        for (int i = 0; i < dst.length; i++) {
            dst[i] += src[i];
        }
    }

    /**
     * Adds one array to another, adding corresponding items starting at
     * specified offset in the destination array. Items before the offset are
     * not affected.
     */
    public static void add(int[] src, int[] dst, int dstOffset) {
        // src needs at least dst.length - dstOffset elements; src[0] lands on dst[dstOffset].
        for (int i = dstOffset; i < dst.length; i++) {
            dst[i] += src[i - dstOffset];
        }
    }

    /** Subtracts array from another, subtracting item by item. */
    public static void sub(int[] src, int[] dst) {
        for (int i = 0; i < dst.length; i++) {
            dst[i] -= src[i];
        }
    }

    /**
     * Subtracts one array from another, subtracting corresponding items
     * starting at specified offset in the destination array. Items before the
     * offset are not affected.
     */
    public static void sub(int[] src, int[] dst, int dstOffset) {
        for (int i = dstOffset; i < dst.length; i++) {
            dst[i] -= src[i - dstOffset];
        }
    }

    /** Returns the sum of all elements from specified part of an array. */
    public static int sum(byte[] src, int from, int len) {
        int result = 0;
        for (int i = from; i < from + len; i++) {
            // Bytes are signed, so 0xFF adds -1.
            result += src[i];
        }
        return result;
    }

    /** Returns the sum of all elements from specified part of an array. */
    public static long sum(int[] src, int from, int len) {
        long result = 0;
        for (int i = from; i < from + len; i++) {
            result += src[i];
        }
        return result;
    }

    /** Returns the sum of all elements from specified 'byte' array. */
    public static int sum(byte[] src) {
        int result = 0;
        for (int i = 0; i < src.length; i++) {
            result += src[i];
        }
        return result;
    }

    /** Returns the sum of all elements from specified 'int' array. */
    public static long sum(int[] src) {
        long result = 0;
        for (int i = 0; i < src.length; i++) {
            result += src[i];
        }
        return result;
    }

    /** Scalar product of the two specified vectors. */
    public static double dot(double[] left, double[] right) {
        double result = 0;
        for (int i = 0; i < left.length; i++) {
            result += left[i] * right[i];
        }
        return result;
    }

    /** Scalar product of the two specified vectors. */
    public static double dot(int[] left, double[] right) {
        double result = 0;
        for (int i = 0; i < left.length; i++) {
            result += (double) left[i] * right[i];
        }
        return result;
    }

    /** Scalar product of the two specified vectors. */
    public static long dot(int[] left, int[] right) {
        long result = 0;
        for (int i = 0; i < left.length; i++) {
            result += (long) left[i] * right[i];
        }
        return result;
    }

    /** Sets the given value to all members from specified part of the array. */
    public static void set(byte[] dst, byte val, int from, int len) {
        for (int i = from; i < from + len; i++) {
            dst[i] = val;
        }
    }

    /** Sets the given value to all members from specified part of the array. */
    public static void set(int[] dst, int val, int from, int len) {
        for (int i = from; i < from + len; i++) {
            dst[i] = val;
        }
    }

    /** Sets the given value to all members of the array. */
    public static void set(byte[] dst, byte val) {
        for (int i = 0; i < dst.length; i++) {
            dst[i] = val;
        }
    }

    /** Sets the given value to all members of the array. */
    public static void set(int[] dst, int val) {
        for (int i = 0; i < dst.length; i++) {
            dst[i] = val;
        }
    }

    /** Determines whether the contents of the two arrays match exactly. */
    public static boolean valueEquals(byte[] src, byte[] dst) {
        // Only the first dst.length elements are compared, so a longer src with the same prefix
        // still matches, e.g. {1, 2, 3} against {1, 2}.
        for (int i = 0; i < dst.length; i++) {
            if (src[i] != dst[i])
                return false;
        }
        return true;
    }

    /** Determines whether the contents of the two arrays match exactly. */
    public static boolean valueEquals(int[] src, int[] dst) {
        // The same prefix rule as the byte version applies.
        for (int i = 0; i < dst.length; i++) {
            if (src[i] != dst[i])
                return false;
        }
        return true;
    }

    /**
     * Checks whether the 'sub' array 'hides' as a part of 'tgt' starting at
     * specified offset.
     */
    public static boolean contains(byte[] tgt, int from, byte[] sub) {
        // Returns false for null arrays or when sub would run past the end of tgt. An empty sub
        // matches at any from up to tgt.length.
        if (null == tgt || null == sub || tgt.length < from || tgt.length < from + sub.length)
            return false;
        for (int i = 0; i < sub.length; i++) {
            if (sub[i] != tgt[from + i])
                return false;
        }
        return true;
    }

    /** Determines whether all items in the array are zero. */
    public static boolean isZero(byte[] src) {
        for (int i = 0; i < src.length; i++) {
            if (0 != src[i])
                return false;
        }
        return true;
    }

    /** Determines whether all items in the array are zero. */
    public static boolean isZero(int[] src) {
        for (int i = 0; i < src.length; i++) {
            if (0 != src[i])
                return false;
        }
        return true;
    }

    /** Determines whether all items in the array are zero. */
    public static boolean isZero(double[] src) {
        for (int i = 0; i < src.length; i++) {
            if (0.0 != src[i])
                return false;
        }
        return true;
    }

    /** Checks whether an integer has bit 0 set. */
    public static boolean isOdd(int val) {
        return 0 != (val & 1);
    }

    /** Checks whether a long has bit 0 set. */
    public static boolean isOdd(long val) {
        return 0 != (val & 1L);
    }

    /** Checks whether an integer does not have bit 0 set. */
    public static boolean isEven(int val) {
        return 0 == (val & 1);
    }

    /** Checks whether a long does not have bit 0 set. */
    public static boolean isEven(long val) {
        return 0 == (val & 1L);
    }

    /**
     * Copies given source byte array into the destination array starting at
     * specified offset. Returns the 'dst' array.
     */
    public static byte[] copy(byte[] src, byte[] dst, int dstOffset) {
        System.arraycopy(src, 0, dst, dstOffset, src.length);
        return dst;
    }

    /**
     * Copies given source byte array into the destination array starting at
     * specified offset. Returns the 'dst' array.
     */
    public static int[] copy(int[] src, int[] dst, int dstOffset) {
        System.arraycopy(src, 0, dst, dstOffset, src.length);
        return dst;
    }

    /**
     * Copies given source byte array into the destination array starting at
     * specified offset. Returns the 'dst' array.
     */
    public static double[] copy(double[] src, double[] dst, int dstOffset) {
        System.arraycopy(src, 0, dst, dstOffset, src.length);
        return dst;
    }

    /**
     * Copies given source Object array into the destination array starting at
     * specified offset. Returns the 'dst' array.
     */
    public static Object[] copy(Object[] src, Object[] dst, int dstOffset) {
        System.arraycopy(src, 0, dst, dstOffset, src.length);
        return dst;
    }

    /** Returns a copy of given source byte array (going through clone()). */
    public static byte[] duplicate(byte[] src) {
        if (null == src)
            return null;
        return (byte[]) src.clone();
    }

    /** Returns a copy of given source byte array (going through clone()). */
    public static int[] duplicate(int[] src) {
        if (null == src)
            return null;
        return (int[]) src.clone();
    }

    /** Returns a copy of given source byte array (going through clone()). */
    public static long[] duplicate(long[] src) {
        if (null == src)
            return null;
        return (long[]) src.clone();
    }

    /** Returns a copy of given source byte array (going through clone()). */
    public static double[] duplicate(double[] src) {
        if (null == src)
            return null;
        return (double[]) src.clone();
    }

    /** Returns a copy of given source byte array (going through clone()). */
    public static Object[] duplicate(Object[] src) {
        if (null == src)
            return null;
        return (Object[]) src.clone();
    }

    /** Copies the specified slice of a byte array into a new array. */
    public static byte[] duplicate(byte[] src, int from, int len) {
        byte[] result = null;
        // An invalid slice gives null rather than an exception; len 0 gives an empty array.
        if (null != src && 0 <= from && 0 <= len && from + len <= src.length) {
            result = new byte[len];
            for (int i = 0, j = from; j < from + len; i++, j++)
                result[i] = src[j];
        }
        return result;
    }

    /** Copies the specified slice of an int array into a new array. */
    public static int[] duplicate(int[] src, int from, int len) {
        int[] result = null;
        if (null != src && 0 <= from && 0 <= len && from + len <= src.length) {
            result = new int[len];
            for (int i = 0, j = from; j < from + len; i++, j++)
                result[i] = src[j];
        }
        return result;
    }

    /** Resizes given array, truncating the original data or zero-filling. */
    public static byte[] copyOf(byte[] original, int newLength) {
        byte[] copy = new byte[newLength];
        // Growing zero-fills the tail and shrinking drops it: {1, 2, 3} to length 5 gives {1, 2,
        // 3, 0, 0}.
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }

    /**
     * Copies all available data from the input stream into the output stream,
     * using a buffer of size COPY_CHUNK_SIZE.
     */
    public static int copy(InputStream src, OutputStream dst) throws IOException {
        return copy(src, dst, Integer.MAX_VALUE);
    }

    /**
     * Copies at most 'maxLen' available data from the input stream into the
     * output stream, using a buffer of size COPY_CHUNK_SIZE.
     */
    public static int copy(InputStream src, OutputStream dst, int maxLen) throws IOException {
        int pos = 0;
        byte[] buff = new byte[COPY_CHUNK_SIZE];
        for (;;) {
            int read = 0;
            // Never asks for more than maxLen - pos bytes. Once maxLen is reached chunkSize is 0,
            // nothing is read and the loop ends.
            int chunkSize = Math.min(maxLen - pos, buff.length);
            // A single read() may return fewer bytes than asked, so the chunk is filled in a loop.
            // A return of 0 or -1 ends it.
            while (read < chunkSize) {
                int cnt = src.read(buff, read, chunkSize - read);
                if (cnt <= 0)
                    break;
                read += cnt;
            }
            if (read <= 0)
                break;
            dst.write(buff, 0, read);
            pos += read;
            // A chunk shorter than the buffer means end of stream or the maxLen limit, so no
            // further read is attempted.
            if (read != buff.length)
                break;
        }
        return pos;
    }

    /**
     * Copies at most 'maxLen' available data from the input stream into the
     * output stream, using a buffer of size COPY_CHUNK_SIZE.
     */
    public static long copy(InputStream src, OutputStream dst, long maxLen) throws IOException {
        // Starting at -1 with read = 1 makes the first loop step set pos to 0, so no separate
        // first call is needed.
        long pos = -1;
        int read = 1;
        while (0 < read) {
            pos += read;
            int chunk = (int) Math.min(maxLen - pos, Integer.MAX_VALUE);
            // Each pass copies until the int overload meets a short chunk. Looping until a pass
            // copies nothing covers sources longer than Integer.MAX_VALUE. For a 10000-byte
            // stream, pass one copies 10000 (4096 + 4096 + 1808), pass two copies 0 and the loop
            // ends.
            read = copy(src, dst, chunk);
        }
        return pos;
    }

    /** Copies at most 'maxLines' of lines from a buffered reader to a writer. */
    public static int copyLines(BufferedReader src, Writer dst, int maxLines) throws IOException {
        int n = 0;
        String s;
        // A maxLines of 0 or less copies nothing. Every line is written with CRLF, whatever ending
        // it had.
        for (n = 0; n < maxLines && (s = src.readLine()) != null; n++) {
            dst.write(s);
            dst.write("\r\n");
        }
        return n;
    }

    /** Copies a file on default HDD storage. */
    public static void copyFile(String srcFn, String dstFn) throws IOException {
        copyFile(HddStorage.getInstance(), srcFn, dstFn);
    }

    /** Copies a file on specified storage. */
    public static void copyFile(Storage storage, String srcFn, String dstFn) throws IOException {
        copyFile(storage, srcFn, storage, dstFn);
    }

    /** Copies a file on specified storage. */
    public static void copyFile(Storage srcStorage, String srcFn, Storage dstStorage, String dstFn) throws IOException {
        InputStream src = null;
        OutputStream dst = null;
        try {
            src = srcStorage.openRead(srcFn);
            dst = dstStorage.openWrite(dstFn);
            // The stored length is the target, so a stream ending early is reported rather than
            // leaving a short copy unnoticed.
            long len = srcStorage.getFileLen(srcFn), read = copy(src, dst, len);
            if (len != read)
                throw new IOException("Input stream ended prematurely (copied " + read + " bytes, expected " + len
                        + " bytes).");
        } finally {
            // Both streams are closed even on failure, and close() flushes dst first.
            Utils.close(src);
            Utils.close(dst);
        }
    }

    /**
     * Saves the object into secure storage, encrypting it with key 1.
     */
    public static void saveJson(JSONObject src, String fn) throws IOException {
        saveJson(src, fn, true, true);
    }

    /**
     * Saves the object into secure or plain HDD storage, optionally encrypting
     * it with key 1.
     */
    public static void saveJson(JSONObject src, String fn, boolean encrypt, boolean secure) throws IOException {
        Storage storage = secure ? HddStorageSecure.getInstance() : HddStorage.getInstance();
        // -1 selects the plain, unencrypted branch of the next overload.
        byte keyId = encrypt ? (byte) 1 : (byte) -1;
        saveJson(src, storage, fn, keyId, CiphV2.getInstance().getDefaultIVType());
    }

    /** Saves the object into specified storage, encrypting unless the key id is -1. */
    public static void saveJson(JSONObject src, Storage storage, String fn, byte keyId, byte ivType) throws IOException {
        if (-1 != keyId) {
            CiphRecord ciph = new CiphRecord((byte) 0, null, src, keyId, ivType);
            CiphV2.getInstance().writeRecord(ciph, storage, fn, false);
        } else {
            // Plain mode writes the JSON text as UTF-8, which loadJson() with decrypt false reads
            // back.
            OutputStream dst = null;
            try {
                dst = storage.openWrite(fn);
                byte[] buff = src.toString().getBytes("UTF-8");
                dst.write(buff);
            } finally {
                Utils.close(dst);
            }
        }
    }

    /**
     * Loads the JSON object stored by saveJson() from secure storage,
     * decrypting it with key 1.
     */
    public static JSONObject loadJson(String fn) throws IOException, JSONException {
        return loadJson(fn, true, true);
    }

    /**
     * Loads the JSON object stored by saveJson() from secure or plain HDD
     * storage, optionally decrypting it with key 1.
     */
    public static JSONObject loadJson(String fn, boolean decrypt, boolean secure) throws IOException, JSONException {
        Storage storage = secure ? HddStorageSecure.getInstance() : HddStorage.getInstance();
        // Always key 1, matching what saveJson() uses when encrypting.
        return loadJson(storage, fn, (byte) 1, decrypt);
    }

    /** Loads the object from specified storage, decrypting if requested. */
    public static JSONObject loadJson(Storage storage, String fn, byte keyId, boolean decrypt)
            throws IOException, JSONException {
        if (decrypt) {
            CiphRecord ciph = CiphV2.getInstance().readRecord(storage, fn, keyId);
            if (null == ciph)
                throw new IOException("Decription failed.");
            return ciph.getBodyAsJson();
        } else {
            InputStream src = null;
            try {
                // A missing plain file yields null, while in decrypt mode a failed read throws.
                if (!storage.exists(fn))
                    return null;
                int fileLen = (int) storage.getFileLen(fn);
                // Two bytes is the smallest JSON object, "{}"; the upper bound limits the buffer
                // allocated from the stored length.
                if (fileLen < 2 || 10000000 < fileLen)
                    throw new IOException("Stored object file length invalid.");
                byte[] buff = new byte[fileLen];
                readFile(storage, fn, buff);
                return new JSONObject(new String(buff, "UTF-8"));
            } finally {
                Utils.close(src);
            }
        }
    }

    /** Reads a short from the given input stream. */
    public static short readShort(InputStream src) throws IOException {
        byte[] buff = new byte[2];
        // A short read means end of stream; throwing keeps callers from using a partly filled
        // value.
        if (2 != readBuff(src, buff))
            throw new IOException("End of stream reached.");
        return readShort(buff, 0);
    }

    /** Reads an int from the given input stream. */
    public static int readInt(InputStream src) throws IOException {
        byte[] buff = new byte[4];
        if (4 != readBuff(src, buff))
            throw new IOException("End of stream reached.");
        return readInt(buff, 0);
    }

    /** Reads a long from the given input stream. */
    public static long readLong(InputStream src) throws IOException {
        byte[] buff = new byte[8];
        if (8 != readBuff(src, buff))
            throw new IOException("End of stream reached.");
        return readLong(buff, 0);
    }

    /** Writes a short to the given output stream. */
    public static void writeShort(OutputStream dst, short val) throws IOException {
        byte[] buff = new byte[2];
        writeShort(val, buff, 0);
        dst.write(buff);
    }

    /** Writes a int to the given output stream. */
    public static void writeInt(OutputStream dst, int val) throws IOException {
        byte[] buff = new byte[4];
        writeInt(val, buff, 0);
        dst.write(buff);
    }

    /** Writes a long to the given output stream. */
    public static void writeLong(OutputStream dst, long val) throws IOException {
        byte[] buff = new byte[8];
        writeLong(val, buff, 0);
        dst.write(buff);
    }

    /** Reads at most dst.length of data to the given buffer. */
    public static int readBuff(InputStreamReader src, char[] dst) throws IOException {
        return readBuff(src, dst, 0);
    }

    /**
     * Reads at most dst.length - offset of data to the given buffer starting at
     * specified offset in the destination buffer.
     */
    public static int readBuff(InputStreamReader src, char[] dst, int offset) throws IOException {
        int pos = offset;
        while (pos < dst.length) {
            // One read() may deliver fewer chars than asked, so reading repeats until the buffer
            // is full or the stream returns 0 or -1. A count below the free space means end of
            // stream.
            int read = src.read(dst, pos, dst.length - pos);
            if (read <= 0)
                break;
            pos += read;
        }
        return pos - offset;
    }

    /** Reads at most dst.length of data to the given buffer. */
    public static int readBuff(InputStream src, byte[] dst) throws IOException {
        return readBuff(src, dst, 0);
    }

    /**
     * Reads at most dst.length - offset of data to the given buffer starting at
     * specified offset in the destination buffer.
     */
    public static int readBuff(InputStream src, byte[] dst, int offset) throws IOException {
        int pos = offset;
        while (pos < dst.length) {
            // As in the char version, reading repeats until the buffer is full; a shorter count
            // means end of stream.
            int read = src.read(dst, pos, dst.length - pos);
            if (read <= 0)
                break;
            pos += read;
        }
        return pos - offset;
    }

    /** Reads and entire file to the given buffer from default HDD storage. */
    public static int readFile(String fn, byte[] dst) throws IOException {
        return readFile(HddStorage.getInstance(), fn, dst, 0);
    }

    /** Reads and entire file to the given buffer from specified storage. */
    public static int readFile(Storage storage, String fn, byte[] dst) throws IOException {
        return readFile(storage, fn, dst, 0);
    }

    /**
     * Reads and entire file to the given buffer from specified storage starting
     * at given offset in the destination buffer.
     */
    public static int readFile(Storage storage, String fn, byte[] dst, int dstOffset) throws IOException {
        long srcLen = storage.getFileLen(fn);
        // Checked before opening, so a too-small buffer fails without touching the file.
        if (dst.length - dstOffset < srcLen)
            throw new IOException(new StringBuffer().append("File").append(fn).append(
                    " read failed, input buffer too small.").toString());
        InputStream is = null;
        try {
            is = storage.openRead(fn);
            int read = readBuff(is, dst, dstOffset);
            // A stream shorter than the reported length is an error, not a partial result.
            if (srcLen != read)
                throw new IOException(new StringBuffer().append("File").append(fn).append(" read failed, read ").append(
                        read).append(" out of ").append(srcLen).append(" bytes.").toString());
            return read;
        } finally {
            Utils.close(is);
        }
    }

    /** Writes and entire buffered file. */
    public static void writeFile(byte[] src, String fn) throws IOException {
        writeFile(src, HddStorage.getInstance(), fn);
    }

    /** Writes an entire buffered file. */
    public static void writeFile(byte[] src, Storage storage, String fn) throws IOException {
        writeFile(src, 0, src.length, storage, fn);
    }

    /** Writes specified number of bytes to the file. */
    public static void writeFile(byte[] src, int offset, int len, Storage storage, String fn) throws IOException {
        OutputStream os = null;
        try {
            os = storage.openWrite(fn);
            os.write(src, offset, len);
        } finally {
            Utils.close(os);
        }
    }

    /** Reads and entire file to the given buffer from jar resources. */
    public static int readJarFile(String fn, byte[] dst) throws IOException {
        return readJarFile(fn, dst, 0);
    }

    /** Reads and entire file to the given buffer from jar resources. */
    public static int readJarFile(String fn, byte[] dst, int dstOffset) throws IOException {
        InputStream is = null;
        try {
            is = Utils.class.getClassLoader().getResourceAsStream(fn);
            int read = readBuff(is, dst, dstOffset);
            // After filling the buffer, one more byte must hit end of stream; otherwise the
            // resource is larger than dst.
            if (-1 != is.read())
                throw new IOException(new StringBuffer().append("File").append(fn).append(
                        " read failed, input buffer too small.").toString());
            return read;
        } finally {
            Utils.close(is);
        }
    }

    /**
     * Truncates the specified string if it is longer than maxLen replacing the
     * end with needed for specified max length. Ellipsis is added at the end of
     * truncated string.
     */
    public static String truncate(String src, int maxLen) {
        return truncate(src, maxLen, "...");
    }

    /**
     * Truncates the specified string if it is longer than maxLen replacing the
     * end with needed for specified max length.
     */
    public static String truncate(String src, int maxLen, String ellipsis) {
        if (null == src)
            return "";
        if (src.length() <= maxLen)
            return src;
        // Below 7 characters the string is cut without an ellipsis. Otherwise the result keeps
        // maxLen minus the ellipsis length characters plus the ellipsis, e.g. maxLen 10 with
        // "..." gives 7 + 3 characters.
        if (maxLen < 7)
            return src.substring(0, maxLen);
        return new StringBuffer().append(src.substring(0, maxLen - ellipsis.length())).append(ellipsis).toString();
    }

    /**
     * Truncates the specified string if it is longer than maxLen replacing the
     * end with needed for specified max length.
     */
    public static StringBuffer truncate(StringBuffer src, int maxLen) {
        // Modifies src in place. It keeps maxLen - 4 characters plus " ...", exactly maxLen in
        // total, e.g. 6 + 4 for maxLen 10.
        if (src.length() <= maxLen)
            return src;
        if (maxLen < 7)
            return src.delete(maxLen, Integer.MAX_VALUE);
        return src.delete(maxLen - 4, Integer.MAX_VALUE).append(" ...");
    }

    /** Converts an int value to HEX string. */
    public static String intToHexString(int src) {
        // Writes the most significant byte first, unlike the little-endian helpers: 0x12345678
        // gives "12345678".
        return byteArrayToHexString(new byte[] {(byte) (src >> 24), (byte) (src >> 16), (byte) (src >> 8),
                (byte) (src) });
    }

    /** Converts a short value to HEX string. */
    public static String shortToHexString(int src) {
        return byteArrayToHexString(new byte[] {(byte) (src >> 8), (byte) (src) });
    }

    /** Converts a string containing hex digits into byte array. */
    public static byte[] hexStringToByteArray(String src) {
        if (null == src)
            return null;
        int len = src.length();
        byte[] result = new byte[(len + 1) / 2];
        int si = 0, di = 0;
        // An odd-length string puts its first digit alone into the first byte, so "ABC" gives
        // {0x0A, 0xBC}, and the result has (len + 1) / 2 bytes.
        if (0 != (len & 1)) {
            result[0] = (byte) Character.digit(src.charAt(0), 16);
            di = 1;
            si = 1;
        }
        while (si < len) {
            result[di] = (byte) ((Character.digit(src.charAt(si), 16) << 4) + Character.digit(src.charAt(si + 1), 16));
            si += 2;
            di++;
        }
        return result;
    }

    /** Converts a byte array into string of hex digits representing the data. */
    public static String byteArrayToHexString(byte[] src) {
        if (null == src)
            return null;
        return byteArrayToHexString(src, 0, src.length);
    }

    /**
     * Converts (part of) a byte array into string of hex digits representing
     * the data.
     */
    public static String byteArrayToHexString(byte[] src, int from, int maxLen) {
        // Clipped to the bytes left after from. Each byte yields two upper-case digits, so {0x1F,
        // 0xA0} gives "1FA0".
        int len = Math.min(maxLen, src.length - from);
        char[] result = new char[2 * len];
        for (int i = 0, j = from; j < from + len; j++) {
            result[i] = HEX_CHARS[(src[j] & 0xF0) >>> 4];
            result[i + 1] = HEX_CHARS[(src[j] & 0xF)];
            i += 2;
        }
        return new String(result);
    }

    /** Converts a byte array a JSON object, reversing the jsonToByteArray. */
    public static JSONObject byteArrayToJson(byte[] src) throws JSONException {
        if (null == src || 0 == src.length)
            return null;
        String s = null;
        try {
            s = new String(src, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // not reached
        }
        return new JSONObject(s);
    }

    /** Converts a JSON object to byte array in "UTF-8" encoding. */
    public static byte[] jsonToByteArray(JSONObject src) throws JSONException {
        if (null == src)
            return null;
        byte[] result = null;
        try {
            result = src.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // not reached
        }
        return result;
    }

    /** Converts an iPv4 address to string. */
    public static String ipv4ToString(byte[] src) {
        if (null == src)
            return null;
        try {
            // getByAddress() accepts 4 or 16 bytes; any other length gives "<invalid>".
            return Inet4Address.getByAddress(src).getHostAddress();
        } catch (UnknownHostException e) {
            return "<invalid>";
        }
    }

    /**
     * Reads and 0-terminated string from 'src' starting at 'from' interpreting
     * as UTF-8 encoding.
     */
    public static String readZTString(byte[] src, int from, int maxLen) {
        // Stops at the first zero byte, at maxLen bytes or at the end of src, whichever comes
        // first; the zero byte is not included.
        maxLen = Math.min(maxLen, src.length - from);
        int len = 0;
        while (len < maxLen && 0 != src[from + len])
            len++;
        try {
            return new String(src, from, len, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Terminal.getInstance().fail("UTF-8 encoding not supported by the JVM.", e);
            return "";
        }
    }

    /** Reads a string of specified length from 'src' using UTF-8 encoding. */
    public static String readString(byte[] src, int from, int len) {
        try {
            return new String(src, from, len, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Terminal.getInstance().fail("UTF-8 encoding not supported by the JVM.", e);
            return "";
        }
    }

    /**
     * Converts the encoded version to string. Think of it in the C++, like
     * major.minor.build.revision. If the revision is not set, the version
     * number has only three components.
     */
    public static String versionToString(int version) {
        return versionToString(version, 0 == (version & 0xFF) ? 3 : 4);
    }

    /**
     * Returns the first 'places' components of encoded version as a string.
     * Think of it in the C++, like major.minor.build.revision.
     */
    public static String versionToString(int version, int places) {
        if (0 == version)
            return "0";
        StringBuffer result = new StringBuffer();
        result.append((version >> 24) & 0xFF);
        // Each shift moves the next component into the top byte. A places value of 1 or less
        // prints the major part only.
        while (0 < --places) {
            version <<= 8;
            result.append(".").append((version >> 24) & 0xFF);
        }
        return result.toString();
    }

    /**
     * Converts the encoded version to string. Think of it in the C++, like
     * major.minor.build.revision. If the revision is not set, the version
     * number has only three components.
     */
    public static String versionToString(byte[] version) {
        // {1, 2, 3, 0} prints as "1.2.3".
        return versionToString(version, 0 == version[3] ? 3 : 4);
    }

    /**
     * Returns the first 'places' components of encoded version as a string.
     * Think of it in the C++, like major.minor.build.revision.
     */
    public static String versionToString(byte[] version, int places) {
        StringBuffer result = new StringBuffer();
        result.append(version[0]);
        for (int i = 1; i < places; i++)
            result.append(".").append(version[i]);
        return result.toString();
    }

    /**
     * Returns a string with specified number components of the version
     * encoded into int, with each component zero-padded to at least 2 digits.
     */
    public static String versionToFileSuffix(int version, int places) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < places; i++) {
            // Every component takes at least two digits: 0x01020A00 with 3 places gives "010210".
            int n = (version >> 24) & 0xFF;
            if (n < 10)
                result.append("0");
            result.append(n);
            version <<= 8;
        }
        return result.toString();
    }

    /**
     * Converts the string back to encoded version number. Think of it in the
     * C++, like major.minor.build.revision.
     */
    public static int parseVersion(String src) {
        int[] ver = new int[4];
        int pos = 0, next = -1;
        for (int i = 0; i < ver.length; i++) {
            pos = next + 1;
            // Missing trailing components stay 0, so "1.2" gives 0x01020000. Each component is
            // expected in 0 to 255, since it is not masked before shifting. A non-number throws
            // NumberFormatException.
            if (src.length() <= pos)
                break;
            next = src.indexOf('.', pos);
            if (-1 == next)
                next = src.length();
            ver[i] = Integer.parseInt(src.substring(pos, next));
        }
        return ver[0] << 24 | ver[1] << 16 | ver[2] << 8 | ver[3];
    }

    /** Truncates the double converted to string to 3 fractional digits. */
    public static String dblToString(double val) {
        return dblToString(val, 3);
    }

    /**
     * Truncates the double converted to string to specified number of
     * fractional digits.
     */
    public static String dblToString(double val, int fractLen) {
        String result = Double.toString(val).replace(',', '.');
        int end = result.lastIndexOf(".");
        // Exponent forms such as 1.0E10 are returned whole, since cutting digits there would
        // change the magnitude.
        if (-1 != end && -1 == result.indexOf('E') && -1 == result.indexOf('e')) {
            // Cuts without rounding: 3.14159 with 3 digits gives "3.141". A fractLen of 0 also
            // drops the dot, giving "3".
            int fl = 0 < fractLen ? fractLen + 1 : fractLen;
            end = Math.min(result.length(), end + fl);
            return result.substring(0, end);
        } else {
            return result;
        }
    }

    /** Checks whether the string is either null or empty. */
    public static boolean isNullOrEmpty(String tgt) {
        return null == tgt || 0 == tgt.length();
    }

    /** Checks whether the byte array is either null or empty. */
    public static boolean isNullOrEmpty(byte[] tgt) {
        return null == tgt || 0 == tgt.length;
    }

    /** Checks whether the 'short' array is either null or empty. */
    public static boolean isNullOrEmpty(short[] tgt) {
        return null == tgt || 0 == tgt.length;
    }

    /** Checks whether the 'int' array is either null or empty. */
    public static boolean isNullOrEmpty(int[] tgt) {
        return null == tgt || 0 == tgt.length;
    }

    /** Checks whether the 'long' array is either null or empty. */
    public static boolean isNullOrEmpty(long[] tgt) {
        return null == tgt || 0 == tgt.length;
    }

    /** Checks whether the array is either null or empty. */
    public static boolean isNullOrEmpty(Object[] tgt) {
        return null == tgt || 0 == tgt.length;
    }

    /** Returns whether the e-mail address looks valid. */
    public static boolean isMailAddrValid(String addr) {
        if (null == addr)
            return false;
        addr = addr.trim();
        int len = addr.length(), at = addr.indexOf("@");
        return 0 < len // non-empty string
                && len < 1200
                && 0 < at && at < len - 1 // has '@' somewhere in the middle
                && -1 == addr.indexOf("..") // does not contain double dots
                && '.' != addr.charAt(at - 1) && '.' != addr.charAt(at + 1) // dot not
                                                                            // next to @
                && at == addr.lastIndexOf("@") // single '@'
                && addr.lastIndexOf(".") < len - 2; // has something after the last
                                                    // dot
    }

    /**
     * Performs the UTF encoding of a parameter.
     * @param  param parameter to encode.
     * @return the UTF-encoded value of the parameter.
     */
    public static String urlEncode(String param) {
        try {
            // Form encoding turns a space into '+'. Every JVM must support UTF-8, so the catch is
            // not expected to run.
            return null == param ? param : URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.error("URL encode failed, returning an empty string.", e);
            return "";
        }
    }

    /** Unescapes the string containing escape sequences. */
    public static String unescape(String s) {
        int pos = 0;
        StringBuffer dst = new StringBuffer(s.length());
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            if ('\\' != c) {
                dst.append(c);
                continue;
            }
            c = s.charAt(pos++);
            switch (c) {
            case 'b':
                dst.append('\b');
                break;
            case 't':
                dst.append('\t');
                break;
            case 'n':
                dst.append('\n');
                break;
            case 'f':
                dst.append('\f');
                break;
            case 'r':
                dst.append('\r');
                break;
            case 'x':
                dst.append(((char) Integer.parseInt(s.substring(pos, pos + 2), 16)));
                pos += 2;
                break;
            case 'u':
                dst.append(((char) Integer.parseInt(s.substring(pos, pos + 4), 16)));
                pos += 4;
                break;
            default:
                dst.append(c);
            }
        }
        return dst.toString();
    }

    /**
     * Formats a number of bytes into string using given base (binary vs
     * decimal) e.g. 347 MB.
     */
    public static String formatByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return new StringBuffer().append(bytes).append(" B").toString();
        // The exponent picks the unit: 1536 with si false gives exp 1 and 1.5, shown as "1.5 KiB";
        // 1500000 with si true gives exp 2, shown as "1.5 MB". The decimal separator follows the
        // default locale.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        double val = bytes / Math.pow(unit, exp);
        if (0 == (int) val) {
            val *= 1000;
            exp--;
        }
        // Binary units use upper-case K and the "i" infix (KiB); decimal ones use lower-case k
        // (kB).
        String pre = new StringBuffer().append((si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)).append(si ? "" : "i")
                .toString();
        NumberFormat f = NumberFormat.getInstance();
        f.setMaximumFractionDigits(1);
        return new StringBuffer().append(f.format(val)).append(" ").append(pre).append("B").toString();
    }

    /** Formats a number, leaving specified number of fractional digits. */
    public static String format(double num, int maxFractDigits) {
        NumberFormat f = NumberFormat.getInstance();
        f.setMaximumFractionDigits(maxFractDigits);
        return f.format(num);
    }

    /**
     * Shortens the path contained in the string to the maximum length by
     * replacing a part before the last separator with an ellipsis, keeping the
     * last path component.
     */
    public static String truncatePath(String src, int maxLen) {
        if (null == src || src.length() <= maxLen)
            return src;
        if (maxLen < 1)
            return "";
        // Too short for three dots, so the single-character ellipsis is used.
        if (maxLen < 3)
            return "\u2026";
        // Backslash separators are preferred; '/' is tried only when the path has no backslash.
        char sep = '\\';
        int pos2 = src.lastIndexOf(sep);
        if (-1 == pos2) {
            sep = '/';
            pos2 = src.lastIndexOf(sep);
        }
        maxLen -= 3;
        // Three characters are reserved for the ellipsis. For C:\dir\subdir\file.txt (22 chars)
        // with maxLen 15, the tail \file.txt is 9 chars and pos1 = 12 - 9 = 3, giving
        // C:\...\file.txt.
        int pos1 = maxLen - (src.length() - pos2);
        // When the last component alone does not fit, or there is no separator, the result is
        // "..." plus the last maxLen - 3 characters.
        if (pos1 < 0) {
            return new StringBuffer().append("...").append(src.substring(src.length() - maxLen)).toString();
        } else {
            char[] dst = src.toCharArray();
            dst[pos1++] = '.';
            dst[pos1++] = '.';
            dst[pos1++] = '.';
            for (; pos2 < src.length(); pos2++) {
                dst[pos1] = dst[pos2];
                pos1++;
            }
            return new String(dst, 0, pos1);
        }
    }

    /** Replaces matches of specified substring with replacement strings. */
    public static String replace(String target, String src, String dst) {
        if (null == target)
            return null;
        return replace(new StringBuffer(target), src, dst).toString();
    }

    /** Replaces HTML tags with corresponding HTML mnemonics. */
    public static String quoteHtml(String text) {
        if (null == text)
            return null;
        return quoteHtml(new StringBuffer(text)).toString();
    }

    /** Replaces HTML tags with corresponding HTML mnemonics. */
    public static StringBuffer quoteHtml(StringBuffer text) {
        if (null == text)
            return null;
        // '&' must be replaced first, otherwise the '&' of each inserted "&lt;" would turn into
        // "&amp;lt;".
        return replace(replace(text, "&", "&amp;"), "<", "&lt;");
    }

    /**
     * Replaces HTML tags with corresponding HTML mnemonics. Does not touch '>'
     * as it does not have to. Neither '"'.
     */
    public static StringBuffer quoteAppendHtml(String text, StringBuffer dst) {
        if (null == text || null == dst)
            return dst;
        return dst.append(quoteHtml(new StringBuffer(text)));
    }

    /** Replaces matches of specified substring with replacement strings. */
    public static StringBuffer replace(StringBuffer target, String src, String dst) {
        if (null == target || null == src)
            return target;
        // A null replacement deletes the matches.
        if (null == dst)
            dst = "";
        for (int start = target.indexOf(src); -1 != start;) {
            int end = start + src.length();
            target.replace(start, end, dst);
            // Searching resumes after the inserted text, so a replacement containing src is not
            // matched again: replacing "a" with "aa" in "aa" gives "aaaa".
            start = target.indexOf(src, start + dst.length());
        }
        return target;
    }

    /**
     * Replaces first match of specified substring with replacement strings.
     */
    public static StringBuffer replaceFirst(StringBuffer target, String src, String dst) {
        if (null == target || null == src)
            return target;
        if (null == dst)
            dst = "";
        int start = target.indexOf(src);
        if (-1 == start)
            return target;
        int end = start + src.length();
        target.replace(start, end, dst);
        return target;
    }

    /** Trims the given string. If null is provided, an empty string is returned. */
    public static String trim(String src) {
        return null == src ? "" : src.trim();
    }

    /**
     * Returns the portion of the string after the last occurrence of special
     * character 'sep'. If not found, the whole string is returned.
     */
    public static String getTail(String text, String sep) {
        if (null == text)
            return "";
        int pos = text.lastIndexOf(sep);
        return -1 == pos ? text : text.substring(pos + 1);
    }

    /** Converts the object into integer, returning default value on error. */
    public static int toInt(String src, int defValue) {
        if (isNullOrEmpty(src))
            return defValue;
        try {
            // Any failure, including overflow or surrounding spaces such as "12 ", gives defValue.
            return Integer.parseInt(src);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Converts string representation of object into integer, returning default
     * value on error.
     */
    public static int toInt(Object src, int defValue) {
        if (null == src)
            return defValue;
        return toInt(src.toString(), defValue);
    }

    /**
     * Splits the string by separator, returning an array of substrings. Missing
     * substrings are excluded from the result. Empty result is returned as an
     * empty array.
     */
    public static String[] split(String text, String sep) {
        return split(text, sep, 0, false);
    }

    /** Returns bytes composing UTF-8 string s. Fails silently. */
    public static byte[] getBytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new byte[0];
        }
    }

    /**
     * Splits the string by separator, returning an array of substrings up to
     * maxMatches. Missing substrings are excluded from the result, if
     * returnEmpty is false. Empty result is returned as an empty array.
     */
    public static String[] split(String text, String sep, int maxMatches, boolean returnEmpty) {
        if (isNullOrEmpty(text))
            return new String[0];
        if (null == sep || 0 == sep.length())
            return new String[] { text };
        // At most text.length() / sep.length() separators fit, so this bounds both maxMatches and
        // the piece buffer.
        int max = text.length() / sep.length();
        if (maxMatches <= 0 || max < maxMatches)
            maxMatches = max;
        String[] buff = new String[maxMatches + 1];
        int pos = 0, buffPos = 0, matchCnt = 0;
        while (pos < text.length()) {
            int next = text.indexOf(sep, pos);
            // After maxMatches separators the rest of the text becomes one piece: "a,b,c" with
            // maxMatches 1 gives {"a", "b,c"}.
            if (-1 == next || maxMatches < ++matchCnt)
                next = text.length();
            // Empty pieces are kept only with returnEmpty: "a,,b" gives {"a", "b"}, or {"a", "",
            // "b"} with returnEmpty.
            if (returnEmpty || pos != next)
                buff[buffPos++] = text.substring(pos, next);
            pos = next + sep.length();
            // A separator at the very end yields a trailing empty piece, so "a," gives {"a", ""}
            // with returnEmpty.
            if (returnEmpty && pos == text.length())
                buff[buffPos++] = "";
        }
        String[] result = new String[buffPos];
        for (int i = 0; i < buffPos; i++)
            result[i] = buff[i];
        return result;
    }

    /** Case-ignoring version of split(). */
    public static String[] splitIgnoreCase(String text, String sep) {
        return splitIgnoreCase(text, sep, 0, false);
    }

    /** Case-ignoring version of split(). */
    public static String[] splitIgnoreCase(String text, String sep, int maxMatches, boolean returnEmpty) {
        // Splits lower-case copies but cuts the pieces from the original text by length, so the
        // result keeps the original case. This relies on toLowerCase() keeping the string length.
        String[] parts = split(text.toLowerCase(), sep.toLowerCase(), maxMatches, true);
        String[] buff = new String[parts.length];
        int cnt = 0, pos = 0;
        for (int i = 0; i < parts.length; i++) {
            int next = pos + parts[i].length();
            if (pos < next) {
                buff[cnt++] = text.substring(pos, next);
                pos = next;
            } else if (returnEmpty) {
                buff[cnt++] = "";
            }
            pos += sep.length();
        }
        String[] result = new String[cnt];
        for (int i = 0; i < cnt; i++)
            result[i] = buff[i];
        return result;
    }

    /**
     * Escapes each occurrence of a medium in the text by passed escape
     * sequences. This method sanitizes the text and the medium.
     */
    public static String escape(String text, String match, String escHdr, String escTail) {
        return escape(text, match, escHdr, escTail, true);
    }

    /**
     * Escapes each occurrence of a medium in the text by passed escape
     * sequences. This method ignores case when matching the medium.
     */
    public static String escapeIgnoreCase(String text, String match, String escHdr, String escTail) {
        return escapeIgnoreCase(text, match, escHdr, escTail, true);
    }

    /**
     * Escapes each occurrence of a medium in the text by passed escape
     * sequences. The user can decide if text and medium should be sanitized.
     */
    public static String escape(String text, String match, String escHdr, String escTail, boolean sanitize) {
        return escape(text, match, escHdr, escTail, sanitize, 0);
    }

    /**
     * Escapes each occurrence of a medium in the text by passed escape
     * sequences. The user can decide if text and medium should be sanitized.
     * This method ignores case when matching the medium.
     */
    public static String escapeIgnoreCase(String text, String match, String escHdr, String escTail, boolean sanitize) {
        return escapeIgnoreCase(text, match, escHdr, escTail, sanitize, 0);
    }

    /**
     * Escapes each occurrence of a medium in the text by passed escape
     * sequences. The user can decide if text and medium should be sanitized.
     */
    public static String escape(String text, String match, String escHdr, String escTail, boolean sanitize,
            int maxMatches) {
        return escape(text, match, escHdr, escTail, sanitize, maxMatches, new StringBuffer()).toString();
    }

    /**
     * Escapes each occurrence of a medium in the text by passed escape
     * sequences. The user can decide if text and medium should be sanitized.
     * This method ignores case when matching the medium.
     */
    public static String escapeIgnoreCase(String text, String match, String escHdr, String escTail, boolean sanitize,
            int maxMatches) {
        return escapeIgnoreCase(text, match, escHdr, escTail, sanitize, maxMatches, new StringBuffer()).toString();
    }

    /**
     * Escapes each occurrence of a medium in the text by passed escape
     * sequences, concatenating the result to dst. This method sanitizes the
     * text and the medium.
     */
    public static StringBuffer escape(String text, String match, String escHdr, String escTail, StringBuffer dst) {
        return escape(text, match, escHdr, escTail, true, dst);
    }

    /**
     * Escapes each occurrence of a medium in the text by passed escape
     * sequences, concatenating the result to dst. This method ignores case when
     * matching the medium.
     */
    public static StringBuffer escapeIgnoreCase(String text, String match, String escHdr, String escTail, StringBuffer dst) {
        return escapeIgnoreCase(text, match, escHdr, escTail, true, dst);
    }

    /**
     * Escapes each occurrence of a medium in the text by passed escape
     * sequences, concatenating the result to dst. The user can decide if text
     * and medium should be sanitized.
     */
    public static StringBuffer escape(String text, String match, String escHdr, String escTail, boolean sanitize,
            StringBuffer dst) {
        return escape(text, match, escHdr, escTail, sanitize, 0, dst);
    }

    /**
     * Escapes each occurrence of a medium in the text by passed escape
     * sequences, concatenating the result to dst. The user can decide if text
     * and medium should be sanitized. This method ignores case when matching
     * the medium.
     */
    public static StringBuffer escapeIgnoreCase(String text, String match, String escHdr, String escTail, boolean sanitize,
            StringBuffer dst) {
        return escapeIgnoreCase(text, match, escHdr, escTail, sanitize, 0, dst);
    }

    /**
     * Escapes each occurrence of a medium in the text by passed escape
     * sequences, concatenating the result to dst. The user can decide if text
     * and medium should be sanitized.
     */
    public static StringBuffer escape(String text, String match, String escHdr, String escTail, boolean sanitize,
            int maxMatches, StringBuffer dst) {
        return escape(text, match, escHdr, escTail, sanitize, false, maxMatches, dst);
    }

    /**
     * Escapes each occurrence of a medium in the text by passed escape
     * sequences, concatenating the result to dst. The user can decide if text
     * and medium should be sanitized. This method ignores case when matching
     * the medium.
     */
    public static StringBuffer escapeIgnoreCase(String text, String match, String escHdr, String escTail, boolean sanitize,
            int maxMatches, StringBuffer dst) {
        return escape(text, match, escHdr, escTail, sanitize, true, maxMatches, dst);
    }

    /**
     * The internal implementation of escape method.
     */
    private static StringBuffer escape(String text, String match, String escHdr, String escTail, boolean sanitize,
            boolean ignoreCase, int maxMatches, StringBuffer dst) {
        if (isNullOrEmpty(text) || isNullOrEmpty(match))
            return dst;

        // Empty pieces are kept so that parts.length - 1 equals the number of matches, with every
        // match lying between two pieces.
        String[] parts = ignoreCase ? splitIgnoreCase(text, match, maxMatches, true) : split(text, match, maxMatches, true);
        int pos = 0, matchLen = match.length();
        for (int i = 0; i < parts.length - 1; i++) {
            dst.append(sanitize ? GuiManager.getInstance().sanitize(parts[i]) : parts[i]);
            pos += parts[i].length();
            // The match is copied from the original text, so case-insensitive matching keeps the
            // original case inside the escape.
            String sep = text.substring(pos, pos + matchLen);
            pos += matchLen;
            dst.append(escHdr).append(sanitize ? GuiManager.getInstance().sanitize(sep) : sep).append(escTail);
        }
        dst.append(sanitize ? GuiManager.getInstance().sanitize(parts[parts.length - 1]) : parts[parts.length - 1]);
        return dst;
    }

    /**
     * Escapes a head of the text (if exists) by passed escape sequences. The
     * text and the medium can be sanitized or not. Method ignores case when
     * matching the medium.
     */
    public static String escapeHead(String text, String match, String escHdr, String escTail, boolean sanitize,
            boolean ignoreCase) {
        if (isNullOrEmpty(text))
            return "";
        GuiManager guiManager = GuiManager.getInstance();
        String result = sanitize ? guiManager.sanitize(text) : text;
        if (isNullOrEmpty(match) || text.length() < match.length())
            return result;
        String head = text.substring(0, match.length());
        // An exact match is always accepted; a case-insensitive one only with ignoreCase.
        if (!(ignoreCase && head.equalsIgnoreCase(match)) && !head.equals(match))
            return result;
        // Head and body are sanitized apart so that escHdr and escTail stay outside the sanitized
        // text.
        String qtHead = sanitize ? guiManager.sanitize(head) : head;
        String body = text.substring(head.length());
        String qtBody = sanitize ? guiManager.sanitize(body) : body;
        result = new StringBuffer().append(escHdr).append(qtHead).append(escTail).append(qtBody).toString();
        return result;
    }

    /**
     * Escapes a head of the each word in the text, if the word head matches the
     * medium, by passed escape sequences. The text and the medium can be
     * sanitized or not. The medium can not be a word containing spaces. Method
     * ignores case when matching the medium.
     */
    public static String escapeWords(String text, String match, String escHdr, String escTail, boolean sanitize,
            boolean ignoreCase) {
        if (isNullOrEmpty(text))
            return "";
        // A match containing a space cannot lie within one word, so only the head of the whole
        // text is tried.
        if (isNullOrEmpty(match) || -1 != match.indexOf(" "))
            return escapeHead(text, match, escHdr, escTail, sanitize, ignoreCase);
        // Empty words are kept so that runs of spaces survive rejoining with single spaces.
        String[] words = split(text, " ", 0, true);
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < words.length - 1; i++) {
            String word = escapeHead(words[i], match, escHdr, escTail, sanitize, ignoreCase);
            result.append(word).append(" ");
        }
        String word = escapeHead(words[words.length - 1], match, escHdr, escTail, sanitize, ignoreCase);
        result.append(word);
        return result.toString();
    }

    /**
     * Compares the arrays, element by element.
     */
    public static boolean compare(byte[] x, byte[] y) {
        // Two nulls are equal; one null is not.
        if (null == x || null == y)
            return null == x && null == y;
        if (x.length != y.length)
            return false;
        for (int i = 0; i < x.length; i++)
            if (x[i] != y[i])
                return false;
        return true;
    }

    /**
     * Compares the arrays, element by element.
     */
    public static boolean compare(int[] x, int[] y) {
        if (null == x || null == y)
            return null == x && null == y;
        if (x.length != y.length)
            return false;
        for (int i = 0; i < x.length; i++)
            if (x[i] != y[i])
                return false;
        return true;
    }

    /**
     * Compares the address to byte array.
     */
    public static boolean compare(InetAddress x, byte[] y) {
        // Compares the raw address bytes, 4 for IPv4 and 16 for IPv6.
        return null == x ? null == y : compare(x.getAddress(), y);
    }

    /**
     * Checks any two objects for equality, treating two nulls as equal.
     */
    public static boolean compare(Object x, Object y) {
        return null == x ? null == y : x.equals(y);
    }

    /**
     * Returns true when object is non-null and it is a wrapped primitive type.
     */
    public static boolean isWrappedPrimitive(Object o) {
        if (null == o)
            return false;
        Class cls = o.getClass();
        // Class objects are looked up on first use and cached in static fields; concurrent first
        // calls may each look one up. Only exact wrapper classes match, and Void is not included.
        return cls
                .equals(null == booleanClass ? booleanClass = classForName("java.lang.Boolean") : booleanClass)

                || cls.equals(null == integerClass ? integerClass = classForName("java.lang.Integer") : integerClass)
                || cls
                        .equals(null == characterClass ? characterClass = classForName("java.lang.Character")
                                : characterClass)
                || cls.equals(null == byteClass ? byteClass = classForName("java.lang.Byte") : byteClass)
                || cls.equals(null == shortClass ? shortClass = classForName("java.lang.Short") : shortClass)

                || cls.equals(null == doubleClass ? doubleClass = classForName("java.lang.Double") : doubleClass)
                || cls.equals(null == longClass ? longClass = classForName("java.lang.Long") : longClass)
                || cls.equals(null == floatClass ? floatClass = classForName("java.lang.Float") : floatClass);
    }

    /** @return an MD5 hash of supplied string. */
    public static String md5(String string) {
        if (isNullOrEmpty(string))
            return "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(string.getBytes("UTF-8"));
            BigInteger number = new BigInteger(1, md5.digest());
            // BigInteger drops leading zeros, so the hex text is padded to the 32 digits of a
            // 128-bit digest. The digits are lower-case.
            String hashtext = number.toString(16);
            while (hashtext.length() < 32)
                hashtext = new StringBuffer().append("0").append(hashtext).toString();
            return hashtext;
        } catch (Exception e) {
            Logger.error("Error creating MD5 of string.", e);
            // On failure the input itself is returned, not a hash.
            return string;
        }
    }

    /**
     * Spins and waits on the condition until it is true, interrupted by signal
     * from the condition, or timeout. Returns true when the condition became
     * true.
     */
    public static boolean spinWait(Condition condition, long timeout) throws InterruptedException {
        return spinWait(condition, timeout, null);
    }

    /**
     * Waits on object with specified timeout until the condition is true,
     * notified or timed out. Returns true when the condition became true.
     */
    public static boolean spinWait(Condition condition, long timeout, Object waitObject) throws InterruptedException {
        return spinWait(condition, timeout, waitObject, 330);
    }

    /**
     * Waits on object with specified timeout until the condition is true,
     * notified or timed out, guaranteeing at least a periodical check of
     * condition by timeout. Returns true when the condition became true. Any
     * thread is ok to use this method. If an execution of the test causes
     * lengthy operation, run the spin wait test in a separate thread passing an
     * event to indicate the result.
     */
    public static boolean spinWait(Condition condition, long timeout, Object waitObject, long checkInterval)
            throws InterruptedException {
        final long start = System.currentTimeMillis();
        // Without a shared wait object nobody can notify, so the loop becomes plain polling every
        // checkInterval.
        if (null == waitObject)
            waitObject = new Object();
        for (;;) {
            // Checked before every test so that a stopped application breaks any wait, even one
            // without a limit.
            if (!AppState.isRunning())
                throw new InterruptedException("Application stopped, spin wait interrupted.");
            if (condition.test())
                return true;
            // The remaining time is recomputed from the start each round, so early wakeups do not
            // extend the total wait. A timeout of 0 or less tests the condition once.
            long now = System.currentTimeMillis(), rest = timeout - now + start;
            if (rest <= 0)
                break; // timeout
            long next = Math.min(rest, checkInterval);
            // wait() releases the monitor while sleeping, so a notifier on waitObject can get in.
            // Waiting at most checkInterval re-tests the condition at least that often even
            // without a notify. A timeout of 1000 with interval 330 waits 330, 330, 330 and 10 ms.
            synchronized (waitObject) {
                waitObject.wait(next);
            }
        }
        return false;
    }

    /** Synchronizes on the event object, but with no timeout. */
    public static boolean eventWait(Condition condition, Object event) throws InterruptedException {
        synchronized (event) {
            // The lock is entered again by the overload below, which is allowed for the same
            // thread. A timeout of 0 there means no limit.
            return eventWait(condition, 0, event);
        }
    }

    /**
     * Synchronizes on the event object, but under timeout. The method assumes
     * all access to the condition is also synchronized on the event object
     * which must be signaled.
     */
    public static boolean eventWait(Condition condition, long timeout, Object event) throws InterruptedException {
        // using all the timeout as check interval, leaving the event object as only mean of signaling
        if (0 == timeout)
            timeout = Long.MAX_VALUE;
        // Passing the timeout as check interval means only a notify on event or the timeout wakes
        // the loop. Holding event's lock makes each condition test atomic with the notifier's
        // update, and wait() inside spinWait releases it.
        synchronized (event) {
            return spinWait(condition, timeout, event, timeout);
        }
    }

    /** Traverse the tree in depth-first search. */
    public static void traverse(TreeAction action, Tree node, int level) {
        while (null != node) {
            // Siblings are walked iteratively and children recursively, so stack depth follows
            // tree depth. The node gets level and its children level + 1. leavingSubtree also gets
            // the children's level, and leavingNode the node's own.
            action.enteringNode(node, level);
            if (0 < node.getChildCount()) {
                action.enteringSubtree(node, ++level);
                traverse(action, node.getFstChild(), level);
                action.leavingSubtree(node, level--);
            }
            action.leavingNode(node, level);
            node = node.getNext();
        }
    }

    /**
     * Returns a unique long UID based on the current time in milliseconds,
     * incremented when needed so that the values keep growing. Fails when the
     * system time moves backwards by more than twelve hours.
     */
    public static long getUidTimestamp() {
        synchronized (utilsLock) {
            long now = System.currentTimeMillis(); 
            // Backward moves of up to three hours are absorbed silently by the increment below.
            // Beyond that a message is logged, and beyond TWELVE_HOURS the call throws.
            if (now < lastNow - 10800000L) { // three hours
                String msg = new StringBuffer().append("System time moved backwards ").append(lastNow).append(
                        " -> ").append(now).append(" ('").append(new Date(lastLongUid).toString()).append("' -> '")
                        .append(new Date(now).toString()).append(
                                "') time-dependent operations will be unreliable.").toString();
                Logger.serverMsg(msg, 60);
                if (now < lastNow - TWELVE_HOURS) {
                    Terminal.getInstance().fail(msg);
                    throw new MyqException(msg);
                }
            }
            // lastNow follows the clock even when it went back, so the next comparison measures
            // from the latest reading. lastLongUid keeps the highest value handed out.
            lastNow = now;
            // When the clock has not moved past the last value, or went back, the value is bumped
            // by one instead. Results therefore strictly increase: three calls at 1000 ms give
            // 1000, 1001 and 1002.
            lastLongUid = lastLongUid < now ? now : lastLongUid + 1;
            return lastLongUid;
        }
    }

    /**
     * Same as <code>getUidTimestamp()</code> but returns a hex char sequence
     * instead of actual uid and gives the caller an option to have it in
     * a sortable form.
     */
    public static String getUidTimestampAsAscii(boolean sortable) {
        String stamp = Long.toHexString(getUidTimestamp());
        if (!sortable) {
            return stamp;
        } else {
            StringBuffer sb = new StringBuffer();
            // Pads with leading zeros to 16 hex digits so that string order equals numeric order
            // for non-negative values. Unpadded, "f" sorts after "1a"; padded, "000000000000000f"
            // sorts before "000000000000001a".
            for (int i = 16; stamp.length() < i;  i--) {
                sb.append('0');
            }
            sb.append(stamp);
            return sb.toString();
        }
    }

    /**
     * Same as uidTimestamp but returns only the lower 31 bits as a
     * non-negative integer.
     */
    public static int getUidTimestampAsUint() {
        // Keeps the low 31 bits, so the value is never negative. It wraps to 0 about every 24.8
        // days of millisecond time (2^31 ms) and is not unique across that span.
        return (int) (getUidTimestamp() & 0x7fffffffL);
    }

    /** Returns a non-zero int UID unique for a single node. */
    public static int getIntUid() {
        // After Integer.MAX_VALUE the counter continues from Integer.MIN_VALUE, so negative ids
        // from MIN_VALUE to -2 are handed out. Counting up through -1 restarts at 1, so 0 and -1
        // never appear.
        synchronized (utilsLock) {
            lastIntUid++;
            if (0 == lastIntUid || -1 == lastIntUid)
                lastIntUid = 1; // skip 0 and -1 on overflow
            return lastIntUid;
        }
    }

    /** Delegates to random.nextInt(). */
    public static int randInt() {
        synchronized (utilsLock) {
            return random.nextInt();
        }
    }

    /** Delegates to random.nextLong(). */
    public static long randLong() {
        synchronized (utilsLock) {
            return random.nextLong();
        }
    }

    /**
     * Picks an int random value from the specified range. The lower bound is
     * inclusive.
     */
    public static int randInt(int min, int max) {
        synchronized (utilsLock) {
            // An empty or inverted range yields min instead of throwing.
            if (max <= min)
                return min;
            // nextInt(bound) needs a positive bound, so max - min must not exceed
            // Integer.MAX_VALUE. The result lies in [min, max), e.g. randInt(1, 7) gives 1 to 6.
            int result = random.nextInt(max - min) + min;
            return result;
        }
    }

    /**
     * Picks a long random value from the specified range. The lower bound is
     * inclusive.
     */
    public static long randLong(long min, long max) {
        synchronized (utilsLock) {
            if (max <= min)
                return min;
            // The unsigned shift clears the sign bit so the remainder is never negative, and the
            // result lies in [min, max). The span max - min must be positive as a long.
            long result = ((random.nextLong() >>> 1) % (max - min)) + min;
            return result;
        }
    }

    /**
     * Returns the boolean value of named component. It may be boolean or
     * integer. False is returned if the name is not found.
     */
    public static boolean optBool(JSONObject src, String name1) {
        return optBool(src, name1, null, null, false);
    }

    /**
     * Returns the boolean value of named component. It may be boolean or
     * integer. The fallback is returned if the name is not found.
     */
    public static boolean optBool(JSONObject src, String name1, boolean fallback) {
        return optBool(src, name1, null, null, fallback);
    }

    /**
     * Returns the boolean value of the first named component found. It may be
     * boolean or integer. False is returned if no name is found.
     */
    public static boolean optBool(JSONObject src, String name1, String name2) {
        return optBool(src, name1, name2, null, false);
    }

    /**
     * Returns the boolean value of the first named component found. It may be
     * boolean or integer. The fallback is returned if no name is found.
     */
    public static boolean optBool(JSONObject src, String name1, String name2, boolean fallback) {
        return optBool(src, name1, name2, null, fallback);
    }

    /**
     * Returns the boolean value of the first named component found. It may be
     * boolean or integer. The fallback is returned if no name is found.
     */
    public static boolean optBool(JSONObject src, String name1, String name2, String name3, boolean fallback) {
        // The first name present wins, even if its value is not usable as a boolean.
        String name = null != name1 && src.has(name1) ? name1
                : (null != name2 && src.has(name2) ? name2 : (null != name3 && src.has(name3) ? name3 : null));
        if (null == name)
            return fallback;
        // Numbers above 0 are true; 0 and negatives other than -1 are false. -1 also stands for
        // "not a number", so a stored -1 is handed to optBoolean().
        int val = src.optInt(name, -1);
        if (-1 != val)
            return 0 < val;
        else
            return src.optBoolean(name, fallback);
    }

    /**
     * Returns -1,0,+1 depending on the actual value of specified element.
     * Return value of -1 indicates that the element was not found.
     */
    public static int optIntBool(JSONObject src, String name) {
        // Returns -1 when the element is absent, otherwise 0 or 1, the same form
        // normalizeIntbool() keeps.
        if (null == name || !src.has(name))
            return -1;
        boolean val = optBool(src, name, false);
        return val ? +1 : 0;
    }

    /** Quiet (no exceptions) closing. */
    public static void close(InputStream is) {
        if (null != is)
            try {
                is.close();
            } catch (Exception e) {
            }
    }

    /** Quiet (no exceptions) closing. */
    public static void close(OutputStream os) {
        if (null != os) {
            try {
                // Flush is tried separately so that a failing flush does not prevent close().
                os.flush();
            } catch (Exception e) {
            }
            try {
                os.close();
            } catch (Exception e) {
            }
        }
    }

    /** Quiet (no exceptions) closing. */
    public static void close(Reader r) {
        if (null != r)
            try {
                r.close();
            } catch (Exception e) {
            }
    }

    /** Quiet (no exceptions) closing. */
    public static void close(Writer w) {
        if (null != w)
            try {
                w.close();
            } catch (Exception e) {
            }
    }

    /** Quiet (no exceptions) closing. */
    public static void close(Socket s) {
        if (null != s)
            try {
                s.close();
            } catch (Exception e) {
            }
    }

    public static boolean wtf() {
        return true;
    }

    /**
     * Returns a String list of records contained inside the JSONArray.
     */
    public static List jsonArrayToList(JSONArray jsonArray) throws JSONException {
        if (null == jsonArray)
            return null;
        ArrayList result = new ArrayList();
        int size = jsonArray.length();
        for (int i = 0; i < size; i++) {
            String uid = jsonArray.getString(i);
            result.add(uid);
        }
        return result;
    }

    /**
     * Returns a timestamp created from supplied String representation of date.
     */
    public static long timestampFromString(String date, String format) throws ParseException {
        // Locale.ENGLISH keeps month and day names independent of the default locale; the default
        // time zone applies.
        return new SimpleDateFormat(format, Locale.ENGLISH).parse(date).getTime();
    }
    
    /**
     * Returns a timestamp created from supplied String representation of date.
     */
    public static long timestampFromString(String date) throws ParseException {
        return timestampFromString(date, "yyyy-MM-dd");
    }

    /** Constructs string containing string representation of all array elements. */
    public static String arrayToString(Object[] array) {
        String s = "[";
        for (int i = 0; i < array.length; i++) {
            if (i != 0) {
                s += ", ";
            }
            Object o = array[i];
            s += o.toString();
        }
        s += "]";
        return s;
    }
    
    public static String getCharsetEncoding(byte[] stream) {
        return getCharsetEncoding(stream, 0, stream.length);
    }
    
    public static String getCharsetEncoding(byte[] stream, int offset, int len) {
        String defaultEnconding = Constants.CHARSET_UTF_8;
        try {
            // On any detector failure the UTF-8 name is returned.
            UniversalDetector detector = new UniversalDetector(null);
            detector.handleData(stream, offset, len);
            detector.dataEnd();
            String detected = detector.getDetectedCharset();
            return null == detected ? defaultEnconding : detected;
        } catch (Exception e) {
            Logger.error("There was an error during encoding detection.", e);
            return defaultEnconding;
        }
    }

    static Class integerClass, booleanClass, characterClass, byteClass, shortClass, doubleClass,
            longClass, floatClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Rethrown unchecked so the lookup can sit inside an expression; the cause is kept.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /** Hash map converting string keys to lower case. */
    public static class CaseInsensitiveHashMap extends HashMap {
        public Object put(Object key, Object value) {
            // Keys are stored lower-case, so iterating the map returns lower-case keys. Non-string
            // keys are kept as given.
            if (key instanceof String)
                return super.put(((String) key).toLowerCase(), value);
            return super.put(key, value);
        }

        public Object get(Object key) {
            if (key instanceof String)
                return super.get(((String) key).toLowerCase());
            return super.get(key);
        }
    }

    /**
     * Callbacks for traverse(). enteringNode and leavingNode bracket every node; enteringSubtree
     * and leavingSubtree bracket its children.
     */
    public interface TreeAction {
        void enteringNode(Tree node, int level);

        void enteringSubtree(Tree node, int level);

        void leavingSubtree(Tree node, int level);

        void leavingNode(Tree node, int level);
    }

    public interface Fn00 {
        void payload();
    }

    /** Handler of the action executed in a separate worker thread. */
    public static abstract class AsyncTask extends Thread {
        /** The exception occurred if the task failed. */
        private Exception exception;

        /** Creates an instance of this class. */
        public AsyncTask() {
        }

        /** Creates an instance of this class. */
        public AsyncTask(String name) {
            super(name);
        }

        /** Returns the exception occurred or null if success. */
        public Exception getException() {
            return exception;
        }

        /**
         * Implements the actual work to be run in the worker thread. If an
         * exception is thrown here, all dangling resources must be closed.
         */
        protected abstract void payload() throws Exception;

        /** Names the thread after the current one, makes it daemon and starts it. */
        public void start() {
            // Named after the creating thread plus a unique number. As a daemon thread it does not
            // keep the JVM alive.
            setName(Thread.currentThread().getName() + ".worker" + Utils.getIntUid());
            setDaemon(true);
            super.start();
        }

        /** Invokes the actual payload. */
        public void run() {
            synchronized (Terminal.appLock) {
                // only to make sure payload is not started before in the App. thread
            }
            // A task started while the application is stopping does nothing, and getException()
            // stays null.
            if (!AppState.isRunning())
                return;
            if (Logger.isDebug())
                Logger.debug(new StringBuffer().append(getName()).append(" worker thread started.").toString());
            try {
                payload();
            } catch (Exception e) {
                // Only Exception is captured, and Errors end the thread. Read getException() after
                // join() to see the stored value.
                Logger.error("Exception in the worker thread.", e);
                exception = e;
            } finally {
                if (Logger.isDebug())
                    Logger.debug(new StringBuffer().append("The ").append(getName()).append(" worker thread is terminating.").toString());
            }
        }
    }

    /**
     * Tested repeatedly by spinWait() on the waiting thread, so a test should return quickly.
     */
    public interface Condition {
        /** Returns the test result, true or false. */
        boolean test();
    }

    /**
     * No-op implementation, so callers override only the callbacks they need.
     */
    public static class TreeActionImpl implements TreeAction {
        public void enteringNode(Tree node, int level) {
        }

        public void enteringSubtree(Tree node, int level) {
        }

        public void leavingSubtree(Tree node, int level) {
        }

        public void leavingNode(Tree node, int level) {
        }
    }
}
