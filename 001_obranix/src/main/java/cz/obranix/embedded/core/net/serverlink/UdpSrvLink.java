package cz.obranix.embedded.core.net.serverlink;

import cz.obranix.embedded.core.AppState;
import cz.obranix.embedded.core.CircularBuff;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.MfpState;
import cz.obranix.embedded.core.event.Event;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.net.UdpLogWriter;
import cz.obranix.embedded.core.session.SessionManager;

import java.net.InetAddress;

/**
* <code>UdpSrvLink</code> class encapsulates the main program logic of
* the Embedded Server Link block. The implementation uses UDP based
* protocol with a custom packet layout and function codes.
*/
public class UdpSrvLink implements Module {
 //
 // data
 //

 /** Source adress of last received response packet. */
 protected InetAddress rxAddr;

 /** Server IP address to send status updates to. */
 protected InetAddress txAddr;

 /** Queue of server responses */
 protected CircularBuff responses;

 /** ID transmission buffer and state machine */
 protected LoginId loginId;

 /** Status request updater thread */
 protected Updater updater;

 /** Status response receiver */
 protected Receiver receiver;

 //
 // static part
 //

 /** UdpSrvLink implementation */
 protected static UdpSrvLink instance;

 public static UdpSrvLink getInstance() {
  return instance;
 }

 public static void setInstance(UdpSrvLink impl) {
  // The previous instance is unplugged before the new one is plugged, so its loginId and queue are
  // released.
  if (null != instance)
   instance.unplug();
  instance = impl;
  instance.plug();
 }

 //
 // Manager
 //
 public void setInstance(Module inst) {
  setInstance((UdpSrvLink)inst);
 }

 public void plug() {
  loginId = new LoginId();
  responses = new CircularBuff(31);
 }

 public void unplug() {
  loginId   = null;
  responses = null;
 }

 public void start() {
  // launch updater thread
  updater = new Updater();
  updater.setName("UdpLinkUpdater");
  updater.setDaemon(true);
  updater.start();

  // launch status response receiver
  receiver = new Receiver();
  UdpSrvDispatcher.getInstance().addDefaultReceiver(receiver);

  init();
 }

 public void stop() {
  if (null != updater) {
   updater.interrupt();
   updater = null;
  }

  if (null != receiver) {
   UdpSrvDispatcher.getInstance().removeReceiver(receiver);
   receiver = null;
  }

  rxAddr = null;
  txAddr = null;
 }

 public void suspend() {
 }

 public void resume() {
  receiver.reset();
 }

 public void reconfigure(Properties last, Properties current) {
  // Only a server name change re-initialises the link.
  if ( !Utils.compare(last.serverName, current.serverName) ) {
   init();
  }
 }

 public void restart() {
  init();
 }

 protected void init() {
  rxAddr = null;
  txAddr = null;

  // Requires start() to have created receiver and updater.
  receiver.reset();
  updater.reset();
  loginId.reset();
 }

 protected class Updater extends Thread {
  //
  // misc. constants
  //
  /** Default interval (in miliseconds) between two status updates. */
  static protected final int BASE_INTERVAL = (1000);

  /**
  * Number of retries if ACK is not received after sending
  * status update report.
  */
  static protected final int RESEND_RETRIES = (4);

  /** End of idle activities retry interval */
  static protected final int IDLE_PAUSE = RESEND_RETRIES * BASE_INTERVAL + 26000;

  /** Retry interval when server link is unavailable */
  static protected final int OFFLINE_PAUSE = RESEND_RETRIES * BASE_INTERVAL + 41000;

  /** Check for a primary server interval */
  static protected final int SWITCHBACK_PAUSE = 90000;

  /** PID of next IDF status update. */
  protected int txPid;

  /** PID of first IDF status update awaiting ACK. */
  protected int txAckPidStart;

  /**
  * Next time (in milliseconds) of server link status report and
  * possible server hop.
  */
  protected long nextReportTime;

  /**
  * Next time (in milliseconds) when checking the availability
  * of the primary server can be launched.
  */
  protected long nextSwitchbackTime;

