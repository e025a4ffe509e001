/*
 * Base class for the ID card reader module; it turns a swiped or typed card into a login, logout
 * or registration action, with one static instance replaced through setInstance. It keeps the last
 * card read and an offline flag, both volatile. While offline, a card is only stored for later
 * pickup through getLastReadCardId and starts no session. resetOfflineMode recomputes the flag
 * from login, admin mode, local session and configuration state. It runs on start, restart, a
 * relevant reconfiguration and each server state change reported to the listener that start
 * registers and stop removes.
 */
package cz.obranix.embedded.core.device;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.event.Event;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.net.serverlink.ServerLink;
import cz.obranix.embedded.core.net.serverlink.UdpSrvLink;
import cz.obranix.embedded.core.session.LoginManager;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionManager;

import java.util.Locale;

public abstract class IdcReader implements Module {
    /**
     * Milliseconds a GUI user session must already have lasted before process acts on a swipe,
     * measured with the device clock.
     */
    protected static final int MIN_SESSION_TIME = 2000;

    private ServerStateListener serverStateListener;

    protected static IdcReader instance;

    /**
     * Upper-cased card string, or null once it is taken, when the offline flag changes or when the
     * module is suspended; volatile so updates are seen without a lock.
     */
    protected volatile String lastCard;
    protected volatile boolean offlineMode;

    public static IdcReader getInstance() {
        return instance;
    }

    public static void setInstance(IdcReader impl) {
        if (null != instance)
            instance.unplug();
        instance = impl;
        instance.plug();
    }

    public void setInstance(Module inst) {
        setInstance((IdcReader) inst);
    }

    public void plug() {
    }

    public void unplug() {
    }

    public void start() {
        // Computes the offline flag before the listener is registered, so the flag is already
        // valid when the first server state change arrives.
        resetOfflineMode();
        serverStateListener = new ServerStateListener();
        ServerLink.getInstance().addServerStateListener(serverStateListener);
    }

    public void stop() {
        // Forcing online mode also clears any pending card; the listener is removed only if start
        // registered it.
        setOfflineMode(false);
        if (null != serverStateListener) {
            ServerLink.getInstance().removeServerStateListener(serverStateListener);
            serverStateListener = null;
        }
    }

    public void suspend() {
        // Drops a pending card so that a swipe from before suspension is not used afterwards.
        removeLastReadCardId();
    }

    public void resume() {
    }

    public void reconfigure(Properties last, Properties current) {

        // Compares config flag 16777216 (bit 24) in the old and new properties.
        boolean lastIdCardRequired = last.isCFSet(16777216);
        boolean currentIdCardRequired = current.isCFSet(16777216);
        // Set/reset the offline mode flag only when necessary.
        if (lastIdCardRequired != currentIdCardRequired) {
            resetOfflineMode();
        }
    }

    public void restart() {
        resetOfflineMode();
    }

    /**
     * Ignores the online argument and recomputes the offline flag from the current state.
     */
    private class ServerStateListener extends ServerLink.ServerStateListenerBase {

        public void stateChanged(boolean online) {
            resetOfflineMode();
        }
    }

    /**
     * Set the offline mode status flag.
     * @param value New value of the flag, true if ID card reader will be forced to
     * enter the offline mode.
     * @return Last card number.
     */
    public String setOfflineMode(boolean value) {
        String card;

        // With the same value nothing changes, and the pending card is returned but kept. A real
        // change returns the card and clears it, so a card stored in one mode is not left pending
        // in the other.
        if (offlineMode == value)
            return lastCard;
        offlineMode = value;
        card = lastCard;
        lastCard = null;

        Logger.info("ID Card reader set to " +
                (value? "offline": "online") + " mode.");
        return card;
    }

    /**
     * Enable or disable the offline mode when necessary.
     * Force offline mode when not logged in.
     */
    public void resetOfflineMode() {
        boolean offline;

        synchronized (Terminal.appLock) {
            // Offline only when no user is logged in, the terminal is in neither admin mode nor a
            // local session, and ID card login is required. The check and the update run under
            // Terminal.appLock, so they happen together with respect to other holders of that
            // lock.
            offline = !GuiState.isUserLoggedIn() && !Terminal.getInstance().isAdminMode()
                    && !Terminal.getInstance().isLocalSession()
                    && PropManager.getInstance().isIDCardLoginRequired();
            setOfflineMode(offline);
        }
    }

    public boolean getOfflineMode() {
        return offlineMode;
    }

    public boolean isCardReady() {
        // A card is ready when lastCard is neither null nor empty.
        return !Utils.isNullOrEmpty(lastCard);
    }

    public String getLastReadCardId() {
        return lastCard;
    }

    /**
     * Take-once read: it returns the pending card and clears it, so a second call returns null.
     */
    public String removeLastReadCardId() {
        String result;

        result = lastCard;
        lastCard = null;
        return result;
    }

    public boolean isActive() {
        // Active when config flag bit 0x80 is set; enableCardLogin sets that same bit.
        return 0 != (0x80 & PropManager.getInstance().getConfigFlags());
    }

