/*
 * Exposes the hard disk as another Storage module, with its own static instance and setInstance
 * swap, that holds no files or state. Every storage method looks up HddStorage.getInstance() on
 * each call and returns its value, or lets its exception propagate, unchanged. An HddStorage must
 * be installed before any storage call, and swapping that instance affects this wrapper
 * immediately. The lifecycle hooks are empty, so this module's start and stop leave the disk
 * untouched.
 */
package cz.obranix.embedded.core.device;

import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.Properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HddStorageSpool implements Storage, Module {
    protected static HddStorageSpool instance;


    public static HddStorageSpool getInstance() {
        return instance;
    }

    /**
     * Unplugs the previous wrapper and plugs impl, which must not be null because plug is called
     * on it.
     */
    public static void setInstance(HddStorageSpool impl) {
        if (null != instance)
            instance.unplug();
        instance = impl;
        instance.plug();
    }

    /**
     * Casts to HddStorageSpool, so a module of any other type throws ClassCastException.
     */
    public void setInstance(Module inst) {
        setInstance((HddStorageSpool) inst);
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

    public boolean isReady() {
        // Delegates readiness to the current disk instance on every call.
        return HddStorage.getInstance().isReady();
    }

    public OutputStream openWrite(String fn)
            throws IOException {
        // Names are not prefixed or mapped, so spool files share one namespace with files reached
        // through HddStorageSecure.
        return HddStorage.getInstance().openWrite(fn);
    }

    public OutputStream openWrite(String fn, boolean append)
            throws IOException {
        return HddStorage.getInstance().openWrite(fn, append);
    }

    public InputStream openRead(String fn)
            throws IOException {
        return HddStorage.getInstance().openRead(fn);
    }

    public InputStream getInputStream(String fn) {
        // Declares no IOException, unlike openRead, and returns whatever the disk instance gives.
        return HddStorage.getInstance().getInputStream(fn);
    }

    public long getFileLen(String fn)
            throws IOException {
        return HddStorage.getInstance().getFileLen(fn);
    }

    public void delete(String fn)
            throws IOException {
        HddStorage.getInstance().delete(fn);
    }

    public void rename(String src, String dst)
            throws IOException {
        // Forwards both names as given; failures surface as the disk instance's IOException.
        HddStorage.getInstance().rename(src, dst);
    }

    public boolean exists(String fn)
            throws IOException {
        return HddStorage.getInstance().exists(fn);
    }

    public boolean isDir(String fn)
            throws IOException {
        return HddStorage.getInstance().isDir(fn);
    }

    public void mkDir(String fn)
            throws IOException {
        HddStorage.getInstance().mkDir(fn);
    }

    public String[] listDir(String dn)
            throws IOException {
        return HddStorage.getInstance().listDir(dn);
    }

    public long getLastModified(String fn)
            throws IOException {
        return HddStorage.getInstance().getLastModified(fn);
    }

    public void setLastModified(String fn, long time)
            throws IOException {
        HddStorage.getInstance().setLastModified(fn, time);
    }

    public long getFreeSpace() throws IOException {
        // Reports the free space of the whole shared disk.
        return HddStorage.getInstance().getFreeSpace();
    }
}