  /** Resend retry counter. */
  protected int resendCnt;

  /** True if ACK to the recent status update has been received. */
  protected boolean ackReceived;

  /** Last sent reader flag, GUI state, error/state flags. */
  protected int lastReaderFlag;
  protected int lastUnlocked;
  protected int lastGuiState;
  protected short lastErrFlags;
  protected short lastStsFlags;

  /** Enforce sending status updates. */
  protected boolean force;

  /**
  * Reset server link state/flags to allow pending status update report.
  * Method is called on reinitialization of link state machine.
  */
  public void reset() {
   synchronized (Terminal.appLock) {
    lastReaderFlag = 0;
    lastUnlocked   = 0;
    lastGuiState   = 0;
    lastErrFlags   = 0;
    lastStsFlags   = 0;
    txAckPidStart = txPid = 10000;
    nextReportTime = 0;
    // No primary server check runs until an ACK arrives while the link is offline.
    nextSwitchbackTime = Long.MAX_VALUE;
    // Without a server cluster only one send is made before switching servers.
    resendCnt = PropManager.getInstance().isSrvClusterEnabled() ? RESEND_RETRIES : 1;
    reportState(false);
   }
   log.finer("TX PID sequence has been reset");
  }

  private void heartBeat() {
   nextReportTime = 0;
   // Earlier unacknowledged PIDs drop out of the ACK window. nextReportTime = 0 makes the report
   // due at once.
   txAckPidStart = txPid;
   resendCnt = RESEND_RETRIES;
   reportState(false);
  }

  private boolean statusChanged(byte[] sts) {
   int readerFlag = sts[4] & 0xFF;
   int unlocked   = sts[17]& 0xFF;
   int guiState   = sts[22]& 0xFF;
   short errFlags = Utils.readShort(sts, 23);
   short stsFlags = Utils.readShort(sts, 25);

   // Only a change into GUI state 20, 140 or 70 counts. For any other state lastGuiState is set to
   // the current value first, so that comparison always matches.
   if (20 != guiState && 140 != guiState && 70 != guiState) {
    lastGuiState = guiState;
   }

   boolean result = force
    || lastReaderFlag != readerFlag
    || lastUnlocked != unlocked
    || lastGuiState != guiState
    || lastErrFlags != errFlags
    || lastStsFlags != stsFlags;
   return result;
  }

  private void reportStatus(byte[] sts) {
   InetAddress addr = ServerLink.getInstance().getServerAddress();
   UdpSrvPacket msg = new UdpSrvPacket();

   synchronized(Terminal.appLock) {
    // Cleared before the address check, so a report that cannot be sent still counts as
    // unacknowledged.
    ackReceived = false;

    if (null == addr)
     return;

    lastReaderFlag = sts[4] & 0xFF;
    lastUnlocked   = sts[17]& 0xFF;
    lastGuiState   = sts[22]& 0xFF;
    lastErrFlags   = Utils.readShort(sts, 23);
    lastStsFlags   = Utils.readShort(sts, 25);
    force = false;
    logStatusUpdate();

    msg.flags = 6;
    msg.opcode = 0x10;
    msg.data = sts;
    msg.remoteAddr = addr;
    msg.remotePort = 11108;
    msg.sid = ServerLink.getInstance().getSid();
    // Post-increment moves txPid past this PID so the ACK window includes it.
    msg.pid = txPid++;
   }

   UdpSrvDispatcher.getInstance().send(msg);
  }

  private boolean isSendingPaused() {
   return isInterrupted()
    || !AppState.isRunning()
    || Terminal.getInstance().isDisabled()
    || PropManager.getInstance().isOfflineLoginActive()
     && (GuiState.isUserSession() || !SessionManager.getInstance().isIdle());
  }

