package cz.obranix.embedded.core.device;

import cz.obranix.embedded.core.AppState;
import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.cipher.Ciph;
import cz.obranix.embedded.core.event.Event;
import cz.obranix.embedded.core.net.UdpEndpoint;
import cz.obranix.embedded.core.net.UdpLogWriter;
import cz.obranix.embedded.core.net.UdpPacket;
import cz.obranix.embedded.core.net.serverlink.LoginType;
import cz.obranix.embedded.core.session.LoginManager;
import cz.obranix.embedded.core.session.PaymentProvider;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionManager;
import cz.obranix.embedded.core.session.SessionObserver;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.List;

/**
 * The X.T.C. Payment Terminal class. It implements PaymentTerminal interface.
 * Terminal implements SessionObserver interface as well.
 */
public class PaymentTerminalXtc implements PaymentTerminal, SessionObserver {
    
    //** Payment Terminal management communication service.
    private static UdpService udpService;
    /** Terminal states. */
    private static final int ST_IDLE = 0;
    private static final int ST_LOGIN = 10;
    private static final int ST_SESSION = 20;
    private static final int ST_FINISH = 30;
    
    private int state;
    private String cardId;
    private double cardTotalCredit;
    private double cardMinCredit;
    

    /** XTC terminal constructor. */
    public PaymentTerminalXtc() {
    }


    public int getType() {
        return 1;
    }

    
    /** Starts the terminal. */
    public void start() {
        udpService = new UdpService();
        udpService.setName("XtcUdpService");
        udpService.setDaemon(true);
        udpService.start();
    }

    
    /** Stops the terminal. */
    public void stop() {
        if (null != udpService) {
            udpService.terminate();
            udpService = null;
        }
    }

    
    /** Suspends the terminal. */
    public void suspend() {
    }

    
    /** Resumes the terminal. */
    public void resume() {
    }


    /** Returns status of the terminal. */
    public boolean isOnline() {
        return true;
    }

    
    /** Returns true. */
    public boolean isLoginGuard() {
        return true;
    }

    
    /** Returns true. */
    public boolean isLoginAllowed() {
        return true;
    }
    
    
    /** Returns 0. */
    public int approveLogin(int loginType, String psw, String dom,
            String pwd, String card)
    {
        return 0;
    }


    /**
     * Returns this for a card login with the currently inserted card,
     * null otherwise.
     */
    public SessionObserver getSessionObserver(int loginType, String psw,
            String dom, String pwd, String card, boolean manual)
    {
        synchronized (Terminal.appLock) {
            return !LoginType.hasCard(loginType) || null == card
                || !card.equals(cardId) ? null : this;
        }
    }


    /** Returns true. */
    public boolean isLogoutAllowed() {
        return true;
    }


    /** Returns true. */
    public boolean isLocalCreditProvider() {
        return true;
    }


    /**
     * Doesn't add any payment providers.
     * @see PaymentProvider
     */
    public void appendPaymentProviders(PaymentProvider src,
            List paymentProviders, int channel)
    {
    }

    
    // Observer interface event methods:
    /** Does nothing. */
    public void online(Session s) {
    }


    /** Performs offline cleanup. */
    public void offline(Session session) {
        SessionManager.getInstance().finish(session.getLogin());
        SessionManager.getInstance().releaseIdleSubsystems();
    }


    /** Does nothing. */
    public void started(Session session) {
    }


    /** Set credits. */
    public void entered(Session session) {
        session.getCredit().setTotal(cardTotalCredit);
        double min = session.getCredit().getMin() + cardMinCredit;
        session.getCredit().setMin(min);
        session.getCredit().setCurrent(cardTotalCredit - min);
    }


    /** Set credits. */
    public void updated(Session session,
            boolean permissions, boolean permId,
            boolean credit, boolean counters)
    {
        session.getCredit().setTotal(cardTotalCredit);
        double min = session.getCredit().getMin() + cardMinCredit;
        session.getCredit().setMin(min);
        session.getCredit().setCurrent(cardTotalCredit - min);
    }


    /** Does nothing. */
    public void released(Session session) {
    }

    
    /** Finishes the session. */
    public void finished(final Session session) {
        new Thread("XtcFinish") {
            public void start() {
                setDaemon(true);
                super.start();
            }

            public void run() {
                finish(session);
            }
        }.start();
    }


    /**
     * Does nothing.
     * Method always returns 0.
     */
    public int countersUpdated(Session session) {
        return 0;
    }

    
    /** Does nothing. */
    public void subsystemAssigned(Session session) {
    }


