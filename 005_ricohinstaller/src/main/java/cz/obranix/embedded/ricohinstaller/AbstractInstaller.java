/*
 * Base class for installers that manage apps and service-program (SP) settings on Ricoh devices;
 * the factory picks a subclass, and callers then run checkOptions, initOptions and execute in that
 * order. Device access goes through RicohJavaDevice, which createDevice sets up for HTTPS and
 * which also records the certless flag later read by getSPManager. SP handling reads values in
 * batches through an SPManager served by an RxSP servlet on the device, installing or replacing
 * that servlet when it is missing or at an unexpected version. Values that differ from settingsMap
 * collect in serviceValuesMap and are then written back and read again for logging.
 */
package cz.obranix.embedded.ricohinstaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxcommon.StatusCode;
import ricoh.rxop.rxinst.AppZipFile;
import ricoh.rxop.rxinst.AppZipFileException;
import ricoh.rxop.rxinst.RicohJavaDevice;
import ricoh.rxop.rxinst.RicohJavaDeviceApp;
import ricoh.rxop.rxsp.ByteArray;
import ricoh.rxop.rxsp.SPManager;
import ricoh.rxop.rxsp.SPValue;
import ricoh.rxop.rxsp.ServiceProgram;

/**
 * <p>Provides basic method for data processing, communication and operations with several models of Ricoh printer.
 * 
 */
public abstract class AbstractInstaller {

	/**
	 * Named after the logger name in the options, so each run can log to its own configured
	 * logger.
	 */
	protected Logger logger;

	/**
	 * Known USB vendor:product ID pairs as hex strings, filled once when the class loads and
	 * shared by all instances because the field is static.
	 */
	public static HashSet<USBDevice> knownDevices = new HashSet<>();

	static {
		knownDevices.add(new USBDevice("09d8", "0310"));
		knownDevices.add(new USBDevice("09d8", "0410"));
		knownDevices.add(new USBDevice("09d8", "0420"));
		knownDevices.add(new USBDevice("0403", "6001"));
		knownDevices.add(new USBDevice("076b", "5428"));
		knownDevices.add(new USBDevice("076b", "5128"));
	}

	public static final String MYQ_SDKJ_VER1 = "321000018";

	public static final String MYQ_SSDK_VER2 = "1662844929";

	public static final String ROGER_SSDK_VER1 = "1662844932";

	public static final String RX_SP_SERVLET_VER1 = "33817044";

	public static final String RX_SP_SERVLET_VER2 = "1711276222";

	/**
	 * Number of service programs read and written per SPManager round trip in setSPModes; for
	 * example 60 programs go out as batches of 25, 25 and 10.
	 */
	public static final int BATCH_SIZE = 25;

	/**
	 * Set by the factory only for the JUST_INSTALL command; it stays false for every other
	 * command.
	 */
	protected boolean justInstall = false;

	public AbstractInstaller(Options options) {
		this.logger = LogManager.getLogger(options.getLoggerName());
	}

