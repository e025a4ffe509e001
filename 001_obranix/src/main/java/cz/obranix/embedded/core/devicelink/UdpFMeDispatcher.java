/*
 * Claims incoming UDP packets whose first byte has the high nibble 0x60 and whose layout CiphV2
 * accepts. It decodes each one into a PostAuthMsg and passes it to DeviceLink.receive. Messages
 * are de-duplicated by id through deviceLink.lastTransactions, so the repeated copies UdpFMeSender
 * broadcasts reach receive only once.
 */
package cz.obranix.embedded.core.devicelink;

import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.cipher.CiphV2;
import cz.obranix.embedded.core.net.UdpDispatcher;
import cz.obranix.embedded.core.net.UdpEndpoint;
import cz.obranix.embedded.core.net.UdpLogWriter;
import cz.obranix.embedded.core.net.UdpPacket;

class UdpFMeDispatcher implements  UdpDispatcher {

  private DeviceLink deviceLink;
  private UdpLogWriter log = new UdpLogWriter() {
    public String formatMsg(String message) {
      return "UDP FM " + message + ".";
    }
  };

  public UdpFMeDispatcher(DeviceLink deviceLink) {
    this.deviceLink = deviceLink;
  }

  public String getName() {
    return "DeviceLink";
  }

  public boolean dispatch(UdpPacket packet, UdpEndpoint endpoint) {

    if (null != packet && null != packet.data && 0 != packet.data.length ) {

      // Only the upper four bits select this protocol: a first byte of 0x6A masks to 0x60 and is
      // taken, while 0x5F masks to 0x50 and gets a false return.
      final int id = packet.data[0] & 0xf0;
      if (0x60 == id && CiphV2.getInstance().isCiphtextFormatValid(packet.data)) {

        // Once a packet is recognised, every path returns true, whether it is dropped or
        // delivered.
        if (!PropManager.getInstance().isLocalFollowMeActive()) {
          log.verbose("not active, discarding packet.");
          return true;
        }

        UdpFMePacket udpPacket = new UdpFMePacket();

        byte[] header = CiphV2.getInstance().getHeader(packet.data);
        if (header == null) {
          log.error("received packet has no header or is not compatible."); 
          return true;
        }  
          
        PreAuthMsg preauth = new PreAuthMsg(header);

        // The lookup and the put share one lock, so two packets with the same id arriving at once
        // cannot both pass. An id is recorded only after decoding succeeds, so an undecodable copy
        // does not block a later valid one.
        synchronized (deviceLink.lastTransactions) {
          if (deviceLink.lastTransactions.containsKey(preauth.id)) {
            log.debug("received packet has already been handled, discarding");
            return true;
          } else {
            if (!udpPacket.decode(packet, endpoint, log)) {
              log.verbose("received packet could not be decoded");
              return true;
            }
            deviceLink.lastTransactions.put(udpPacket.msg.id, udpPacket.msg.id);
          }
        }

        log.debug("handling msg " + udpPacket.msg);
        deviceLink.receive(udpPacket.msg, packet.remoteAddr);

        return true;

      } else {
        return false;
      }

    }

    return false;
  }

  public void endpointOpenedCallback() {
  }

  public void endpointClosedCallback() {
  }
}
