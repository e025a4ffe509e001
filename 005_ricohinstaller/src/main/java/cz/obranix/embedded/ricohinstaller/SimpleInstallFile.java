package cz.obranix.embedded.ricohinstaller;

import java.nio.file.Path;
import java.util.Map;

import ricoh.rxop.rxinst.AppZipFile;

/**
 * An install package holding a single app zip (see {@link InstallFiles}).
 */
class SimpleInstallFile extends InstallFiles {

	SimpleInstallFile(String version, Path folder, Map<ZipType, AppZipFile> zipFiles) {
		super(version, folder, zipFiles);
	}
}
