package cz.obranix.embedded.ricohinstaller;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxinst.RicohJavaDevice;

/**
 * Runs only the setup steps against the device (-s): SP modes, USB devices and contacts. It needs no install
 * file.
 */
class SSDKSetup extends SSDKInstaller {

	public SSDKSetup(Options options) {
		super(options, null);
	}

	@Override
	void execute(Options options) throws InstalationException, FailedStepException {
		try {
			loadTruststore();
			RicohJavaDevice device = createDevice(options);
			getInfo(device);
			checkFailedSteps(steps(device, options));
		} catch (RxopException e) {
			logger.error("", e);
			throw new InstalationException("Error on the device", EC.ERROR_INSTALL, e);
		}
	}

	/**
	 * @return the failed-step bits
	 */
	int steps(RicohJavaDevice device, Options options) {
		return setup(device, options);
	}
}