    /** Does nothing. */
    public void subsystemIdle(Session session) {
    }


    /** Finishes the aborted session. */
    public void loginFailed(int errorCode) {
        new Thread("XtcFinish") {
            public void start() {
                setDaemon(true);
                super.start();
            }

            public void run() {
                finish(null);
            }
        }.start();
    }

    
    /** Returns "XTC" string. */
    public String getId() {
        return "XTC";
    }
    
    
    /** Returns terminal status. */
    public synchronized int getState() { return state; }
    /** Sets terminal status. */
    public synchronized void setState(int val) { state = val; }
    
    
    /**
     * Changes the terminal state to FINISH.
     * @return True, if the state has been changed, false
     * otherwise (the state hasn't been set to FINISH).
     */
    public synchronized boolean startFinish() {
        if (ST_LOGIN != state && ST_SESSION != state) return false;
        state = ST_FINISH;
        return true;
    }
    
    
    /**
     * Changes the terminal state to SESSION.
     * @return True, if the state has been changed, false
     * otherwise (the state hasn't been set to SESSION).
     */
    public synchronized boolean startSession() {
        if (ST_LOGIN != state) return false;
        state = ST_SESSION;
        return true;
    }
    
    
    /**
     * Changes the terminal state to LOGIN.
     * @return True, if the state has been changed, false
     * otherwise (the state hasn't been set to LOGIN).
     */
    public synchronized boolean startLogin() {
        if (ST_IDLE != state) return false;
        state = ST_LOGIN;
        return true;
    }
    
    
    /**
     * Finishes given session.
     * @param s the session to be finished. Can be null in case
     * of unsuccessfull login approval.
     */
    private void finish(Session s) {
        if (! startFinish()) {
            Logger.finer("XTC session finish request ignored:"
                + " already in progress or wrong state '" + state + "'.");
            return;
        }

        Logger.finer("XTC session finish request for card id '"
            + cardId.trim() + "'.");
        double available = Math.max(0, cardTotalCredit - cardMinCredit);
        double cost = null == s ? 0 : Math.min(available,
            s.getCurrentQuotaCount().cost);
        XtcUdpPacket pkt = udpService.getPacket();
        pkt.opcode = XtcUdpPacket.CMD_CHARGE;
        pkt.cardId = cardId;
        String in = Integer.toString((int) Math.round(cost * 100.0));
        char out[] = {' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '};
        for (int i = out.length - in.length(), j = 0; i < out.length
            ; i++, j++)
        {
            out[i] = in.charAt(j);
        }
        pkt.value = new String(out);
        pkt.value2 = null;
        try {
            // Send the charge command and wait for its ack.
            pkt = udpService.sendRec(pkt, XtcUdpPacket.ACK_CHARGE, 20000);
            String err = pkt.value;
            String extErr = pkt.value2;
            pkt.opcode = XtcUdpPacket.CMD_FINISH;
            pkt.value = null;
            pkt.value2 = null;
            udpService.send(pkt);
            setState(ST_IDLE);
            if (null != s) {  // Session is always null, if login refused.
                Logger.serverMsg("XTC card id '" + cardId.trim()
                    + "' user '" + s.getLogin() + "' charged with "
                    + Language.getInstance().formatCredit(cost)
                    + ", reader status " + err + " '" + extErr + "'."
                    , 30);
            }
            Logger.info("XTC session finished.");
        }
        catch (Exception ex) {
            if (null == s || cost < 0.01) {
                Logger.serverMsg("ERROR: XTC Payment Terminal"
                    + " connection lost, device state unknown."
                    , 60, ex);
                setState(ST_IDLE);
            }
            else {
                Logger.serverMsg("FATAL ERROR: XTC Payment Terminal"
                    + " connection lost. User '" + s.getLogin()
                    + "' spent " + Language.getInstance().formatCredit(cost)
                    + " (might be uncharged)."
                    , 60);
                if (AppState.isRunning()) {
                    Terminal.getInstance().fail("XTC Payment Terminal"
                        + " connection lost.", ex);
                }
            }
        }
    }
    
    
    /**
     * Performs login actions.
     * @param id EP card identification string.
     * @param total Available credit.
     * @param min Emergency credit.
     */
    private void login(String id, double total, double min) {
        if (! startLogin()) {
            if (id.equals(cardId)) {
                Logger.finer("XTC login request ignored:"
                    + " already in progress or wrong state '" + state + "'.");
                return;
            }
            Logger.serverMsg("FATAL ERROR: XTC Payment Terminal detected"
                + " a new EP card id '" + id + "', without releasing the"
                + " old card id '" + cardId + "'.");
            Terminal.getInstance().fail("XTC Payment Terminal"
                    + " connection broken.");
        }

        Logger.finer("XTC login request for EP card id '" + id + "'.");
        synchronized (Terminal.appLock) {
            cardId = id;
            cardTotalCredit = total;
            cardMinCredit = min;
        }
        boolean ok = LoginManager.getInstance().startGuiSession(null
            , null, null, id);
        Event.getInstance().invoke(33);
        if (! ok) {
            Logger.finer("XTC login request refused.");
            loginFailed(0);
        }
    }
    
    
    /** UDP communication service for the XTC reader. */
    private class UdpService extends Thread {
        
