/*
 * Integer job-type codes in steps of ten that JobBase compares getType against. toString names
 * them, and both OTHER and any unlisted code print as "OTHER".
 */
package cz.obranix.embedded.core.session.job;

public class JobType {

	public static final int OTHER = 0;
	public static final int PRINT = 10;
	public static final int COPY = 20;
	public static final int SCAN = 30;
	public static final int FAX_TX = 40;
	public static final int FAX_RX = 50;
	public static final int REPORT = 60;
	
	public static String toString(int src) {
		switch(src) {
			case PRINT: return "PRINT";
			case COPY: return "COPY";
			case SCAN: return "SCAN";
			case FAX_TX: return "FAX_TX";
			case FAX_RX: return "FAX_RX";
			case REPORT: return "REPORT";
			default: return "OTHER";
		}
	}
}
