/*
 * Implements UsbStorage with methods that do no storage access. isReady, exists, isDir and
 * disconnect return false. The stream and file getters return null, and lengths, times and free
 * space are zero. listDir gives an empty array, and delete, deleteFile, rename, mkDir and
 * setLastModified return without effect.
 */
package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.core.device.UsbStorage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UnsupportedStorage extends UsbStorage {

    public boolean isReady() {
        return false;
    }

    /**
     * Returns null rather than a stream, so a caller that writes to the result without checking it
     * or isReady first gets a NullPointerException.
     */
    public OutputStream openWrite(String fn,boolean append) throws IOException {
        return null;
    }

    public InputStream openRead(String fn) throws IOException {
        return null;
    }

    public long getFileLen(String fn) throws IOException {
        return 0;
    }

    public void delete(String fn) throws IOException {

    }

    protected void deleteFile(String fn) throws IOException {

    }

    public void rename(String src, String dst) throws IOException {

    }

    public boolean exists(String fn) throws IOException {
        return false;
    }

    public boolean isDir(String fn) throws IOException {
        return false;
    }

    public void mkDir(String fn) throws IOException {

    }

    public String[] listDir(String dn) throws IOException {
        return new String[0];
    }

    public long getLastModified(String fn) throws IOException {
        return 0;
    }

    public void setLastModified(String fn, long time) throws IOException {

    }

    public long getFreeSpace() throws IOException {
        return 0;
    }

    public File getFile(String fn) throws IOException {
        return null;
    }

    public boolean disconnect() throws IOException {
        return false;
    }
}
