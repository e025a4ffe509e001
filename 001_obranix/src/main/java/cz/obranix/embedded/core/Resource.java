/*
 * Loads a keyed resource bundle from a stream, or from a file on the HDD or USB store, decrypts it
 * and splits it into named byte arrays kept in a map. Both constructors funnel into load, which
 * rejects bundles lacking type and name entries; the getters then look entries up by key and
 * decode the metadata ones as UTF-8.
 */
package cz.obranix.embedded.core;

import cz.obranix.embedded.core.cipher.Ciph;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.device.HddStorage;
import cz.obranix.embedded.core.device.UsbStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class Resource {
	
	/**
	 * Upper bound for the whole record including its 4-byte length prefix, hence the MAX_RES_LEN -
	 * 4 limit on the body in load.
	 */
	public static int MAX_RES_LEN = 200000;
	
	private static final String RES_TYPE = "res.type";
	private static final String RES_SUBTYPE = "res.subtype";
	private static final String RES_NAME = "res.name";
	private static final String RES_VERSION = "res.version";
	
	public static final String RT_SKIN_KYOCERA = "res.skin.kyocera";
	public static final String RT_SKIN_RICOH = "res.skin.ricoh";
	public static final String RT_SKIN_ANDROID = "res.skin.android";
		
	public static final String RT_LOGO = "res.logo";
	
	/**
	 * Maps each entry name to its raw bytes; filled by load and emptied by clear.
	 */
	protected final HashMap items;
	
	/**
	 * Body length read from the stream header, before decryption; it keeps the value from the last
	 * load.
	 */
	private int buffLen;
	
	public int getBuffLen() {
		return buffLen;
	}
	
    private void load(final InputStream src) throws IOException  {
    	
    	// The first 4 bytes give the length of the encrypted body that follows them.
    	buffLen = Utils.readInt(src);
    	
    	if(0 > buffLen || MAX_RES_LEN - 4 < buffLen) {
    		throw new IOException("The stream header contains illegal length.");
    	}
    	
    	final byte buff[] = new byte[buffLen];
    	
    	if(buffLen != Utils.readBuff(src, buff)) {
    		throw new IOException("The input stream ended prematurely.");
    	}
    	
    	// Decryption works in place and returns how many bytes of the buffer hold usable content;
    	// parsing stops at that length, not at buffLen.
    	final int len = Ciph.getInstance().hdrDecryptInPlace(buff, 0, buffLen, 26);
    	
    	// The first 12 decrypted bytes are skipped and the entries start after them.
    	int pos = 12;
    	    	
	    while(pos < len) {
	    	// Each entry is a one-byte name length, the UTF-8 name, a 4-byte data length, then the
	    	// data. The byte is signed, so a name of 128 bytes or more reads as negative and is
	    	// rejected. Example: at pos 12, a name of length 8 spans bytes 13 to 20, its data
	    	// length sits at 21 to 24 and its data starts at 25.
	    	final int nlen = buff[pos];
	    	if(0 > nlen || len - pos - 1 < nlen) {
	    		throw new IOException("The resource item name has illegal length.");
	    	}
	    	final String name = new String(buff, pos + 1, nlen, "UTF-8"); pos += (nlen + 1);
	    	if(len - pos < 4) {
	    		throw new IOException("The resource item header is truncated.");
	    	}
	    	final int dlen = Utils.readInt(buff, pos); pos += 4;
	    	if(0 > dlen || len - pos < dlen) {
	    		throw new IOException("The resource item data has illegal length.");
	    	}
	    	final byte[] value = Utils.duplicate(buff, pos, dlen); pos += dlen;
	    	// A repeated name replaces the earlier value.
	    	items.put(name, value);
	    }
	    
	    if(!contains(RES_TYPE) || !contains(RES_NAME)) {
	    	throw new IOException("The resource metadata is missing.");
	    }
    }
	
	public Resource(final InputStream src) throws IOException  { items = new HashMap(); load(src);	}
	
	public Resource(final String fn, final boolean hdd) throws IOException {
		items = new HashMap();
	    InputStream src = null;
	    try {
	    	src = hdd ? HddStorage.getInstance().openRead(fn) : UsbStorage.getInstance().openRead(fn);
	    	load(src);
	    } finally {
	    	// The stream is closed even when load throws.
	    	Utils.close(src);
	    }
	}
	
	public String getType() {
		try {
			return new String(getNotNull(RES_TYPE), "UTF-8");
		} catch (UnsupportedEncodingException e) { return null; }
	}
	
	public String getSubType() {
		try {
			byte[] subtype = get(RES_SUBTYPE);
			// A missing subtype yields an empty string rather than null.
			return null == subtype ? "" : new String(subtype, "UTF-8");
		} catch (UnsupportedEncodingException e) { return null; }
	}
	
	public String getName() {
		try {
			return new String(getNotNull(RES_NAME), "UTF-8");
		} catch (UnsupportedEncodingException e) { return null; }
	}
	
	public String getVersion() {
		try {
			// An entry keyed with the device's hardware version appended after a dot wins over the
			// plain res.version entry, which must then exist.
			byte[] version = get(RES_VERSION + '.' + Device.getInstance().getHWVersion());
			if(null == version) {
				version = getNotNull(RES_VERSION);
			}
			return new String(version, "UTF-8");
		} catch (UnsupportedEncodingException e) { return null; }
	}
	
	public boolean contains(final String name) {
		return items.containsKey(name);
	}
	
	public byte[] get(final String name) {
		return (byte[]) items.get(name);
	}
	
	/**
	 * Unlike get, which returns null for a missing key, this throws when the entry is absent.
	 */
	public byte[] getNotNull(final String name) {
		final byte[] result = (byte[]) items.get(name);
		if(null == result) {
			throw new MyqException("The resource '" + name + "' was not found.");
		} else {
			return result;
		}
	}
	
	public void clear() {
		items.clear();
	}
}
