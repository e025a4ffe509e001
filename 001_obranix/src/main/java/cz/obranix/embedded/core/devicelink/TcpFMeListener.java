package cz.obranix.embedded.core.devicelink;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.cipher.CiphV2;
import cz.obranix.embedded.core.net.TcpServer;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * DeviceLink Low level Tcp based protocol class.
 *
 * Listens on incomming connections, creates DeviceLinkTcpWorkItem to
 * decode and execute incomming messages.
 */
public class TcpFMeListener extends TcpServer {

  /** Construction of a DeviceLink TCP Listener. */
  public TcpFMeListener() {
    super("DeviceLink.TcpListener");
  }

  protected TcpServer.TcpWorkItem getTcpWorkItem(Socket socket) {
    return new DeviceLinkTcpWorkItem(socket);
  }


  /** Payload implementation for DeviceLink communication. */
  protected class DeviceLinkTcpWorkItem extends TcpServer.TcpWorkItem {

    public DeviceLinkTcpWorkItem(Socket socket) {
      super(socket);
    }

    protected void payload() throws Exception {

      // When local follow-me is off, nothing is read from the connection before it is dropped.
      if (!PropManager.getInstance().isLocalFollowMeActive()) {
        Logger.debug("Local follow me is not active, discarding socket.");
        return;
      }

      final InputStream in = socket.getInputStream();
      // Each connection carries one length-prefixed message. A negative length, or one longer than
      // the longest record CiphV2 accepts, is dropped before any data is read.
      int dataLength = Utils.readInt(in);
      if (dataLength < 0 || CiphV2.ENCRYPTION_OVEARHEAD + CiphV2.HEADER_LEN_MAX + CiphV2.BODY_LEN_MAX < dataLength) {
        Logger.debug("Message has invalid length, discarded.");
        return;
      }
      byte[] data = readData(in, dataLength);

      byte[] header = CiphV2.getInstance().getHeader(data);
      if (null == header) {
        Logger.debug("Message contains no header, discarded.");
        return;
      }

      PreAuthMsg preAuthMsg = new PreAuthMsg(header);
      // The header is authorized before the body is decrypted, so a rejected message never has its
      // payload decoded.
      if (!DeviceLink.getInstance().preAuthorize(preAuthMsg)) {
        return;
      }

      byte[] dataPayload = CiphV2.getInstance().getBody(data, (byte) 2, true);

      if (null == dataPayload) {
        Logger.debug("Message contains no data, discarded.");
        return;
      }

      payload(header, dataPayload);
    }

    /** Reads exactly length bytes, growing the buffer only as data arrives. */
    private byte[] readData(InputStream in, int length) throws IOException {
      final byte[] chunk = new byte[8192];
      // Initial capacity is capped at 8192. An announced length of 100000 reserves only 8192 bytes
      // until data actually arrives.
      final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
      int remaining = length;
      while (remaining > 0) {
        // read may return fewer bytes than asked, so the loop runs until remaining reaches zero.
        // If the stream ends first, an EOFException is thrown.
        int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
        if (n < 0) {
          throw new EOFException("Unexpected end of stream.");
        }
        out.write(chunk, 0, n);
        remaining -= n;
      }
      return out.toByteArray();
    }

    /** Decode from header and msg payload. */
    protected void payload(byte[] header, byte[] payload) throws Exception {
      payload(new PostAuthMsg(header, payload));
    }

    /** Hande decoded message.
     * @param msg Message to be executed */
    protected void payload(PostAuthMsg msg) throws Exception {
      DeviceLink.getInstance().receive(msg, socket.getInetAddress());
    }
  }
}