  private boolean isValidAck(UdpSrvPacket packet) {
   // ACK must fall into the range of PIDs awaiting acknowledgement
   return null != packet
    && null != packet.remoteAddr
    && 1 == packet.opcode
    && Utils.isAllFlagsSet(packet.flags, 4)
    && (txAckPidStart&0xFFFFFFFFL) <= (packet.pid&0xFFFFFFFFL)
    && (packet.pid&0xFFFFFFFFL) < (txPid&0xFFFFFFFFL);
  }

  private boolean processResponse(UdpSrvPacket packet) {
   // make sure ACK belongs to the recent status updates
   if (!isValidAck(packet)) {
    return false;
   }

   log.finer("received ACK for starting PID 0x" + Integer.toHexString(txAckPidStart));

   if (ServerLink.getInstance().isOffline()) {
    schedulePrimaryServerCheck();

    if (GuiState.setIfValid(GuiState.INIT)) {
     Event.getInstance().invoke(1);
    }
   }

   rxAddr = packet.remoteAddr;
   // Closing the window makes duplicate ACKs for the same updates invalid.
   txAckPidStart = txPid;

   resendCnt = RESEND_RETRIES;
   ackReceived = true;

   return true;
  }

  private boolean checkServerAddr() {
   // do nothing if server address is not resolved
   if ( !ServerLink.getInstance().isServerAddressSet() )
    return false;

   // logging server address change
   InetAddress addr = ServerLink.getInstance().getServerAddress();
   if ( Utils.compare(txAddr, addr) )
    return true;

   txAddr = addr;
   // A new server address drops the remembered source, so the receiver accepts the first packet
   // from the new server.
   rxAddr = null;

   log.info("using server address " + txAddr.getHostAddress());

   if (Terminal.getInstance().isAdminMode()) {
    Event.getInstance().invoke(64);
   }
   return true;
  }

  private void setNextReportTime(int pause) {
   // +/- 1/3 of pause, -100 ms
   nextReportTime =
    System.currentTimeMillis() + pause
    + Utils.randInt(-pause, pause) / 3
    - 100;
  }

  private boolean isReportPending() {
   return nextReportTime < System.currentTimeMillis();
  }

  private void schedulePrimaryServerCheck() {
   int pause = SWITCHBACK_PAUSE;
   nextSwitchbackTime =
    System.currentTimeMillis() + pause
    + Utils.randInt(-pause, pause) / 3
    - 100;
  }

  private boolean checkPrimaryServer() {
   // check the availability of the primary server,
   // do it once in a while

   if ( System.currentTimeMillis() < nextSwitchbackTime )
    return false;

   // The check is rescheduled first, so it runs at most once per switchback interval even when the
   // primary is already in use.
   schedulePrimaryServerCheck();

   if (ServerLink.getInstance().isPrimaryServerSet())
    return false;

   ServerResolver.getInstance().checkServers();
   // While a switch is in progress the caller postpones sending by OFFLINE_PAUSE.
   return ServerLink.getInstance().isSwitchingServer();
  }

  private boolean checkStatus(byte[] status) {
   return statusChanged(status)
    && (ServerLink.getInstance().isConnected()
      || ServerLink.getInstance().srvOfflineAccounting());
  }

  private UdpSrvPacket waitForAction() throws InterruptedException {
   UdpSrvPacket packet;

   synchronized (responses) {
    // wait for a new packet to come from the server,
    // wait esp. for response to the recent status update
    if (responses.isEmpty()) {
     // The wait is bounded at 1 s, so the loop also ticks when no packet arrives. pop may yield
     // null, the wake-up marker from reportState.
     responses.wait(1000);
    }
    packet = (UdpSrvPacket)responses.pop();
   }

   return packet;
  }

  private void switchServer() {
   // An ACK since the last report means the link works and no switch is made.
   if (ackReceived) {
    // do nothing if link is working fine
    return;
   }

   if (ServerLink.getInstance().isConnected()) {
    log.info("connection with the server lost");
   }

   ServerLink.getInstance().switchServer(txAddr, 215);
   Event.getInstance().invoke(1);
  }

