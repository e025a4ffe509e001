package cz.obranix.embedded.ricohinstaller;

import java.nio.file.Path;
import java.util.Map;

import ricoh.rxop.rxinst.AppZipFile;

/**
 * An install package holding more than one app zip, as the 5.x and 6.0 packages do (see {@link InstallFiles}).
 */
class PackageInstallFile extends InstallFiles {

	PackageInstallFile(String version, Path folder, Map<ZipType, AppZipFile> zipFiles) {
		super(version, folder, zipFiles);
	}
}
