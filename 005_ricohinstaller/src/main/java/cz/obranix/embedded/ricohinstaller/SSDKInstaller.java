/*
 * Installs an app package on a Ricoh device, then prepares the device for it. execute loads a
 * truststore and opens the device, then runs the steps in a fixed order: an optional info read,
 * removal of a communicator app, removal of earlier apps, setup of SP modes, the USB device list
 * and address-book contacts, and finally the app install. Each step that fails ORs its own bit
 * into a mask, which goes to checkFailedSteps once at the end, so a failure in one step never
 * stops the later ones. The address-book steps share ricohRestClient, which initContacts creates
 * before it calls deleteAll and createContact.
 */
package cz.obranix.embedded.ricohinstaller;

import cz.obranix.embedded.rest.RicohRestClient;
import cz.obranix.embedded.rest.data.AclInfoEntry;
import cz.obranix.embedded.rest.data.DocAclData;
import cz.obranix.embedded.rest.data.EntriesDatum;
import cz.obranix.embedded.rest.data.MailData;
import cz.obranix.embedded.rest.data.UserCodeData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxcommon.StatusCode;
import ricoh.rxop.rxinst.AppZipFile;
import ricoh.rxop.rxinst.RicohJavaDevice;
import ricoh.rxop.rxsp.ByteArray;
import ricoh.rxop.rxsp.SPManager;
import ricoh.rxop.rxsp.SPValue;
import ricoh.rxop.rxsp.ServiceProgram;

class SSDKInstaller extends SSDKAbstractInstaller {
	
	protected final InstallFiles files;
	
	/**
	 * Null until initContacts assigns it, so deleteAll and createContact must only run from within
	 * or after initContacts.
	 */
	RicohRestClient ricohRestClient;
	
	public SSDKInstaller(Options options, InstallFiles files) {
		super(options);
		this.files = files;
	}

	@Override
	void execute(Options options) throws InstalationException, FailedStepException {
		try {
			loadTruststore();
		
			String version = files.getVersion();
			RicohJavaDevice device = createDevice(options);
			
			if (!justInstall) {
				getInfo(device);
			}
			
			logger.info("App version: " + version);
			
			// Only versions starting with "6.0" keep the communicator; a version such as "5.2.1"
			// triggers the uninstall, whose failure is only logged and sets no bit.
			if (!version.startsWith("6.0")) {
				uninstallCommunicator(device);
			}
			
			// each failed step sets its own bit, starting at bit 8
			int failedSteps = 0;
			// Only keep skips the uninstalls; dryRun does not.
			if (!options.keep) {
				failedSteps = failedSteps | uninstallApps(device);
			}
			if (!justInstall) {
				failedSteps = failedSteps | setup(device, options);
			}
			try {
				if (!options.dryRun) {
					// With dryRun the install is skipped but the uninstalls and setup above still
					// run; for example, failed SP modes plus a failed install gives 0x200 | 0x1000
					// = 0x1200.
					installApp(files.getZipFile(ZipType.app), device);
				}
			} catch (Exception e) {
				logger.error("Error installing app " + e.getLocalizedMessage(), e);
				failedSteps = failedSteps | 0x1000;
			}
			checkFailedSteps(failedSteps);
		} catch (RxopException e) {
			logger.error("", e);
			throw new InstalationException("Error installing", EC.ERROR_INSTALL, e);
		}
		
	}

	/**
	 * Uninstalls the previous app and the Roger app; both uninstalls share bit 0x100.
	 *
	 * @return the failed-step bits
	 */
	int uninstallApps(RicohJavaDevice device) {
		int failedSteps = 0;
		logger.info("Uninstalling previous app");
		try {
			// Both uninstalls OR the same bit, so a mask of 0x100 cannot tell which of the two
			// failed, or whether both did.
			device.uninstall("1662844929");
		} catch (Exception e) {
			logger.info("Error uninstalling app: " + e.getMessage());
			failedSteps = failedSteps | 0x100;
		}
		logger.info("Uninstalling Roger app");
		try {
			device.uninstall("1662844932");
		} catch (Exception e) {
			logger.info("Error uninstalling app: " + e.getMessage());
			failedSteps = failedSteps | 0x100;
		}
		return failedSteps;
	}

