// Stand-in (not the maker's code): a device reached by its loopback IP. Its apps are the files
// apps/<productId>.properties of its DeviceFolder; the connection settings are accepted and unused.
package ricoh.rxop.rxinst;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxcommon.StatusCode;
import standin.rxop.DeviceFolder;

public class RicohJavaDevice {

	/** Status numbers of the stand-in's errors. */
	static final int NO_DEVICE = 1, NOT_INSTALLED = 2, ALREADY_ACTIVE = 3;

	private final String ip;
	private final Path apps;

	private RicohJavaDevice(String ip, Path apps) {
		this.ip = ip;
		this.apps = apps;
	}

	public static void setUseHttps(boolean useHttps) {
	}

	public static void setCertlessHttps(boolean certlessHttps) {
	}

	public static void setAllowHttpFallBack(boolean allowHttpFallBack) {
	}

	public static RicohJavaDevice CreateDevice(String ip, String port, String user, String pass, String proxy, String community)
			throws RxopException {
		try {
			return new RicohJavaDevice(ip, DeviceFolder.of(ip).resolve("apps"));
		} catch (IOException e) {
			throw error(e);
		}
	}

	public String getIP() {
		return ip;
	}

	public RicohJavaDeviceApp[] getAppInfo() throws RxopException {
		List<RicohJavaDeviceApp> list = new ArrayList<>();
		try (DirectoryStream<Path> files = Files.newDirectoryStream(apps, "*.properties")) {
			for (Path file : files) {
				String name = file.getFileName().toString();
				list.add(new RicohJavaDeviceApp(name.substring(0, name.length() - ".properties".length()), DeviceFolder.load(file)));
			}
		} catch (IOException e) {
			throw error(e);
		}
		return list.toArray(new RicohJavaDeviceApp[0]);
	}

	/** Installs the app, replacing the one with the same product ID; it is not started. */
	public void install(AppZipFile appZipFile) throws RxopException {
		Properties app = new Properties();
		for (String key : new String[] {"name", "version", "description"}) {
			app.setProperty(key, appZipFile.app.getProperty(key, ""));
		}
		app.setProperty("state", "installed");
		store(app, appZipFile.app.getProperty("productId"));
	}

	/** Removes the app; an app that is not there is no error. */
	public void uninstall(String productId) throws RxopException {
		try {
			Files.deleteIfExists(apps.resolve(productId + ".properties"));
		} catch (IOException e) {
			throw error(e);
		}
	}

	public void startApplication(String productId) throws RxopException {
		Path file = apps.resolve(productId + ".properties");
		if (!Files.exists(file)) {
			throw new RxopException(StatusCode.UNKNOWN, NOT_INSTALLED, "Application not installed: " + productId);
		}
		try {
			Properties app = DeviceFolder.load(file);
			if ("started".equals(app.getProperty("state"))) {
				throw new RxopException(StatusCode.APPLICATION_ALREADY_ACTIVE, ALREADY_ACTIVE, "Application already active: " + productId);
			}
			app.setProperty("state", "started");
			store(app, productId);
		} catch (IOException e) {
			throw error(e);
		}
	}

	public void reboot() {
	}

	private void store(Properties app, String productId) throws RxopException {
		try {
			DeviceFolder.store(app, apps.resolve(productId + ".properties"));
		} catch (IOException e) {
			throw error(e);
		}
	}

	private static RxopException error(IOException e) {
		return new RxopException(StatusCode.UNKNOWN, NO_DEVICE, e.getMessage());
	}

	public String getSerialNumber() {
		return "STANDIN-" + ip;
	}

	public String getArchType() {
		return "stand-in";
	}

	public String getCVMFullversion() {
		return "stand-in";
	}

	public String getDeviceCode() {
		return "stand-in";
	}

	public String getDeviceType() {
		return "stand-in";
	}

	public String getDisplayKind() {
		return "stand-in";
	}

	public String getDOMDeviceName() {
		return "stand-in";
	}

	public String getEXPDeviceName() {
		return "stand-in";
	}

	public String getExtendedFeatureFunctions() {
		return "stand-in";
	}

	public String getMediaInfo() {
		return "stand-in";
	}

	public String getPanelType() {
		return "stand-in";
	}
}
