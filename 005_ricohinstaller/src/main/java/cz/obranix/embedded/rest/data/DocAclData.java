package cz.obranix.embedded.rest.data;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The access list of an address-book entry: the number of its permissions and the permissions.
 */
public class DocAclData {

	private final JSONObject json;

	public DocAclData(int aclCount, List<AclInfoEntry> aclInfo) {
		JSONArray array = new JSONArray();
		for (AclInfoEntry entry : aclInfo) {
			array.put(entry.toJson());
		}
		json = new JSONObject().put("aclCount", aclCount).put("aclInfo", array);
	}

	DocAclData(JSONObject json) {
		this.json = json;
	}

	public JSONObject toJson() {
		return json;
	}
}
