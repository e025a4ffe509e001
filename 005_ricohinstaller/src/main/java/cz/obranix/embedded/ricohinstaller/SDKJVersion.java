package cz.obranix.embedded.ricohinstaller;

/**
 * Reports the package's version (-v -type sdkj) and, when -ip is given, the version of the SDK/J app installed
 * on the device.
 */
class SDKJVersion extends SSDKVersion {

	public SDKJVersion(Options options, SimpleInstallFile files) {
		super(options, files, MYQ_SDKJ_VER1);
	}
}