	/**
	 * Logs information about the device and its installed applications, replacing outdated RxSP servlets.
	 * 
	 * @param ricohJavaDevice
	 *            Ricoh Device
	 * @throws RxopException
	 *             on RxopException
	 */
	public void getInfo(RicohJavaDevice ricohJavaDevice) throws RxopException {
		try {
			logger.info("-----------------------");
			logger.info("----- Device Info -----");
			logger.info("-----------------------");

			RicohJavaDeviceApp[] appInfo = ricohJavaDevice.getAppInfo();
			for (RicohJavaDeviceApp ricohJavaDeviceApp : appInfo) {
				logger.info("App:" + ricohJavaDeviceApp.getProductID() + " - " + ricohJavaDeviceApp.getName() + ", "
						+ ricohJavaDeviceApp.getDescription() + " version: " + ricohJavaDeviceApp.getVersion());
				processApp(ricohJavaDeviceApp, ricohJavaDevice);
			}

			logger.info("SerialNumber: " + ricohJavaDevice.getSerialNumber());
			logger.info("getArchType: " + ricohJavaDevice.getArchType());
			logger.info("getCVMFullversion: " + ricohJavaDevice.getCVMFullversion());
			logger.info("getDeviceCode: " + ricohJavaDevice.getDeviceCode());
			logger.info("getDeviceType: " + ricohJavaDevice.getDeviceType());
			logger.info("getDisplayKind: " + ricohJavaDevice.getDisplayKind());
			logger.info("getDOMDeviceName: " + ricohJavaDevice.getDOMDeviceName());
			logger.info("getEXPDeviceName: " + ricohJavaDevice.getEXPDeviceName());
			logger.info("getExtendedFeatureFunctions: " + ricohJavaDevice.getExtendedFeatureFunctions());
			logger.info("getMediaInfo: " + ricohJavaDevice.getMediaInfo());
			logger.info("getPanelType: " + ricohJavaDevice.getPanelType());
		} catch (RxopException e) {
			logger.error("", e);
			throw e;
		}
	}

	abstract void execute(Options options) throws InstalationException, FailedStepException;

	public abstract void checkOptions(Options options) throws InstalationException;

	/**
	 * Does nothing by default; it runs after checkOptions and before execute, so subclasses can
	 * fill in derived options there.
	 */
	public void initOptions(Options options) {
	}

	/**
	 * Creates new instance of RicohJavaDevice with settings from the options.
	 * 
	 * @param options
	 *            {@link Options} containing settings.
	 * @return new RicohJavaDevice instance with settings from the options
	 * @throws RxopException
	 *             on RxopException
	 */
	protected RicohJavaDevice createDevice(Options options) throws RxopException {

		// HTTPS is always switched on; certless only loosens certificate handling and allows an
		// HTTP fallback.
		RicohJavaDevice.setUseHttps(true);

		// setCertlessHttps is only called to turn the mode on, so this method never switches it
		// back off.
		if (options.certless) {
			RicohJavaDevice.setCertlessHttps(options.certless);
		}

		RicohJavaDevice.setAllowHttpFallBack(options.certless);
		// Kept so that getSPManager knows whether to install the all-accepting SSL context as the
		// JVM default.
		certless = options.certless;

		return RicohJavaDevice.CreateDevice(options.ip, null, options.user, options.pass, null, null);
	}

	/**
	 * Set the service parameters to given values.
	 * 
	 * @param device
	 *            Ricoh Device
	 * @param options
	 *            options
	 * @param servicePrograms
	 * @param checkOnly
	 * @throws RxopException
	 * @throws IOException
	 */
	public void setSPModes(RicohJavaDevice device, Options options, List<ServiceProgram> servicePrograms, boolean checkOnly) throws RxopException, IOException {

		logger.info("-----------------------");
		logger.info("----- checking sp -----");
		logger.info("-----------------------");

		certless = options.certless;

		try {
			logger.info("Uninstall SP servlet");
			// The servlet is removed up front, so the next getSPManager call will usually reach
			// the install-and-retry path; a failed uninstall is only logged.
			device.uninstall(RX_SP_SERVLET_VER2);
		} catch (RxopException e) {
			logger.error("Error updating rxsp servlet");
		}

		SPManager spManager = getSPManager(device, options.user, options.pass);
		logger.info("Got SP Manager: " + spManager);

		// The caller's list is drained from the front, so it is empty once the loop ends; with an
		// empty list the body runs once and does nothing.
		do {
			List<ServiceProgram> spList = new ArrayList<ServiceProgram>(BATCH_SIZE);
			for (int i = 0; i < BATCH_SIZE && servicePrograms.size() > 0; i++) {
				ServiceProgram remove = servicePrograms.remove(0);
				spList.add(remove);
			}

			if (spList.size() > 0) {
				// Cleared per batch because checkSP adds every value that needs correcting to this
				// shared map, and only this batch's entries may be written.
				serviceValuesMap.clear();
				SPData spData = getSPData(spManager, spList);
				logger.info(spData);

				for (SPValue spValue : spData.getSpData()) {
					checkSP(spValue, options, checkOnly);
				}

				if (!serviceValuesMap.isEmpty()) {
					logger.info("-------------------------");
					logger.info("----- correcting sp -----");
					logger.info("-------------------------");
					Hashtable<ServiceProgram, ByteArray> sps = new Hashtable<ServiceProgram, ByteArray>();

					for (Map.Entry<ServiceProgram, SPValue> entry : serviceValuesMap.entrySet()) {
						logger.info(entry.getKey().getName() + ":" + entry.getValue().toString());
						sps.put(entry.getKey(), entry.getValue().getByteArray());
					}

					// Writes with the same acl that was used for the read, which is why SPData
					// carries it along.
					spManager.setSPData(spData.getAcl(), sps);

					// Check and log again after changes
					List<SPValue> newData = spManager.getSPData(spData.getAcl(), spList);

					logger.info("-----------------------");
					logger.info("----- checking sp -----");
					logger.info("-----------------------");

					for (SPValue spValue : newData) {
						// This pass only logs the state after the write; any entries it adds to
						// the map are cleared by the next batch without being written.
						checkSP(spValue, options, checkOnly);
					}
				}
			}
		} while (servicePrograms.size() > 0);
	}

