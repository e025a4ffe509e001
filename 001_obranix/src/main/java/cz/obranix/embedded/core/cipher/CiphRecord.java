package cz.obranix.embedded.core.cipher;

import cz.obranix.embedded.core.Utils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class holding basic info on a v2 ciphered pack of data.
 * The data are public to enable direct field contents access.
 */
public class CiphRecord {

	/** Optional leading byte. */
	public byte lead;
	/** Optional custom record header. */
	public byte[] header;
	/** Record body part. */
	public byte[] body;
	/** KeyID under which the pack is ciphered. */
	public byte keyId;
	/** IV type indicated when pack is ciphered. */
	public byte ivType;

	/** IV under which the pack is ciphered. */
	protected byte[] iv;
	/** Record authentication code. */
	protected byte[] mac;

	public CiphRecord() {
		this((byte[])null);
	}
	public CiphRecord(final JSONObject body) {
		this(null, body);
	}
	public CiphRecord(final JSONObject hdr, final JSONObject body) {
		this((byte)0x00, hdr, body);
	}
	public CiphRecord(final byte lead, final JSONObject hdr, final JSONObject body) {
		this(lead, hdr, body, CiphV2.getInstance().getDefaultKeyId(), CiphV2.getInstance().getDefaultIVType());
	}
	public CiphRecord(final byte lead, final JSONObject hdr, final JSONObject body, final byte keyId, final byte ivType) {
		byte[] orgHdr = null;
		byte[] orgBody = null;
		try {
			// If the header and body are in JSON, get their byte arrays to have them ciphered.
			if (null != hdr) {
				orgHdr = hdr.toString().getBytes("UTF-8");
			}
			if (null != body) {
				orgBody = body.toString().getBytes("UTF-8");
			}
		}
		catch (final UnsupportedEncodingException e) {
			// UTF-8 is always supported; continue with what we have.
		}
		init(lead, orgHdr, orgBody, keyId, ivType);
	}
	public CiphRecord(final byte[] body) {
		this(null, body);
	}
	public CiphRecord(final byte[] hdr, final byte[] body) {
		this((byte)0x00, hdr, body);
	}
	public CiphRecord(final byte lead, final byte[] hdr, final byte[] body) {
		this(lead, hdr, body, CiphV2.getInstance().getDefaultKeyId(), CiphV2.getInstance().getDefaultIVType());
	}
	public CiphRecord(final byte lead, final byte[] hdr, final byte[] body, final byte keyId, final byte ivType) {
		init(lead, hdr, body, keyId, ivType);
	}
	protected void init(final byte lead, final byte[] hdr, final byte[] body, final byte keyId, final byte ivType) {
		this.lead = lead;
		this.header = (null != hdr ? hdr : new byte[0]);
		this.body = (null != body ? body : new byte[0]);
		this.keyId = keyId;
		this.ivType = ivType;
	}
	/*
	 * All getters go here.
	 */
	public long getTimeStamp() {
		// IV type 1 contains timestamp in its left side.
		return (null != iv && 1 == ivType ? Utils.readLong(iv, 0) : -1);
	}
	/**
	 * Gets the current IV used for encryption.
	 * @return The IV.
	 */
	public byte[] getIV() {
		return this.iv;
	}
	/**
	 * Gets the record's MAC.
	 * @return The authenticaztion code / signature.
	 */
	public byte[] getMac() {
		return this.mac;
	}
	/**
	 * Gets the Header in a JSONObject form.
	 * @return The JSONObject containing the Header.
	 */
	public JSONObject getHeaderAsJson() throws JSONException {
		return Utils.byteArrayToJson(this.header);
	}
	/**
	 * Gets the Body in a JSONObject form.
	 * @return The JSONObject containing the Body.
	 */
	public JSONObject getBodyAsJson() throws JSONException {
		return Utils.byteArrayToJson(this.body);
	}
}
