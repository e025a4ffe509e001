package cz.obranix.embedded.ricohinstaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ricoh.rxop.rxinst.AppZipFile;
import ricoh.rxop.rxinst.AppZipFileException;

/**
 * <p>What -file opens: an install package. It is a zip holding version.txt, whose first line is the
 * package's version, and one app zip for each {@link ZipType} it carries, named after it (app.zip, ...).</p>
 * <p>The app zips are unpacked into a temporary folder, which close() deletes (and the exit, when the program
 * exits before). A package with a single app zip is a {@link SimpleInstallFile}, one with more is a
 * {@link PackageInstallFile}.</p>
 */
abstract class InstallFiles implements AutoCloseable {

	private final String version;
	private final Path folder;
	private final Map<ZipType, AppZipFile> zipFiles;

	InstallFiles(String version, Path folder, Map<ZipType, AppZipFile> zipFiles) {
		this.version = version;
		this.folder = folder;
		this.zipFiles = zipFiles;
	}

	/**
	 * @return the package, or null when no -file was given
	 */
	static InstallFiles createInstallFiles(String path) throws InstalationException {
		if (path == null) {
			return null;
		}
		try (ZipFile zip = new ZipFile(path)) {
			ZipEntry versionEntry = zip.getEntry("version.txt");
			if (versionEntry == null || zip.getEntry(ZipType.app + ".zip") == null) {
				throw new InstalationException("No version.txt or app.zip in " + path, EC.ERROR_ZIP);
			}
			String version;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(versionEntry), StandardCharsets.UTF_8))) {
				String line = reader.readLine();
				version = line == null ? "" : line.trim();
			}
			Path folder = Files.createTempDirectory("ricohinstaller");
			folder.toFile().deleteOnExit();
			Map<ZipType, AppZipFile> zipFiles = new EnumMap<>(ZipType.class);
			for (ZipType type : ZipType.values()) {
				ZipEntry entry = zip.getEntry(type + ".zip");
				if (entry != null) {
					File file = folder.resolve(entry.getName()).toFile();
					try (InputStream in = zip.getInputStream(entry)) {
						Files.copy(in, file.toPath());
					}
					file.deleteOnExit();
					zipFiles.put(type, AppZipFile.Load(file)[0]);
				}
			}
			return zipFiles.size() == 1 ? new SimpleInstallFile(version, folder, zipFiles) : new PackageInstallFile(version, folder, zipFiles);
		} catch (IOException | AppZipFileException e) {
			throw new InstalationException("Invalid install file: " + path, EC.ERROR_ZIP, e);
		}
	}

	String getVersion() {
		return version;
	}

	/**
	 * @return the app zip of the type, or null when the package has none
	 */
	AppZipFile getZipFile(ZipType type) {
		return zipFiles.get(type);
	}

	@Override
	public void close() throws IOException {
		try (Stream<Path> files = Files.walk(folder)) {
			files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		}
	}
}
