/*
 * Print job that extends Job with a uid, its JobManager, name, owner, date, cost, page and copy
 * counts, duplex, favourite and printable or deletable flags, plus JSON export. JobFilter checks
 * jobs of this type.
 */
package cz.obranix.embedded.core.session.job;

import org.json.JSONException;
import org.json.JSONObject;

public interface PrintJob extends Job {
	
	String getUid();
	JobManager getManager();
	String getName();
	String getOwnerName();
	String getDisplayName(int viewId, String localizedBookmark);
	String getDate();
	double getCost(boolean sc);
	int getMonoPages();
	int getColorPages();
	int getTotalPages();
	int getCopies();
	int getProject();
	long getDataSize();
	int getDuplex();
	boolean isDuplex();
	boolean isValid();
	boolean isFavorite();
	boolean isPrintable();
	boolean isDeletable();
	boolean isOwnedBy(String userName);
	JSONObject toJson() throws JSONException;

}