    public abstract boolean isInitialized();

    public abstract boolean isError();

    public boolean isConnected() {
        // Reads config flag bit 0x10.
        return 0 != (0x10 & PropManager.getInstance().getConfigFlags());
    }

    public void enableCardLogin() {
        PropManager propMgr;
        Properties cfg;

        // Does nothing if bit 0x80 is already set. Otherwise it edits the stored properties under
        // PropManager.propStoreLock and writes them back, then calls reloadProperties after the
        // lock is released.
        if (0 == (0x80 & PropManager.getInstance().getConfigFlags())) {
            propMgr = PropManager.getInstance();
            synchronized(PropManager.propStoreLock) {
                cfg = propMgr.getStoredProperties();
                Logger.info("Enabling login by an ID card reader.");
                cfg.configFlags |= 0x80;
                propMgr.setProperties(cfg);
            }
            propMgr.reloadProperties();
        }
    }

    /**
     * Method used to process the id card data
     * (either issued by the id card reader or entered via the panel keyboard).
     *
     * @param idCard The id card data.
     *
     * @return The session start result.
     * true if the session has been started successfully;
     * false if the login procedure failed,
     * false when the id card reader is in offline mode
     * - in this case lastCard is filled with the card number
     * (it could be read using a subsequent call to getLastReadCardId).
     */
    public boolean process(Object idCard) {

        String card;
        Terminal terminal;
        boolean result;
        Session session;
        int event;

        // Byte arrays become hex text and other objects use toString; upper-casing with the
        // English locale keeps the result independent of the default locale. A null idCard throws
        // NullPointerException.
        card = idCard instanceof byte[]
                ? Utils.byteArrayToHexString((byte[])idCard)
                : idCard.toString();
        card = card.toUpperCase(Locale.ENGLISH);
        // Runs before any check, so even an ignored swipe wakes the device.
        Device.getInstance().wakeUp();

        terminal = Terminal.getInstance();
        // The order of the checks decides the outcome: offline storage, admin mode, local session,
        // the early-swipe guard, registration, logout, then login. Offline, the card is stored and
        // event 32 fires without a session.
        if (offlineMode) {
            lastCard = card;
            Event.getInstance().invoke(32);
            return false;
        }

        // A swipe in admin mode only leaves admin mode and fires event 33.
        if (terminal.isAdminMode()) {
            Terminal.getInstance().leaveAdminMode();
            Event.getInstance().invoke(33);
            return false;
        }

        // Ends the local session and logs in with the card, skipping every check below.
        if (terminal.isLocalSession()) {
            terminal.leaveLocalSession();
            result = LoginManager.getInstance().startGuiSession(null, null, null, card);
            Event.getInstance().invoke(33);
            return result;
        }

        if (GuiState.isUserSession()) {
            session = SessionManager.getInstance().getGui();
            long now = Device.getInstance().getSystemTime().getTime();

            // Ignores the swipe when there is no GUI session or it began under MIN_SESSION_TIME
            // ago. For example, a session started at 10000 ms and a swipe at 11500 ms gives 1500 <
            // 2000, so the swipe is ignored.
            if (null == session || now - session.getStartTime().getTime() < MIN_SESSION_TIME) {
                Logger.finer("Swiping card too early in session, ignoring request");
                return false;
            }
        }

        if (GuiState.is(GuiState.IDC_REGISTRATION)) {
            // Passes the raw idCard, not the hex string, and reports server state only if the card
            // was accepted.
            if (UdpSrvLink.getInstance().processCard(idCard))
                ServerLink.getInstance().reportState();
            Event.getInstance().invoke(32);
            return false;
        }

        // When logout is a valid next state, the swipe means logout. Event 32 always fires, and
        // bit 1 is added (giving 33) only when LoginManager allows logout and the state was set.
        if (GuiState.isValidTransition(GuiState.LOGOUT_REQUESTED)) {
            event = 32;
            if (LoginManager.getInstance().isLogoutAllowed()) {

                GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
                event |= 1;
            }
            Event.getInstance().invoke(event);
            return false;
        }

        // Reached only when no case above applied; with card login inactive the card is ignored
        // and no event fires.
        if (!PropManager.getInstance().isIDCardLoginActive()) {
            Logger.finer("ID Card login not active, ignoring the card event.");
            return false;
        }
        result = LoginManager.getInstance().startGuiSession(null, null, null, card);
        Event.getInstance().invoke(33);
        return result;
    }

    public Language.Msg getStatusLine() {
        Language.Msg result = new Language.Msg();

        // An inactive reader gives an empty message. An error (level 3) takes precedence over
        // not-initialized (level 1), and a healthy initialized reader also gives an empty message.
        if (!isActive())
            return result;
        if (isError()) {
            result.level = 3;
            result.text = Language.SL_READER_ERROR;
        }
        else if (!isInitialized()) {
            result.level = 1;
            result.text = Language.SL_READER_INIT;
        }
        return result;
    }
}
