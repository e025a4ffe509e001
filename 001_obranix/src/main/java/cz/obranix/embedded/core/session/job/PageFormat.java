/*
 * Page format codes, with converters from a name, a server index, a scan parameter or a width and
 * height. Each converter returns UNKNOWN (-1) for input it does not list. isBig marks A3, B4 and
 * Ledger, which JobBase uses to keep a job at its largest format.
 */
package cz.obranix.embedded.core.session.job;

import cz.obranix.embedded.core.Utils;

public class PageFormat {

	public static final int UNKNOWN = -1;
	public static final int A3 = 0;
	public static final int A4 = 1;
	public static final int A5 = 2;
	public static final int B4 = 3;
	public static final int B5 = 4;
	public static final int FOLIO = 5;
	public static final int LEDGER = 6;
	public static final int LEGAL = 7;
	public static final int LETTER = 8;
	public static final int STATEMENT = 9;
	public static final int OTHER1 = 10;
	public static final int OTHER2 = 11;
	public static final int FORMATS_UDP_V3_END = 12;
	public static final int FORMATS_END = 12;
	
	/**
	 * UNKNOWN prints as "-". OTHER1, OTHER2 and any out-of-range code all print as "Other".
	 */
	public static String toString(int src) {
		switch(src) {
			case UNKNOWN: return "-";
			case A3: return "A3";
			case A4: return "A4";
			case A5: return "A5";
			case B4: return "B4";
			case B5: return "B5";
			case FOLIO: return "Folio";
			case LEDGER: return "Ledger";
			case LEGAL: return "Legal";
			case LETTER: return "Letter";
			case STATEMENT: return "Statement";
			case OTHER1: return "Other";
			case OTHER2: return "Other";
			default: return "Other";
		}
	}
	
	/* Parse page format from name
	 */
	public static int parse(String name) {
		if(Utils.isNullOrEmpty(name))
			return UNKNOWN;
		// Trimming and upper-casing make matching case-insensitive, so " letter " gives LETTER.
		// Both "OTHER" and "OTHER1" give OTHER1.
		name = Utils.trim(name).toUpperCase();
		if("A3".equals(name))
			return A3;
		if("A4".equals(name))
			return A4;
		if("A5".equals(name))
			return A5;
		if("B4".equals(name))
			return B4;
		if("B5".equals(name))
			return B5;
		if("FOLIO".equals(name))
			return FOLIO;
		if("LEDGER".equals(name))
			return LEDGER;
		if("LEGAL".equals(name))
			return LEGAL;
		if("LETTER".equals(name))
			return LETTER;
		if("STATEMENT".equals(name))
			return STATEMENT;
		if("OTHER".equals(name))
			return OTHER1;
		if("OTHER1".equals(name))
			return OTHER1;
		if("OTHER2".equals(name))
			return OTHER2;
		return UNKNOWN;
	}
	
	/**
	 * Only the indices listed give a format, and none of them gives OTHER2.
	 */
	public static int fromServerIndex(int src) {
		switch(src) {
			case 6: return A3;
			case 5: return A4;
			case 14: return A5;
			case 15: return B4;
			case 16: return B5;
			case 17: return FOLIO;
			case 18: return LEDGER;
			case 19: return LEGAL;
			case 20: return LETTER;
			case 21: return STATEMENT;
			case 7: return OTHER1;
			default: return UNKNOWN;
		}
	}
	
	/**
	 * Only the listed parameter codes give a format; neither OTHER value ever results.
	 */
	public static int fromIntScanParam(int src) {
		switch(src) {
			case 1302: return A3;
			case 1303: return A4;
			case 1304: return A5;
			case 1306: return B4;
			case 1307: return B5;
			case 1309: return FOLIO;
			case 1310: return LEDGER;
			case 1311: return LETTER;
			case 1312: return LEGAL;
			case 1313: return STATEMENT;
			default: return UNKNOWN;
		}
	}
	
	/* Map page dimensions (width, height) to page format; cases fall through
	 */
	public static int fromDimensions(int width, int height) {
		// No case ends in break, so a width whose own height checks fail goes on to test the
		// heights of each later case before reaching default. For example, width 297 with height
		// 210 returns A4 at its own case. Width 432 with height 200 falls through to UNKNOWN, and
		// a width not listed, such as 150, goes straight to default.
		switch(width) {
			case 176: if(height == 250) return B5; 
			case 182: if(height == 257) return B5; 
			case 250: if(height == 353) return B4; 
				else if(height == 176) return B5; 
			case 257: if(height == 364) return B4; 
				else if(height == 182) return B5; 
			case 148: if(height == 210) return A5; 
			case 210: if(height == 297) return A4; 
				else if(height == 330) return FOLIO; 
				else if(height == 148) return A5; 
			case 420: if(height == 297) return A3; 
			case 140: if(height == 216) return STATEMENT; 
			case 216: if(height == 279) return LETTER; 
				else if(height == 330) return FOLIO; 
				else if(height == 356) return LEGAL; 
				else if(height == 140) return STATEMENT; 
			case 279: if(height == 432) return LEDGER; 
				else if(height == 216) return LETTER; 
			case 297: if(height == 420) return A3; 
				else if(height == 210) return A4; 
			case 330: if(height == 210 || height == 216) return FOLIO; 
			case 353: if(height == 250) return B4; 
			case 356: if(height == 216) return LEGAL; 
			case 364: if(height == 257) return B4; 
			case 432: if(height == 279) return LEDGER; 
			default: return UNKNOWN;
		}
	}
	
	/**
	 * Only A3, Ledger and B4 count as big; UNKNOWN does not.
	 */
	public static boolean isBig(int format) {
		return A3 == format || LEDGER == format || B4 == format;
	}
	
	/**
	 * Accepts 0 to 11 and rejects UNKNOWN.
	 */
	public static boolean isValid(int format) {
		return 0 <= format && format < PageFormat.FORMATS_END;
	}
}
