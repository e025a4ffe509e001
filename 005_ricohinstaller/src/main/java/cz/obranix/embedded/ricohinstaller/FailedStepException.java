package cz.obranix.embedded.ricohinstaller;

/**
 * <p>FailedStepException class provides constants indicating a specified step which failed.</p>
 * <p>Each step related constant is a bit shifted to the definite bit so that multiple failed steps can be combined.
 * The bit shifting is required, so that result of multiple failed steps provides a valid Exit Code,
 * which can be identified individually.</p>
 * <p>Failed steps related constants start with "FAILED_STEP_" string.</p>
 * <p>The failedSteps field is initialized by the constructor and is invariable during a specified exception instance,
 * which can be obtained by {@link #getFailedSteps()}.
 * 
 */
public class FailedStepException extends Exception {

	/**
	 * Length of constant part of Exit Codes in bits. If error code (1 to 255) is required, it is shifted by this
	 * constant.
	 */
	public static final int ERROR_CODE_BITS = 8;
	
	/**
	 * If uninstallation has failed (see {@link cz.obranix.embedded.ricohinstaller.Command#UNINSTALL}).
	 */
	public static final int FAILED_STEP_UNINSTALL = 2 << (ERROR_CODE_BITS - 1);

	/**
	 * If setting of SP modes has failed.
	 */
	public static final int FAILED_STEP_SP_MODES = 2 << (1 + ERROR_CODE_BITS) - 1;

	/**
	 * If USB devices check has failed:
	 * <ul>
	 * <li>some/all specified vendor:product ID binding devices could not be found</li>
	 * <li>some/all exclusive hub ID binding devices could not be found</li>
	 * </ul>
	 */
	public static final int FAILED_STEP_USB_DEVICES = 2 << (2 + ERROR_CODE_BITS) - 1;

	/**
	 * If initiation of contacts has failed: copying to Documents, Scan to FTP, ...
	 */
	public static final int FAILED_STEP_INIT_CONTACTS = 2 << (3 + ERROR_CODE_BITS) - 1;
	
	/**
	 * If installation has failed (see {@link cz.obranix.embedded.ricohinstaller.Command#INSTALL}).
	 */
	public static final int FAILED_STEP_INSTALL = 2 << (4 + ERROR_CODE_BITS) - 1;

	/**
	 * Failed steps, initialized by the constructor and invariable. See FAILED_STEP_ constants.
	 */
	private final int failedSteps;

	/**
	 * 
	 * @return Failed steps. See FAILED_STEP_ constants.
	 */
	public int getFailedSteps() {
		return failedSteps;
	}

	/**
	 * Constructor, initiates {@link #failedSteps} field.
	 * 
	 * @param failedSteps
	 *            the failed steps to initialize the {@link #failedSteps} field
	 */
	public FailedStepException(int failedSteps) {
		this.failedSteps = failedSteps;
	}

}
