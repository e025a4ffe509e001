/*
 * Keeps four static idle flags for print, copy, scan and send. Each setter stores its flag and
 * then recomputes a bit mask, which is passed to the shared MfpState instance.
 */
package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.device.MfpState;

public class RicohMfpState extends MfpState {
    private static boolean printIdle = true;
    private static boolean copyIdle = true;
    private static boolean scanIdle = true;
    private static boolean sendIdle = true;

    public static void setPrintIdle(boolean enabled) {
        printIdle = enabled;
        set();
    }

    public static void setCopyIdle(boolean enabled) {
        copyIdle = enabled;
        set();
    }

    public static void setScanIdle(boolean enabled) {
        scanIdle = enabled;
        set();
    }

    public static void setSendIdle(boolean enabled) {
        sendIdle = enabled;
        set();
    }

    private static void set() {
        // Bit 0x10 needs copy, send and scan idle, and bit 0x40 needs copy and print idle. For
        // example, copy and print idle with scan busy gives 0x40, which is 64.
        int state = 0;
        if (copyIdle && sendIdle && scanIdle) {
            state |= 0x10;
        }
        if (copyIdle && printIdle) {
            state |= 0x40;
        }
        Logger.debug("Setting MFP state copyIdle: " + copyIdle + " scanIdle: " + scanIdle + " sendIdle: " + sendIdle + " printIdle:" + printIdle + " resultState: " + state + ".");
        MfpState.getInstance().set(state);
    }
}
