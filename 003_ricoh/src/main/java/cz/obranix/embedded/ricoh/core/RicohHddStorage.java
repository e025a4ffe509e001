/*
 * Stores files for the shared storage layer on the device's local file system, resolving every
 * name through the xlet context manager. The ready flag follows suspend, resume and start, and the
 * read and write openers wake the device while it is false; isReady still always reports true.
 * Free space is a fixed quota of 1,000,000,000 bytes minus the size of the jobs held by the local
 * job manager, not what the disk reports.
 */
package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.device.HddStorage;
import cz.obranix.embedded.core.spooler.LocalJobManager;
import cz.obranix.embedded.ricoh.system.XletContextManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class RicohHddStorage extends HddStorage {

    /**
     * Only stored and returned by getHomeDir; getFile does not use it.
     */
    private final String homeDir;
    /**
     * Volatile, so a change made by suspend or resume is seen by whichever thread opens a file
     * next.
     */
    private volatile boolean ready = true;
    private static final int MAX_SPACE = 1000000000;

    public RicohHddStorage(String homeDir) {
        this.homeDir = homeDir;
    }

    public String getHomeDir() {
        return homeDir;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void suspend() {
        super.suspend();
        ready = false;
    }

    @Override
    public void resume() {
        super.resume();
        ready = true;
    }

    @Override
    public void start() {
        super.start();
        ready = true;
    }

    @Override
    public OutputStream openWrite(String fileName, boolean append) throws IOException {

        if (!ready) {
            // The wake-up is requested before the file is opened, and the code does not wait for
            // ready to turn true.
            Device.getInstance().wakeUp();
        }

        try {
            return new FileOutputStream(getFile(fileName), append);
        } catch (FileNotFoundException e) {
            Logger.error("Error Creating file: " + fileName, e);
            // On failure, the entries of the root directory are logged one per line, and then the
            // original exception is rethrown.
            String[] listDir = listDir("");
            StringBuffer b = new StringBuffer("Listing home dir");
            for (String i : listDir) {
                b.append(i).append("\n");
            }
            Logger.debug(b.toString());

            throw e;
        }
    }

    protected File getFile(String filename) {
        return XletContextManager.getInstance().getFile(filename);
    }

    @Override
    public InputStream openRead(String fileName) throws IOException {
        if (!ready) {
            Device.getInstance().wakeUp();
        }
        return new FileInputStream(getFile(fileName));
    }

    @Override
    public long getFileLen(String fileName) throws IOException {
        File file = getFile(fileName);
        // A missing file reports length 0, the same as an empty file.
        return file.exists() ? file.length() : 0;
    }

    @Override
    protected void deleteFile(String fileName) throws IOException {
        File file = getFile(fileName);
        // A failed delete is only logged, never thrown, so callers cannot tell it from success.
        boolean delete = file.delete();
        if (!delete) {
            Logger.debug("File: " + fileName + " path: " + file.getAbsolutePath() + " was not deleted.");
        }
    }

    @Override
    public void rename(String src, String dst) throws IOException {
        File srcFile = getFile(src);
        // Unlike delete, a failed rename raises an IOException.
        if (!srcFile.renameTo(getFile(dst))) {
            throw new IOException("File: " + src + " could not be renamed to: " + dst);
        }
    }

    @Override
    public boolean exists(String fileName) throws IOException {
        return getFile(fileName).exists();
    }

    @Override
    public boolean isDir(String fileName) throws IOException {
        return getFile(fileName).isDirectory();
    }

    @Override
    public void mkDir(String fileName) throws IOException {
        // The result of mkdirs is ignored, so to callers a failure looks the same as an existing
        // directory.
        getFile(fileName).mkdirs();
    }

    @Override
    public String[] listDir(String dirName) throws IOException {
        ArrayList fileNames = new ArrayList();
        File[] filesList = getFile(dirName).listFiles();
        // listFiles gives null when the path is not a directory or cannot be read, and an empty
        // array is returned then.
        if (filesList == null) {
            return new String[0];
        }

        // folders too: the offline accounting log keeps its records in folders of /accounting
        for (int i = 0; i < filesList.length; i++) {
            fileNames.add(filesList[i].getName());
        }
        return (String[]) fileNames.toArray(new String[fileNames.size()]);
    }

    @Override
    public long getLastModified(String fileName) throws IOException {
        File file = getFile(fileName);
        // File.lastModified gives 0 for a missing file, so both branches can yield 0.
        return file == null ? 0 : file.lastModified();
    }

    @Override
    public void setLastModified(String fileName, long time) throws IOException {
    }

    @Override
    public long getFreeSpace() throws IOException {
        // Example: with 300,000,000 bytes of jobs this reports 700,000,000. Once jobs exceed the
        // quota, the result goes negative.
        return MAX_SPACE - LocalJobManager.getInstance().getTotalJobsSize();
    }
}
