/*
 * Integer codes for GUI screens, with toString giving a readable label for each. STATUS_BACK is -1
 * and the other codes run from 0 to 6.
 */
package cz.obranix.embedded.core.gui.dialog;

public class GuiScreen {
	public static final int STATUS_BACK = -1;
	public static final int STATUS = 0;
	public static final int LOGIN = 1;
	public static final int TOPMENU = 2;
	public static final int JOB_LIST = 3;
	public static final int IDC_REGISTER = 4;
	public static final int APP_LIST = 5;
	public static final int DEVICE_PANEL = 6;

	/**
	 * Any code outside the listed constants maps to "UNKNOWN".
	 */
	public static String toString(final int screen) {
		switch (screen) {
		case STATUS:
			return "Status";
		case LOGIN:
			return "Login";
		case TOPMENU:
			return "TopMenu";
		case JOB_LIST:
			return "Job List";
		case IDC_REGISTER:
			return "IDC Registration";
		case APP_LIST:
			return "App list";
		case DEVICE_PANEL:
			return "Device Panel";
		case STATUS_BACK:
			return "Status back";
		default:
			return "UNKNOWN";
		}
	}
}
