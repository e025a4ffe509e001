/*
 * Runs each installer command end to end against a printer device served on loopback, then reads
 * the device back to check what the command did. startDevice points the device storage (rxop.root)
 * at a fresh temp folder, gives the REST address book a free port, and installs and starts the SP
 * servlet first; stopDevice stops the servers and clears both properties. A command runs either
 * in-process through run, which calls Main's per-device InstallCallable, or in a child JVM through
 * main, because Main exits. The results are read through apps, app, sp, usbDevices and usbSlots,
 * which query the app list, service-program values and USB list.
 */
package cz.obranix.embedded.ricohinstaller;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import cz.obranix.embedded.rest.RicohRestClient;
import ricoh.rxop.rxinst.RicohJavaDevice;
import ricoh.rxop.rxinst.RicohJavaDeviceApp;
import ricoh.rxop.rxsp.ByteArray;
import ricoh.rxop.rxsp.SPManager;
import ricoh.rxop.rxsp.SPValue;
import ricoh.rxop.rxsp.ServiceProgram;
import standin.rxop.AddressBookService;

/**
 * The commands, run as Main runs them, against the stand-in device on loopback (run from the module folder,
 * which holds resources/, lib/components/ and samples/).
 */
class InstallerTest {

	static final String IP = "127.0.0.1";
	/**
	 * Paths are relative to the working folder; OLD_SSDK is the 6.0.3 package that also carries
	 * the communicator, as oldPackageInstallsTheAppAndItsCommunicator checks.
	 */
	static final String SSDK = "samples/terminal-ssdk-8.0.1.zip", OLD_SSDK = "samples/terminal-ssdk-6.0.3.zip", SDKJ = "samples/terminal-sdkj-8.0.1.zip";

	@TempDir
	Path root;
	/**
	 * Address book port, also handed to the child JVM in main.
	 */
	int port;
	List<HttpServer> servers;

