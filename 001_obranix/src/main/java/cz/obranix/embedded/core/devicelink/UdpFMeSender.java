/*
 * Broadcasts one Transaction as a UdpFMePacket to port 11108 on a daemon thread, sending the same
 * packet three times one second apart; receivers drop the repeats by message id.
 */
package cz.obranix.embedded.core.devicelink;

import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.net.UdpTermLink;

class UdpFMeSender extends Thread {
  private Transaction transaction;
  private static final int FIRST_WAIT = 1000;
  private static final int SECOND_WAIT = 1000;

  public UdpFMeSender(Transaction transaction) {
    super();
    setDaemon(true);
    setName("DeviceLink.UdpSender." + Utils.getIntUid());
    this.transaction = transaction;
  }

  /** {@inheritDoc} */
  public void run() {
    super.run();
    try {

      UdpFMePacket followMeUdpPacket = new UdpFMePacket(transaction);
      followMeUdpPacket.remoteAddr = DeviceLink.getInstance().getBroadcastAddress();
      followMeUdpPacket.remotePort = 11108;

      UdpTermLink.getInstance().send(followMeUdpPacket);
      Thread.sleep(FIRST_WAIT);
      UdpTermLink.getInstance().send(followMeUdpPacket);
      Thread.sleep(SECOND_WAIT);
      UdpTermLink.getInstance().send(followMeUdpPacket);

    } catch (InterruptedException e) {}
  }
}
