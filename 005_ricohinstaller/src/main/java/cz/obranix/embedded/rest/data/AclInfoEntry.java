package cz.obranix.embedded.rest.data;

import org.json.JSONObject;

/**
 * A permission (e.g. "READ") that an address-book entry grants to another entry.
 */
public class AclInfoEntry {

	private final JSONObject json;

	public AclInfoEntry(String entryId, String permission) {
		json = new JSONObject().put("entryId", entryId).put("permission", permission);
	}

	public JSONObject toJson() {
		return json;
	}
}
