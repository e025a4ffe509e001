package cz.obranix.embedded.core.devicelink;

import java.net.InetAddress;

/**
 * A Transaction marked as a response. Its handleResponse does nothing, so any reply to it is
 * ignored.
 */
class Response extends Transaction {
  /**
   * New Transaction response.
   *
   * @param initialMsgId id of the message being answered
   * @param messageType type of response
   */
  protected Response(MsgId initialMsgId, int messageType, String data, int destType, InetAddress host) {
    super(initialMsgId, messageType, data, destType, host);
    setResponse();
  }

    /**
   * New Transaction response.
   *
   * @param messageType type of response
   */
  public Response(int messageType, String data, int destType, InetAddress host) {
    super(messageType, data, destType, host);
    setResponse();
 }

    /**
   * New Transaction response.
   *
   * @param messageType type of response
   */
  public Response(int messageType, String data, int destType, String host) {
    super(messageType, data, destType, host);
    setResponse();
  }

  /**
   * Answers initialMsg with its own id and type, and sends it only to host.
   */
  public Response(Message initialMsg, String data, InetAddress host) {
    this(initialMsg.id, initialMsg.type, data, DESTTYPE_SEND_TO_DEST, host);
  }

  protected void handleResponse(String remoteAddr, PostAuthMsg response) {
    // dont handle responses
  }

  public void execute() {
    DeviceLink.getInstance().execute(this);
  }
}
