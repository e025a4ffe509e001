/*
 * Defines the three resource type codes 0 to 2 with their display names and the storage keys
 * ResourcesManager uses as file names; RES_TYPE_END is the type count used to size per-type
 * arrays.
 */
package cz.obranix.embedded.core;

public abstract class ResourceType {
	
	public final static int INVALID = -1;	
	
	public final static int QR_CODE = 0;
	
	public final static int LOGO = QR_CODE + 1;
	
	public final static int BACKGROUND = LOGO + 1;	
	
	public final static int RES_TYPE_END = BACKGROUND + 1;
	
	/**
	 * This is the same range as 0 to RES_TYPE_END - 1.
	 */
	public static boolean isValid(final int type) {
		return 0 <= type && type < BACKGROUND + 1;
	}
	
	public static String toString(final int type) {
		switch(type) {
		case QR_CODE:
			return "QR Code";
		case LOGO:
			return "Logo";
		case BACKGROUND:
			return "Background";
		default:
			return "Invalid";
		}
	}
	
	public static String getKey(final int type) {
		switch(type) {
		case QR_CODE:
			return "qrCode";
		case LOGO:
			return "logo";
		case BACKGROUND:
			return "background";
		default:
			return "invalid";
		}
	}
}
