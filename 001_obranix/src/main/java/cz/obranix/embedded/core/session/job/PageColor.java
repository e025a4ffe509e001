/*
 * Page colour codes: BW, C0 to C3 and SC, with UNKNOWN as -1. fromServerIndex converts only the
 * server indices listed in its switch and returns UNKNOWN for any other. toString names each code
 * and prints anything else as OTHER-UNKNOWN.
 */
package cz.obranix.embedded.core.session.job;

public class PageColor {

	public static final int UNKNOWN = -1;
	public static final int BW = 0;
	public static final int C0 = 1;
	public static final int C1 = 2;
	public static final int C2 = 3;
	public static final int C3 = 4;
	public static final int COLORS_UDP_V3_END = 5;
	public static final int SC = 5;
	public static final int COLORS_END = 6;
	
	public static String toString(int src) {
		switch(src) {
			case UNKNOWN: return "UNKNOWN";
			case BW: return "BW";
			case C0: return "C0";
			case C1: return "C1";
			case C2: return "C2";
			case C3: return "C3";
			case SC: return "SC";
			default: return "OTHER-UNKNOWN";
		}
	}
	
	public static int fromServerIndex(int src) {
		switch(src) {
			case 0: return BW;
			case 1: return C0;
			case 8: return C1;
			case 9: return C2;
			case 10: return C3;
			case 24: return SC;
			default: return UNKNOWN;
		}
	}
	
	/**
	 * Accepts 0 to 5, that is BW through SC, and rejects UNKNOWN.
	 */
	public static boolean isValid(int color) {
		return 0 <= color && color < PageColor.COLORS_END;
	}
}