	/**
	 * The setup steps: SP modes, USB devices and contacts, each setting its own bit when it fails.
	 *
	 * @return the failed-step bits
	 */
	int setup(RicohJavaDevice device, Options options) {
		// Each step has its own catch, so an SP mode failure still lets the USB and contact steps
		// run; all three failing gives 0xE00.
		int failedSteps = 0;
		try {
			setSpModes(options, device);
		} catch (Exception e) {
			logger.error("Error setting SP Modes " + e.getLocalizedMessage(), e);
			failedSteps = failedSteps | 0x200;
		}

		try {
			checkUSBDevices(device, options);
		} catch (Exception e) {
			logger.error("Error checking USB " + e.getLocalizedMessage(), e);
			failedSteps = failedSteps | 0x400;
		}

		try {
			initContacts(options);
		} catch (Exception e) {
			logger.error("Error initializing contacts " + e.getLocalizedMessage(), e);
			failedSteps = failedSteps | 0x800;
		}
		return failedSteps;
	}
	
	private String initContacts(Options options)  {
		logger.info("---------------------------------");
		logger.info("----- initializing contacts -----");
		logger.info("---------------------------------");
		ricohRestClient = new RicohRestClient(options.ip, options.user, options.pass, false);
		
		// Entries are deleted before they are created, so rerunning the installer leaves one entry
		// per login or address rather than duplicates.
		deleteAll("MyQUser", null);		
		// The returned entry, as stored by the server, is passed to the two contacts below as the
		// holder of their READ access.
		EntriesDatum myqUser = createContact(null, "MyQ", null, "MyQUser");
		
		// MyQPrint entries are only removed and never recreated.
		deleteAll("MyQPrint", null);
		
		deleteAll(null, "folder@myq.local");
		createContact(myqUser, "Scan to Folder", "folder@myq.local", "folder");
		
		deleteAll(null, "email@myq.local");
		createContact(myqUser, "Scan to Email", "email@myq.local", "email");
		
		// Always returns null; the caller ignores the result.
		return null;
	}
	
	private void deleteAll(String loginName, String email) {
		// Every entry that filterEntries returns for this login name and email is deleted by its
		// entry id.
		List<EntriesDatum> entries = ricohRestClient.filterEntries(null, null, loginName, email);
		for(EntriesDatum entry : entries) {
			ricohRestClient.deleteEntry(entry.getEntryId());
		}
	}
	
	private EntriesDatum createContact(EntriesDatum readContact, String name, String email, String login) {
		MailData mailData = (email == null) ? null : new MailData(email, null, null);
		List<String> entryKind = new ArrayList<>(2);
		entryKind.add("address");
		entryKind.add("sender");
		// The login is used for both fields of the user code.
		UserCodeData userCodeData = new UserCodeData(login, login);
		DocAclData docAclData = null;
		// A READ ACL is only built when the given contact exists and itself came back with doc ACL
		// data; the first MyQ contact is created with a null readContact, so it gets none.
		if (readContact != null && readContact.getDocAclData() != null) {
			List<AclInfoEntry> aclInfoEntries = new ArrayList<>(1);
			AclInfoEntry aclInfoEntry = new AclInfoEntry(readContact.getEntryId(), "READ");
			aclInfoEntries.add(aclInfoEntry );
			docAclData = new DocAclData(1, aclInfoEntries );
		}
		
		EntriesDatum contactUser = new EntriesDatum( null, null, name, name, null, null, null, entryKind, userCodeData, mailData, null, docAclData );
		// The entry the server returns replaces the local one, so callers get its server-side
		// fields, such as the entry id.
		contactUser = ricohRestClient.createEntry(contactUser);
		return contactUser;
	}

