package cz.obranix.embedded.core.device;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StorageBase implements Storage {

	/**
	 * Write to the file overriding the existing data.
	 */
	public OutputStream openWrite(String fn) throws IOException {
		return openWrite(fn, false);
	}
	
	/**
	 * Get InputStream.
	 */
	public InputStream getInputStream(String fn) {
		// Null or empty names and any open failure both yield null instead of an exception, so
		// callers must check the result before use.
		if (Utils.isNullOrEmpty(fn)) {
			return null;
		}
		try {
			return openRead(fn);
		}
		catch (Exception e) {
			Logger.error("Unable to open input stream for file " + fn + ".");
			return null;
		}
	}
	
	/**
	 * The delete method handles deleting of directory contents, so the deleteFile method has to be implemented to delete single files.
	 * @param fn
	 * @throws IOException
	 */
	public void delete(String fn) throws IOException {
		if (!exists(fn)) {
			return;
		}
		// Directory contents are removed recursively, depth first, through delete itself, so only
		// plain files or already emptied directories ever reach deleteFile.
		if (isDir(fn)) {
			Logger.finer("Deleting all files from directory '" + fn + "'.");
			String files[] = listDir(fn);
			for (int i = 0; i < files.length; i++) {
				delete(fn + "/" + files[i]);
			}
			deleteFile(fn);
		}
		else {
			deleteFile(fn);
		}
	}
	
	/**
	 * Delete a file.
	 * @param fn
	 * @throws IOException
	 */
	protected abstract void deleteFile(String fn) throws IOException;
}
