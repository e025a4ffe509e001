package cz.obranix.embedded.core.device;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Resource;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.event.Event;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code Skin} class is a base for classes implementing the GUI skin-related features.
 *
 */
public abstract class Skin implements Module {

    /**
     * A single process-wide skin, replaced through setInstance.
     */
    protected static Skin instance;

    /**
     * The fixed name of the GUI skin resource file/directory. It is placed on the HDD storage.
     */
    public static final String RESOURCE_FN = "skinres";

    /** The GUI skin resource. */
    private volatile Resource resource;


    //--------------------------------------------------------------------------
    // Module interface
    //--------------------------------------------------------------------------

    public static Skin getInstance() {
        return instance;
    }

    public static void setInstance(final Skin impl) {

        // The old skin is unplugged before it is replaced, so two skins are never plugged at once.
        if(null != instance) {
            instance.unplug();
        }

        instance = impl;
        // A null impl fails here with NullPointerException after instance has already been set to
        // null.
        instance.plug();
    }

    public void setInstance(final Module inst) {
        // Throws ClassCastException if inst is not a Skin.
        Skin.setInstance((Skin)inst);
    }

    public void plug() {
        // NOOP
    }

    public void unplug() {
        // NOOP
    }

    public void start() {

        try {

            Resource res = null;
            // With no skin file on the HDD, start leaves no skin loaded and returns quietly.
            if(!HddStorage.getInstance().exists(Skin.RESOURCE_FN)) {
                return;
            }

            res = new Resource(Skin.RESOURCE_FN, true);

            checkResource(res);

            // Assigned only after checkResource passes, so a rejected file is never published.
            resource = res;

            Logger.info(new StringBuffer("Loaded GUI skin '").append(res.getName()).append("' version ").append(res.getVersion()).append(".").toString());
            Event.getInstance().invoke(128);

        } catch(Exception e) {
            // Errors are logged, not rethrown, so the module continues without a skin.
            Logger.error("Skin resource initialization failed.", e);
        }
    }

    public void stop() {
        resource = null;
    }

    public void suspend() {
        // NOOP
    }

    public void resume() {
        // NOOP
    }

    public void reconfigure(final Properties last, final Properties current) {
        // NOOP
    }

    public void restart() {
        // NOOP
    }

    //--------------------------------------------------------------------------
    // Skin interface
    //--------------------------------------------------------------------------

    /** Returns whether the GUI skin is loaded. */
    public boolean isLoaded() {
        // Reads the volatile field without the lock. The answer can change right after it returns.
        return null != resource;
    }

    /** Returns the GUI skin resource. */
    public Resource getResource() {

        // Taking appLock makes this wait for a clear or import that is swapping the resource.
        synchronized(Terminal.appLock) {
            return resource;
        }
    }

    /**
     * Checks the GUI skin resource.
     *
     * @param  res The GUI skin resource to be checked.
     *
     * @throws Exception If the GUI skin resource is invalid.
     */
    public abstract void checkResource(final Resource res);

    /**
     * Clears the GUI skin resource.
     *
     * @throws IOException If an I/O error occurs.
     */
    public void clear() throws IOException {

        // Captured before the field is nulled, so the old skin's clear properties can still be
        // applied below.
        Resource res = resource;
        synchronized(Terminal.appLock) {

            HddStorage.getInstance().delete(Skin.RESOURCE_FN);
            resource = null;
        }

        if(null != res) {

            if(res.contains("properties.clear.json")) {

                try {

                    final PropManager propMgr = PropManager.getInstance();
                    final JSONObject p = new JSONObject(new String(res.get("properties.clear.json"), "UTF-8"));

                    // Stored properties are merged and saved under propStoreLock. The reload runs
                    // after the lock is released.
                    synchronized(PropManager.propStoreLock) {

                        final Properties prop = propMgr.getStoredProperties();
                        prop.parseJson(p);
                        propMgr.setProperties(prop);
                    }

                    propMgr.reloadProperties();

                } catch(JSONException e) {
                    // Only JSON errors are swallowed. Storage errors from delete propagate to the
                    // caller.
                    Logger.error("Exception while clearing the GUI skin properties.", e);
                }
            }
        }
    }

    /**
     * Imports the GUI skin resource from file on USB storage.
     *
     * @param  fname File to be imported.
     *
     * @throws Exception If the GUI skin import failed.
     */
    public void importFromUsb(final String fname) throws Exception {
        importFrom(fname, false);
    }

    /**
     * Imports the GUI skin resource from file on HDD storage. Moves the file to resource file storage.
     *
     * @param  fname File to be imported.
     *
     * @throws Exception If the GUI skin import failed.
     */
    public void importFromHdd(final String fname) throws Exception {
        importFrom(fname, true);
    }

    /**
     * Imports the GUI skin resource from file on HDD or USB storage.
     *
     * @param  fname File to be imported.
     * @param  hdd   {@code true} for HDD storage, {@code false} for USB storage.
     *
     * @throws Exception If the GUI skin import failed.
     */
    private void importFrom(final String fname, final boolean hdd) throws Exception {

        final Resource res = new Resource(fname, hdd);
        // Validated before clear(), so a bad file leaves the current skin in place.
        checkResource(res);

        // The old skin's clear properties are applied before the new properties.json. From here
        // on, a failure leaves no skin loaded.
        clear();

        byte[] item = res.get("properties.json");
        if(null != item) {

            final JSONObject p = new JSONObject(new String(item, "UTF-8"));

            final PropManager propMgr = PropManager.getInstance();
            synchronized(PropManager.propStoreLock) {

                final Properties prop = propMgr.getStoredProperties();
                prop.parseJson(p);
                propMgr.setProperties(prop);
            }

            propMgr.reloadProperties();
        }

        synchronized(Terminal.appLock) {

            if(hdd) {
                // An HDD file is moved into place, and a USB file is copied.
                HddStorage.getInstance().rename(fname, Skin.RESOURCE_FN);
            }

            else {
                Utils.copyFile(UsbStorage.getInstance(), fname, HddStorage.getInstance(), Skin.RESOURCE_FN);
            }

            // Published under appLock only after the file sits at RESOURCE_FN.
            resource = res;
        }

        Logger.info(new StringBuffer("Imported GUI skin '").append(res.getName()).append("' version ").append(res.getVersion()).append(".").toString());
    }

}
