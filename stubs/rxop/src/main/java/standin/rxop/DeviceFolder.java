// Stand-in device: each device, by its loopback IP, is the folder <rxop.root>/<ip> (rxop.root defaults to
// <java.io.tmpdir>/rxop-devices). It holds apps/<productId>.properties, sp.properties and addressbook.json,
// so a run sees what earlier runs did.
package standin.rxop;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public final class DeviceFolder {

	private DeviceFolder() {
	}

	/** The device's folder, made on first use; any address off the loopback range is refused. */
	public static Path of(String ip) throws IOException {
		if (!InetAddress.getByName(ip).isLoopbackAddress()) {
			throw new IOException("The stand-in serves loopback devices only, not " + ip);
		}
		String root = System.getProperty("rxop.root", Paths.get(System.getProperty("java.io.tmpdir"), "rxop-devices").toString());
		return Files.createDirectories(Paths.get(root, ip, "apps")).getParent();
	}

	/** The properties of the file, empty when it does not exist. */
	public static Properties load(Path file) throws IOException {
		Properties properties = new Properties();
		if (Files.exists(file)) {
			try (Reader reader = Files.newBufferedReader(file)) {
				properties.load(reader);
			}
		}
		return properties;
	}

	public static void store(Properties properties, Path file) throws IOException {
		try (Writer writer = Files.newBufferedWriter(file)) {
			properties.store(writer, null);
		}
	}
}
