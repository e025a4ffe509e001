/*
 * Holds an entry's mail, cc and bcc addresses as JSON, leaving out any address passed as null.
 */
package cz.obranix.embedded.rest.data;

import org.json.JSONObject;

/**
 * The e-mail addresses of an address-book entry.
 */
public class MailData {

	private final JSONObject json;

	public MailData(String mailAddress, String ccAddress, String bccAddress) {
		json = new JSONObject().putOpt("mailAddress", mailAddress).putOpt("ccAddress", ccAddress).putOpt("bccAddress", bccAddress);
	}

	public JSONObject toJson() {
		return json;
	}
}
