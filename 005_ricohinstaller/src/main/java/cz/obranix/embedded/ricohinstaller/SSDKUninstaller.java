package cz.obranix.embedded.ricohinstaller;

import ricoh.rxop.rxinst.RicohJavaDevice;

/**
 * Removes the app (-r): uninstalls it and the Roger app, then puts the SP modes back to their restore values.
 * The USB list and the contacts stay.
 */
class SSDKUninstaller extends SSDKSetup {

	public SSDKUninstaller(Options options) {
		super(options);
	}

	@Override
	int steps(RicohJavaDevice device, Options options) {
		int failedSteps = uninstallApps(device);
		try {
			// true picks the restore value of each setting
			setSPModes(device, options, servicePrograms, true);
		} catch (Exception e) {
			logger.error("Error restoring SP Modes " + e.getLocalizedMessage(), e);
			failedSteps = failedSteps | FailedStepException.FAILED_STEP_SP_MODES;
		}
		return failedSteps;
	}
}
