package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.device.Authentication;
import cz.obranix.embedded.ricoh.system.SystemManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Lock and unlock of the device by the server: an unlock logs the device in for copying, a lock
 * or the end of the unlock time logs it out and stops a running copy.
 */
public class RicohAuthentication extends Authentication {

    private final Timer timer = new Timer(true);
    private TimerTask lockTask;
    private boolean unlocked;
    private boolean copyColor;
    /** System time of the automatic lock, 0 for none. */
    private long lockTime;

    public synchronized boolean isUnlocked() {
        return unlocked;
    }

    public synchronized boolean isCopyColorAllowed() {
        return unlocked && copyColor;
    }

    /** timeoutSec 0 leaves the device unlocked until lock() is called. */
    public void unlock(boolean copyColor, int timeoutSec, int flags) {
        Logger.info("Unlocking the device for " + timeoutSec + " s, color " + copyColor + ".");
        synchronized (this) {
            cancelLockTask();
            unlocked = true;
            this.copyColor = copyColor;
            lockTime = 0 < timeoutSec ? System.currentTimeMillis() + 1000L * timeoutSec : 0;
            if (0 < timeoutSec) {
                lockTask = new TimerTask() {
                    public void run() {
                        lock(this);
                    }
                };
                timer.schedule(lockTask, 1000L * timeoutSec);
            }
        }
        SystemManager.getInstance().login();
    }

    public synchronized int getTimeToLock() {
        return unlocked && 0 != lockTime ? (int) Math.max(0, (lockTime - System.currentTimeMillis()) / 1000) : 0;
    }

    public void lock() {
        lock(null);
    }

    /** expected: the timer task that locks, which is skipped once an unlock has replaced it. */
    private void lock(TimerTask expected) {
        Logger.info("Locking the device.");
        synchronized (this) {
            if (null != expected && lockTask != expected) {
                return;
            }
            cancelLockTask();
            unlocked = false;
            lockTime = 0;
        }
        SystemManager system = SystemManager.getInstance();
        system.stopCopy();
        system.logoutPrinter();
        system.logout();
    }

    private void cancelLockTask() {
        if (null != lockTask) {
            lockTask.cancel();
            lockTask = null;
        }
    }
}