  private void logStatusUpdate() {
   if (!Logger.isFiner())
    return;

   StringBuffer buff = new StringBuffer();
   // resendCnt is decremented before logging, so 3 marks the first of the 4 attempts.
   buff.append((3 == resendCnt)?"sending ":"re-sending ") // retry number
   .append("status update (")
   .append("PS ").append(MfpState.getInstance().getAsString())
   .append(", IDF ").append(lastReaderFlag)
   .append(", ESF 0x").append(Integer.toHexString(0xffff&lastErrFlags))
   .append(Integer.toHexString(0xffff&lastStsFlags))
   .append(0!=(0x8000&lastErrFlags)?"-RESET":"")
   .append(", SPID 0x").append(Integer.toHexString(txPid))
   .append(")");
   log.finer(buff.toString());
  }

  public void run() {
   try {
    // Blocks until any current holder of Terminal.appLock releases it before the loop begins.
    synchronized(Terminal.appLock) {
    }
    log.info("status updater thread has started");

    while(!isInterrupted() && AppState.isRunning()) {
     UdpSrvPacket msg = waitForAction();
     boolean sendStatus = false;

     ServerLink.getInstance().getServerAddress();
     byte[] status;
     synchronized(Terminal.appLock) {
      // continue leaves the synchronized block and releases appLock. The send below runs outside
      // it.
      if ( isSendingPaused() )
       continue;

      // process ACK of a recent status update
      if ( processResponse(msg) ) {
       setNextReportTime(IDLE_PAUSE);
      }

      // check if report should go to primary server
      if ( checkPrimaryServer() ) {
       // plan next try for sending
       setNextReportTime(OFFLINE_PAUSE);
       continue;
      }

      // server address must be known before sending
      if ( !checkServerAddr() ) {
       // force server address resolution
       ServerResolver.getInstance().checkServers();

       // plan next try for sending
       setNextReportTime(OFFLINE_PAUSE);
       continue;
      }

      // status update may need to be launched if status has changed
      status = UdpSrvCommand.getInstance().getStatus();
      if ( checkStatus(status) ) {
       heartBeat();
      }

      // send message now if it is due, otherwise wait
      if ( !isReportPending() ) {
       continue;
      }

      // resendCnt counts sends left: above zero means retry, 0 means switch server once, and -1
      // means re-resolve the server on every OFFLINE_PAUSE until an ACK resets it.
      if (0 == resendCnt) {
       // switch to next available server
       switchServer();

       // guard against repeating switch
       resendCnt = -1;

       // plan next try for sending
       setNextReportTime(OFFLINE_PAUSE);
       continue;
      }

      if (0 < resendCnt) {
       resendCnt--;
       sendStatus = true;
       // plan next retry for sending
       setNextReportTime(BASE_INTERVAL * (RESEND_RETRIES-resendCnt));
      } else {
       // status update not confirmed, re-resolve server address
       ServerResolver.getInstance().checkServers();

       sendStatus = !ServerLink.getInstance().isSwitchingServer();
       // plan next try for sending
       setNextReportTime(OFFLINE_PAUSE);
      }
     }

     // send status update
     if (sendStatus) {
      reportStatus(status);
     }
    }
   } catch(InterruptedException e) {
    // stop the link updater thread
   } catch(Exception e) {
    Terminal.getInstance().fail("Uncaught exception in the UDP ServerLink status updater thread.", e);
   } finally {
    log.info("status updater thread is terminating");
   }
  }
 }

 protected class Receiver implements UdpSrvReceiver {
  protected volatile int rxPid;

  public void reset() {
   synchronized(Terminal.appLock) {
    rxPid = 0;
   }
  }

