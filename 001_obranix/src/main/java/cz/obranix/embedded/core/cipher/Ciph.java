package cz.obranix.embedded.core.cipher;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.HddStorageSecure;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.NullCipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The main symmetric cipher class.
 * Uses AES with 128-bit keys in ECB mode without padding.
 * Padding is solved on a higher abstraction layer by simple prepending
 * of total payload length under encryption.
 */
public class Ciph implements Module {

	public final static int	ENC_BLOCK_LEN	= 16;
	public final static int ENC_ADD_PAYLOAD = 32;

	public final static byte KID_INVALID = (byte)0;			// Invalid index.
	public final static byte KID_UDP_MASTER = (byte)1;		// UDP master key for initial pairing message.
	public final static byte KID_UDP_DEFAULT = (byte)2;		// UDP traffic default key.
	public final static byte KID_UDP_EXTENDED = (byte)3;	// UDP traffic extended cipher level.
	public final static byte KID_UDP_CUSTOM = (byte)4;		// UDP traffic custom key.
	public final static byte KID_HASH_MAC = (byte)16;		// Hash-MAC integrity key.
	public final static byte KID_COMMON = (byte)26;			// Common key.
	public final static byte KID_USB_SERIAL = (byte)32;		// USB serial traffic default key.
	public final static byte KID_TCP_PACKET = (byte)48;		// TCP packet fields encryption.
	public final static byte KID_TCP_DATA = (byte)49;		// TCP data stream encryption.

	/** Default UDP traffic symmetric cipher key data (placeholder). */
	private final static byte[] KEY_UDP_DEFAULT = new byte[ENC_BLOCK_LEN];
	/** Common data AES key (placeholder). */
	private final static byte[] KEY_COMMON = new byte[ENC_BLOCK_LEN];
	/** Hash-MAC calculation secret key (placeholder). */
	private final static byte[] KEY_HASH_MAC = new byte[ENC_BLOCK_LEN];
	/** Default USB serial traffic symmetric cipher key data (placeholder). */
	private final static byte[] KEY_USB_SERIAL = new byte[ENC_BLOCK_LEN];
	/** Default TCP packet fields symmetric encryption cipher key (placeholder). */
	private final static byte[] KEY_TCP_PACKET = new byte[ENC_BLOCK_LEN];

	private final Hashtable ciphers = new Hashtable();

	/** Singleton instance holder. */
	private static Ciph instance;
	/**
	 * Getter of the singleton instance.
	 * @return the current instance.
 	 */
	public static Ciph getInstance() {
		return instance;
	}
	/**
	 * Replaces the singleton instance, unplugging the previous one and plugging the new one.
	 * @param inst New instance.
	 */
	public static void setInstance(final Ciph inst) {
		if (null != instance) {
			instance.unplug();
		}
		instance = inst;
		instance.plug();
	}

	// Implement Module interface.
	public void setInstance(final Module inst) {
		setInstance((Ciph)inst);
	}
	public void plug() {
		// Set keys to initiate used ciphers.
		setCiphKey(KID_UDP_DEFAULT, KEY_UDP_DEFAULT);
		setCiphKey(KID_COMMON, KEY_COMMON);
		setHmacKey(KID_HASH_MAC, KEY_HASH_MAC);
		setCiphKey(KID_USB_SERIAL, KEY_USB_SERIAL);
		setCiphKey(KID_TCP_PACKET, KEY_TCP_PACKET);
	}
	public void unplug() {
		setCiphKey(KID_UDP_DEFAULT, null);
		setCiphKey(KID_COMMON, null);
		setHmacKey(KID_HASH_MAC, null);
		setCiphKey(KID_USB_SERIAL, null);
		setCiphKey(KID_TCP_PACKET, null);
	}

	public void start() {
		init();
	}
	public void stop() {
		// No stop operation.
	}
	/**
	 * Suspend operation.
	 */
	public void suspend() {
		// Nothing.
	}
	/**
	 * Resume operation.
	 */
	public void resume() {
		// Nothing.
	}

	public void reconfigure(final Properties last, final Properties current) {
		// Update affected keys.
		final boolean result =
			Utils.compare(last.udpKey, current.udpKey) &&
			Utils.compare(last.configPassword, current.configPassword);
		if (!result) {
			init();
		}
	}

