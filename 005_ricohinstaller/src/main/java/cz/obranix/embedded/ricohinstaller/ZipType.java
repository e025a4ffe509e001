package cz.obranix.embedded.ricohinstaller;

/**
 * The app zips an install package can hold; each is the package entry named after it, e.g. app.zip.
 */
enum ZipType {
	app,
	// the SDK/J communicator of a 5.x or 6.0 package
	communicator
}
