/*
 * Plain record of a job's id, type, state, session and user, written out as JSON. toJson creates a
 * new object and passes it to addToJson, which writes the five keys and returns that object so
 * callers can chain it.
 */
package cz.obranix.embedded.core.session.job;

import org.json.JSONException;
import org.json.JSONObject;

public class JobArchiveInfo {

	public String jobId;
	public String jobType;
	public String jobState;
	public int sessionId;
	public int userId;
	
	public JobArchiveInfo() {
		super();
	}
	
	public JSONObject toJson() throws JSONException {
		return addToJson(new JSONObject());
	}

	public JSONObject addToJson(JSONObject dst) throws JSONException {
		dst.put("jobId", jobId);
		dst.put("jobType", jobType);
		dst.put("jobState", jobState);
		dst.put("sessionId", sessionId);
		dst.put("userId", userId);
		return dst;
	}
}
