package cz.obranix.embedded.ricohinstaller;

/**
 * Replaces the app with the package's version (-u): the install without the setup steps, as -fi.
 */
class SSDKUpgrader extends SSDKInstaller {

	public SSDKUpgrader(Options options, InstallFiles files) {
		super(options, files);
		justInstall = true;
	}
}