	@Override
	public void checkOptions(Options options) throws InstalationException {
		// Only the IP is checked; null user or password values pass through to the device and REST
		// calls.
		if (options.ip == null) {
			throw new InstalationException("IP address not valid", EC.ERROR_PARAMS);
		}
	}
	
	private void uninstallCommunicator(RicohJavaDevice device) {
		try {
			device.uninstall("321000018");
		} catch (RxopException e) {
			logger.error("Error uninstalling communicator", e);
		}
	}


	private void setSpModes(Options options, RicohJavaDevice device)
			throws RxopException, IOException {
		setSPModes(device, options, servicePrograms, false);
	}


	void checkUSBDevices(RicohJavaDevice device, Options options) throws IOException, RxopException {
		// Twenty SPs in vendor/product pairs, so slot k of the device list is at indices 2k and
		// 2k+1.
		ArrayList<ServiceProgram> usbSPList = new ArrayList<>();
		usbSPList.add(ServiceProgram.USB_DEVICE_LIST__VENDOR_ID0);
		usbSPList.add(ServiceProgram.USB_DEVICE_LIST__PRODUCT_ID0);

		usbSPList.add(ServiceProgram.USB_DEVICE_LIST__VENDOR_ID1);
		usbSPList.add(ServiceProgram.USB_DEVICE_LIST__PRODUCT_ID1);

		usbSPList.add(ServiceProgram.USB_DEVICE_LIST__VENDOR_ID2);
		usbSPList.add(ServiceProgram.USB_DEVICE_LIST__PRODUCT_ID2);

		usbSPList.add(ServiceProgram.USB_DEVICE_LIST__VENDOR_ID3);
		usbSPList.add(ServiceProgram.USB_DEVICE_LIST__PRODUCT_ID3);

		usbSPList.add(ServiceProgram.USB_DEVICE_LIST__VENDOR_ID4);
		usbSPList.add(ServiceProgram.USB_DEVICE_LIST__PRODUCT_ID4);

		usbSPList.add(ServiceProgram.USB_DEVICE_LIST__VENDOR_ID5);
		usbSPList.add(ServiceProgram.USB_DEVICE_LIST__PRODUCT_ID5);

		usbSPList.add(ServiceProgram.USB_DEVICE_LIST__VENDOR_ID6);
		usbSPList.add(ServiceProgram.USB_DEVICE_LIST__PRODUCT_ID6);

		usbSPList.add(ServiceProgram.USB_DEVICE_LIST__VENDOR_ID7);
		usbSPList.add(ServiceProgram.USB_DEVICE_LIST__PRODUCT_ID7);

		usbSPList.add(ServiceProgram.USB_DEVICE_LIST__VENDOR_ID8);
		usbSPList.add(ServiceProgram.USB_DEVICE_LIST__PRODUCT_ID8);

		usbSPList.add(ServiceProgram.USB_DEVICE_LIST__VENDOR_ID9);
		usbSPList.add(ServiceProgram.USB_DEVICE_LIST__PRODUCT_ID9);

		logger.info("------------------------");
		logger.info("----- checking usb -----");
		logger.info("------------------------");
		SPManager spManager = getSPManager(device, options.user, options.pass);
		String acl = getAcl();
		List<SPValue> spData = spManager.getSPData(acl, usbSPList);
		logger.info(spData);
		USBDevice[] usbDevices = new USBDevice[10];
		ArrayList<USBDevice> foundDevices = new ArrayList<>();
		LinkedList<Integer> freeSpots = new LinkedList<>();
		// A copy is used so that removing found devices does not change the shared knownDevices
		// set.
		HashSet<USBDevice> missingDevices = (HashSet<USBDevice>) knownDevices.clone();
		for (int i = 0; i < spData.size();i++) {
			USBDevice usbDevice;
			// i is advanced inside the loop as well: on the first pass index 0 is the vendor,
			// index 1 the product, slot 1 / 2 = 0, and the loop's own i++ then moves on to 2.
			SPValue vid = spData.get(i++);
			SPValue pid = spData.get(i);
			usbDevice = new USBDevice(vid.toString(), pid.toString());
			usbDevices[i / 2] = usbDevice;
			if (usbDevice.isValid()) {
				foundDevices.add(usbDevice);
				// remove if found device
				if (missingDevices.contains(usbDevice)) {
					missingDevices.remove(usbDevice);
				}
			} else {
				// add spot to free spots
				freeSpots.add(i / 2);
			}
		}
		logger.info("Devices Array: " + Arrays.toString(usbDevices));
		logger.info("Found devices: " + foundDevices);
		logger.info("Free spots: " + freeSpots);
		logger.info("Missing devices: " + missingDevices);
		// When every known device is already listed, nothing is written back to the device.
		if (missingDevices.isEmpty()) {
			// no change to save
			return;
		}

		// write missing devices to free spots
		for (Iterator<USBDevice> iterator = missingDevices.iterator(); iterator.hasNext(); ) {
			USBDevice missingDevice = iterator.next();
			if (!freeSpots.isEmpty()) {
				iterator.remove();
				Integer pop = freeSpots.pop();
				usbDevices[pop] = missingDevice;
			} else {
				// no more free spots
				break;
			}
		}
		logger.info("Missing devices without free spots: " + missingDevices);
		logger.info("Updated devices: " + Arrays.toString(usbDevices));
		Hashtable<ServiceProgram, ByteArray> hashtable = new Hashtable<>();
		// j advances on every slot, so each valid device is written back to its own SP pair,
		// reusing the SPValue objects read above.
		int j = 0;
		for (USBDevice usbDevice : usbDevices) {
			logger.info("Device: " + usbDevice + " is valid: " + usbDevice.isValid());
			// Only valid slots go into the hashtable, so empty slots are left as they are on the
			// device.
			if (usbDevice.isValid()) {
				SPValue spVID = spData.get(j++);
				spVID.setValue(usbDevice.vid);
				hashtable.put(spVID.getServiceProgram(), spVID.getByteArray());
				SPValue spPID = spData.get(j++);
				spPID.setValue(usbDevice.pid);
				hashtable.put(spPID.getServiceProgram(), spPID.getByteArray());
			} else {
				j += 2;
			}
		}
		// A write failure is logged and propagates, as does a read failure above.
		try {
			spManager.setSPData(acl, hashtable);
		} catch (IOException e) {
			logger.error("Error setting USB Devices", e);
			throw e;
		}
	}

	void installApp(AppZipFile appZipFile, RicohJavaDevice device) throws InterruptedException, RxopException {
		logger.info("------------------------");
		logger.info("----- install ssdk -----");
		logger.info("------------------------");
		Thread.sleep(5000);

		logger.info("Install Application");
		try {
			device.install(appZipFile);
		} catch (RxopException e) {
			// Any status other than UNKNOWN is rethrown at once.
			if (!StatusCode.UNKNOWN.equals(e.getStatusCode())) {
				throw e;
			}
			// Only UNKNOWN with number 200 and message "UNKNOWN" is treated as a success; UNKNOWN
			// with any other number or message is logged and rethrown, for example number 500.
			if (200 != e.getStatusNumber() || !"UNKNOWN".equals(e.getStatusMessage())) {
				logger.warn(
						"Unknown error (Code:" + e.getStatusCode() + " number:" + e.getStatusNumber() + " status message:"
								+ e.getStatusMessage() + " message: "  + e.getMessage() + ") thrown");
				throw e;
			}
			logger.warn(
					"Unknown error (Code:" + e.getStatusCode() + " number:" + e.getStatusNumber() + " status message:"
							+ e.getStatusMessage() + " message: "  + e.getMessage() + ") thrown, continue");
		}
	}
}
