package cz.obranix.embedded.ricohinstaller;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxinst.AppZipFile;
import ricoh.rxop.rxinst.RicohJavaDevice;

/**
 * Installs a 5.x or 6.0 package (a {@link PackageInstallFile}): the steps of {@link SSDKInstaller}, and after the
 * app the SDK/J communicator that the package carries, started.
 */
class OldSSDKInstaller extends SSDKInstaller {

	public OldSSDKInstaller(Options options, InstallFiles files) {
		super(options, files);
	}

	@Override
	void installApp(AppZipFile appZipFile, RicohJavaDevice device) throws InterruptedException, RxopException {
		super.installApp(appZipFile, device);
		AppZipFile communicator = files.getZipFile(ZipType.communicator);
		if (communicator != null) {
			logger.info("Install communicator");
			device.install(communicator);
			startApp(MYQ_SDKJ_VER1, device);
		}
	}
}
