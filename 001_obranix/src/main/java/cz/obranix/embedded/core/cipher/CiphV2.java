/*
 * Encrypts and decrypts framed records with AES in EAX mode. A record is a lead byte, key ID, IV
 * type, 16-byte IV, 4-byte header length, plain header, 4-byte body length, encrypted body and
 * 16-byte MAC, and everything before the body is authenticated but not encrypted. Keys are derived
 * on demand with PKCS#5 v2 and cached per key ID under ciphLock; stop, restart and reconfigure
 * drop cached keys so they are derived again on next use. Records come and go as byte arrays,
 * streams or storage files, and the stream reader rebuilds the same authenticated prefix field by
 * field. setInstance swaps the one shared instance, unplugging the old one first.
 */
package cz.obranix.embedded.core.cipher;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.AEADBlockCipher;
import org.bouncycastle.crypto.modes.EAXBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.device.HddStorageSecure;
import cz.obranix.embedded.core.device.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Provides encryption and decryption of MYQ system messages.
 */
public class CiphV2 implements Module {

  /**
   * Caps on the stored header and body lengths, enforced when records are validated or read from a
   * stream.
   */
  public static int HEADER_LEN_MAX = 10000000;
  public static int BODY_LEN_MAX = 10000000;

  /**
   * Created on the first IV request; bytes 8-15 then serve as a counter stepped once per IV.
   */
  private byte[] ivBase;
  /**
   * Cached raw keys indexed by key ID; a null entry means not derived yet. Reads and writes happen
   * under ciphLock.
   */
  private byte[][] keys = new byte[3][];

  private final Object ciphLock = new Object();

  /**
   * Used by the encrypt overloads that take no IV type or key ID; both start at 0, that is IV_RAND
   * and KEY_COMMON.
   */
  private byte defaultIVType;
  private byte defaultKeyId;

  private static final byte[] PSH = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

  public static final byte KEY_COMMON = 0;
  public static final byte KEY_DEVICE = 1;
  public static final byte KEY_CLOUD = 2;
  public static final byte KEY_END = 3;

  public static final byte IV_RAND = 0;
  public static final byte IV_TIME = 1;
  public static final byte IV_END = 2;

  private static final int LEAD_POS = 0; // 00: fixed lead byte
  private static final int KEY_ID_POS = 1; // 01: key ID: 0 = common, 1 = device, 2 = cloud
  private static final int IV_TYPE_POS = 2; // 02: IV type: 0 = random, 1 = incl. time stamp
  private static final int IV_POS = 3; // 03 - 18
  private static final int IV_LEN = 16;
  private static final int HDR_LEN_POS = 19; // 19 - 22: header length
  /**
   * The body length field is not at a fixed offset; it sits at HDR_POS + header length, right
   * after the header.
   */
  private static final int HDR_POS = 23; // 23 - X'

  private static final int MAC_LEN = 16;

  /**
   * 43 bytes, the size of a record with an empty header and empty body: 23 + 4 + 0 + 16.
   */
  public static final int ENCRYPTION_OVEARHEAD = 1/*fixed mark*/ + 1/*key ID*/ + 1/*iv type*/ + IV_LEN + 4/*hdr len*/ + 4/*body len*/ + MAC_LEN;

  private static CiphV2 instance;

  /**
   * Returns null until setInstance has been called.
   */
  public static CiphV2 getInstance() {

    return instance;
  }

  /**
   * impl must be non-null, since plug is called on it right after the swap.
   */
  public static void setInstance(CiphV2 impl) {

    if (null != instance) {
      instance.unplug();
    }
    instance = impl;
    instance.plug();
  }

  /**
   * Throws ClassCastException if module is not a CiphV2.
   */
  public void setInstance(Module module) {

    setInstance((CiphV2) module);
  }

  public void plug() {
  }

  public void unplug() {
  }

  public void start() {
  }

  /**
   * Replacing the array drops every cached key, so each key is derived again on its next use.
   */
  public void stop() {

    synchronized (ciphLock) {
      keys = new byte[3][];
    }
  }

