/*
 * Common fields of a device-link message; bit 0x01 of flags marks it as a response, which
 * DeviceLink checks to match it to a pending transaction.
 */
package cz.obranix.embedded.core.devicelink;

import org.json.JSONObject;

public class Message
{
	private static final int FLG_RESPONSE = 0x01;

	public MsgId id;
	public String data;
    public int type;
    public int flags;

    protected boolean valid = true;
    public boolean isValid() {
		return valid;
	}

    public boolean isResponse() {
		return 0 != (FLG_RESPONSE & flags);
	}

	void setResponse() {
		flags |= FLG_RESPONSE;
	}

	JSONObject toJson() {
		return null;
	}

	public String toLogString() {
		return "" + id + "-" + type + "-" + flags + ", is valid: " + valid;
	}

	public String toString() {
		return "Msg { " + toLogString() + " data= " + data + "}";
	}

}
