package cz.obranix.embedded.ricohinstaller;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxinst.RicohJavaDevice;

/**
 * Installs the SDK/J Xlet app (-i -type sdkj): removes the installed one unless -keep, then installs the
 * package's app and starts it.
 */
class SDKJInstaller extends AbstractInstaller {

	protected final SimpleInstallFile files;

	public SDKJInstaller(Options options, SimpleInstallFile files) {
		super(options);
		this.files = files;
	}

	/**
	 * Only a null IP is rejected; its format is not checked.
	 */
	@Override
	public void checkOptions(Options options) throws InstalationException {
		if (options.ip == null) {
			throw new InstalationException("IP address not valid", EC.ERROR_PARAMS);
		}
	}

	@Override
	void execute(Options options) throws InstalationException, FailedStepException {
		try {
			RicohJavaDevice device = createDevice(options);
			int failedSteps = options.keep ? 0 : uninstallXlet(device);
			try {
				logger.info("Install Application");
				device.install(files.getZipFile(ZipType.app));
				startApp(MYQ_SDKJ_VER1, device);
			} catch (RxopException e) {
				logger.error("Error installing app " + e.getLocalizedMessage(), e);
				failedSteps = failedSteps | FailedStepException.FAILED_STEP_INSTALL;
			}
			checkFailedSteps(failedSteps);
		} catch (RxopException e) {
			logger.error("", e);
			throw new InstalationException("Error installing", EC.ERROR_INSTALL, e);
		}
	}

	/**
	 * @return the failed-step bit of the uninstall, 0 when it went well
	 */
	int uninstallXlet(RicohJavaDevice device) {
		logger.info("Uninstalling SDK/J app");
		try {
			device.uninstall(MYQ_SDKJ_VER1);
			return 0;
		} catch (RxopException e) {
			logger.error("Error uninstalling app " + e.getLocalizedMessage(), e);
			return FailedStepException.FAILED_STEP_UNINSTALL;
		}
	}
}
