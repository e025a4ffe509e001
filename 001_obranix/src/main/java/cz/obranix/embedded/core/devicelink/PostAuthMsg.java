/*
 * Adds a text payload to the PreAuthMsg header. The constructor decodes the body bytes as UTF-8
 * into data, and encodeData turns data back into UTF-8 bytes; each falls back to the platform
 * charset if UTF-8 is reported unsupported.
 */
package cz.obranix.embedded.core.devicelink;

import cz.obranix.embedded.core.Logger;

import java.io.UnsupportedEncodingException;

public class PostAuthMsg extends PreAuthMsg {

  public PostAuthMsg(byte[] header, byte[] data) {
    super(header);
    try {
      this.data = new String(data, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      Logger.error("UTF-8 unsupported.");
      this.data = new String(data);
    }
  }

  protected PostAuthMsg() {
  }

  /** Encode Payload into byte[]. */
  public byte[] encodeData() {
    // A null payload encodes as an empty array instead of throwing.
    if (data == null) {
      return new byte[0];
    }
    try {
      return data.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      Logger.error("UTF-8 unsupported.");
      return data.getBytes();
    }
  }

  /** {@inheritDoc} */
  public String toString() {
    return "PostAuthMsg{} " + super.toString();
  }
}