	/**
	 * Gets Service Program manager.
	 * 
	 * @param device
	 *            Ricoh Device
	 * @param username
	 *            user
	 * @param password
	 *            password
	 * @return Service Program manager.
	 * @throws RxopException
	 * @throws IOException
	 */
	public SPManager getSPManager(RicohJavaDevice device, String username, String password) throws RxopException, IOException {

		try {

			SSLContext sc = SSLContext.getInstance("SSL");

			// Accepts any client or server certificate chain and reports no accepted issuers.
			TrustManager[] trustAllCerts = {new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			}};

			sc.init(null, trustAllCerts, new SecureRandom());
			// The context is always built, but it becomes the JVM-wide default only in certless
			// mode, and then it affects every later default SSL connection in the process.
			if (certless) {
				SSLContext.setDefault(sc);
			}
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			logger.error("", e);
		}

		try {
			SPManager.setUseLogging(true);

			// An IOException here is taken to mean the servlet is absent, so it is installed and
			// creation is retried.
			return SPManager.create(device.getIP(), username, password);
		} catch (IOException e) {
			logger.error("No SP servlet, will install");

			try {
				installRxSPServlet(device, loadSPServlet());
			} catch (AppZipFileException e1) {
				// A bad package is only logged, and the retries below still run.
				logger.error("Error loading RxSPservlet");
			}

			try {
				return SPManager.create(device.getIP(), username, password);
			} catch (IOException ex) {
				// Third and last attempt, made after a 10-second pause; if it also fails, the
				// IOException goes to the caller.
				wait(10);
				return SPManager.create(device.getIP(), username, password);
			}
		}
	}

	/**
	 * Gets list of service programs with given params.
	 * 
	 * @param spManager
	 *            SPManager
	 * @param servicePrograms
	 *            List of service programs
	 * @return list of service programs with given params.
	 * @throws IOException
	 */
	public SPData getSPData(SPManager spManager, List<ServiceProgram> servicePrograms) throws IOException {
		// The acl is the first line of resources/acl.txt, read again on every call.
		String acl = getAcl();
		List spData = spManager.getSPData(acl, servicePrograms);
		return new SPData(spData, acl);
	}

	/**
	 * Just class holding data for SP check
	 */
	public static class SPData {

		private final List<SPValue> spData;
		private final String acl;

		/* Constructor */
		public SPData(List<SPValue> spData, String acl) {
			this.spData = spData;
			this.acl = acl;
		}

		public List<SPValue> getSpData() {
			return spData;
		}

		public String getAcl() {
			return acl;
		}
	}

	/**
	 * Expected settings keyed by service program name; checkSP only checks programs that have an
	 * entry here and just logs the rest.
	 */
	public HashMap<String, SPSetting> settingsMap = new HashMap<String, SPSetting>();

	public void loadTruststore() {
		// Relative to the working directory, so the file is found only when the program runs from
		// the install root.
		File cacerts = new File("resources", "cacerts");

		logger.info(cacerts.getAbsoluteFile());

		if (cacerts.exists()) {
			// These JVM-wide properties only affect SSL contexts that are created with default
			// settings after this call.
			System.setProperty("javax.net.ssl.trustStore", cacerts.getAbsolutePath());
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			logger.warn("Ricoh Installer: trust store loaded. HTTPS supported.");
			trustStoreLoaded = true;
		} else {
			logger.warn("Ricoh Installer: No trust store loaded. HTTPS not supported.");
			logger.warn("Ricoh Installer: For HTTPS support, please load trust store.");
		}
	}

	/**
	 * Called by getInfo for each installed app; only the two RxSP product IDs are acted on, and a
	 * servlet whose version differs from the one expected for its ID is reinstalled.
	 */
	public void processApp(RicohJavaDeviceApp ricohJavaDeviceApp, RicohJavaDevice device) throws RxopException {

		String version = ricohJavaDeviceApp.getVersion();

		switch (ricohJavaDeviceApp.getProductID()) {
			// RxSP v3.8.7
			case RX_SP_SERVLET_VER1:

				logger.info("Found RxSP servlet");
				logger.info("version: " + version + " state:" + ricohJavaDeviceApp.getState());

				if (!"3.8.7".equals(version)) {
					logger.info("Old servlet found, installing new");
					replaceServlet(ricohJavaDeviceApp, device);
				}
				break;

			// RxSP V1.2
			case RX_SP_SERVLET_VER2:
				logger.info("Found RxSP servlet");
				logger.info("version: " + version + " state:" + ricohJavaDeviceApp.getState());

				if (!"1.2".equals(version)) {
					logger.info("Old servlet found, installing new");
					replaceServlet(ricohJavaDeviceApp, device);
				}
				break;
		}
	}

	/**
	 * Returns true only when the sleep is interrupted, after restoring the thread's interrupt flag
	 * so callers can stop early.
	 */
	private boolean wait(int secs) {
		try {
			Thread.sleep(1000 * secs);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return true;
		}
		return false;
	}

	public void replaceServlet(RicohJavaDeviceApp ricohJavaDeviceApp, RicohJavaDevice device) throws RxopException {
		try {
			// The package is loaded before the uninstall, so a package that fails to load leaves
			// the old servlet in place.
			AppZipFile appZipFile = loadSPServlet();

			device.uninstall(ricohJavaDeviceApp.getProductID());

			installRxSPServlet(device, appZipFile);
		} catch (AppZipFileException e) {
			logger.error("Error loading RxSPservlet");
		}
	}

	public void startApp(String productId, RicohJavaDevice device) throws RxopException {
		try {
			device.startApplication(productId);
		} catch (RxopException e) {
			// An app that is already running counts as started; any other status is rethrown.
			if (!StatusCode.APPLICATION_ALREADY_ACTIVE.equals(e.getStatusCode())) {
				throw e;
			}
		}
	}

	public void installRxSPServlet(RicohJavaDevice device, AppZipFile appZipFile) throws RxopException {
		device.install(appZipFile);

		// Give the device time to deploy the servlet
		if (wait(30)) {
			return;
		}

		try {
			// Both servlet product IDs are started because either one may be in the package; the
			// one that is not installed just fails and is logged.
			startApp(RX_SP_SERVLET_VER1, device);
		} catch (RxopException e) {
			logger.error("Could not start RX servlet " + RX_SP_SERVLET_VER1);
		}

		try {
			startApp(RX_SP_SERVLET_VER2, device);
		} catch (RxopException e) {
			logger.error("Could not start RX servlet " + RX_SP_SERVLET_VER2);
		}

		RicohJavaDeviceApp ricohJavaDeviceApps[] = device.getAppInfo();
		logger.info("Listing installed apps");
		for (RicohJavaDeviceApp app : ricohJavaDeviceApps) {
			logger.info(app.getName() + " " + app.getId() + " " + app.getProductID());
		}
	}

	public static AppZipFile loadSPServlet() throws AppZipFileException {
		// The path is relative to the working directory, and only the first app in the package is
		// used.
		File file = new File("lib/components/rxspServletPackage.zip");
		AppZipFile[] appZipFiles = AppZipFile.Load(file);
		return appZipFiles[0];
	}

	private boolean trustStoreLoaded;

	private boolean certless;

	/**
	 * Shared state between checkSP, which adds the corrected values, and setSPModes, which clears
	 * it for each batch and writes it back.
	 */
	private Hashtable<ServiceProgram, SPValue> serviceValuesMap = new Hashtable<ServiceProgram, SPValue>();

	/**
	 * Checks service program value and schedules it for correction if it differs from the expected value.
	 * 
	 * @param spValue
	 *            service program value
	 * @param options
	 *            options
	 * @param checkOnly
	 */
	public void checkSP(SPValue spValue, Options options, boolean checkOnly) {

		String name = spValue.getServiceProgram().getName();

		SPSetting spSetting = settingsMap.get(spValue.getServiceProgram().getName());

		if (spSetting != null) {

			try {
				// test compares the device value with the expected one; on a mismatch set changes
				// the spValue object itself, and that object is then queued for writing.
				if (spSetting.test(spValue, checkOnly)) {
					logger.info(spValue.getServiceProgram().getName() + " set to " + spValue + " which is correct");
				} else {
					logger.info("Checking " + name + ", should be " + spSetting.getValue(checkOnly) + ", is " + spValue);
					spSetting.set(spValue, checkOnly);
					serviceValuesMap.put(spValue.getServiceProgram(), spValue);
				}
			} catch (NullPointerException e) {
				logger.info(spValue.getServiceProgram().getName() + " not found, skipping");
			} catch (Exception e) {
				logger.info(spValue.getServiceProgram().getName() + " error", e);
			}
		} else {
			logger.info(spValue.getServiceProgram().getName() + ":" + spValue.toString());
		}
	}

	public static String getAcl() throws IOException {
		try (BufferedReader br = new BufferedReader(new FileReader(new File("resources", "acl.txt")))) {
			// Only the first line is returned; for an empty file readLine gives null.
			return br.readLine();
		}
	}

	public static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		// Stops when read returns 0 or -1 at end of stream; neither stream is closed here.
		while ((read = is.read(buffer, 0, buffer.length)) > 0) {
			os.write(buffer, 0, read);
		}
	}

	/**
	 * Throws the failed steps, if any. Prints the bits from 8 up in binary. For example, an uninstall failure plus an
	 * install failure gives 0x1100 >> 8, printed as "10001".
	 * 
	 * @param failedSteps
	 *            the bits of the failed steps, see {@link FailedStepException}
	 * @throws FailedStepException
	 *             when a bit is set
	 */
	void checkFailedSteps(int failedSteps) throws FailedStepException {
		if (failedSteps != 0) {
			// Drops the low 8 bits before printing; for example FAILED_STEP_SP_MODES is 512, which
			// shifts down to 2 and prints as "10".
			logger.error("Failed steps: " + Integer.toString(failedSteps >> 8, 2));
			// The caller gets the raw combined bit value, which Main uses as the process exit
			// code.
			throw new FailedStepException(failedSteps);
		}
	}

	public void reboot(RicohJavaDevice device) throws RxopException {
		device.reboot();
	}

	/**
	 * Creates AbstractInstaller instance of type given by given options.
	 * 
	 * @param options
	 *            options specifying the type of installer to be returned
	 * @return AbstractInstaller instance
	 * @throws InstalationException
	 */
	static AbstractInstaller createInstaller(Options options, InstallFiles installFiles) throws InstalationException {
		AbstractInstaller abstractInstaller = null;

		String type = options.type;

		// Checked before the switch because a switch on a null String would throw
		// NullPointerException.
		if (options.type == null) {
			throw new InstalationException("TYPE parameter not valid", EC.ERROR_PARAMS);
		}

		switch (type) {
			case "sdkj": {
				switch (options.cmd) {
					case INSTALL:
						// SDKJ install and version need a single SimpleInstallFile, and any other
						// InstallFiles type is refused here.
						if (!(installFiles instanceof SimpleInstallFile)) {
							throw new InstalationException("Invalid Zip file: " + options.cmd, EC.ERROR_ZIP);
						}
						abstractInstaller = new SDKJInstaller(options, (SimpleInstallFile) installFiles);
						break;
					case UNINSTALL:
						abstractInstaller = new SDKJUninstaller(options);
						break;
					case VERSION:
						if (!(installFiles instanceof SimpleInstallFile)) {
							throw new InstalationException("Invalid Zip file: " + options.cmd, EC.ERROR_ZIP);
						}
						abstractInstaller = new SDKJVersion(options, (SimpleInstallFile) installFiles);
						break;
					default:
						throw new InstalationException("Invalid cmd type: " + options.cmd, EC.ERROR_PARAMS);
				}
				break;
			}
			case "ssdk": {
				switch (options.cmd) {
					case INSTALL:
						// For SSDK install, the package version decides which installer class is
						// used.
						abstractInstaller = getInstaller(options, installFiles);
						break;
					case UNINSTALL:
						abstractInstaller = new SSDKUninstaller(options);
						break;
					case VERSION: {
						abstractInstaller = new SSDKVersion(options, installFiles);
						break;
					}
					case JUST_INSTALL: {
						abstractInstaller = getInstaller(options, installFiles);
						// Same installer as INSTALL, with only the justInstall flag set for the
						// subclass to read.
						abstractInstaller.justInstall = true;
						// jenom nainstalovat
					}
					break;
					case UPGRADE:
						abstractInstaller = new SSDKUpgrader(options, installFiles);
						break;
					case SETUP:
						abstractInstaller = new SSDKSetup(options);
						break;
					default:
						throw new InstalationException("Invalid cmd type: " + options.cmd, EC.ERROR_PARAMS);
				}
				break;
			}
			default:
				throw new InstalationException("Invalid terminal type: " + type, EC.ERROR_PARAMS);
		}

		return abstractInstaller;
	}

	// Versions 5.x and 6.0 require a package install file and the old installer
	private static AbstractInstaller getInstaller(Options options, InstallFiles installFiles) throws InstalationException {

		AbstractInstaller abstractInstaller;

		String version = installFiles.getVersion();
		// For example "6.0.3" and "5.2" pick OldSSDKInstaller, which needs a PackageInstallFile,
		// while "6.1" picks SSDKInstaller.
		if (version.startsWith("6.0") || version.startsWith("5")) {
			if (!(installFiles instanceof PackageInstallFile)) {
				throw new InstalationException("Incompatible Zip file: " + options.cmd, EC.ERROR_ZIP);
			}
			abstractInstaller = new OldSSDKInstaller(options, installFiles);
		} else {
			abstractInstaller = new SSDKInstaller(options, installFiles);
		}

		// Logged through the new installer's own logger, so the choice shows up in the logger
		// configured for that run.
		abstractInstaller.logger.info("SSDK Installer version " + abstractInstaller.getClass().getSimpleName() + " from version: " + version);
		return abstractInstaller;
	}
}
