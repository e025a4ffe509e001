/*
 * Holds an entry's login name and user code as JSON, leaving out either one when null.
 */
package cz.obranix.embedded.rest.data;

import org.json.JSONObject;

/**
 * The login of an address-book entry.
 */
public class UserCodeData {

	private final JSONObject json;

	public UserCodeData(String loginName, String userCode) {
		json = new JSONObject().putOpt("loginName", loginName).putOpt("userCode", userCode);
	}

	public JSONObject toJson() {
		return json;
	}
}
