/*
 * Reports free space as the free bytes File.getFreeSpace gives for the partition holding the
 * storage root, instead of the fixed quota.
 */
package cz.obranix.embedded.ricoh.core;

import java.io.File;
import java.io.IOException;

public class RicohHddStorageV10 extends RicohHddStorage {
	
	public RicohHddStorageV10(String homeDir) {
		super(homeDir);
	}
	
	@Override
	public long getFreeSpace() throws IOException  {
		File home = getFile(".");
		return home.getFreeSpace();
	}

}