  public boolean receive(UdpSrvPacket packet) {
   // do not trust messages which have
   // invalid session ID by clearing related flag
   if (ServerLink.getInstance().getSid() != packet.sid) {
    // isValidAck requires flag 4, so a response with a foreign session ID is queued but never
    // accepted as an ACK.
    packet.flags &= ~4;
   }

   if (packet.isResponse()) {
    if (Logger.isDebug()) {
     log.debug("received response packet");
    }

    // queue responses for the updater thread
    synchronized(responses) {
     // On a full queue the overflow is only logged. The packet is still pushed.
     if (responses.isFull()) {
      log.severe("server responses queue overflow");
     }
     responses.push(packet);
     responses.notifyAll();
    }
    return true;
   }

   boolean retransmit = false;

   boolean valid = true;
   if (packet.isPidSet()) {
    InetAddress txAddr = ServerLink.getInstance()
     .getServerAddress();
    synchronized(Terminal.appLock) {
     // The PID must not go below the last accepted one (compared unsigned). The source must be the
     // current server address, or the first sender since rxAddr was cleared, or that same sender
     // afterwards.
     valid = ((rxPid&0xFFFFFFFFL) <= (packet.pid&0xFFFFFFFFL))
      && (    (null != txAddr
        &&       txAddr.equals(packet.remoteAddr))
       ||      null == rxAddr
       ||        rxAddr.equals(packet.remoteAddr))
      ;
    }

    if (valid) {
     // An equal PID is a retransmission. The command still runs, flagged so it is not applied
     // twice.
     if (rxPid == packet.pid) {
      retransmit = true;

      if (Logger.isDebug()) {
       log.debug("received retransmission of PID 0x"
        + Integer.toHexString(packet.pid) + "");
      }
     }
     // rxPid advances only for packets carrying a session ID.
     if (packet.isSidSet()) {
      rxPid = packet.pid;
     }
    }
   }

   // report error and refuse packet if validation failed
   if (!valid) {
    log.rxError("wrong PID or SRC address, packet refused"
     + " (KID " + packet.kid
     + ", PID 0x" + Integer.toHexString(packet.pid)
     + " vs " + Integer.toHexString(rxPid)
     + ", SRC " + packet.remoteAddr.getHostAddress() + ")"
     );
    return false;
   }

   UdpSrvPacket response =
    UdpSrvCommand.getInstance().execute(packet, retransmit);
   if (null != response) {
    UdpSrvDispatcher.getInstance().send(response);
   }
   return true;
  }
 }

 //
 // logging
 //

 public final UdpLogWriter log =
  new UdpLogWriter() {
   public String formatMsg(String msg) {
    return "UDP ServerLink "+msg+".";
   }
  };

 //
 // test id login and password/PIN login
 //

 public IDTag getLoginTag() {
  return loginId.getTag();
 }
 public boolean processCard(Object id) {
  return loginId.processCard(id);
 }
 public boolean processCard(String id) {
  return loginId.processCard(id);
 }
 public boolean processCard(byte[] id) {
  return loginId.processCard(id);
 }
 public boolean processCardPasswdPin(String cardId, String passwd) {
  return loginId.processCardPasswdPin(cardId, passwd);
 }
 public boolean processNamePasswdPin(String name, String passwd) {
  return loginId.processNamePasswdPin(name, passwd);
 }

 public boolean processLogin(int type, String name, String domain, String pwdPin, String card) {
  switch(type) {
    case 1:
     loginId.processCard(card);
     break;

    case 2:
     loginId.processNamePasswdPin(null, pwdPin);
     break;

    case 3:
     // The domain is appended as name@domain only when it is given.
     loginId.processNamePasswdPin(Utils.isNullOrEmpty(domain)?name:name+'@'+domain, pwdPin);
     break;

    case 4:
    case 5:
     loginId.processCardPasswdPin(card, pwdPin);
     break;

    default:
     if (Logger.isDebug()) {
      log.debug("unknown login type, login aborted");
     }
     return false;
  }

  // keep it after loginId has been uploaded
  ServerLink.getInstance().reportState();
  return true;
 }

 //
 // methods
 //

 public void reportState(boolean force) {
  synchronized(Terminal.appLock) {
   if (force)
    updater.force = true;
  }

  synchronized (responses) {
   if (responses.isEmpty()) {
    // A null marker only wakes the updater. It is pushed only into an empty queue so repeated
    // calls do not fill it.
    responses.push(null);
   }
   responses.notifyAll();
  }
 }
}
