/*
 * A stored login record that maps an alias to a user name, saved under /user/alias in a file named
 * by the record id. It adds the alias to the JSON fields and to the validity check. load rebuilds
 * a record from its hex id by reading that file.
 */
package cz.obranix.embedded.core.session;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class LoginInfoAlias extends LoginInfo {

	public static String INFO_PATH = "/user/alias";
	
	private String alias = "";
	
	public boolean isAlias() {
		return true;
	}
	
	public LoginInfoAlias() {
		super();
	}
	
	public LoginInfoAlias(final String id) {
		super(id);
	}
	
	public LoginInfoAlias(final String alias, final String user) {
		super();
		
		setUser(user);
		this.alias = alias;
	}
	
	/**
	 * An empty alias fails first, before the user and expiry checks of the base class.
	 */
	@Override
	public boolean isValid(boolean logState) {

		if(Utils.isNullOrEmpty(alias)) {
			if(logState || Logger.isDebug()) log.error("invalid - alias not set");
			
			return false;
		}

		return super.isValid(logState);
	}

	@Override
	protected String getInfoPath() {
		return getFilePath(INFO_PATH, getId());
	}

	@Override
	protected void toJson(final JSONObject dst) throws JSONException {
		super.toJson(dst);

		dst.put("alias", alias);
	}

	@Override
	protected void parseJson(final JSONObject src) throws JSONException {
		super.parseJson(src);

		alias = src.getString("alias");
	}

	/**
	 * The id constructor fixes the file path, then parseJson replaces the update time, user and
	 * alias; a missing key raises JSONException.
	 */
	public static LoginInfoAlias load(final String id) throws IOException, JSONException {
		LoginInfoAlias result = new LoginInfoAlias(id);

		final JSONObject src = Utils.loadJson(result.getInfoPath());
		result.parseJson(src);

		result.log.debug("loaded");

		return result;
	}
	
	/**
	 * Any exception is logged and turned into null, so callers must check the result.
	 */
	public static LoginInfoAlias tryLoad(final String id) {
		try {
			return load(id);
		}
		catch(Exception e) {
			Logger.error("Error loading login alias for ID '" + id + "'.", e);
			return null;
		}
	}
	
	public String getAlias() {
		return alias;
	}

	public void setAlias(final String alias) {
		this.alias = alias;
	}

	/**
	 * Also forms the prefix of every log line, e.g. "Login Alias ID 0000000000001a2b user 'x' ->
	 * 'y'".
	 */
	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer(32);

		sb.append("Login Alias ID ");
		appendFileName(sb, getId());

		sb.append(" user '").append(alias).append("' -> '").append(getUser()).append("'");

		return sb.toString();
	}
}
