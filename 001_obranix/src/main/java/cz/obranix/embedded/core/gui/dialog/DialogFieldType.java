package cz.obranix.embedded.core.gui.dialog;

/**
 * Item type codes are consecutive from 500. DIALOG_END is an exclusive bound, so a new type must
 * go before it.
 */
public class DialogFieldType {
	public static final int INVALID = 0;							// invalid item type
	public static final int DIALOG_START = 500;						// first dialog item type (including the first one)
	public static final int TEXT = DIALOG_START;					// single line text
	public static final int LIST = TEXT + 1;						// text list
	public static final int CHECK = LIST + 1;						// checkbox
	public static final int DATASET = CHECK + 1;						// dataset
	public static final int DIALOG_END = DATASET + 1;				// behind the last valid dialog section type
	
	public static String toString(final int src) {
		switch (src) {
		case CHECK:
			return "checkbox";
		case LIST:
			return "list";
		case TEXT:
			return "text";
		case DATASET:
			return "dataset";
		default:
			return "invalid";
		}
	}
	
	public static boolean isTypeValid(final int type) {
		// Accepts 500..503 (TEXT..DATASET).
		return (DIALOG_START <= type) && (type < DIALOG_END); 
	}
	
	protected boolean isValid(final int type) {
		return isTypeValid(type);
	}
}
