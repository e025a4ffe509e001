/*
 * Delivers one Transaction over TCP on a daemon thread. It connects to the transaction's host on
 * port 10030, encrypts the encoded header and data with CiphV2, and writes a length prefix and
 * then the ciphertext, which is the framing TcpFMeListener reads back. A failure to connect, write
 * or close sets transaction.error, which ends the wait loop in executeBlocking.
 */
package cz.obranix.embedded.core.devicelink;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.cipher.CiphV2;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * DeviceLink Tcp protocol message sender.
 *
 * Implements tcp connection for sending a DeviceLink Transaction
 */
public class TcpSender extends Thread {

  private Transaction transaction;

  public TcpSender(Transaction transaction) {
    super("DeviceLinkTcpSender");
    this.transaction = transaction;
    setDaemon(true);
  }

  /** {@inheritDoc} */
  public void run() {
    Logger.debug("Starting TcpSender connection to: " + transaction.host.getHostAddress() + ".");
    Socket socket = null;
    try {
      socket = new Socket(transaction.host, 10030);
      final OutputStream os = socket.getOutputStream();

      final byte[] dataToSend =
          CiphV2.getInstance().encrypt(transaction.encodeHeader(), transaction.encodeData(), (byte) 2);

      // The prefix is the ciphertext length, not the plain payload length, because the listener
      // reads exactly that many bytes before extracting header and body.
      Utils.writeInt(os, dataToSend.length);
      os.write(dataToSend);
      os.flush();
      os.close();
    } catch (Exception e) {
      Logger.error("Error writing to stream.", e);
      transaction.error = true;
    } finally {
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException e) {
          Logger.error("Error closing Stream.", e);
          transaction.error = true;
        }
      }
    }
  }
}
