/*
 * Parses a user's identity and rights from JSON, derives dependent rights, writes them back with
 * toJson and keeps a fingerprint of the fields in hashV1. Colour printing and big-format printing
 * depend on printing, colour and single-colour copying depend on copying, and send, USB and box
 * storage depend on scanning. isAllowed maps a job's type to the matching right. Delegator is a
 * small name and login pair, read and written as a JSON array.
 */
package cz.obranix.embedded.core.session;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.session.job.Job;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
	/**
	 * Both keys are required; getString throws JSONException when either one is missing.
	 */
	public static class Delegator {
		public final String name;
		public final String login;
		
		public Delegator(JSONObject src) throws JSONException {
			name = src.getString("name");
			login = src.getString("login");
		}
		
		public JSONObject toJson() throws JSONException {
			return new JSONObject()
					.put("name", name)
					.put("login", login);
		}
		
		/**
		 * A null array, meaning the key is absent, gives an empty list, so delegators is never
		 * null.
		 */
		public static List<Delegator> listFromJson(JSONArray src) throws JSONException {
			final ArrayList<Delegator> list = new ArrayList<Delegator>();
			
			if(null != src) {			
				for(int i = 0; i < src.length(); i++) {
					list.add(new Delegator(src.getJSONObject(i)));
				}
			}
			
			return list;
		}
		
		/**
		 * The list must not be null; its size is read directly.
		 */
		public static JSONArray listToJson(List<Delegator> delegators) throws JSONException {
			final JSONArray array = new JSONArray();
			
			for(int i = 0; i < delegators.size(); i++) {
				final Delegator delegator = delegators.get(i);
				
				array.put(delegator.toJson());
			}
			
			return array;
		}
	}
	
	protected final String login;
	protected final String name;
	protected final String email;
	protected final String lang;
	protected final String currencyMask;
	protected final String authServer;
	protected final int currencyFractionDigits; 
	
	
	/**
	 * Null when the key is absent, because optJSONArray returns null in that case.
	 */
	private final JSONArray aliases;
	private final List<Delegator> delegators;
	
	protected boolean admin;
	protected boolean print;
	protected boolean printColor;
	protected boolean printBigFormat;
	protected boolean copy;
	protected boolean copyColor;
	protected boolean copySingleColor;
	protected boolean scan;
	protected boolean send;
	protected boolean usbStore;
	protected boolean boxStore;
	protected boolean faxTx;
	protected boolean problemReports;
	protected boolean projects;
	protected boolean jobRoaming;
	protected boolean coverage;
	protected boolean printAfterLogout;
	protected boolean printSimplexEnabled;
	protected int hashV1;
	protected int created;
	
	protected User(JSONObject src) throws JSONException {
		// Required key; its absence fails the whole constructor with JSONException.
		login = src.getString("loginName");
		// Falls back to the login and is cut to at most 128 characters.
		name = Utils.truncate(src.optString("user", login), 128);
		email = src.optString("email");
		lang = src.optString("lang");
		currencyMask = src.optString("currencyMask");
		authServer = src.optString("authServer", "");
		currencyFractionDigits = src.optInt("currencyFractionDigits", 2);
		admin = Utils.optBool(src, "admin");
		// Takes two key names and a default of true.
		print = Utils.optBool(src, "printEnabled", "print", true);
		// Forced false whenever printing is off, even if printColorEnabled is true.
		printColor = print && Utils.optBool(src,  "printColorEnabled", true);		
		printBigFormat = print && Utils.optBool(src,  "printBigFormatEnabled", true);		
		copy = Utils.optBool(src, "copyEnabled", "copy", true);
		copyColor = copy && Utils.optBool(src, "copyColorEnabled", "copyColor", true);
		// Shares the secondary key name copyColor with the line above.
		copySingleColor = copy && Utils.optBool(src, "copySingleColorEnabled", "copyColor", true);
		scan = Utils.optBool(src, "scanEnabled", "scan", true);
		// These three default to the scan right and are forced off when scanning is off.
		send = scan && Utils.optBool(src, "sendEnabled", scan);
		usbStore = scan && Utils.optBool(src, "usbStore", scan);
		boxStore = scan && Utils.optBool(src, "boxStore", scan);
		// Defaults to the scan right but, unlike send, is not forced off by it.
		faxTx = Utils.optBool(src, "faxEnabled", scan); 
		problemReports = Utils.optBool(src, "problemReportsEnabled", true); 
		projects = Utils.optBool(src, "projectsEnabled");
		jobRoaming = Utils.optBool(src, "enableJobRoaming");
		coverage = Utils.optBool(src, "coverage");
		printAfterLogout = Utils.optBool(src, "printAfterLogout", true);
		printSimplexEnabled = Utils.optBool(src, "printSimplexEnabled", true);
		
		aliases = src.optJSONArray("aliases");
		delegators = Delegator.listFromJson(src.optJSONArray("delegators")); 
		
		// Defaults to 0 when absent.
		created = src.optInt("created");
		
		// Computed last, after every field it covers is set; it is stored once, so later changes
		// to the protected flags do not update it.
		hashV1 = hashV1();
	}
	
	protected void toJson(JSONObject dst) throws JSONException {
		// Writes the primary key names, so a parsed copy of this output sets the same fields.
		dst.put("loginName", login);
		dst.put("user", name);	
		dst.put("email", email);	
		dst.put("lang", lang);	
		dst.put("currencyMask", currencyMask);
		dst.put("authServer", authServer);
		dst.put("currencyFractionDigits", currencyFractionDigits);
		dst.put("admin", admin);
		dst.put("printEnabled", print);		
		dst.put("printColorEnabled", printColor);		
		dst.put("printBigFormatEnabled", printBigFormat);
		dst.put("copyEnabled", copy);		
		dst.put("copyColorEnabled", copyColor);
		dst.put("copySingleColorEnabled", copySingleColor);		
		dst.put("scanEnabled", scan);		
		dst.put("sendEnabled", send);	
		dst.put("usbStore", usbStore);		
		dst.put("boxStore", boxStore);
		dst.put("faxEnabled", faxTx);
		dst.put("problemReportsEnabled", problemReports);
		dst.put("projectsEnabled", projects);
		dst.put("enableJobRoaming", jobRoaming);
		dst.put("coverage", coverage);		
		dst.put("printAfterLogout", printAfterLogout);
		dst.put("printSimplexEnabled", printSimplexEnabled);		
		
		// With a null aliases value org.json removes the key instead of writing it.
		dst.put("aliases", aliases);		
		dst.put("delegators", Delegator.listToJson(delegators));		
		dst.put("hashV1", hashV1);
		dst.put("created", created);
	}
	
	public String getLogin() {
		return login;
	}
	
	public String getName() {
		return name;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getLang() {
		return lang;
	}
	
	public String getCurrencyMask() {
		return currencyMask;
	}	
	
	public int getCurrencyFractionDigits() {
		return currencyFractionDigits;
	}
	
	public boolean isAdmin() {
		return admin;
	}
	
	public boolean canPrint() {
		return print;
	}
	
	public boolean canPrintColor() {
		return canPrint() && printColor;
	}
	
	public boolean canCopy() {
		return copy;
	}	
	
	public boolean canCopyColor() {
		return canCopy() && copyColor;
	}
	
	public boolean canCopySingleColor() {
		return canCopy() && copySingleColor;
	}	
	
	public boolean canScan() {
		return scan;
	}
	
	public boolean canSend() {
		return send;
	}
	
	public boolean canUseUsb() {
		return usbStore;
	}
	
	public boolean canUseBox() {
		return boxStore;
	}	
	
	public boolean canSendFax() {
		return faxTx;
	}
	
	public boolean canReportProblems() {
		return problemReports;
	}
	
	public boolean hasProjects() {
		return projects;
	}
	
	public boolean hasJobRoaming() {
		return jobRoaming;
	}	
	
	public boolean hasCoverageAccounting() {
		return coverage;
	}
	
	public boolean canPrintAfterLogout() {
		return printAfterLogout;
	}
	
	public boolean isPrintSimplexEnabled() {
		return printSimplexEnabled;
	}	
	
	public boolean isAllowed(Job job) {
		return isAllowed(job, false);
	}
	
	public boolean isAllowed(Job job, boolean log) {
		boolean result = true; //job types not checked below stay allowed
		
		if(job.isPrint()) {
			result = job.isColor() ? canPrintColor() : canPrint();
		}
		else 
		if(job.isCopy()) {
			// A colour copy checks only copyColor; the single-colour right plays no part here.
			result = job.isColor() ? canCopyColor() : canCopy();
		}
		else 
		if(job.isScan()) {
			result = canScan();
		}
		else
		if(job.isFaxTx()) {
			result = canSendFax();
		}		

		if(!result && log) {
			Logger.info("Job "+job.getId().toString()+" prohibited by insufficient user rights.");
		}
		
		return result;
	}
	
	public JSONArray getAliases() {
		return aliases;
	}	
	
	public List<Delegator> getDelegators() {
		return delegators;
	}

	public int getHashV1() {
		return hashV1;
	}
	
	public int getCreated() {
		return created;
	}
	
	private int hashV1() {
		// A 31-based polynomial over the identity strings, the fraction digits and each boolean as
		// 1 or 0, in field order, so flipping any one flag changes the result. int overflow wraps
		// silently. authServer, aliases, delegators and created are not included.
		int result = login != null ? login.hashCode() : 0;
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (email != null ? email.hashCode() : 0);
		result = 31 * result + (lang != null ? lang.hashCode() : 0);
		result = 31 * result + (currencyMask != null ? currencyMask.hashCode() : 0);
		result = 31 * result + currencyFractionDigits;
		result = 31 * result + (admin ? 1 : 0);
		result = 31 * result + (print ? 1 : 0);
		result = 31 * result + (printColor ? 1 : 0);
		result = 31 * result + (printBigFormat ? 1 : 0);
		result = 31 * result + (copy ? 1 : 0);
		result = 31 * result + (copyColor ? 1 : 0);
		result = 31 * result + (copySingleColor ? 1 : 0);
		result = 31 * result + (scan ? 1 : 0);
		result = 31 * result + (send ? 1 : 0);
		result = 31 * result + (usbStore ? 1 : 0);
		result = 31 * result + (boxStore ? 1 : 0);
		result = 31 * result + (faxTx ? 1 : 0);
		result = 31 * result + (problemReports ? 1 : 0);
		result = 31 * result + (projects ? 1 : 0);
		result = 31 * result + (jobRoaming ? 1 : 0);
		result = 31 * result + (coverage ? 1 : 0);
		result = 31 * result + (printAfterLogout ? 1 : 0);
		result = 31 * result + (printSimplexEnabled ? 1 : 0);
		return result;
		
	}	
}