  public void suspend() {
  }

  public void resume() {
  }

  /**
   * Only the cloud key is derived from the config password, so only entry 2 is cleared when that
   * password changes. Both property objects must be non-null.
   */
  public void reconfigure(Properties last, Properties current) {

    if (!Arrays.equals(last.configPassword, current.configPassword)) {
      synchronized (ciphLock) {
        keys[2] = null;
      }
    }
  }

  public void restart() {

    synchronized (ciphLock) {
      keys = new byte[3][];
    }
  }

  public byte getDefaultIVType() {

    return defaultIVType;
  }

  public void setDefaultIVType(byte defaultIVType) {

    this.defaultIVType = defaultIVType;
  }

  public byte getDefaultKeyId() {

    return defaultKeyId;
  }

  public void setDefaultKeyId(byte defaultKeyId) {

    this.defaultKeyId = defaultKeyId;
  }

  private byte[] getNextIV() {

    return getNextIV(IV_RAND);
  }

  /**
   * nextInt runs before setSeed, so with SHA1PRNG the device UID is mixed into an already
   * self-seeded generator rather than becoming its only seed. The counter lives in bytes 8-15, so
   * the time stamp written into bytes 0-7 of the copy never disturbs it. Long arithmetic wraps on
   * overflow. The caller gets a copy, so later increments do not change an IV already handed out.
   */
  private byte[] getNextIV(int ivType) {

    byte[] result;

    synchronized (ciphLock) {
      if (null == ivBase) {
        SecureRandom random;
        try {
          random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
          random = new SecureRandom();
        }
        random.nextInt();
        random.setSeed(Device.getInstance().getUID()); // device ID
        ivBase = new byte[IV_LEN];
        random.nextBytes(ivBase);
        Logger.finer("Cipher IV initialized to " + Utils.byteArrayToHexString(ivBase) + ".");
      }
      long cnt = Utils.readLong(ivBase, IV_LEN / 2);
      Utils.writeLong(cnt + 1, ivBase, IV_LEN / 2);
      result = Utils.duplicate(ivBase);
      if (IV_TIME == ivType) {
        Utils.writeLong(System.currentTimeMillis(), result, 0);
      }
    }

    return result;
  }

