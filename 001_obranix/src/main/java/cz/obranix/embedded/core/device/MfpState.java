package cz.obranix.embedded.core.device;

import cz.obranix.embedded.core.AppState;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.event.Subject;
import cz.obranix.embedded.core.net.serverlink.ServerLink;
import cz.obranix.embedded.core.session.job.PrintQueueManager;

/**
 * Tracks printer and scanner idle state. A subsystem counts as idle only when its device bit in
 * state is set and it holds no software blocks. All fields are guarded by Terminal.appLock.
 */
public class MfpState implements Module
{
    /**************************************************************************\
    * MAIN
    \**************************************************************************/

    public static final int SCAN_IDLE = 0x10;
    /**
     * Never read on its own; get() reports it together with PRINT_IDLE.
     */
    public static final int COPY_IDLE_OBSOLETE = 0x20;
    public static final int PRINT_IDLE = 0x40;
    /**
     * 0x70. The starting value, so both subsystems begin idle.
     */
    public static final int ALL_IDLE = SCAN_IDLE | COPY_IDLE_OBSOLETE | PRINT_IDLE;

    private int state = ALL_IDLE;
    /**
     * Nested blocks are counted. Each blockPrinter() needs one matching unblockPrinter() before
     * the printer can be idle again.
     */
    private int printBlockCount;
    private int scanBlockCount;

    private final MfpSubject subject = new MfpSubject();

    protected static MfpState instance;

    public static MfpState getInstance() { return instance; }

    /**
     * The previous instance is unplugged before the new one is plugged. A null impl throws at
     * plug().
     */
    public static void setInstance(MfpState impl)
    {
        if(null != instance)
            instance.unplug();

        instance = impl;
        instance.plug();
    }

    /**
     * Throws ClassCastException for any Module that is not an MfpState.
     */
    public void setInstance(Module inst) { setInstance((MfpState) inst); }

    /**************************************************************************\
    * IMPLEMENTATION HOOK METHODS
    \**************************************************************************/

    public void plug() {}
    public void unplug() {}

    public void start() {}

    /**
     * Clears all blocks and listeners. The device state bits are left as they are.
     */
    public void stop()
    {
        synchronized (Terminal.appLock)
        {
            printBlockCount = 0;
            scanBlockCount = 0;
            subject.removeAll();
            Terminal.appLock.notifyAll();
        }
    }

    public void suspend() {}
    public void resume() {}

    public void reconfigure(Properties last, Properties current) {}

    public void restart() {}

    /**************************************************************************\
    * QUERY METHODS
    \**************************************************************************/

    public boolean isPrintIdle()
    {
        synchronized (Terminal.appLock)
        {
            return 0 == printBlockCount && 0 != (state & PRINT_IDLE);
        }
    }

    public boolean isPrinting()
    {
        synchronized (Terminal.appLock)
        {
            // Reads only the device bit and ignores blocks, so a blocked printer whose device is
            // idle is neither idle nor printing.
            return 0 == (state & PRINT_IDLE);
        }
    }

    public boolean isPrintBlocked()
    {
        synchronized (Terminal.appLock)
        {
            return 0 < printBlockCount;
        }
    }

    public boolean isScanIdle()
    {
        synchronized (Terminal.appLock)
        {
            return 0 == scanBlockCount && 0 != (state & SCAN_IDLE);
        }
    }

    public boolean isScanning()
    {
        synchronized (Terminal.appLock)
        {
            return 0 == (state & SCAN_IDLE);
        }
    }

    public boolean isScanBlocked()
    {
        synchronized (Terminal.appLock)
        {
            return 0 < scanBlockCount;
        }
    }

    public boolean isIdle()
    {
        synchronized (Terminal.appLock)
        {
            // The nested queries take appLock again, which Java monitors allow.
            return isPrintIdle() && isScanIdle();
        }
    }

    public int get()
    {
        synchronized (Terminal.appLock)
        {
            // Blocks are folded in, so the result can differ from the raw state. For example,
            // state 0x70 with one printer block gives 0x10.
            return (isPrintIdle() ? PRINT_IDLE | COPY_IDLE_OBSOLETE : 0) | (isScanIdle() ? SCAN_IDLE : 0);
        }
    }

    public String getAsString()
    {
        // Each query takes the lock separately, so the two halves may come from different moments.
        return toString(isPrintIdle(), isScanIdle());
    }

    /**************************************************************************\
    * MANIPULATION METHODS
    \**************************************************************************/