        public static final int ACK_NONE = -1;
        
        
        /** UDP endpoint for the reader communication. */
        private final XtcUdpEndpoint udpSocket = new XtcUdpEndpoint();
        
        /** Synchronizes message send/receive required to be synchronous. */
        private final Object udpLock = new Object();
        
        /** Last reader address. */
        private InetAddress readerAddr;
        
        /** Last reader port. */
        private int readerPort;
        
        /**
         * Reader msg received as an async response to last msg sent.
         * Is always used as a return parameter, so can be only null,
         * or a last msg sent ack variant.
         */
        private XtcUdpPacket lastMsg;
        
        /** Signalizes, whether UDP communication is in progress. */
        private boolean idle = true;
        
        /** Time of the last packet transmission. */
        private long lastTxTime;
        
        
        public UdpService() {
        }
        
        
        /** Returns an UDP packet instance. */
        public XtcUdpPacket getPacket() {
            return new XtcUdpPacket();
        }
        
        
        /**
         * Waits for UDP communication idle. Minimum of 100ms is guaranteed
         * between any two consecutive packet transmissions.
         * @throws Exception if the channel idle timeout is elapsed.
         */
        private void waitForIdle() throws Exception {
            long now = System.currentTimeMillis();
            if (0 < now - lastTxTime && now - lastTxTime < 100) {
                Thread.sleep(lastTxTime + 100 - now);
            }
            long start = now;
            while (! idle) {
                now = System.currentTimeMillis();
                if (10000 <= now - start) {
                    throw new MyqException(
                        "XTC UDP channel idle timeout elapsed.");
                }
                Logger.finer("XTC waiting for UDP idle...");
                udpLock.wait(start + 10000 - now);
            }
        }
        
        
        /**
         * Sends a message without committing any response.
         * @param pkt UDP packet to send.
         */
        public void send(XtcUdpPacket pkt) throws Exception {
            sendRec(pkt, ACK_NONE, 0);
        }
        
        
        /**
         * Sends a message with an ack and optionaly receives a response.
         * Timeout and resending handling is supported.
         * @param pkt UDP packet to send.
         * @param ackOpcode ack opcode to be requested, ACK_NONE otherwise.
         * @param timeout response timeout in milliseconds, 0 for infinite
         * blocking. Only applicable for ack responses.
         * @throws Exception if the device has not responded in given
         * time in four subsequent messages, or another error occurs.
         * @return Device response packet (ack to given command, if an ack
         * was requested). Null, if no response was expected.
         */
        public XtcUdpPacket sendRec(XtcUdpPacket pkt, int ackOpcode
            , int timeout) throws Exception
        {
            synchronized (udpLock) {
            if (null == readerAddr) {
                throw new MyqException("XTC reader not initialized.");
            }
            waitForIdle();
            try {
                idle = false;
                pkt.remoteAddr = readerAddr;
                pkt.remotePort = readerPort;
                lastMsg = null;
                lastTxTime = System.currentTimeMillis();
                if (ACK_NONE == ackOpcode) {
                    udpSocket.send(pkt);
                    return null;
                }
                for (int i = 0; 4 > i; i++) {
                    udpSocket.send(pkt);
                    udpLock.wait(timeout);
                    if (null != lastMsg && ackOpcode == lastMsg.opcode) {
                        return lastMsg;
                    }
                }
                throw new MyqException(
                    "XTC reader failed to respond to a command.");
            }
            finally {
                idle = true;
                udpLock.notifyAll();
            }
            }
        }
        
        
        /** Raises interrupt to the thread. For cleanup on terminal stop. */
        public void terminate() { interrupt(); }
        
        
        /**
         * Receives network messages from payment terminal device.
         * Processing is performed with a dispatch by message opcode.
         */
        public void run() {
            try {
            synchronized (Terminal.appLock) {}
            Logger.info("XTC UDP Service thread has started.");
            while (AppState.isRunning()) {
                XtcUdpPacket pkt = new XtcUdpPacket();
                if (! udpSocket.receive(pkt)) continue;
                readerAddr = pkt.remoteAddr;
                readerPort = pkt.remotePort;
                switch (pkt.opcode) {
                case XtcUdpPacket.MSG_KEEPALIVE:
                    break;
                    
                case XtcUdpPacket.MSG_EPCARD_IN:
                    try {
                        send(new XtcUdpPacket(pkt.cardId
                            , XtcUdpPacket.ACK_EPCARD_IN));
                        double totalCredit = Double.parseDouble(pkt.value)
                            / 100.0;
                        double minCredit = - Double.parseDouble(pkt.value2)
                            / 100.0;
                        login(pkt.cardId, totalCredit, minCredit);
                    }
                    catch (Exception ex) {
                        Logger.error("XTC login processing failed.", ex);
                    }
                    break;
                    
                default:
                    synchronized (udpLock) {
                        lastMsg = pkt;
                        udpLock.notifyAll();
                    }
                }
            }
            }
            catch (InterruptedException ex) {
                // Terminate normally on interrupt.
            }
            catch (Exception ex) {
                Terminal.getInstance().fail("Uncaught exception in the"
                    + " XTC UDP Service thread.", ex);
            }
            finally {
                Logger.info("The XTC UDP Service thread is terminating.");
                udpSocket.close();
            }
        }
    }
    
    
    /**
     * Implements UDP transport for XTC readers. It extends UDP endpoint with
     * custom reader data and a reader specific message encoding.
     */
    protected class XtcUdpEndpoint extends UdpEndpoint {
        