  /**
   * Callers must hold ciphLock. A keyId outside 0..2 fails with an array index exception at the
   * first line. Both device and cloud keys use keys[0] as salt, so the recursion derives lower IDs
   * first; for example getKey(2) calls getKey(1), which calls getKey(0).
   */
  private byte[] getKey(int keyId) {

    if (null != keys[keyId]) {
      return keys[keyId];
    }

    if (0 < keyId) {
      getKey(keyId - 1); // calculate key of which is depending on base key
    }

    KeyParameter key = null;
    PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator();
    switch (keyId) {
      case KEY_COMMON:
        // 14 iterations and 128 output bits give a 16-byte AES-128 key; the common key uses no
        // salt.
        gen.init(PSH, null, 14);
        key = (KeyParameter) gen.generateDerivedParameters(128);
        break;
      case KEY_DEVICE:
        byte[] pwd;
        pwd = Device.getInstance().getUID();
        // UTF-8 must be supported by every Java platform, so this catch is not expected to run.
        try {
          Utils.combine(pwd, Device.getInstance().getSN().getBytes("UTF-8"));
          Utils.combine(pwd, Device.getInstance().getModel().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {}
        gen.init(pwd, keys[0], 14);
        key = (KeyParameter) gen.generateDerivedParameters(128);
        break;
      case KEY_CLOUD:
        // The cloud key depends on the configured password, with the common key as salt.
        pwd = PropManager.getInstance().getConfigPassword();
        Utils.combine(pwd, PSH);
        gen.init(pwd, keys[0], 14);
        key = (KeyParameter) gen.generateDerivedParameters(128);
        break;
    }

    keys[keyId] = key.getKey();

    return keys[keyId];
  }

  /**
   * The key is read under the lock, but the cipher is built outside it. Each call returns a new
   * EAX/AES instance, so no cipher state is shared between threads. MAC_LEN * 8 gives a 128-bit
   * tag, and the 16-byte IV is used as the EAX nonce.
   */
  private AEADBlockCipher getCipher(boolean forEncryption, int keyId, byte[] iv) {

    byte[] key;

    synchronized (ciphLock) {
      key = getKey(keyId);
    }

    AEADBlockCipher result = new EAXBlockCipher(new AESFastEngine());
    result.init(forEncryption, new AEADParameters(new KeyParameter(key), MAC_LEN * 8, iv));

    return result;
  }

  /**
   * After encryption, the IV and MAC are parsed back out of the result and stored into src.
   */
  public byte[] encrypt(CiphRecord src) {

    byte[] result = encrypt(src.lead, src.header, src.body, src.keyId, src.ivType);
    src.iv = getIV(result);
    src.mac = getMac(result);

    return result;
  }

  /**
   * This and the following overloads only fill in lead 0, an empty header, defaultKeyId or
   * defaultIVType, and end in the five-argument encrypt.
   */
  public byte[] encrypt(byte[] body) {

    return encrypt(body, getDefaultKeyId());
  }

  public byte[] encrypt(byte[] body, byte keyId) {

    return encrypt(body, keyId, defaultIVType);
  }

  public byte[] encrypt(byte[] body, byte keyId, byte ivType) {

    return encrypt(/* lead */(byte) 0, null/*header*/, body, keyId, ivType);
  }

  public byte[] encrypt(byte[] hdr, byte[] body) {

    return encrypt(hdr, body, defaultKeyId);
  }

  public byte[] encrypt(byte[] hdr, byte[] body, byte keyId) {

    return encrypt(hdr, body, keyId, defaultIVType);
  }

  public byte[] encrypt(byte[] hdr, byte[] body, byte keyId, byte ivType) {

    return encrypt(/* lead */(byte) 0, hdr, body, keyId, ivType);
  }

  public byte[] encrypt(byte lead, byte[] hdr, byte[] body) {

    return encrypt(lead, hdr, body, defaultKeyId);
  }

  public byte[] encrypt(byte lead, byte[] hdr, byte[] body, byte keyId) {

    return encrypt(lead, hdr, body, keyId, defaultIVType);
  }

  /**
   * Null header or body is treated as empty. For example, a 5-byte header and 10-byte body give
   * bodyLenPos 28, bodyPos 32 and a 58-byte result: 43 bytes of overhead plus 15.
   */
  public byte[] encrypt(byte lead, byte[] hdr, byte[] body, byte keyId, byte ivType) {

    if (null == hdr) {
      hdr = new byte[0];
    }
    if (null == body) {
      body = new byte[0];
    }

    // keyId and ivType are signed bytes, so negative values are rejected here as well as values
    // past the end markers.
    if (KEY_COMMON > keyId || KEY_END <= keyId || IV_RAND > ivType || IV_END <= ivType) {
      throw new MyqException("Wrong encrption key ID or IV type (" + keyId + ", " + ivType + ").");
    }

    int bodyLenPos = HDR_POS + hdr.length;
    int bodyPos = bodyLenPos + 4;
    byte[] result = new byte[bodyPos + body.length + MAC_LEN];
    result[LEAD_POS] = lead;
    result[KEY_ID_POS] = keyId;
    result[IV_TYPE_POS] = ivType;

    byte[] iv = getNextIV(ivType);
    Utils.copy(iv, result, IV_POS);

    Utils.writeInt(hdr.length, result, HDR_LEN_POS);
    Utils.copy(hdr, result, HDR_POS);

    Utils.writeInt(body.length, result, bodyLenPos);

    AEADBlockCipher cipher = getCipher(true, keyId, iv);

    // Everything from the lead byte through the body length is associated data, so changing the
    // lead byte, IDs, IV, header or either length makes decryption fail.
    cipher.processAADBytes(result, 0, bodyPos - LEAD_POS);

    // processBytes may hold some input back, so pos marks where doFinal must continue writing.
    int pos = bodyPos + cipher.processBytes(body, 0, body.length, result, bodyPos);
    try {
      cipher.doFinal(result, pos);
    } catch (IllegalStateException e) {
      throw new MyqException("Encryption failed.", e);
    } catch (InvalidCipherTextException e) {
      throw new MyqException("Encryption failed.", e);
    }
    // The tag is placed in the last MAC_LEN bytes, where getMac and the readers expect it.
    byte[] mac = cipher.getMac();
    Utils.copy(mac, result, result.length - MAC_LEN);

    return result;
  }

  public void writeRecord(CiphRecord src, String fileName, boolean append) throws IOException {

    writeRecord(src, HddStorageSecure.getInstance(), fileName, append);
  }

  /**
   * The stream is closed in finally even when encryption or writing throws.
   */
  public void writeRecord(CiphRecord src, Storage storage, String fileName, boolean append) throws IOException {

    OutputStream os = null;
    try {
      os = storage.openWrite(fileName, append);
      writeRecord(src, os);
    } finally {
      Utils.close(os);
    }
  }

  /**
   * Writes the whole record in one call, in the layout that readRecord(InputStream, byte) parses.
   */
  public void writeRecord(CiphRecord src, OutputStream os) throws IOException {

    byte[] data = encrypt(src);
    os.write(data);
  }

  public boolean isCiphtextFormatValid(byte[] src) {

    return isCiphtextFormatValid(src, true);
  }

  /**
   * Checks structure only and decrypts nothing. Key ID and IV type are read as signed bytes, so
   * values 0x80 and above are rejected. If hdrLen is near Integer.MAX_VALUE, the length sum wraps
   * negative, and the HEADER_LEN_MAX test is what rejects it. Because the header check already
   * guarantees room for the body length and MAC, the exact length match also forces bodyLen to be
   * 0 or more. For example, a 43-byte input is accepted only with both lengths 0.
   */
  public boolean isCiphtextFormatValid(byte[] src, boolean log) {

    if (null == src) {
      if (log) {
        Logger.error("Source data is null.");
      }
      return false;
    }

    if (src.length < ENCRYPTION_OVEARHEAD) {
      if (log) {
        Logger.error("Source data is too short (" + src.length + " bytes).");
      }
      return false;
    }

    int keyId = src[KEY_ID_POS];
    int ivType = src[IV_TYPE_POS];
    if (KEY_COMMON > keyId || KEY_END <= keyId || IV_RAND > ivType || IV_END <= ivType) {
      if (log) {
        Logger.error("Source data has wrong encryption key ID or IV type (" + keyId + ", " + ivType + ").");
      }
      return false;
    }

    int hdrLen = Utils.readInt(src, HDR_LEN_POS);
    if (0 > hdrLen || src.length < HDR_POS + hdrLen + 4 + MAC_LEN || HEADER_LEN_MAX < hdrLen) {
      if (log) {
        Logger.error("Source data has wrong stored header length (" + hdrLen + " bytes).");
      }
      return false;
    }

    int bodyLen = Utils.readInt(src, HDR_POS + hdrLen);
    if (src.length != HDR_POS + hdrLen + 4 + bodyLen + MAC_LEN || BODY_LEN_MAX < bodyLen) {
      if (log) {
        Logger.error("Source data has wrong stored body length (" + bodyLen + " bytes).");
      }
      return false;
    }

    return true;
  }

  public byte getLeadByte(byte[] src) {

    return !isCiphtextFormatValid(src) ? -1 : src[LEAD_POS];
  }

  /**
   * The header is stored in plain text, so it can be read without any key, but it has not been
   * authenticated until getBody succeeds.
   */
  public byte[] getHeader(byte[] src) {

    if (!isCiphtextFormatValid(src)) {
      return null;
    }

    int hdrLen = Utils.readInt(src, HDR_LEN_POS);

    return Utils.duplicate(src, HDR_POS, hdrLen);
  }

  public byte getKeyId(byte[] src) {

    if (!isCiphtextFormatValid(src)) {
      return -1;
    }

    return src[KEY_ID_POS];
  }

  public byte[] getIV(byte[] src) {

    if (!isCiphtextFormatValid(src)) {
      return null;
    }

    return Utils.duplicate(src, IV_POS, IV_LEN);
  }

  /**
   * Reads bytes 0-7 of the IV, which getNextIV filled with the current millisecond time for
   * IV_TIME.
   */
  public long getTimeStamp(byte[] src) {

    if (!isCiphtextFormatValid(src)) {
      return -1;
    }

    if (IV_TIME != src[IV_TYPE_POS]) {
      Logger.error("Source data IV does not contain a time stamp.");
      return -1;
    }

    return Utils.readLong(src, IV_POS);
  }

  public byte[] getMac(byte[] src) {

    if (!isCiphtextFormatValid(src)) {
      return null;
    }

    return Utils.duplicate(src, src.length - MAC_LEN, MAC_LEN);
  }

  public byte[] getBody(byte[] src, byte keyId) {

    return getBody(src, keyId, false);
  }

  /**
   * The stored key ID must equal keyId. With silent set, failures are logged only at debug level.
   * Body and MAC are fed together, bodyLen + MAC_LEN bytes; EAX decryption holds back the last
   * MAC_LEN bytes as the tag, so no more than bodyLen bytes are written. doFinal checks the tag,
   * and a mismatch returns null.
   */
  public byte[] getBody(byte[] src, byte keyId, boolean silent) {

    if (!isCiphtextFormatValid(src)) {
      return null;
    }

    if (keyId != src[KEY_ID_POS]) {
      if (silent) {
        if (Logger.isDebug()) {
          Logger.debug("Decryption failed, wrong key ID.");
        }
      } else {
        Logger.error("Decryption failed, wrong key ID.");
      }
      return null;
    }

    byte[] iv = Utils.duplicate(src, IV_POS, IV_LEN);
    int hdrLen = Utils.readInt(src, HDR_LEN_POS);
    int bodyLenPos = HDR_POS + hdrLen;
    int bodyLen = Utils.readInt(src, bodyLenPos);
    int bodyPos = bodyLenPos + 4;

    AEADBlockCipher cipher = getCipher(false, keyId, iv);

    // Must cover the same prefix that encryption authenticated, or the tag check fails.
    cipher.processAADBytes(src, 0, bodyPos - LEAD_POS);

    byte[] result = new byte[bodyLen];
    int pos = cipher.processBytes(src, bodyPos, bodyLen + MAC_LEN, result, 0);

    try {
      cipher.doFinal(result, pos);
    } catch (IllegalStateException e) {
      throw new MyqException("Decryption failed.", e);
    } catch (InvalidCipherTextException e) {
      if (silent) {
        if (Logger.isDebug()) {
          Logger.debug("Decryption failed: " + e.getMessage() + ".");
        }
      } else {
        Logger.error("Decryption failed.", e);
      }
      return null;
    }

    return result;
  }

  public CiphRecord decript(byte[] src) {

    return decript(src, false);
  }

  /**
   * Decrypts with the record's own stored key ID, so no expected key is checked. Returns null if
   * either the format or the authentication fails; the other fields are filled only after the body
   * decrypts.
   */
  public CiphRecord decript(byte[] src, boolean silent) {

    if (!isCiphtextFormatValid(src)) {
      return null;
    }

    CiphRecord result = new CiphRecord();

    result.body = getBody(src, src[KEY_ID_POS], silent);
    if (null == result.body) {
      return null;
    }

    result.lead = src[LEAD_POS];
    result.keyId = src[KEY_ID_POS];
    result.ivType = src[IV_TYPE_POS];
    result.iv = getIV(src);
    result.header = getHeader(src);
    result.mac = getMac(src);

    return result;
  }

  /**
   * Reads from the default secure storage using the device key.
   */
  public CiphRecord readRecord(String fileName) throws IOException {

    return readRecord(HddStorageSecure.getInstance(), fileName, CiphV2.KEY_DEVICE);
  }

  public CiphRecord readRecord(Storage storage, String fileName, byte keyId) throws IOException {

    CiphRecord result = null;
    InputStream is = null;

    try {
      is = storage.openRead(fileName);
      result = readRecord(is, keyId);
    } finally {
      Utils.close(is);
    }

    return result;
  }

  /**
   * Reads one record field by field and throws IOException on early end of stream, a key ID
   * mismatch or out-of-range lengths. read returns 0..255, so a negative keyId never matches. The
   * IV type is checked only after the whole record is consumed, so the stream sits past the record
   * even when null is returned.
   */
  public CiphRecord readRecord(InputStream is, byte keyId) throws IOException {

    CiphRecord result = new CiphRecord();

    int lead = is.read();
    int fileKeyId = is.read();
    int ivType = is.read();
    if (-1 == lead || -1 == fileKeyId || -1 == ivType) {
      throw new IOException("End of stream reached.");
    }
    if (fileKeyId != keyId) {
      throw new IOException("Encryption key ID mismatch.");
    }
    result.lead = (byte) lead;
    result.keyId = keyId;
    result.ivType = (byte) ivType;

    result.iv = new byte[IV_LEN];
    if (result.iv.length != Utils.readBuff(is, result.iv)) {
      throw new IOException("End of stream reached while reading the record IV.");
    }

    int len = Utils.readInt(is);
    if (0 > len || HEADER_LEN_MAX < len) {
      throw new IOException("Invalid record header length received (" + len + ").");
    }
    result.header = new byte[len];
    if (result.header.length != Utils.readBuff(is, result.header)) {
      throw new IOException("End of stream reached while reading the record header.");
    }

    len = Utils.readInt(is);
    if (0 > len || BODY_LEN_MAX < len) {
      throw new IOException("Invalid record body length received (" + len + ").");
    }
    result.body = new byte[len];
    if (result.body.length != Utils.readBuff(is, result.body)) {
      throw new IOException("End of stream reached while reading the record body.");
    }

    result.mac = new byte[MAC_LEN];
    if (result.mac.length != Utils.readBuff(is, result.mac)) {
      throw new IOException("End of stream reached while reading the record MAC.");
    }

    if (KEY_COMMON > keyId || KEY_END <= keyId || IV_RAND > ivType || IV_END <= ivType) {
      Logger.error("Source data has wrong encryption key ID or IV type (" + keyId + ", " + ivType + ").");
      return null;
    }

    AEADBlockCipher cipher = getCipher(false, keyId, result.iv);

    // Rebuilds, byte for byte and in the same order, the prefix that encrypt passed as associated
    // data in one block.
    cipher.processAADByte(result.lead);
    cipher.processAADByte(result.keyId);
    cipher.processAADByte(result.ivType);
    cipher.processAADBytes(result.iv, 0, result.iv.length);
    byte[] buff = new byte[4];
    Utils.writeInt(result.header.length, buff, 0);
    cipher.processAADBytes(buff, 0, buff.length);
    cipher.processAADBytes(result.header, 0, result.header.length);
    Utils.writeInt(result.body.length, buff, 0);
    cipher.processAADBytes(buff, 0, buff.length);

    // Decrypts in place into the body buffer. The first call may return fewer than body.length
    // bytes because EAX holds back a possible tag. Feeding the MAC releases the rest, for
    // body.length bytes in total, and doFinal verifies the tag.
    int pos = cipher.processBytes(result.body, 0, result.body.length, result.body, 0);
    pos += cipher.processBytes(result.mac, 0, result.mac.length, result.body, pos);

    try {
      cipher.doFinal(result.body, pos);
    } catch (IllegalStateException e) {
      throw new MyqException("Decryption failed.", e);
    } catch (InvalidCipherTextException e) {
      Logger.error("Decryption failed.", e);
      return null;
    }

    return result;
  }
}
