/*
 * Wraps one address-book entry as a JSONObject, built either field by field or from JSON the
 * service returned. toJson hands out that same object, not a copy. Nested mail, user-code and
 * access data add their own JSON objects.
 */
package cz.obranix.embedded.rest.data;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One entry of the device's address book, as its web service sends and takes it (JSON; null fields are left
 * out).
 */
public class EntriesDatum {

	private final JSONObject json;

	public EntriesDatum(String entryId, Integer index, String name, String keyDisplay, String longName, String phoneticName,
			String tagId, List<String> entryKind, UserCodeData userCodeData, MailData mailData, String faxNumber,
			DocAclData docAclData) {
		// putOpt skips nulls, so fields passed as null never appear in the request body.
		json = new JSONObject().putOpt("entryId", entryId).putOpt("index", index).putOpt("name", name)
				.putOpt("keyDisplay", keyDisplay).putOpt("longName", longName).putOpt("phoneticName", phoneticName)
				.putOpt("tagId", tagId).putOpt("entryKind", entryKind == null ? null : new JSONArray(entryKind))
				.putOpt("userCodeData", userCodeData == null ? null : userCodeData.toJson())
				.putOpt("mailData", mailData == null ? null : mailData.toJson()).putOpt("faxNumber", faxNumber)
				.putOpt("docAclData", docAclData == null ? null : docAclData.toJson());
	}

	public EntriesDatum(JSONObject json) {
		this.json = json;
	}

	public JSONObject toJson() {
		return json;
	}

	public String getEntryId() {
		// Returns null when the entry has no entryId yet, as before createEntry.
		return json.optString("entryId", null);
	}

	public DocAclData getDocAclData() {
		JSONObject docAclData = json.optJSONObject("docAclData");
		// Wraps the nested object again on each call.
		return docAclData == null ? null : new DocAclData(docAclData);
	}
}