    /** Set MFP state (zero means no event).
     *  @param state state to set (see {@link MfpState} state bit constants)
     *  @return an event mask, zero when the idle states did not change */
    public int set(int state)
    {
        synchronized (Terminal.appLock)
        {
            // Comparing the raw value lets a changed bit that leaves the idle states as they were
            // still reach processStateChange, which then wakes waiters and returns 0.
            if(this.state == state)
                return 0;

            boolean prn = isPrintIdle();
            boolean scn = isScanIdle();
            this.state = state;
            return processStateChange(prn, scn);
        }
    }

    /**
     * Must run with appLock held, or notifyAll() throws IllegalMonitorStateException. prn and scn
     * are the idle states before the change.
     */
    private int processStateChange(boolean prn, boolean scn)
    {
        if(prn == isPrintIdle() && scn == isScanIdle())
        {
            // Waiters are woken even without an idle change, because waitForPrinting and
            // waitForScanning test the raw bits.
            Terminal.appLock.notifyAll();
            return 0;
        }
        else
        {
            Logger.info("MFP state changed (PS): " + toString(prn, scn) + " -> " +
                    toString(isPrintIdle(), isScanIdle()) + ".");
            // Always set on an idle change, so a real change never returns 0. Listener bits are
            // ORed onto it.
            int event = 1024;
            // Listeners receive which subsystems changed, not their new states, and they run while
            // appLock is held.
            event |= subject.invokeEvent(prn != isPrintIdle(), scn != isScanIdle());
            ServerLink.getInstance().reportState();
            Terminal.appLock.notifyAll();
            return event;
        }
    }

    /** Block the print subsystem (print in progress).
     *  @return an event mask, zero when the idle states did not change */
    public int blockPrinter()
    {
        synchronized (Terminal.appLock)
        {
            boolean prn = isPrintIdle();
            boolean scn = isScanIdle();
            ++printBlockCount;
            Logger.finer("Printer subsystem blocked, block count: " +
                printBlockCount + ".");
            return processStateChange(prn, scn);
        }
    }

    /** Release one block of the print subsystem.
     *  @return an event mask, zero when the idle states did not change */
    public int unblockPrinter()
    {
        synchronized (Terminal.appLock)
        {
            // Never lets the count go negative. stop() zeroes the counts, so late unblocks land
            // here. The message is logged only while the application runs.
            if(1 > printBlockCount)
            {
                if(AppState.isRunning())
                    Logger.severe("Printer subsystem not taken, ignoring the unblock request.");
                return 0;
            }
            boolean prn = isPrintIdle();
            boolean scn = isScanIdle();
            --printBlockCount;
            Logger.finer("Printer subsystem unblocked, block count: " +
                printBlockCount + ".");
            return processStateChange(prn, scn);
        }
    }

    /** Block the scanner subsystem (scan in progress).
     *  @return an event mask, zero when the idle states did not change */
    public int blockScanner()
    {
        synchronized (Terminal.appLock)
        {
            boolean prn = isPrintIdle();
            boolean scn = isScanIdle();
            ++scanBlockCount;
            Logger.finer("Scanner subsystem blocked, block count: " +
                scanBlockCount + ".");
            return processStateChange(prn, scn);
        }
    }

    /** Release one block of the scanner subsystem.
     *  @return an event mask, zero when the idle states did not change */
    public int unblockScanner()
    {
        synchronized (Terminal.appLock)
        {
            if(1 > scanBlockCount)
            {
                if(AppState.isRunning())
                    Logger.severe("Scanner subsystem not taken, ignoring the unblock request.");
                return 0;
            }
            boolean prn = isPrintIdle();
            boolean scn = isScanIdle();
            --scanBlockCount;
            Logger.finer("Scanner subsystem unblocked, block count: " +
                scanBlockCount + ".");
            return processStateChange(prn, scn);
        }
    }

    /**************************************************************************\
    * CONVERSION METHODS
    \**************************************************************************/

    public String toString(int state)
    {
        return (0 != (state & PRINT_IDLE) ? "I" : "B") + (0 != (state & SCAN_IDLE) ? "I" : "B");
    }

    public String toString(boolean prn, boolean scn)
    {
        synchronized (Terminal.appLock)
        {
            return (prn ? "I" : "B") + (scn ? "I" : "B");
        }
    }

    /**************************************************************************\
    * WAITING ON CHANGE METHODS (NOTIFICATION IS ISSUED BY SUBSYST. STATE CHANGE)
    \**************************************************************************/

    /** Wait (blocks current thread) until the selected subsystems are idle
     *  @return boolean true when the condition was met, false on timeout */
    public boolean waitIdle(final boolean prn, final boolean scn, long timeout) throws InterruptedException
    {
        // A subsystem passed as false is not checked. With both false the condition holds at once.
        Utils.Condition condition = new Utils.Condition()
        {
            public boolean test()
            {
                return (!prn || isPrintIdle()) && (!scn || isScanIdle());
            }
        };
        return Utils.eventWait(condition, timeout, Terminal.appLock);
    }