	@BeforeEach
	void startDevice() throws Exception {
		System.setProperty("rxop.root", root.toString());
		// Binding port 0 lets the OS choose a free port; the socket is closed at once so
		// AddressBookService can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(IP))) {
			port = socket.getLocalPort();
		}
		System.setProperty("ricoh.rest.port", String.valueOf(port));
		servers = AddressBookService.start(port, IP);
		// the SP servlet is there already, so no run waits for its deployment
		RicohJavaDevice device = device(IP);
		device.install(AbstractInstaller.loadSPServlet());
		device.startApplication(AbstractInstaller.RX_SP_SERVLET_VER1);
	}

	@AfterEach
	void stopDevice() {
		servers.forEach(server -> server.stop(0));
		// Cleared so neither property carries over into the next test's setup.
		System.clearProperty("rxop.root");
		System.clearProperty("ricoh.rest.port");
	}

	@Test
	void installSetsUpTheDeviceAndInstallsThePackage() throws Exception {
		assertEquals(0, run("-i", "-type", "ssdk", "-ip", IP, "-file", SSDK));

		assertEquals("8.0.1", apps(IP).get(AbstractInstaller.MYQ_SSDK_VER2));
		// sp returns the values as text, compared in the order the programs are passed.
		assertEquals(Arrays.asList("04", "11108", "01"), sp(ServiceProgram.USER_AUTHENTICATION_MANAGEMENT,
				ServiceProgram.NAT_PORT_FORWARD_GW_PORT_1, ServiceProgram.PRINTER_JOB_AUTHENTICATION_LEVEL));
		// usbDevices holds only valid slots, so equality means every known device is listed and no
		// other.
		assertEquals(AbstractInstaller.knownDevices, usbDevices());
		RicohRestClient rest = new RicohRestClient(IP, null, null, false);
		// Entry ID of the MyQUser entry; each mail entry's first ACL entry must point at it.
		String user = rest.filterEntries(null, null, "MyQUser", null).get(0).getEntryId();
		for (String mail : new String[] {"folder@myq.local", "email@myq.local"}) {
			JSONObject acl = rest.filterEntries(null, null, null, mail).get(0).getDocAclData().toJson();
			assertEquals(user, acl.getJSONArray("aclInfo").getJSONObject(0).getString("entryId"), mail);
		}
	}

	@Test
	void justInstallOnlyReplacesTheApp() throws Exception {
		// A preinstalled communicator, so the test can show that -fi removes it.
		device(IP).install(InstallFiles.createInstallFiles(SDKJ).getZipFile(ZipType.app));

		assertEquals(0, run("-fi", "-type", "ssdk", "-ip", IP, "-file", SSDK));

		Map<String, String> apps = apps(IP);
		assertEquals("8.0.1", apps.get(AbstractInstaller.MYQ_SSDK_VER2));
		assertFalse(apps.containsKey(AbstractInstaller.MYQ_SDKJ_VER1), "the communicator is removed");
		// "00" shows -fi skipped the authentication setting that -i sets to "04", and the empty
		// address book shows it skipped the contacts.
		assertEquals(Arrays.asList("00"), sp(ServiceProgram.USER_AUTHENTICATION_MANAGEMENT));
		assertTrue(new RicohRestClient(IP, null, null, false).filterEntries(null, null, null, null).isEmpty());
	}

	@Test
	void wrongOptionsExitWithTheirErrorCode() throws Exception {
		// Without -type, run returns the error code instead of throwing.
		assertEquals(EC.ERROR_PARAMS.code, run("-i", "-ip", IP, "-file", SSDK));
		// A missing package fails already in Options.init, before any device is contacted.
		InstalationException e = assertThrows(InstalationException.class,
				() -> new Options().init(new String[] {"-i", "-type", "ssdk", "-ip", IP, "-file", "samples/none.zip"}));
		assertEquals(EC.ERROR_ZIP, e.ec);
	}

	@Test
	void aFailedStepSetsItsBitAndTheLaterStepsStillRun() throws Exception {
		// With the address book servers gone, only the contacts step can fail; the device still
		// answers.
		servers.forEach(server -> server.stop(0));

		// The exit code is that one step's bit, since every other step succeeds.
		assertEquals(FailedStepException.FAILED_STEP_INIT_CONTACTS, run("-i", "-type", "ssdk", "-ip", IP, "-file", SSDK));
		assertEquals("8.0.1", apps(IP).get(AbstractInstaller.MYQ_SSDK_VER2));
	}

	@Test
	void spSettingsCorrectOrRestoreTheirValue() throws Exception {
		Hashtable<ServiceProgram, ByteArray> initial = new Hashtable<>();
		initial.put(ServiceProgram.ACCESS_CONTROL__SDK_CERTIFICATION_DEVICE, new ByteArray(new byte[] {0, 5}));
		// Seeding 00 05 shows that the second byte survives both install and restore.
		setSP(initial);
		Options options = new Options();
		options.init(new String[] {"-i", "-idle", "300"});
		// No install files are passed; only initOptions and checkSP are exercised.
		SSDKInstaller installer = new SSDKInstaller(options, null);
		installer.initOptions(options);
		List<SPValue> values = SPManager.create(IP, null, null).getSPData(AbstractInstaller.getAcl(), Arrays.asList(
				ServiceProgram.ACCESS_CONTROL__SDK_CERTIFICATION_DEVICE, ServiceProgram.DEFAULT_USER_PERMISSION,
				ServiceProgram.AUTO_LOGOUT_TIMER, ServiceProgram.NAT_PORT_FORWARD_SOP_PORT_1));

		List<String> installed = new ArrayList<>(), restored = new ArrayList<>();
		for (SPValue value : values) {
			// checkSP changes the value in place, so toString records each call's effect and the
			// restore call starts from the installed value.
			installer.checkSP(value, options, false);
			installed.add(value.toString());
			installer.checkSP(value, options, true);
			restored.add(value.toString());
		}
		// the access-control setting writes its first byte only; 0xffff narrows to one byte
		assertEquals(Arrays.asList("0905", "ff", "300", "11108"), installed);
		// Traced per program: 0005 becomes 0905 and back to 0005; 00 becomes ff and back; the idle
		// timer goes 300 from -idle, then 120; the SOP port 11108, then 55101.
		assertEquals(Arrays.asList("0005", "00", "120", "55101"), restored);
	}

	@Test
	void uninstallRemovesTheAppAndRestoresTheSettings() throws Exception {
		// The app and the two settings as an install would leave them.
		device(IP).install(InstallFiles.createInstallFiles(SSDK).getZipFile(ZipType.app));
		Hashtable<ServiceProgram, ByteArray> installed = new Hashtable<>();
		installed.put(ServiceProgram.NAT_PORT_FORWARD_GW_PORT_1, new ByteArray("11108".getBytes(StandardCharsets.UTF_8)));
		installed.put(ServiceProgram.USER_AUTHENTICATION_MANAGEMENT, new ByteArray(new byte[] {4}));
		setSP(installed);

		assertEquals(0, run("-r", "-type", "ssdk", "-ip", IP));

		assertFalse(apps(IP).containsKey(AbstractInstaller.MYQ_SSDK_VER2));
		// Restore sets the gateway port to 49101 and authentication back to "00".
		assertEquals(Arrays.asList("49101", "00"), sp(ServiceProgram.NAT_PORT_FORWARD_GW_PORT_1, ServiceProgram.USER_AUTHENTICATION_MANAGEMENT));
	}

	@Test
	void setupConfiguresTheDeviceWithoutTheApp() throws Exception {
		// Without -file, Options.init returns null, and run's try-with-resources then closes
		// nothing.
		assertEquals(0, run("-s", "-type", "ssdk", "-ip", IP));

		assertFalse(apps(IP).containsKey(AbstractInstaller.MYQ_SSDK_VER2));
		assertEquals(Arrays.asList("04"), sp(ServiceProgram.USER_AUTHENTICATION_MANAGEMENT));
		assertEquals(AbstractInstaller.knownDevices, usbDevices());
		assertEquals(1, new RicohRestClient(IP, null, null, false).filterEntries(null, null, "MyQUser", null).size());
	}

	@Test
	void setupLeavesAReaderInALateSlotWhereItIsAndAddsTheOthersOnce() throws Exception {
		Hashtable<ServiceProgram, ByteArray> reader = new Hashtable<>();
		// Slot 9 is the last of the ten; IDs are written as hex text.
		reader.put(ServiceProgram.USB_DEVICE_LIST__VENDOR_ID9, new ByteArray("09d8".getBytes(StandardCharsets.UTF_8)));
		reader.put(ServiceProgram.USB_DEVICE_LIST__PRODUCT_ID9, new ByteArray("0310".getBytes(StandardCharsets.UTF_8)));
		setSP(reader);

		assertEquals(0, run("-s", "-type", "ssdk", "-ip", IP));

		List<USBDevice> slots = usbSlots();
		// The reader keeps its slot instead of being moved or written again.
		assertEquals(new USBDevice("09d8", "0310"), slots.get(9));
		// The valid-slot count equal to the set's size means no device, the reader included, is
		// listed twice.
		assertEquals(AbstractInstaller.knownDevices.size(), slots.stream().filter(USBDevice::isValid).count(), slots.toString());
		assertEquals(AbstractInstaller.knownDevices, usbDevices());
	}

	@Test
	void versionReportsThePackageAndTheInstalledVersion() throws Exception {
		device(IP).install(InstallFiles.createInstallFiles(OLD_SSDK).getZipFile(ZipType.app));

		// The child prints both versions and must exit with 0.
		String out = main(0, "-v", "-type", "ssdk", "-ip", IP, "-file", SSDK);

		assertTrue(out.contains("Package version: 8.0.1"), out);
		assertTrue(out.contains("Installed version: 6.0.3"), out);
	}

	@Test
	void sdkjInstallInstallsAndStartsTheXlet() throws Exception {
		assertEquals(0, run("-i", "-type", "sdkj", "-ip", IP, "-file", SDKJ));

		assertEquals("started", app(IP, AbstractInstaller.MYQ_SDKJ_VER1).getState());
	}

	@Test
	void oldPackageInstallsTheAppAndItsCommunicator() throws Exception {
		assertEquals(0, run("-i", "-type", "ssdk", "-ip", IP, "-file", OLD_SSDK));

		assertEquals("6.0.3", apps(IP).get(AbstractInstaller.MYQ_SSDK_VER2));
		assertEquals("started", app(IP, AbstractInstaller.MYQ_SDKJ_VER1).getState());
	}

	/** Also the one test of -r -type sdkj. */
	@Test
	void ipRangeRunsTheCommandOnEachDevice() throws Exception {
		// Each loopback address is its own device, and the range is written first-last.
		String[] ips = {"127.0.0.1", "127.0.0.2", "127.0.0.3"};
		for (String ip : ips) {
			device(ip).install(InstallFiles.createInstallFiles(SDKJ).getZipFile(ZipType.app));
		}

		main(0, "-r", "-type", "sdkj", "-iprange", ips[0] + "-" + ips[2]);

		for (String ip : ips) {
			assertFalse(apps(ip).containsKey(AbstractInstaller.MYQ_SDKJ_VER1), ip);
		}
	}

	@Test
	void ipRangeExitsWithTheCodeOfADeviceThatFails() throws Exception {
		String[] ips = {"127.0.0.1", "127.0.0.2", "127.0.0.3"};
		device(ips[0]).install(InstallFiles.createInstallFiles(SDKJ).getZipFile(ZipType.app));
		// the middle device is missing: the stand-in cannot make its folder
		Files.createFile(root.resolve(ips[1]));

		// The failing middle device makes the whole run exit with 1.
		main(1, "-r", "-type", "sdkj", "-iprange", ips[0] + "-" + ips[2]);

		// The device before the failure was still handled.
		assertFalse(apps(ips[0]).containsKey(AbstractInstaller.MYQ_SDKJ_VER1));
	}

	/** One device's run as Main runs it; returns its exit code. */
	@SuppressWarnings("unchecked")
	private static int run(String... args) throws Exception {
		Options options = new Options();
		try (InstallFiles files = options.init(args)) {
			// InstallCallable is nested in Main and not accessible here, so it is built by
			// reflection.
			Constructor<?> call = Class.forName(Main.class.getName() + "$InstallCallable").getDeclaredConstructor(Options.class, InstallFiles.class);
			call.setAccessible(true);
			return ((Callable<Integer>) call.newInstance(options, files)).call();
		}
	}

	/** Main itself, in its own process (it exits); returns its output. */
	private String main(int exitCode, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Drxop.root=" + root, "-Dricoh.rest.port=" + port, Main.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waiting, so the child cannot block on a full pipe;
		// readAllBytes returns when the child closes its output.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		// The output is the failure message, which shows why the exit code differs.
		assertEquals(exitCode, process.exitValue(), out);
		return out;
	}

	private static RicohJavaDevice device(String ip) throws Exception {
		return RicohJavaDevice.CreateDevice(ip, null, null, null, null, null);
	}

	private static RicohJavaDeviceApp app(String ip, String productId) throws Exception {
		for (RicohJavaDeviceApp app : device(ip).getAppInfo()) {
			if (productId.equals(app.getProductID())) {
				return app;
			}
		}
		// Null when no app has that product ID; callers then fail on the null.
		return null;
	}

	private static Map<String, String> apps(String ip) throws Exception {
		Map<String, String> apps = new HashMap<>();
		for (RicohJavaDeviceApp app : device(ip).getAppInfo()) {
			// A later app with the same product ID overwrites the earlier one.
			apps.put(app.getProductID(), app.getVersion());
		}
		return apps;
	}

	private static List<String> sp(ServiceProgram... servicePrograms) throws Exception {
		List<String> values = new ArrayList<>();
		// One request reads all the programs asked for.
		for (SPValue value : SPManager.create(IP, null, null).getSPData(AbstractInstaller.getAcl(), Arrays.asList(servicePrograms))) {
			values.add(value.toString());
		}
		return values;
	}

	private static void setSP(Hashtable<ServiceProgram, ByteArray> values) throws Exception {
		SPManager.create(IP, null, null).setSPData(AbstractInstaller.getAcl(), values);
	}

	private static Set<USBDevice> usbDevices() throws Exception {
		Set<USBDevice> devices = new HashSet<>(usbSlots());
		// Free slots are dropped, and the set merges duplicates, which is why the slot count is
		// checked on its own.
		devices.removeIf(device -> !device.isValid());
		return devices;
	}

	/** The ten slots of the USB list in order, free ones included. */
	private static List<USBDevice> usbSlots() throws Exception {
		List<ServiceProgram> list = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			// valueOf throws IllegalArgumentException if a slot number has no such program.
			list.add(ServiceProgram.valueOf("USB_DEVICE_LIST__VENDOR_ID" + i));
			list.add(ServiceProgram.valueOf("USB_DEVICE_LIST__PRODUCT_ID" + i));
		}
		List<String> ids = sp(list.toArray(new ServiceProgram[0]));
		List<USBDevice> slots = new ArrayList<>();
		// The IDs come back interleaved as vendor, product, so each pair makes one slot.
		for (int i = 0; i < ids.size(); i += 2) {
			slots.add(new USBDevice(ids.get(i), ids.get(i + 1)));
		}
		return slots;
	}
}