	public void restart() {
		init();
	}
	/**
	 * Sets up the keys that depend on the current configuration.
	 */
	protected void init() {
		// Update UDP ciphers.
		setCiphKey(KID_UDP_CUSTOM, PropManager.getInstance().getCustomUdpKey());
		// Update TCP stream cipher.
		setCiphKey(KID_TCP_DATA, getTcpKey());
	}

	/**
	 * Getter for the fully padded buffer length for encryption alignment.
	 * @param len Input length without padding.
	 * @return The length rounded up to the cipher block size (one block for zero length).
	 */
	public int getPaddedLen(final int len) {
		if (len < 0) {
			throw new IndexOutOfBoundsException("Length less than zero (" + len + ").");
		}
		return (((len - 1) / ENC_BLOCK_LEN) * ENC_BLOCK_LEN + ENC_BLOCK_LEN);
	}
	/**
	 * Checker for the current symmetric cipher key existence.
	 * @param keyId Cipher key ID.
	 * @return TRUE if the cipher of specified ID is set in the keystore.
	 */
	public boolean isCiphKeySet(final int keyId) {
		synchronized (ciphers) {
			return ciphers.containsKey(new Integer(keyId));
		}
	}
	/**
	 * Setter for new symmetric cipher key data.
	 * @param id ID of the cipher key to be set. If negative value is specified,
	 *           the cipher is used for decryption.
	 * @param key New data key. NULL if the cipher of specified ID should be removed.
	 */
	public void setCiphKey(final int id, final byte[] key) {
		if (0 == id) {
			Logger.warning("Cipher key with zero index, will be ignored. Debug session?");
		}
		else if (null == key || 0 == key.length) {
			synchronized (ciphers) {
				ciphers.remove(new Integer(id));
				ciphers.remove(new Integer(-id));
			}
		}
		// Check cipher key length compliance to prevent crypto framework exceptions.
		else if (ENC_BLOCK_LEN != key.length) {
			throw new MyqException("Invalid new cipher key length.");
		}
		else {
			try {
				final Cipher enc = Cipher.getInstance("AES/ECB/NoPadding");
				final Cipher dec = Cipher.getInstance("AES/ECB/NoPadding");
				enc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
				dec.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
				synchronized (ciphers) {
					ciphers.put(new Integer(id), enc);
					ciphers.put(new Integer(-id), dec);
				}
			}
			catch(final GeneralSecurityException e) {
				Terminal.getInstance().fail("Unable to initialize data encription.", e);
			}
		}
	}
	/**
	 * Setter for new symmetric HMAC SHA-1 key data.
	 * @param id ID of the key to be set.
	 * @param key New key data. NULL if the key of specified ID should be removed.
	 */
	public void setHmacKey(final int id, final byte[] key) {
		if (null == key || 0 == key.length) {
			synchronized (ciphers) {
				ciphers.remove(new Integer(id));
			}
		}
		else {
			try {
				final Mac mac = Mac.getInstance("HmacSHA1");
				mac.init(new SecretKeySpec(key, "HmacSHA1"));
				synchronized (ciphers) {
					ciphers.put(new Integer(id), mac);
				}
			}
			catch(final GeneralSecurityException e) {
				Terminal.getInstance().fail("Unable to initialize data encription.", e);
			}
		}
	}
	/**
	 * Gets the current key for TCP encryption, derived from the configuration password
	 * or the default TCP packet key if no password is set.
	 * @return The current key data.
	 */
	public byte[] getTcpKey() {
		final byte[] pwd = PropManager.getInstance().getConfigPassword();
		if (Utils.isNullOrEmpty(pwd)) {
			return KEY_TCP_PACKET;
		}
		else {
			final byte[] result = Utils.copy(pwd, new byte[16], 0);
			try {
				return MessageDigest.getInstance("MD5").digest(result);
			}
			catch(NoSuchAlgorithmException e) {
				Terminal.getInstance().fail("Unable to initialize the MD5 hash algorhithm.", e);
				throw new MyqException("Unable to initialize the MD5 hash algorhithm.", e);
			}
		}
	}
	/**
	 * Encrypts input data using the data cipher of specified ID.
	 * Encrypted buffer is zero-padded to align with crypto block size,
	 * so it can be larger than the source if padding was needed.
	 * @param src Source buffer to be processed.
	 * @param keyId ID of the cipher key to be used for encryption.
	 * @return Destination buffer containing encrypted data.
	 * @see #decrypt(byte[], int)
	 */
	public byte[] encrypt(final byte[] src, final int keyId) {
		if (null == src) {
			return null;
		}
		// Alloc dest buffer with padding for the block len alignment.
		final byte[] buff = new byte[getPaddedLen(src.length)];
		// Fill source data.
		Utils.copy(src, buff, 0);
		// Encrypt whole padded buffer, (padding is included).
		processEncDec(buff, 0, buff.length, keyId);
		return buff;
	}
	/**
	 * Encrypts input data using the data cipher of specified ID.
	 * BEWARE: This modifies memory in place, and immediately throws away control
	 * 			if the mem specified in more advanced calls is out of range.
	 * CALLER is supposed to use this in try-catch block while EXPLICITLY catching
	 * any Throwables and not any RTEs only.
	 * PARAMS certainly are NOT SANITIZED, MAKE SHURE they're CORRECT!
	 * @param buff Buffer to be processed in place.
	 * @param from Offset within the buffer.
	 * @param len Length of data to be processed.
	 * @param keyId ID of the cipher key to be used for encryption.
	 * @see #decryptInPlace(byte[], int, int, int)
	 */
	public void encryptInPlace(final byte[] buff, final int from, final int len, final int keyId) {
		// Process the buffer.
		processEncDec(buff, from, len, keyId);
	}
	/**
	 * Decrypts input data using the data cipher of specified ID.
	 * @param src Source buffer to be processed.
	 * @param keyId ID of the cipher key to be used for decryption.
	 * @return Destination buffer containing decrypted data.
	 * @see #encrypt(byte[], int)
	 */
	public byte[] decrypt(final byte[] src, final int keyId) {
		// Duplicate input for in-place processing.
		final byte[] buff = Utils.duplicate(src);
		// Process.
		decryptInPlace(buff, 0, buff.length, keyId);
		return buff;
	}
	/**
	 * Decrypts input data using the data cipher of specified ID.
	 * BEWARE: This modifies memory in place, and immediately throws away control
	 * 			if the mem specified in more advanced calls is out of range.
	 * CALLER is supposed to use this in try-catch block while EXPLICITLY catching
	 * any Throwables and not any RTEs only.
	 * PARAMS certainly are NOT SANITIZED, MAKE SHURE they're CORRECT!
	 * @param buff Buffer to be processed in place.
	 * @param from Offset within the source buffer.
	 * @param len Length of data to be processed.
	 * @param keyId ID of the cipher key to be used for decryption.
	 * @see #encryptInPlace(byte[], int, int, int)
	 */
	public void decryptInPlace(final byte[] buff, final int from, final int len, final int keyId) {
		// Process the buffer.
		processEncDec(buff, from, len, -keyId);
	}

