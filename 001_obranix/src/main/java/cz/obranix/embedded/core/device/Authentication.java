/*
 * Holds the one process-wide authentication module, replaced through setInstance, which unplugs
 * the old instance before plugging in the new one; impl must not be null, because plug is called
 * on it at once. The Module lifecycle hooks do nothing by default. Subclasses report the unlocked
 * state, whether color copying is allowed and the seconds left before locking, and they perform
 * unlock and lock.
 */
package cz.obranix.embedded.core.device;

import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.Properties;

public abstract class Authentication implements Module {
    protected static Authentication instance;

    public static Authentication getInstance() {
        return instance;
    }

    public static void setInstance(Authentication impl) {
        if (null != instance)
            instance.unplug();
        instance = impl;
        instance.plug();
    }

    /**
     * Generic Module entry point that casts to Authentication, so a module of any other type
     * throws ClassCastException.
     */
    public void setInstance(Module inst) {
        setInstance((Authentication) inst);
    }

    public void plug() {
    }

    public void unplug() {
    }

    public void start() {
    }

    public void stop() {
    }

    public void suspend() {
    }

    public void resume() {
    }

    public void reconfigure(Properties last, Properties current) {
    }

    public void restart() {
    }

    public abstract boolean isUnlocked();

    public abstract boolean isCopyColorAllowed();

    /**
     * Unlocks MFD for a given time period.
     */
    public abstract void unlock(boolean copyColor, int timeoutSec, int flags);

    /**
     * Returns how long will the device be left unlocked.
     */
    public abstract int getTimeToLock();

    /**
     * Manual lock.
     */
    public abstract void lock();
}
