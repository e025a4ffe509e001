/*
 * Parses and rebuilds the fixed message header: a 4-byte type, 4-byte flags and a 14-byte id,
 * followed by UTF-8 auth text filling the rest. The constructor and encodeHeader use the same
 * offsets, so a header that is decoded and then re-encoded keeps that layout.
 */
package cz.obranix.embedded.core.devicelink;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Utils;

import java.io.UnsupportedEncodingException;

class PreAuthMsg extends Message {

  private static final int LENGTH_ID = 14;
  private static final int LENGTH_FLAGS = 4;
  private static final int LENGTH_TYPE = 4;
  /**
   * LENGTH_HEAD is 4 + 4 + 14 = 22, and the positions follow in sequence: type at 0, flags at 4,
   * id at 8 and auth text from 22.
   */
  private static final int LENGTH_HEAD = LENGTH_TYPE + LENGTH_FLAGS + LENGTH_ID;

  private static final int POS_TYPE = 0;
  private static final int POS_FLAGS = POS_TYPE + LENGTH_TYPE;
  private static final int POS_ID = POS_FLAGS + LENGTH_FLAGS;
  private static final int POS_DATA = POS_ID + LENGTH_ID;
  public String authData = "";

  /**
   * Construction from header.
   *
   * @param header at least 22 bytes
   */
  public PreAuthMsg(byte[] header) {
    type = Utils.readInt(header, POS_TYPE);
    flags = Utils.readInt(header, POS_FLAGS);
    id = new MsgId(Utils.readBytes(header, POS_ID, LENGTH_ID));
    try {
      // The auth text spans header.length − 22 bytes, so a header of exactly 22 bytes yields zero
      // bytes of auth text.
      authData = new String(Utils.duplicate(header, POS_DATA, header.length - POS_DATA), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      Logger.error("UTF-8 unsupported.");
      authData = new String(Utils.duplicate(header, POS_DATA, header.length - POS_DATA));
    }
  }

  /**
   * Leaves type, flags, id and authData for the subclass constructors to set, since no header is
   * parsed.
   */
  protected PreAuthMsg() {
  }

  /** return encoded header bytes. */
  public byte[] encodeHeader() {
    byte[] authDataBuff;
    try {
      authDataBuff = authData.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      Logger.error("UTF-8 unsupported.");
      authDataBuff = authData.getBytes();
    }
    // The buffer holds 22 bytes plus the encoded auth text; for example, auth text "ab" gives 24
    // bytes, with the text at offsets 22 and 23.
    final byte[] hb = new byte[LENGTH_HEAD + authDataBuff.length];
    Utils.writeInt(type, hb, POS_TYPE);
    Utils.writeInt(flags, hb, POS_FLAGS);
    Utils.copy(id.bytes, hb, POS_ID);
    Utils.copy(authDataBuff, hb, POS_DATA);
    return hb;
  }

  /** {@inheritDoc} */
  public String toLogString() {
    return super.toLogString();
  }

  /** {@inheritDoc} */
  public String toString() {
    final StringBuffer sb = new StringBuffer();
    sb.append("PreAuthMsg {");
    sb.append("authData='").append(authData).append('\'');
    sb.append("} ").append(super.toString());
    return sb.toString();
  }
}