	private final int CSUM_POS = 0x00;
	private final int DLEN_POS = 0x08;
	private final int DATA_POS = 0x0C;
	/** Space reserved for cover header data. */
	public final static int HDR_LEN = 0x0C;

	/**
	 * Reserves extra space for the cover layer header.
	 * @param dataLen Data length without prepended header.
	 * @return Total length increased by the cover layer header space.
	 */
	public int getLenWithHdr(final int dataLen) {
		return dataLen + HDR_LEN;
	}
	/**
	 * Encrypts input data using the data cipher of specified ID,
	 * adding a small header that enables the other side to validate
	 * message body integrity before forwarding the ciphertext further up.
	 * The resulting destination buffer is comprised of a 12-byte header
	 * (checksum and data length) followed by the data, zero-padded to align
	 * with the cipher block size.
	 * @param src Source buffer to be processed.
	 * @param keyId ID of the cipher key to be used for encryption.
	 * @return Destination buffer containing encrypted data.
	 */
	public byte[] hdrEncrypt(final byte[] src, final int keyId) {
		// Alloc destination buffer.
		final byte[] buff = new byte[getPaddedLen(src.length + HDR_LEN)];
		// Fill source data.
		Utils.copy(src, buff, HDR_LEN);
		// Process in-place.
		hdrEncryptInPlace(buff, 0, src.length + HDR_LEN, keyId);
		return buff;
	}
	/**
	 * Encrypts input data portion of the buffer using the data cipher
	 * of specified ID. Fills the header that contains information on
	 * data length and a checksum covering the length field and data.
	 * BEWARE: This modifies memory in place, and immediately throws away control
	 * 			if the mem specified in more advanced calls is out of range.
	 * CALLER is supposed to use this in try-catch block while EXPLICITLY catching
	 * any Throwables and not any RTEs only.
	 * PARAMS certainly are NOT SANITIZED, MAKE SHURE they're CORRECT!
	 * @param buff Buffer to be processed in place.
	 * @param from Offset within the buffer.
	 * @param length Length of header and data to be processed.
	 * @param keyId ID of the cipher key to be used for encryption.
	 * @return Length of the encrypted padded block.
	 */
	public int hdrEncryptInPlace(final byte[] buff, final int from, final int length, final int keyId) {
		if (length < HDR_LEN) {
			throw new MyqException("Input too short (" + buff.length + "/" + length + ").");
		}
		// Set LEN and CSUM.
		Utils.writeInt(length - HDR_LEN, buff, from + DLEN_POS);
		Utils.writeLong(getFnv64(buff, from + DLEN_POS, length - DLEN_POS), buff, from + CSUM_POS);
		// Compute padded length.
		final int paddedLen = getPaddedLen(length);
		// Encrypt whole padded block.
		encryptInPlace(buff, from, paddedLen, keyId);
		return paddedLen;
	}
	/**
	 * Decrypts using hdrDecryptInPlace and trims the dest buffer of the header and padding.
	 * @param src Source buffer to be processed.
	 * @param keyId ID of the cipher key to be used for decryption.
	 * @return Destination buffer containing only the decrypted data.
	 */
	public byte[] hdrDecrypt(final byte[] src, final int keyId) {
		// Duplicate input for in-place processing.
		final byte[] buff = Utils.duplicate(src);
		// Process fully.
		final int len = hdrDecryptInPlace(buff, 0, buff.length, keyId);
		// Return buffer trimmed of the length + csum header.
		return Utils.duplicate(buff, HDR_LEN, len - HDR_LEN);
	}
	/**
	 * Decrypts data block starting with the checksum and length header.
	 * Length field within the header defines the fingerprinted residual data block length.
	 * BEWARE: This modifies memory in place, and immediately throws away control
	 * 			if the mem specified in more advanced calls is out of range.
	 * CALLER is supposed to use this in try-catch block while EXPLICITLY catching
	 * any Throwables and not any RTEs only. Check the return value.
	 * PARAMS certainly are NOT SANITIZED, MAKE SHURE they're CORRECT!
	 * @param buff Buffer to be processed in place.
	 * @param from Offset within the buffer.
	 * @param len Length of data within the buffer.
	 * @param keyId ID of the cipher key to be used for decryption.
	 * @return Length of header and valid data in buffer.
	 */
	public int hdrDecryptInPlace(final byte[] buff, final int from, final int len, final int keyId) {
		// Decrypt fully box.
		decryptInPlace(buff, from, len, keyId);
		// Do some sanity checking of decrypted length field.
		final int dataLen = Utils.readInt(buff, from + DLEN_POS);
		if (0 > dataLen || len - HDR_LEN < dataLen) {
			throw new MyqException("Invalid header field DLEN.");
		}
		final long dataCsum = Utils.readLong(buff, from + CSUM_POS);
		if (dataCsum != getFnv64(buff, from + DLEN_POS, HDR_LEN + dataLen - DLEN_POS)) {
			throw new MyqException("Invalid header field CSUM.");
		}
		// Inform caller that he should consider only the reported length.
		return (dataLen + HDR_LEN);
	}
	/**
	 * Building block for the cipher operations.
	 * Simply checks the input and forwards everything to crypto provider.
	 * Does nothing for a NULL buffer or the invalid key ID.
	 */
	private void processEncDec(final byte[] buff, final int from, final int len, final int keyId) {
		if (null == buff || 0 == keyId) {
			return;
		}
		// Check length and alignment.
		if (getPaddedLen(len) != len ||
			from < 0 || buff.length <= from ||
			len < 0 || buff.length < from + len) {
			throw new MyqException("Invalid input specified " + "(srclen " + buff.length +
				", from " + from + ", len " + len + ").");
		}
		final Cipher ciph;
		synchronized (ciphers) {
			ciph = (Cipher)ciphers.get(new Integer(keyId));
		}
		if (null == ciph) {
			throw new MyqException("Invalid cipher key ID specified (" + keyId + ").");

		}
		// Call the object of the cipher to perform the operation.
		final int ciphLen;
		final byte[] rest;
		try {
			synchronized (ciph) {
				ciphLen = ciph.update(buff, from, len, buff, from);
				rest = ciph.doFinal();
			}
			// If the ciphering mode pads the output.
			if (null != rest && 0 != rest.length) {
				if (len - ciphLen == rest.length) {
					// Copy the residue to the buffer.
					Utils.copy(rest, buff, from + ciphLen);
				}
				else {
					Logger.error("Encryption output length differs from input, result will be undefined.");
				}
			}
		}
		catch (final Exception e) {
			throw new MyqException("Data encription/decription failed.", e);
		}
	}
	/**
	 * Gets an encryption stream; the passphrase is not used yet, the data pass as encrypt() copies them.
	 */
	public CipherOutputStream getEncStream(java.io.OutputStream os, String passwd) {
		return new CipherOutputStream(os, new NullCipher());
	}
	/**
	 * Gets a decryption stream; the passphrase is not used yet, the data pass as decrypt() copies them.
	 */
	public CipherInputStream getDecStream(java.io.InputStream is, String passwd) {
		return new CipherInputStream(is, new NullCipher());
	}
	/**
	 * Passphrase-based encryption is not supported yet.
	 * @return Total bytes encrypted and stored in output stream.
	 */
	public long encrypt(java.io.InputStream is, java.io.OutputStream os, long maxLen, String passwd)
		throws java.io.IOException {
		// For now, we'll just copy the data.
		return Utils.copy(is, os, maxLen);
	}
	/**
	 * Passphrase-based decryption is not supported yet.
	 * @return Total bytes decrypted and stored in output stream.
	 */
	public long decrypt(java.io.InputStream is, java.io.OutputStream os, long maxLen, String passwd)
		throws java.io.IOException {
		// For now, we'll just copy the data.
		return Utils.copy(is, os, maxLen);
	}
	/*
	 * Encrypts a file of the secure storage into another one.
	 */
	public void encrypt(String srcFn, String dstFn, String passwd) throws java.io.IOException {
		java.io.InputStream is = null;
		java.io.OutputStream os = null;
		try {
			final HddStorageSecure hdd = HddStorageSecure.getInstance();
			final long len = hdd.getFileLen(srcFn);
			is = hdd.openRead(srcFn);
			os = hdd.openWrite(dstFn);
			long read = encrypt(is, os, len, passwd);
			if (read != len) {
				throw new java.io.IOException("Source file stream ended prematurely, read " +
					read + " bytes vs file length of " + len + " bytes.");
			}
		}
		finally {
			if (null != is)
				try { is.close(); } catch (java.io.IOException ioe) { }
			if (null != os)
				try { os.close(); } catch (java.io.IOException ioe) { }
		}
	}
	/*
	 * Decrypts a file of the secure storage into another one.
	 */
	public void decrypt(String srcFn, String dstFn, String passwd) throws java.io.IOException {
		java.io.InputStream is = null;
		java.io.OutputStream os = null;
		try {
			final HddStorageSecure hdd = HddStorageSecure.getInstance();
			final long len = hdd.getFileLen(srcFn);
			is = hdd.openRead(srcFn);
			os = hdd.openWrite(dstFn);
			long read = decrypt(is, os, len, passwd);
			if (read != len) {
				throw new java.io.IOException("Source file stream ended prematurely, read " +
					read + " bytes vs file length of " + len + " bytes.");
			}
		}
		finally {
			if (null != is)
				try { is.close(); } catch (java.io.IOException ioe) { }
			if (null != os)
				try { os.close(); } catch (java.io.IOException ioe) { }
		}
	}
	/**
	 * HMAC-SHA-1 calculator of a specified key ID.
	 */
	public byte[] getHmacSha1(final byte[] src, final int keyId) {
		final Mac mac;
		synchronized (ciphers) {
			mac = (Mac)ciphers.get(new Integer(keyId));
		}
		if (null == mac) {
			throw new MyqException("Invalid HMAC cipher key ID specified (" + keyId + ").");
		}
		try {
			synchronized (mac) {
				return mac.doFinal(src);
			}
		}
		catch (final Exception e) {
			throw new MyqException("Data encription/decription failed.", e);
		}
	}
	/**
	 * Calculator of a 16-bit CCITT CRC.
	 * @param buff Buffer to be processed.
	 * @param offset Offset within the buffer.
	 * @param len Length of data to be processed.
	 * @return Resulting checksum.
	 */
	public short getCrc16(final byte[] buff, final int offset, final int len) {
		return getCrc16(0xFFFF, buff, offset, len);
	}
	/**
	 * Calculator of a 16-bit CCITT CRC with user-defined init value.
	 * @param init Initial value.
	 * @param buff Buffer to be processed.
	 * @param offset Offset within the buffer.
	 * @param len Length of data to be processed.
	 * @return Resulting checksum.
	 */
	public short getCrc16(final int init, final byte[] buff, final int offset, final int len) {
		// Use first 16 bits of the param.
		int result = init & 0x0000FFFF;
		for (int i = offset; i < offset + len; i ++) {
			result = (((result << 8) & 0x0000FF00) | ((result >> 8) & 0x000000FF));
			result ^= (0x000000FF & buff[i]);
			result ^= (0x000000FF & result) >>> 4;
			result ^= (result << 12);
			result ^= ((0x000000FF & result) << 5);
		}
		return (short)result;
	}
	/**
	 * Calculator of a 32-bit CRC (reflected polynomial 0xEDB88320, no final XOR).
	 * @param buff Buffer to be processed.
	 * @param offset Offset within the buffer.
	 * @param len Length of data to be processed.
	 * @return Resulting checksum.
	 */
	public int getCrc32(final byte[] buff, final int offset, final int len) {
		return getCrc32(0, buff, offset, len);
	}
	/**
	 * Calculator of a 32-bit CRC (reflected polynomial 0xEDB88320, no final XOR)
	 * with user-defined init value.
	 * @param init Initial value.
	 * @param buff Buffer to be processed.
	 * @param offset Offset within the buffer.
	 * @param len Length of data to be processed.
	 * @return Resulting checksum.
	 */
	public int getCrc32(final int init, final byte[] buff, final int offset, final int len) {
		// Use 32 bits of the param.
		int result = init;
		for (int i = offset; i < offset + len; i ++) {
			result ^= (0x000000FF & buff[i]);
			for (int j = 0; j < Byte.SIZE; j ++) {
				 result = (0x00000001 & result) == 0 ?
					(result >>> 1) : (result >>> 1) ^ 0xEDB88320;
			}
		}
		return result;
	}
	/**
	 * FNV-1, 32 bit digest calculator.
	 * @param src Input data buffer.
	 * @param offset Offset within the buffer.
	 * @param len Number of bytes to be processed.
	 * @return Resulting hash value.
	 */
	public int getFnv32(final byte[] src, final int offset, final int len) {
		int hash = 0x811C9DC5;
		for (int i = offset; i < offset + len; i ++) {
			hash *= 0x01000193;
			hash ^= (0x000000FF & src[i]);
		}
		return hash;
	}
	/**
	 * FNV-1, 64 bit digest calculator.
	 * @param src Input data buffer.
	 * @param offset Offset within the buffer.
	 * @param len Number of bytes to be processed.
	 * @return Resulting hash value.
	 */
	public long getFnv64(final byte[] src, final int offset, final int len) {
		long hash = 0xCBF29CE484222325L;
		for (int i = offset; i < offset + len; i ++) {
			hash *= 0x100000001B3L;
			hash ^= (0x00000000000000FFL & src[i]);
		}
		return hash;
	}
}
