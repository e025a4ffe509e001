/*
 * Logs the package version. When an IP is given, it then asks the device for its apps and logs the
 * version of the one whose product ID matches.
 */
package cz.obranix.embedded.ricohinstaller;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxinst.RicohJavaDeviceApp;

/**
 * Reports the package's version (-v) and, when -ip is given, the version of the app installed on the device.
 */
class SSDKVersion extends AbstractInstaller {

	private final InstallFiles files;
	private final String productId;

	public SSDKVersion(Options options, InstallFiles files) {
		// Defaults to the SSDK product ID; SDKJVersion passes the SDK/J one.
		this(options, files, MYQ_SSDK_VER2);
	}

	SSDKVersion(Options options, InstallFiles files, String productId) {
		super(options);
		this.files = files;
		this.productId = productId;
	}

	@Override
	public void checkOptions(Options options) throws InstalationException {
		// A package is required even when only the installed version is wanted.
		if (files == null) {
			throw new InstalationException("No install file", EC.ERROR_ZIP);
		}
	}

	@Override
	void execute(Options options) throws InstalationException {
		logger.info("Package version: " + files.getVersion());
		if (options.ip == null) {
			return;
		}
		try {
			String installed = "not installed";
			// If several apps match, the last one wins; "not installed" stays when none match.
			for (RicohJavaDeviceApp app : createDevice(options).getAppInfo()) {
				if (productId.equals(app.getProductID())) {
					installed = app.getVersion();
				}
			}
			logger.info("Installed version: " + installed);
		} catch (RxopException e) {
			logger.error("", e);
			throw new InstalationException("Error reading the installed version", EC.ERROR_INSTALL, e);
		}
	}
}