    /** Wait (blocks current thread) until the selected subsystems are not idle
     *  @return boolean true when the condition was met, false on timeout */
    public boolean waitBusy(final boolean prn, final boolean scn, long timeout) throws InterruptedException
    {
        Utils.Condition condition = new Utils.Condition()
        {
            public boolean test()
            {
                // A blocked subsystem counts as busy here, so a caller's own block satisfies this
                // condition.
                return (!prn || !isPrintIdle()) && (!scn || !isScanIdle());
            }
        };
        return Utils.eventWait(condition, timeout, Terminal.appLock);
    }

    /** Wait (blocks current thread) for start of printing
     *  @param timeout time in milliseconds to wait
     *  @return boolean true when the condition was met, false on timeout */
    public boolean waitForPrinting(long timeout) throws InterruptedException
    {
        Utils.Condition condition = new Utils.Condition()
        {
            public boolean test()
            {
                // Blocks do not count here; only the device bit does.
                return isPrinting();
            }
        };
        return Utils.eventWait(condition, timeout, Terminal.appLock);
    }

    /** Wait (blocks current thread) for start of scanning
     *  @param timeout time in milliseconds to wait
     *  @return boolean true when the condition was met, false on timeout */
    public boolean waitForScanning(long timeout) throws InterruptedException
    {
        Utils.Condition condition = new Utils.Condition()
        {
            public boolean test()
            {
                return isScanning();
            }
        };
        return Utils.eventWait(condition, timeout, Terminal.appLock);
    }

    /**************************************************************************\
    * LISTENER HANDLING INFRASTRUCTURE
    \**************************************************************************/

    /** takes care of listener objects invocation */
    private class MfpSubject extends Subject
    {
        /**
         * The change flags are kept in fields because invoke(Object) receives only the listener.
         * The synchronized invokeEvent keeps them consistent for one pass.
         */
        private boolean prn;
        private boolean scn;

        /** invoke all listeners that this object has with the given change flags */
        public synchronized int invokeEvent(boolean prn, boolean scn)
        {
            this.prn = prn;
            this.scn = scn;
            return invokeEvent();
        }

        protected int invoke(Object listener)
        {
            MfpStateListenerBase target = (MfpStateListenerBase) listener;
            return target.stateChanged(this.prn, this.scn);
        }
    }

    /** An abstract base class for 'MfpState' listener delegates. */
    public static abstract class MfpStateListenerBase
    {
        /** Called when the printer or scanner idle state changes.
         *  @return event bits merged into the value returned by the changing method */
        public abstract int stateChanged(boolean prnChanged, boolean scnChanged);
    }

    public void addListener(MfpStateListenerBase listener)
    {
        subject.add(listener);
    }

    public void removeListener(MfpStateListenerBase listener)
    {
        subject.remove(listener);
    }

    /** Time in milliseconds to wait for the server before confirming a printer block */
    public static int WORK_SUSPEND_TIMEOUT = 4000;

    /**
     * On true the caller holds one printer block and must release it with unblockPrinter(). On
     * false no block is held.
     */
    public boolean blockPrinter(Utils.Condition condition) throws InterruptedException
    {
        synchronized (Terminal.appLock)
        {
            if(!condition.test())
                return false;

            // Read before blocking, since after the block the printer is never idle.
            boolean printing = !MfpState.getInstance().isPrintIdle();
            MfpState.getInstance().blockPrinter();

            if(printing || ServerLink.getInstance().isOffline())
            {
                if(Logger.isDebug())
                    Logger.debug("Printer blocked successfully (print in progress or server offline).");

                return true;
            }
        }

        // appLock is released during the sleep so other threads can update the state.
        if(PropManager.getInstance().isLocalSpoolingEnabled() &&
            PrintQueueManager.getInstance().jobQueueContainsLocalJobs())
        {
            try
            {
                if(Logger.isDebug()) Logger.debug("BlockPrinter check is waiting for the server...");
                Thread.sleep(WORK_SUSPEND_TIMEOUT);
            }
            catch(InterruptedException e)
            {
                // Releases the block taken above before the interrupt propagates.
                MfpState.getInstance().unblockPrinter();
                throw e;
            }
        }
        else
            if(Logger.isDebug()) Logger.debug("Local Spooling is disabled. Waiting for server is not required.");

        synchronized (Terminal.appLock)
        {
            // Checked again because the condition may have changed while the lock was released.
            if(!condition.test())
            {
                MfpState.getInstance().unblockPrinter();
                return false;
            }

            if(Logger.isDebug()) Logger.debug("Printer blocked successfully.");

            return true;
        }
    }
}
