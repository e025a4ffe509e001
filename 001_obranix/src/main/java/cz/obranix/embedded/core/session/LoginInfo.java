/*
 * Holds one stored login record, made of an id, a user name and the time it was last confirmed,
 * and decides from that time whether the record may still be used. isValid requires a user and an
 * unexpired record. isActive also rejects a record older than ONLINE_UPDATE_TIMEOUT while the
 * server link is connected. Subclasses supply the storage path and extend toJson and parseJson,
 * which save and load the record through Utils in a file named by the id as 16 hex digits.
 */
package cz.obranix.embedded.core.session;

import cz.obranix.embedded.core.LogWriter;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.HddStorageSecure;
import cz.obranix.embedded.core.net.serverlink.ServerLink;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

abstract class LoginInfo {

	/**
	 * 15 minutes in ms, used by isRefreshNeeded and, when offline login is off, as the expiry
	 * limit.
	 */
	public static int ONLINE_UPDATE_TIMEOUT = 15 * 60 * 1000;

	private final long id;
	private long lastUpdateTime;
	private String user = "";
	
	/**
	 * A new record gets a timestamp-based id and counts as updated now; the hex-string constructor
	 * parses an existing id instead, and a later parseJson overwrites the update time.
	 */
	public LoginInfo() {
		id = Utils.getUidTimestamp();
		markUpdated();
	}

	public LoginInfo(final String id) {
		this.id = Long.parseLong(id, 16);
		markUpdated();
	}

	/**
	 * Each message is prefixed with this record's toString and ends with a period.
	 */
	protected LogWriter log = new LogWriter() {

		public String formatMsg(String msg) {
			return LoginInfo.this.toString() + " " + msg + ".";
		}
	};
	
	public boolean isRefreshNeeded() {
		final long updateTimestamp = System.currentTimeMillis() - ONLINE_UPDATE_TIMEOUT;
		return lastUpdateTime < updateTimestamp;
	}

	public boolean isActive() {
		return isActive(false);
	}
	
	/**
	 * With offline login enabled and a store timeout of 86400 s, a record updated 20 minutes ago
	 * is still valid but inactive while the server is connected, until markUpdated is called.
	 */
	public boolean isActive(boolean logState) {
		
		if(!isValid(logState)) {
			return false;
		}
		
		// if server is connected and refresh is needed, don't accept credentials
		if(ServerLink.getInstance().isConnected() && isRefreshNeeded()) {
			if(logState || Logger.isDebug()) log.error("inactive - server update pending");

			return false;
		}

		return true;
	}

	public boolean isValid() {
		return isValid(false);
	}
	
	public boolean isValid(boolean logState) {
		
		if(Utils.isNullOrEmpty(user)) {
			if(logState || Logger.isDebug()) log.error("invalid - user not set");
			
			return false;
		}
		
		if(isExpired()) {
			if(logState || Logger.isDebug()) log.error("invalid - expired");
			
			return false;
		}
		
		return true;
	}

	public boolean isExpired() {
		// getUserStoreTimeout is taken as seconds and scaled to ms; otherwise a record expires at
		// the same 15 minutes that trigger a refresh.
		final long timeout = PropManager.getInstance().isOfflineLoginEnabled() ? 1000L * PropManager.getInstance().getUserStoreTimeout() : ONLINE_UPDATE_TIMEOUT;
		final long expireTimestamp = System.currentTimeMillis() - timeout;

		return lastUpdateTime < expireTimestamp;
	}

	/**
	 * Zero-pads the hex id to 16 digits, so 0x1a2b becomes 0000000000001a2b; negative ids already
	 * print as 16 digits.
	 */
	protected static StringBuffer appendFileName(final StringBuffer sb, final long fileId) {

		final String s = Long.toHexString(fileId);

		for(int i = 16 - s.length(); 0 < i; --i) {
			sb.append('0');
		}
		sb.append(s);

		return sb;
	}

	protected static String getFilePath(final String dir, final long fileId) {
		final StringBuffer sb = new StringBuffer(32);
		sb.append(dir).append('/');

		appendFileName(sb, fileId);

		return sb.toString();
	}

	protected abstract String getInfoPath();

	public String getFileName() {
		final StringBuffer sb = new StringBuffer(32);
		appendFileName(sb, id);
		return sb.toString();
	}

	/**
	 * Any JSONException is dropped, and the partly filled object is still returned and saved.
	 */
	private JSONObject toJson() {
		final JSONObject result = new JSONObject();

		try {
			toJson(result);
		}
		catch(JSONException e) {
		}

		return result;
	}

	protected void toJson(final JSONObject dst) throws JSONException {
		dst.put("lastUpdateTime", lastUpdateTime);
		dst.put("user", user);
	}

	protected void parseJson(final JSONObject src) throws JSONException {
		lastUpdateTime = src.getLong("lastUpdateTime");
		user = src.getString("user");
	}
	
	/**
	 * I/O failures are only logged, so the caller gets no sign that the file was not written.
	 */
	public void save() {
		try {
			Utils.saveJson(toJson(), getInfoPath());
		}
		catch(IOException e) {
			log.error("exception while storing the info file", e);
		}
	}

	public void delete() throws IOException {
		HddStorageSecure.getInstance().delete(getInfoPath());
	}

	public long getId() {
		return id;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	/**
	 * Restarts both the refresh clock and the expiry clock.
	 */
	public void markUpdated() {
		lastUpdateTime = System.currentTimeMillis();
	}

	public String getUser() {
		return user;
	}

	/**
	 * Each user change is reported to LoginManager as a modification.
	 */
	public void setUser(final String user) {
		this.user = user;
		
		LoginManager.getInstance().markAsModified(this);
	}
}
