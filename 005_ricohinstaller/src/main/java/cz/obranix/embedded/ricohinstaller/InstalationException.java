package cz.obranix.embedded.ricohinstaller;

/**
 * A run that failed as a whole; the program exits with the code of its error class.
 */
class InstalationException extends Exception {

	final EC ec;

	InstalationException(String message, EC ec) {
		this(message, ec, null);
	}

	InstalationException(String message, EC ec, Throwable cause) {
		super(message, cause);
		this.ec = ec;
	}
}
