package cz.obranix.embedded.core.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The specific methods for storage access.
 *
 */
public interface Storage {
	
	/**
	 * Flash disk is ready and can be used.
	 * @return
	 */
	public boolean isReady();
	
	/**
	 * Write to file.
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	public OutputStream openWrite(String fileName) throws IOException;
	
	/**
	 * Write or append to file.
	 * @param fileName
	 * @param append
	 * @return
	 * @throws IOException
	 */
	public OutputStream openWrite(String fileName, boolean append) throws IOException;
	
	/**
	 * Open file for reading.
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	public InputStream openRead(String fileName) throws IOException;
	
	/**
	 * Get read-only InputStream.
	 * @param fileName
	 * @return
	 */
	public InputStream getInputStream(String fileName);
	
	/**
	 * Get length of the file.
	 * @param filename
	 * @return
	 * @throws IOException
	 */
	public long getFileLen(String filename) throws IOException;
	
	/**
	 * Delete file or directory.
	 * @param fileName
	 * @throws IOException
	 */
	public void delete(String fileName) throws IOException;
	
	/**
	 * Rename file
	 * @param oldName
	 * @param newName
	 * @throws IOException
	 */
	public void rename(String oldName, String newName) throws IOException;
	
	/**
	 * Exists a file ?
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	public boolean exists(String fileName) throws IOException;
	
	/**
	 * Is the file a directory ?
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	public boolean isDir(String fileName) throws IOException;
	
	/**
	 * Make the directory.
	 * @param directory
	 * @throws IOException
	 */
	public void mkDir(String directory) throws IOException;
	
	/**
	 * List files from the directory.
	 * @param directory
	 * @return
	 * @throws IOException
	 */
	public String[] listDir(String directory) throws IOException;
	
	/**
	 * Get last modified
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	public long getLastModified(String fileName) throws IOException;
	
	/**
	 * Set last modified
	 * @param fileName
	 * @param lastModified
	 * @throws IOException
	 */
	public void setLastModified(String fileName, long lastModified) throws IOException;
	
	/**
	 * Returns free space.
	 * @return
	 * @throws IOException
	 */
	public long getFreeSpace() throws IOException;
}
