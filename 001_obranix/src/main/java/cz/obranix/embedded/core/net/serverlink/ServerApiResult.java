/*
 * Numeric result codes for server API calls: 0 for success, 10 for needing user input, and 100 and
 * up for errors, with the access-denied family at 120 plus an offset. Two helpers convert codes
 * for GUI switch reasons using the same rule.
 */
package cz.obranix.embedded.core.net.serverlink;

public abstract class ServerApiResult
{
    public static final int SUCCESS = 0;
    public static final int USER_INPUT_NEEDED = 10;

    public static final int ERR_UNKNOWN_USER = 100;
    public static final int ERR_ACCESS_DENIED = 120;
    public static final int ERR_PRINTER_NOT_READY = ERR_ACCESS_DENIED + 1;
    public static final int ERR_CREDIT_LOW = ERR_ACCESS_DENIED + 2;
    public static final int ERR_QUOTA_REACHED = ERR_ACCESS_DENIED + 3;
    public static final int ERR_DEVICE_WORKING = ERR_ACCESS_DENIED + 9;
    public static final int ERR_DUAL_SESSION_PROHIBITED = ERR_ACCESS_DENIED + 4;
    public static final int ERR_ACCOUNT_LOCKED = ERR_ACCESS_DENIED + 5;
    
    /**
     * Keeps 0 and any code from 100 to 149; every other value becomes ERR_ACCESS_DENIED. For
     * example, USER_INPUT_NEEDED (10) becomes 120, 129 stays 129, and 150 becomes 120.
     * fromGuiSwitchReason applies the same mapping.
     */
    public static int toGuiSwitchReason(int val)
    {
        return ( SUCCESS == val || (ERR_UNKNOWN_USER <= val && val < ERR_ACCESS_DENIED + 30) ? val : ERR_ACCESS_DENIED );
    }
    public static int fromGuiSwitchReason(int val)
    {
        return ( SUCCESS == val || (ERR_UNKNOWN_USER <= val && val < ERR_ACCESS_DENIED + 30) ? val : ERR_ACCESS_DENIED );
    }
}
