/*
 * Presents the hard disk as a separate Storage module, with its own static instance and its own
 * setInstance swap. It keeps no files or state of its own: each storage method calls
 * HddStorage.getInstance() at call time and returns that result, or lets its exception propagate,
 * unchanged. An HddStorage must therefore be installed before any storage call, and replacing it
 * redirects later calls at once. The lifecycle hooks are empty, so starting or stopping this
 * module doesn't touch the disk.
 */
package cz.obranix.embedded.core.device;

import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.Properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HddStorageSecure implements Storage, Module {
    protected static HddStorageSecure instance;


    public static HddStorageSecure getInstance() {
        return instance;
    }

    /**
     * Unplugs the old wrapper, then stores and plugs impl, which must not be null.
     */
    public static void setInstance(HddStorageSecure impl) {
        if (null != instance)
            instance.unplug();
        instance = impl;
        instance.plug();
    }

    /**
     * Casts to HddStorageSecure, so a module of any other type throws ClassCastException.
     */
    public void setInstance(Module inst) {
        setInstance((HddStorageSecure) inst);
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
        // Readiness is exactly that of the current disk instance; nothing is cached here.
        return HddStorage.getInstance().isReady();
    }

    public OutputStream openWrite(String fn)
            throws IOException {
        // File names pass through unchanged, so this wrapper and HddStorageSpool read and write
        // the same files on the one disk instance.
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
        // Unlike openRead, this declares no IOException; whatever the disk instance returns is
        // passed on.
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
        // Both names are forwarded as given, and any IOException from the disk instance reaches
        // the caller.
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
        // Reports the free space of the shared disk, not a share reserved for this module.
        return HddStorage.getInstance().getFreeSpace();
    }
}
