/*
 * Byte-array message id used as a hash map key, compared through Utils.compare and printed as hex.
 */
package cz.obranix.embedded.core.devicelink;

import cz.obranix.embedded.core.Utils;

class MsgId
{
    public static final int ID_LENGTH = 14;
    byte[] bytes;

    public MsgId(byte[] bytes) {
        this.bytes = bytes;
    }

    private int hashcode;
	/**
	 * Uses the same 31-based formula as Arrays.hashCode and caches the result; a hash that comes
	 * out as 0 is recomputed on every call.
	 */
	public int hashCode() {
		if (hashcode != 0) return hashcode;
		if (bytes == null) return 0;
		int result = 1;
		for (int i = 0; i < bytes.length; i++)
		{
			byte element = bytes[i];
			result = 31 * result + (int) element;
		}
		hashcode = result;
		return result;
	}

	public boolean equals(Object obj) {
		if (obj instanceof MsgId) {
			MsgId e = (MsgId)obj;
			return Utils.compare(this.bytes, e.bytes);
		} else return false;
	}

	public String toString() {
		return Utils.byteArrayToHexString(bytes);
	}
}
