/*
 * Abstract base for the single hard-disk storage module. StorageBase supplies the file operations,
 * and this class adds a static instance swapped by setInstance plus empty Module hooks.
 * HddStorageSecure and HddStorageSpool forward their storage calls to this instance.
 */
package cz.obranix.embedded.core.device;

import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.Properties;

public abstract class HddStorage extends StorageBase implements Module {
    protected static HddStorage instance;

    public static HddStorage getInstance() {
        return instance;
    }

    public static void setInstance(HddStorage impl) {
        if (null != instance)
            instance.unplug();
        instance = impl;
        instance.plug();
    }

    public void setInstance(Module inst) {
        setInstance((HddStorage) inst);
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
}
