/*
 * Server job states as single-bit constants, with a mapping from a state value to its name; values
 * with no matching constant give "OTHER".
 */
package cz.obranix.embedded.core.net.serverlink;

public class ServerJobState {
    public static final int UNKNOWN = 0;
    public static final int PROCESSING = 1;
    public static final int READY = 2;
    public static final int PAUSED = 4;
    public static final int PRINTING = 8;
    public static final int PRINTED = 16;
    public static final int DELETED = 64;
    public static final int REMOTE = 128;
    public static final int RECEIVE_PENDING = 256;
    public static final int RECEIVING = 512;

    /**
     * Only exact single values match. For example, 6 (READY plus PAUSED) or 32 returns "OTHER".
     */
    public static String toString(int src) {
        switch (src) {
            case 0:   return "UNKNOWN";
            case 1:   return "PROCESSING";
            case 2:   return "READY";
            case 4:   return "PAUSED";
            case 8:   return "PRINTING";
            case 16:  return "PRINTED";
            case 64:  return "DELETED";
            case 128: return "REMOTE";
            case 256: return "RECEIVE_PENDING";
            case 512: return "RECEIVING";
        }
        return "OTHER";
    }
}
