// Stand-in (not the maker's code): an app zip. The stand-in's own layout is a zip with the entry
// standin-app.properties naming the app: productId, name, version, description.
package ricoh.rxop.rxinst;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AppZipFile {

	final Properties app;

	private AppZipFile(Properties app) {
		this.app = app;
	}

	public static AppZipFile[] Load(File file) throws AppZipFileException {
		try (ZipFile zip = new ZipFile(file)) {
			ZipEntry entry = zip.getEntry("standin-app.properties");
			if (entry == null) {
				throw new AppZipFileException("No standin-app.properties in " + file);
			}
			Properties app = new Properties();
			try (InputStream in = zip.getInputStream(entry)) {
				app.load(in);
			}
			if (app.getProperty("productId") == null) {
				throw new AppZipFileException("No productId in " + file);
			}
			return new AppZipFile[] {new AppZipFile(app)};
		} catch (IOException e) {
			throw new AppZipFileException(file + ": " + e.getMessage());
		}
	}
}
