// Stand-in (not the maker's code): reads and writes the service-program values of a device, kept in the
// sp.properties of its DeviceFolder. It answers only while an SP servlet app (33817044 or 1711276222) is
// started on the device, and only to a non-empty ACL token.
package ricoh.rxop.rxsp;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxinst.RicohJavaDevice;
import ricoh.rxop.rxinst.RicohJavaDeviceApp;
import standin.rxop.DeviceFolder;

public class SPManager {

	private static final List<String> SERVLETS = Arrays.asList("33817044", "1711276222");

	private final Path file;

	private SPManager(Path file) {
		this.file = file;
	}

	public static void setUseLogging(boolean useLogging) {
	}

	/** Throws IOException when no SP servlet is started on the device. */
	public static SPManager create(String ip, String user, String pass) throws IOException {
		try {
			for (RicohJavaDeviceApp app : RicohJavaDevice.CreateDevice(ip, null, user, pass, null, null).getAppInfo()) {
				if (SERVLETS.contains(app.getProductID()) && "started".equals(app.getState())) {
					return new SPManager(DeviceFolder.of(ip).resolve("sp.properties"));
				}
			}
		} catch (RxopException e) {
			throw new IOException(e.getMessage(), e);
		}
		throw new IOException("No SP servlet started on " + ip);
	}

	/** The values in the order asked for. */
	public List<SPValue> getSPData(String acl, List<ServiceProgram> servicePrograms) throws IOException {
		Properties values = load(acl);
		List<SPValue> list = new ArrayList<>();
		for (ServiceProgram serviceProgram : servicePrograms) {
			list.add(new SPValue(serviceProgram, values.getProperty(serviceProgram.getName())));
		}
		return list;
	}

	public void setSPData(String acl, Hashtable<ServiceProgram, ByteArray> spData) throws IOException {
		Properties values = load(acl);
		for (Map.Entry<ServiceProgram, ByteArray> entry : spData.entrySet()) {
			SPValue value = new SPValue(entry.getKey(), null);
			value.setByteArray(entry.getValue());
			values.setProperty(entry.getKey().getName(), value.toString());
		}
		DeviceFolder.store(values, file);
	}

	private Properties load(String acl) throws IOException {
		if (acl == null || acl.trim().isEmpty()) {
			throw new IOException("ACL refused");
		}
		return DeviceFolder.load(file);
	}
}