        /** Local UDP port for the reader messages. */
        public static final int XTC_PORT = 40256;
        
        
        /** Constructs the XTC UDP endpoint. */
        public XtcUdpEndpoint() {
            super(XTC_PORT, "XTC");
        }
        
        
        /** Transmits an UDP packet. Using XTC specific logging. */
        public synchronized boolean send(UdpPacket pkt) {
            XtcUdpPacket myq = (XtcUdpPacket) pkt;
            if (Logger.isFiner()) {
                log.finer("TX packet OP " + myq.opcode + " CARD "
                    + myq.cardId
                    + (null == myq.value ? "" : " VAL '" + myq.value + "'")
                    + (null == myq.value2 ? "" : " VAL2 '" + myq.value2 + "'")
                    + " to " + pkt.remoteAddr.getHostAddress() + ":"
                    + pkt.remotePort + "."
                    );
            }
            return super.send(pkt);
        }


        /** Performes decoding in super class, adds logging for XTC. */
        public boolean receive(UdpPacket pkt) throws InterruptedException {
            boolean received = super.receive(pkt);
            XtcUdpPacket myq = (XtcUdpPacket) pkt;
            if (received && Logger.isFiner()) {
                log.finer("RX packet OP " + myq.opcode + " CARD "
                    + myq.cardId
                    + (null == myq.value ? "" : " VAL '" + myq.value + "'")
                    + (null == myq.value2 ? "" : " VAL2 '" + myq.value2 + "'")
                    + " from " + myq.remoteAddr.getHostAddress() + ":"
                    + myq.remotePort + "."
                    );
            }
            return received;
        }
    }
    
    
    /** Implements XTC reader network transmission data structure. */
    public class XtcUdpPacket extends UdpPacket {
        
        //** Opcode. */
        public int opcode;
        
        //** Card identification. */
        public String cardId;
        
        //** Value - primary. */
        public String value;
        
        //** Value - secondary - optional. */
        public String value2;
        
        /** Minimum packet length - incoming only. */
        public static final int PACKET_LEN_MIN = 13;
        
        /** Maximum packet lenth - outgoing only. */
        public static final int PACKET_LEN_MAX = 64;
        
        
        /*
         * Reader API defined incoming op-codes.
         */
        /** Keep alive message. */
        public static final int MSG_KEEPALIVE = 0;
        
        /** EP Card in message. */
        public static final int MSG_EPCARD_IN = 1;
        
        /** EP Card in ack. */
        public static final int ACK_EPCARD_IN = 6;
        
