/*
 * Wraps a PostAuthMsg as a UdpPacket. decode extracts the header and body from the ciphertext with
 * CiphV2 and builds the message, and encode encrypts the message's header and data for sending.
 */
package cz.obranix.embedded.core.devicelink;

import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.cipher.CiphV2;
import cz.obranix.embedded.core.net.UdpEndpoint;
import cz.obranix.embedded.core.net.UdpLogWriter;
import cz.obranix.embedded.core.net.UdpPacket;

public class UdpFMePacket extends UdpPacket {

  PostAuthMsg msg;

  public UdpFMePacket() {

  }

  public UdpFMePacket(PostAuthMsg msg) {
    this.msg = msg;
  }

  public boolean decode(UdpPacket packet, UdpEndpoint endpoint, UdpLogWriter log) {
    return decode(packet.data, 0, packet.data.length, log);
  }

  public boolean decode(byte[] buff, int from, int length, UdpLogWriter log) {
    byte[] src = Utils.duplicate(buff, from, length);
    byte[] header = CiphV2.getInstance().getHeader(src);
    byte[] body = CiphV2.getInstance().getBody(src, (byte) 2, true);

    // Both parts must be present; otherwise false is returned and msg keeps its earlier value.
    if (null != header && null != body) {
      msg = new PostAuthMsg(header, body);
      log.debug("decoded message, ID:" + msg.id + " Type:" + msg.type + " flags:" + msg.flags+ "-" + msg.data +  ".");
      return true;
    } else {
      return false;
    }
  }

  public byte[] encode(UdpLogWriter log) {
    // The leading value 96 equals 0x60, the high-nibble value UdpFMeDispatcher checks for on
    // receipt.
    return CiphV2.getInstance().encrypt((byte) 96, msg.encodeHeader(), msg.encodeData(), (byte) 2);
  }
}
