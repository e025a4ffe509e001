package cz.obranix.embedded.core.devicelink;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.Device;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A message sent through DeviceLink that may wait for replies. responseWaiting starts at 1, so one
 * received response ends the wait.
 */
class Transaction extends PostAuthMsg {

  // destination types
  public static final int DESTTYPE_SEND_TO_ALL = 0;
  public static final int DESTTYPE_SEND_TO_DEST = 1;

  public InetAddress host;
  public int destType;
  public boolean error = false;

  protected boolean finished = false;

  protected Object response = null;
  protected long start;

  private int responseWaiting = 1;

  /**
   * Creates new transaction with given data, data destination type and response type.
   *
   * @param initialMsgId Id of the request
   * @param messageType type of the response
   * @param data response payload
   * @param destType destination type
   */
  protected Transaction(byte[] initialMsgId, int messageType, String data, int destType) {
    // The given bytes become the id, so a reply can carry the id of the request it answers.
    id = new MsgId(initialMsgId);
    this.data = data;
    this.destType = destType;
    type = messageType;
  }

  /** For internal use.
   * @param initialMsgId id of the message we are responding to
   * @param messageType type of the message
   * @param data data in the response
   * @param destType destinaton type
   * @param host host to send data to
   */
  protected Transaction(MsgId initialMsgId, int messageType, String data, int destType, InetAddress host) {
    this.host = host;
    id = initialMsgId;
    this.data = data;
    this.destType = destType;
    type = messageType;
  }

  /** Default constructor.
   */
  public Transaction() {
    id = getNewId();
  }

  /**
   * Creates new transaction with given data, destination type and flags.
   *
   * @param type type of message
   * @param data main data of message
   * @param destType tells what should be done with the message
   * @param flags message flags
   */
  public Transaction(int type, String data, int destType, int flags) {
    id = getNewId();
    this.data = data;
    this.destType = destType;
    this.type = type;
    this.flags = flags;
  }

  /** Generates id for a new message.
    * (Private uid + timestamp)
    */
  MsgId getNewId() {
    // The 14-byte id starts with the device UID at offset 0. The timestamp long is then written
    // from offset 6, overwriting any UID bytes past the sixth.
    final byte[] tmpID = new byte[14];
    Utils.copy(Device.getInstance().getUID(), tmpID, 0);
    Utils.writeLong(Utils.getUidTimestamp(), tmpID, 6);
    return new MsgId(tmpID);
  }

  /**
   * Creates new transaction with given data and destination type.
   * Target computer is set to the null.
   * @param type type of message
   * @param data main data of message
   * @param destType tells what should be done with the message
   */
  public Transaction(int type, String data, int destType) {
    id = getNewId();
    this.data = data;
    this.destType = destType;
    this.type = type;
  }

  /**
   * Creates new transaction with given data, type of the destination computer and type of the destination.
   *
   * @param type type of message
   * @param data main data of message
   * @param destType tells what should be done with the message
   * @param host target host if message is to be sent, otherwise null
   */
  public Transaction(int type, String data, int destType, InetAddress host) {
    this(type, data, destType);
    this.host = host;
  }

  /**
   * Creates new transaction with given data, type of the destination computer and type of the destination.
   *
   * @param type type of message
   * @param data main data of message
   * @param destType tells what should be done with the message
   * @param host target host if message is to be sent, otherwise null
   */
  public Transaction(int type, String data, int destType, String host) {
    this(type, data, destType);
    try {
      // If the name cannot be resolved, host stays null.
      this.host = InetAddress.getByName(host);
    } catch (UnknownHostException e) {
      Logger.error("Error resolving hostname.", e);
    }
  }

  /** Execute the transaction and wait for response.
   * @return response or null
   */
  public synchronized Object executeBlocking() {
    Logger.debug("Transaction " + id + " executeBlocking, " + data);
    // start must be set before execute so that the 10 second timeout counts from sending.
    start = System.currentTimeMillis();

    DeviceLink.getInstance().execute(this);

    // The loop ends on a response, error, timeout, invalid message or no responses pending.
    // wait(1000) re-checks the state every second even without a notify.
    while (isAlive() && !error) {
      try {
        wait(1000);
      } catch (InterruptedException e) {
        // Interruption is only logged and the loop keeps waiting.
        Logger.error("Transaction execution interrupted.", e);
      }
    }
    Logger.debug("Transaction " + id + " response: " + response + ".");
    return response;
  }

  protected boolean isAlive() {
    boolean resp = (response != null);
    boolean respWait = responseWaiting > 0;
    boolean alive = valid && !timeout() && !resp && respWait;
    Logger.debug("Transaction "
        + id
        + " waiting for response, is alive: "
        + alive
        + " responsesWaiting:"
        + responseWaiting
        + " l:"
        + timeout()
        + " resp:"
        + resp
        + ".");
    return alive;
  }

  boolean timeout() {
    final long t = System.currentTimeMillis() - start;
    // More than 10000 ms since start counts as timed out. Before executeBlocking sets start, start
    // is 0, so this is already true.
    return t > 10000L;
  }

  /** Performs checks on responding message. */
  public boolean preAuthMsg(PreAuthMsg msg) {
    return isValid();
  }

  final void receiveResponse(String remoteAddr, PostAuthMsg response) {
    // The count drops before handleResponse runs, so an override sees the updated value.
    responseWaiting--;
    handleResponse(remoteAddr, response);
  }

  protected synchronized void handleResponse(String remoteAddr, PostAuthMsg response) {
  }

  public void execute() {
    DeviceLink.getInstance().execute(this);
  }
}