        /**
         * Reader API defined outgoing op-codes.
         */
        /** Charge command. */
        public static final int CMD_CHARGE = 2;
        
        /** Charge ack. */
        public static final int ACK_CHARGE = 3;
        
        /** Session finish. */
        public static final int CMD_FINISH = 10;
        
        
        /** Constructor for incoming packets. */
        public XtcUdpPacket() {
        }
        
        
        /** Constructor for outgoing packets. */
        public XtcUdpPacket(String cid, int op_code) {
            opcode = op_code; cardId = cid;
        }
        
        
        /** Returns PACKET_LEN_MAX. */
        public int getMaxPacketLen() {
            return PACKET_LEN_MAX;
        }

        
        /**
         * Decodes byte buffer into structured packet.
         * @param buff Incoming byte buffer.
         * @param off Offset in the byte buffer.
         * @param len Length of the data.
         */
        public boolean decode(byte buff[], int off, int len, UdpLogWriter log) {
            if (null == buff || buff.length < off + len || len < PACKET_LEN_MIN) {
                log.rxError("refused invalid packet (length " + len + ")");
                return false;
            }
            if (Logger.isDebug()) {
                log.debug("RX packet (length " + len + "): "
                    + Utils.byteArrayToHexString(buff, off, len));
            }
            if (2 != buff[off] || 3 != buff[off + len - 1]) {
                log.rxError("refused invalid packet (STX or ETX mismatch)");
                return false;
            }
            String[] values;
            try {
                values = Utils.split(new String(buff, off + 1
                    , len - 2, "ASCII"), ";");
            }
            catch (UnsupportedEncodingException ex) {
                log.txError("refused invalid packet (non-ASCII)", ex);
                return false;
            }
            if (3 > values.length) {
                log.rxError("refused invalid packet (missing parts)");
                return false;
            }
            short msgCrc = (short) Integer.parseInt(values[values.length - 1], 16);
            short computedCrc = Ciph.getInstance().getCrc16(buff, off + 1, len - 6);
            if (msgCrc != computedCrc) {
                log.rxError("refused invalid packet (received CRC 0x"
                    + Integer.toHexString(0xffff & msgCrc) + ", computed CRC 0x"
                    + Integer.toHexString(0xffff & computedCrc) + ")");
                return false;
            }
            try {
                opcode = Integer.parseInt(values[0]);
            }
            catch (NumberFormatException ex) {
                log.txError("refused invalid packet (invalid opcode)", ex);
                return false;
            }
            cardId = values[1];
            value = 3 < values.length ? values[2].trim() : null;
            value2 = 4 < values.length ? values[3].trim() : null;
            return true;
        }


        /**
         * Encodes structured packet into bute buffer.
         * @return Outgoing byte buffer.
         */
        public byte[] encode(UdpLogWriter log) {
            StringBuffer in = new StringBuffer(PACKET_LEN_MAX);
            if (opcode < 10) in.append('0');
            in.append(opcode).append(';');
            in.append(cardId).append(';');
            if (null != value) in.append(value).append(';');
            if (null != value2) in.append(value2).append(';');
            byte out[] = new byte [in.length() + 6];
            out[0] = 0x02;
            out[out.length - 1] = 0x03;
            for (int i = 0; i < in.length(); i++) {
                out[i + 1] = (byte) in.charAt(i);
            }
            short crc = Ciph.getInstance().getCrc16(out, 1, in.length());
            try {
                Utils.copy(Utils.shortToHexString(crc).getBytes("ASCII")
                    , out, out.length - 5);
            }
            catch (UnsupportedEncodingException ex) {}
            return out;
        }
    }
    
    
    /** Does nothing. */
    public double getInsertedCash() { return 0.0; }


    /** Does nothing. */
    public int cashOut(double amount) { return 0; }


    /** Does nothing */
    public int startCashAcceptingTransaction() {
        return 0;
    }


    /** Does nothing */
    public int confirmCashAcceptingTransaction() {
        return 0;
    }


    /** Does nothing */
    public int cancelCashAcceptingTransaction() {
        return 0;
    }

    
    /** Does nothing. */
    public boolean isSecurityLevelMet() {
        return true;
    }


    /** Simulates card dispenser disabled. */
    public boolean isCardDispenserEnabled() { return false; }


    /** Does nothing. */
    public boolean dispenseCard() { return false; }


    /** Unsupported. */
    public boolean isPossibleToCashOut(double amount) {
        return false;
    }
}
