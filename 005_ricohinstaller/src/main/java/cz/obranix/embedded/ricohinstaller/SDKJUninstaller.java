/*
 * Runs only its parent's uninstall step against the device. A failed uninstall becomes its
 * failed-step bit; a device error becomes an install-class failure.
 */
package cz.obranix.embedded.ricohinstaller;

import ricoh.rxop.rxcommon.RxopException;

/**
 * Removes the SDK/J Xlet app (-r -type sdkj).
 */
class SDKJUninstaller extends SDKJInstaller {

	public SDKJUninstaller(Options options) {
		// No package is needed, and this execute never reads files.
		super(options, null);
	}

	@Override
	void execute(Options options) throws InstalationException, FailedStepException {
		try {
			checkFailedSteps(uninstallXlet(createDevice(options)));
		} catch (RxopException e) {
			logger.error("", e);
			throw new InstalationException("Error uninstalling", EC.ERROR_INSTALL, e);
		}
	}
}
