package cz.obranix.embedded.ricohinstaller;

/**
 * Exit codes of the error classes. They stay within 1 to 255, below the failed-step bits (see
 * {@link FailedStepException#ERROR_CODE_BITS}).
 */
enum EC {
	ERROR_INSTALL(1),
	ERROR_PARAMS(2),
	ERROR_ZIP(3);

	final int code;

	EC(int code) {
		this.code = code;
	}
}
