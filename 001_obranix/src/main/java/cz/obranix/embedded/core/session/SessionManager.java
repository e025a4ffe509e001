package cz.obranix.embedded.core.session;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.device.MfpState;
import cz.obranix.embedded.core.device.PaymentTerminal;
import cz.obranix.embedded.core.event.Subject;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.net.serverlink.ServerApi;
import cz.obranix.embedded.core.net.serverlink.ServerJobManager;
import cz.obranix.embedded.core.net.serverlink.ServerLink;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session management layer module. To use a different implementation (eg. for a specific MFP model),
 * subclass this class, override the desired method(s) and use an instance of
 * the subclass instead.
 *
 * Don't forget to use the {@link SessionManager#setInstance(SessionManager)} method to replace the original class in
 * the application context.
 */
public class SessionManager implements Module {
    /**
     * Maximum allowed duration of a session load in milliseconds.
     */
    public final static int LOAD_TIMEOUT = 60 * 1000;

    /**
     * The module instance that is in context at the moment.
     * If you want to customize module implementation for a specific purpose, follow the recommendations
     * in the {@link SessionManager} to make your customized version of the module operational.
     */
    protected static SessionManager instance;

    /**
     * Returns instance of the module that is in context at the
     * moment, or null if not defined.
     * @return Module instance or null.
     */
    public static SessionManager getInstance() {
        synchronized (Terminal.appLock) {
            return instance;
        }
    }

    /**
     * Set instance of the module singleton to the argument specified value.
     * @param impl Module implementation class instance to use.
     */
    public static void setInstance(SessionManager impl) {
        // impl must not be null. The old instance is unplugged before the new one is plugged, so
        // only one instance is plugged at a time.
        if (null != instance) instance.unplug();
        instance = impl;
        instance.plug();
    }

    /**
     * Module entry point. The argument must be a SessionManager, otherwise the cast throws
     * ClassCastException.
     */
    public void setInstance(Module inst) {
        setInstance((SessionManager)inst);
    }

    public void plug() {}

    public void unplug() {}
    
    /**
     * A listener that gets notifications about the system becoming online
     * or offline.
     */
    private class ServerStateListener extends ServerLink.ServerStateListenerBase {
        /**
         * A callback to be called when the server link goes offline.
         */
        private void serverOfflineCallback() {
            // The identity checks give a session that fills several roles its callback only once,
            // in the order print, scan, gui.
            if (null != print) print.offlineCallback();
            if (null != scan && scan != print) scan.offlineCallback();
            if (null != gui && gui != print && gui != scan) gui.offlineCallback();
            // After the going-offline events were delivered to the sessions,
            // try remove the sessions that satisfy release criteria.
            // After this, any remaining session is to be kept
            // due to some active output device or other subsystem.
            releaseIdleSubsystems();
        }

        /**
         * A callback to be called when the server link goes online.
         */
        private void serverOnlineCallback() {
            if (null != print) print.onlineCallback();
            if (null != scan && scan != print) scan.onlineCallback();
            if (null != gui && gui != print  && gui != scan) gui.onlineCallback();
        }

        /**
         * The method required by the ServerStateListenerBase interface due to inheritance.
         * @param online Go online if true or offline otherwise.
         */
        public void stateChanged(boolean online) {
            if (online) {
                serverOnlineCallback();
            }
            else {
                serverOfflineCallback();
            }
        }
    }

    private class SessionSubject extends Subject {
        private final static int SESSION_STARTED = 0x01;
        private final static int SUBSYSTEM_ASSIGNED = 0x02;
        private final static int SESSION_RELEASED = 0x04;
        private final static int SESSION_ENDED = 0x08;

        private Session print, scan;
        private int evtType;

        /**
         * synchronized so that another caller cannot replace print, scan and evtType while
         * invokeEvent() runs.
         */
        public synchronized void invokeEvent(Session print, Session scan, int evtType) {
            this.print = print;
            this.scan = scan;
            this.evtType = evtType;
            invokeEvent();
        }

        protected int invoke(Object listener) {
            SessionListenerBase target = (SessionListenerBase)listener;

            // The bits may be combined. They are delivered in this fixed order: started, assigned,
            // released, ended.
            if (0 != (SESSION_STARTED & evtType)) {
                target.sessionStarted(print, scan);
            }
            if (0 != (SUBSYSTEM_ASSIGNED & evtType)) {
                target.subsystemAssigned(print, scan);
            }
            if (0 != (SESSION_RELEASED & evtType)) {
                target.sessionReleased(print, scan);
            }
            if (0 != (SESSION_ENDED & evtType)) {
                target.sessionEnded(print, scan);
            }
            return 0;
        }

    }

    /**
     * A base class for session listeners. It provides a do-nothing implementation,
     * so that derived classes can override only the desired methods.
     */
    public abstract static class SessionListenerBase {
        /**
         * A callback to be called when a session gets started.
         */
        public void sessionStarted(Session print, Session scan) {}

        /**
         * A callback to be called when a subsystem (printer or scanner) gets assigned to the session.
         */
        public void subsystemAssigned(Session print, Session scan) {}

        /**
         * A callback to be called when a session that still holds a subsystem
         * gets released after it has been ended or aborted.
         */
        public void sessionReleased(Session print, Session scan) {}

        /**
         * A callback to be called when a finished session gets removed
         * from its idle subsystem.
         */
        public void sessionEnded(Session print, Session scan) {}
    }
    
    /**
     * A listener that gets notifications about the MFP sub-system
     * leaving or entering the idle states.
     */
    private class MfpStateListener extends MfpState.MfpStateListenerBase {
        /**
         * A method required by the MfpStateListenerBase interface due to inheritance
         * that is called when a change in hardware print or scan state was recognized.
         * @param printerIdle The print subsystem flag reported by the MfpState.
         * @param scannerIdle The scan subsystem flag reported by the MfpState.
         * @return An event bitmask calculated by the releaseIdleSubsystems() method.
         */
        public int stateChanged(boolean printerIdle, boolean scannerIdle) {
            // Both the flag passed with the notification and the current MfpState must report the
            // printer idle. Only a direct print session is released at this point; a GUI-bound
            // session only gets the idle callback.
            if(printerIdle && MfpState.getInstance().isPrintIdle() && null != print) {
                if (print.isDirectPrint()) {
                    print.release();
                    print.releasedCallback();
                    sessionSubject.invokeEvent(print, null, SessionSubject.SESSION_RELEASED);
                }
                print.subsystemIdleCallback();
            }
            // A session holding both subsystems is handled only by the print branch, so an idle
            // scanner alone gives it no idle callback.
            if(scannerIdle && MfpState.getInstance().isScanIdle() && null != scan && print != scan) {
                scan.subsystemIdleCallback();
            }
            return releaseIdleSubsystems();
        }
    }

    /**
     * Session subsystem GUI state-change listener.
     */
    private class GuiStateListener extends GuiState.GuiStateListenerBase {
        /**
         * React to state change signalled by the GuiState singleton.
         * @param src Source state number.
         * @param dst Destination state number.
         */
        public void stateChanged(int src, int dst) {
            // If a scan was clicked, assign the scanner to the GUI session.
            if (100 == dst) {
                // The result is ignored because a failed assignment has already aborted the login.
                assignScanner();
            }

            // If a user logged in (not just session started), wake up the device
            if (!GuiState.isUserLoggedIn(src) && GuiState.isUserLoggedIn(dst)) {
                // Runs only on the transition into a logged-in state, not on moves between
                // logged-in states.
                Device.getInstance().wakeUp();
            }

            // If state has been changed from a logged in state to anything that
            // is not logged in user state, release a GUI session that may be
            // running.
            if (GuiState.isUserLoggedIn(src) && !GuiState.isUserLoggedIn(dst)) {
                // The session is released even when it still holds a subsystem. Its print or scan
                // role then stays until releaseIdleSubsystems ends it, and SESSION_RELEASED is
                // reported only in that case.
                if (null != gui) {
                    gui.release();
                    gui.releasedCallback();
                    Session prn = (gui == print) ? gui : null;
                    Session scn = (gui == scan) ? gui : null;
                    // If either the printing or scanning session still runs,
                    // report the event about that.
                    if (null != prn || null != scn) {
                        sessionSubject.invokeEvent(prn, scn,SessionSubject.SESSION_RELEASED);
                    }
                    // Clearing gui stops getBy* and getGuiSessionId from returning this session,
                    // even while it still holds a subsystem.
                    gui = null;
                }
                // After the GUI session is released
                // give chance to the hardware session to end if nothing is being printed or scanned
                releaseIdleSubsystems();
                // Session data should be cleared as well
                ServerJobManager.getInstance().clear();
                ProjectList.clear();
                serverJobsUpdatePending = false;
                permissionsUpdatePending = false;
                creditUpdatePending = false;
                roamingUpdatePending = false;
            }
        }
    }

    private ServerStateListener serverStateListener;
    private MfpStateListener mfpStateListener;
    private GuiStateListener guiStateListener;
    
    /**
     * The subject delivering the session events to the session listeners.
     */
    private final SessionSubject sessionSubject = new SessionSubject();

    /*
     * The session data members.
     */
    private volatile Session gui;
    /**
     * The same Session object may fill two or all three of the gui, print and scan roles at once,
     * so roles are compared with == throughout. The fields are volatile because getGui, getPrint
     * and getScan read them without taking Terminal.appLock.
     */
    private volatile Session print;
    private volatile Session scan;

    /**
     * A flag signaling if update of the local jobs is request
     * in the session.
     */
    private boolean localJobsUpdatePending;
    /**
     * A flag signaling if update of the server jobs is request
     * in the session.
     */
    private boolean serverJobsUpdatePending;
    /**
     * A flag signaling if update of the session permissions data is request
     * in the session.
     */
    private boolean permissionsUpdatePending;
    /**
     * A flag signaling if update of the session credit data is request
     * in the session.
     */
    private boolean creditUpdatePending;
    /**
     * A flag signaling if update of the session job roaming data is request
     * in the session.
     */
    private boolean roamingUpdatePending;
    /**
     * A flag signaling if update of the remote jobs on other terminals is
     * request in the session.
     */
    private boolean remoteJobsUpdatePending;
    /**
     * A flag signaling if update of the session menu data structure(s) is request
     * in the session.
     */
    private boolean menuUpdatePending;

    /**
     * Register the MFP, server and GUI state listeners.
     */
    public void start() {
        // Each call registers new listeners and keeps only the latest references, so start is
        // meant to be paired with stop.
        mfpStateListener = new MfpStateListener();
        MfpState.getInstance().addListener(mfpStateListener);
        serverStateListener = new ServerStateListener();
        ServerLink.getInstance().addServerStateListener(serverStateListener);
        guiStateListener = new GuiStateListener();
        GuiState.addListener(guiStateListener);
    }
    
    /**
     * Unregister the state listeners.
     */
    public void stop() {
        // Null fields are skipped, so stop may run before start or more than once.
        if (null != mfpStateListener) {
            MfpState.getInstance().removeListener(mfpStateListener);
            mfpStateListener = null;
        }
        if (null != serverStateListener) {
            ServerLink.getInstance().removeServerStateListener(serverStateListener);
            serverStateListener = null;
        }
        if (null != guiStateListener) {
            GuiState.removeListener(guiStateListener);
            guiStateListener = null;
        }
    }
    
    /**
     * Suspend the module. Does nothing.
     */
    public void suspend() {}
    
    /**
     * Resume the module. Does nothing.
     */
    public void resume() {}

    /**
     * Reconfigure the module according to the updated properties values. Does nothing.
     * @param last The old property values.
     * @param current The property values valid from now.
     */
    public void reconfigure(Properties last, Properties current) {}

    /**
     * Restart the module. Does nothing.
     */
    public void restart() {}
    
    /**
     * @return The current GUI session, if some user is logged in, null otherwise.
     */
    public Session getGui() {
        return gui;
    }

    /**
     * @return The current print session, if a scan or print was started, null otherwise.
     */
    public Session getPrint() {
        return print;
    }

    /**
     * @return The current scan session, if a scan or print was started, null otherwise.
     */
    public Session getScan() {
        return scan;
    }

    /**
     * @return The ID of the current session if some user is logged in, 0 otherwise.
     */
    public int getGuiSessionId() {
        synchronized (Terminal.appLock) {
            return isGuiStarted() ? gui.getSessionId() : 0;
        }
    }

    /**
     * Check if the particular session argument is currently running.
     * @return True if the session is running, false otherwise.
     */
    private boolean isStarted(Session session) {
        synchronized (Terminal.appLock) {
            return (null != session && session.isStarted());
        }
    }

    /**
     * Check if the GUI session is currently running.
     * @return True if the session is running, false otherwise.
     */
    public boolean isGuiStarted() {
        return isStarted(gui);
    }

    /**
     * Check if the printer subsystem session is currently running.
     * @return True if the session is running, false otherwise.
     */
    public boolean isPrintStarted() {
        return isStarted(print);
    }

    /**
     * Check if the scanner subsystem session is currently running.
     * @return True if the session is running, false otherwise.
     */
    public boolean isScanStarted() {
        return isStarted(scan);
    }

    /**
     * @return True if a print session is not present or finished (ended or aborted).
     */
    private boolean isPrintFinished() {
        synchronized (Terminal.appLock) {
            return null == print || print.isFinished();
        }
    }

    /**
     * @return True if a scan session is not present or finished (ended or aborted).
     */
    private boolean isScanFinished() {
        synchronized (Terminal.appLock) {
            return null == scan || scan.isFinished();
        }
    }

    /**
     * @return True if neither printing nor scanning is in progress.
     */
    public boolean isIdle() {
        // Each check takes the lock on its own. Unless the caller already holds Terminal.appLock
        // (Java monitors are reentrant), print or scan may change between the two checks.
        return isPrintFinished() && isScanFinished();
    }

    /**
     * @return The session matching the specified job type.
     */
    public Session getByJobType(int jobType) {
        synchronized (Terminal.appLock) {
            // A job type not listed returns null. Both groups may return the same session when it
            // holds both subsystems.
            switch (jobType) {
                case 10:
                case 20:
                case 60:
                    return print;
                case 30:
                case 40:
                    return scan;
            }
            return null;
        }
    }
    
    /**
     * @return The session matching the specified session ID.
     */
    public Session getBySessionId(int id) {
        synchronized (Terminal.appLock) {
            // Checked in the order gui, print, scan, and the first match wins.
            if (null != gui && id == gui.getSessionId()) {
                return gui;
            }
            if (null != print && id == print.getSessionId()) {
                return print;
            }
            if (null != scan && id == scan.getSessionId()) {
                return scan;
            }
            return null;
        }
    }
    
    /**
     * @return The session matching the specified user ID.
     */
    public Session getByUserId(int userId) {
        synchronized (Terminal.appLock) {
            if (null != gui && userId == gui.getUserId()) {
                // The GUI session always wins. The warning is logged only when a different session
                // object of the same user holds the printer or scanner.
                boolean result = (null != print && userId == print.getUserId() && !print.equals(gui)) ||
                        (null != scan && userId == scan.getUserId() && !scan.equals(gui));
                if (result) {
                    Logger.warning("Independent print/scan/GUI sessions started for the same user, choosing the GUI session.");
                }
                return gui;
            }
            if (null != print && userId == print.getUserId()) {
                return print;
            }
            if (null != scan && userId == scan.getUserId()) {
                return scan;
            }
            return null;
        }
    }
    
    /**
     * @return The session matching the specified login name.
     */
    public Session getByLoginName(String loginName) {
        // A null login returns null without taking the lock.
        if (loginName == null) return null;
        
        synchronized (Terminal.appLock) {
            if (null != gui && loginName.equals(gui.getLogin())) {
                boolean result = (null != print && loginName.equals(print.getLogin()) && !print.equals(gui)) ||
                        (null != scan && loginName.equals(scan.getLogin()) && !scan.equals(gui));
                if (result) {
                    Logger.warning("Independent print/scan/GUI sessions started for the same user, choosing the GUI session.");
                }
                return gui;
            }
            if (null != print && loginName.equals(print.getLogin())) {
                return print;
            }
            if (null != scan && loginName.equals(scan.getLogin())) {
                return scan;
            }
            return null;
        }
    }

    /**
     * Finish the print and scan sessions that don't belong to the GUI, once their subsystem is idle
     * and the session is an offline one or the server is not connected.
     */
    private void finishOfflineSessions() {
        // The print session is finished only when all of these hold: it is not the GUI session,
        // the printer is idle, and it is an offline session or the server link is down. A session
        // that also holds the scanner additionally needs the scanner idle. For example, a shared
        // background session with the printer idle but a scan running is left alone.
        boolean finished = print != null && gui != print && MfpState.getInstance().isPrintIdle()
                && (print.isOfflineSession() || !ServerLink.getInstance().isConnected())
                && (print != scan || MfpState.getInstance().isScanIdle());
        if (finished) {
            finishPrint();
        }
        // finishPrint above only marks the session finished and does not clear print, so the print
        // != scan test still sees a shared session here.
        finished = scan != null && gui != scan && MfpState.getInstance().isScanIdle()
                && (scan.isOfflineSession() || !ServerLink.getInstance().isConnected())
                && (print != scan || MfpState.getInstance().isPrintIdle());
        if (finished) {
            finishScan();
        }
    }
    
    /**
     * Check engagement of the print and scan subsystems. If the subsystem is idle, but
     * the session still runs, release the subsystem assigned to the session.
     * @return The base event bit-mask describing the events that have happened as the
     * result of the release, or 0 if no action was taken.
     */
    public int releaseIdleSubsystems() {
        synchronized (Terminal.appLock) {
            // Finish the background sessions that are offline or lost the server connection
            // while their subsystem is idle.
            finishOfflineSessions();
            Session prn = null;
            Session scn = null;
            // If the printer is not engaged and a print session is running,
            // release the session.
            if (null != print && print.isFinished() && isPrinterIdle()) {
                Logger.info("Releasing printer from user '" + print.getLogin() + "'.");
                // A session shared with the scanner gets its callback
                // when the scanner is released.
                if (print != scan) {
                    // Invoke the observer as the last thing before the session is
                    // made unavailable for listeners.
                    if (Logger.isDebug()) {
                        Logger.debug("Invoking '" + print.getLogin() + "' session observer 'finished' method.");
                    }
                    print.finishedCallback();
                }
                prn = print;
                print = null;
            }
            // If the scanner is not engaged and a scan session is running,
            // release the session.
            if (null != scan && scan.isFinished() && isScannerIdle()) {
                Logger.info("Releasing scanner from user '" + scan.getLogin() + "'.");
                // A session still holding the printer
                // is not reported as finished yet.
                if (print != scan) {
                    // Invoke the observer as the last thing before the session is
                    // made unavailable for listeners.
                    if (Logger.isDebug()) {
                        Logger.debug("Invoking '" + scan.getLogin() + "' session observer 'finished' method.");
                    }
                    scan.finishedCallback();
                }
                scn = scan;
                scan = null;
            }
            // Report the sessions that have been released from their subsystems.
            if (null != prn || null != scn) {
                // One event carries both released sessions, which may be the same object.
                sessionSubject.invokeEvent(prn, scn, SessionSubject.SESSION_ENDED);
            }
            // If no print session remains while the GUI session still considers
            // the printer busy, have its permissions updated.
            if (null == print && null != gui && gui.isPrinterBusy()) {
                if (Logger.isDebug()) {
                    Logger.debug("Multisession probably ended.");
                }
                markGuiSessionForUpdate(false, false, false, true, false, false, false);
                return 2;
            }
            // We have no event.
            return 0;
        }
    }

    /**
     * Report a warning to the server if the session being finished is the GUI session
     * of a user that is still logged in.
     * @param session The session being finished.
     */
    private void checkGuiSessionFinish(Session session) {
        // Only a warning is sent; the finish proceeds regardless.
        if (null != gui && gui.equals(session)) {
            Logger.serverMsg("Session ID " + gui.getSessionId() +
                    " is being finished while the user '" + gui.getLogin() + "'" +
                    "is still logged in.", 60);
        }
    }

    /**
     * Finish the specified user session.
     * @param loginName The specified session login name.
     */
    public void finish(String loginName) {
        synchronized (Terminal.appLock) {
            // A null or empty login finishes every session, as finish(0) does.
            if (Utils.isNullOrEmpty(loginName)) {
                finish(0);
                return;
            }
            // A session holding both subsystems matches both checks; scan is finished first.
            if (null != scan && loginName.equals(scan.getLogin())) {
                finishScan();
            }
            if (null != print && loginName.equals(print.getLogin())) {                
                finishPrint();
            }
        }
    }

    /**
     * Finish the session with the specified id.
     * @param id The id of the session to finish. To finish all sessions, pass 0.
     */
    public void finish(int id) {
        synchronized (Terminal.appLock) {
            // If a scan or copy/print session is running, mark it as pending release
            // and let it end by itself.
            if (null != scan && (0 == id || id == scan.getSessionId())) {
                finishScan();
            }
            if (null != print && (0 == id || id == print.getSessionId())) {
                finishPrint();
            }
        }
    }
    
    /**
     * Finish the current scan session.
     */
    public void finishScan() {
        synchronized (Terminal.appLock) {
            // If a scan session is running, mark it as pending release
            // and let it end in a proper way
            if (null == scan || scan.isFinished()) return;
            checkGuiSessionFinish(scan);
            Logger.finer("Scanner release pending.");
            scan.finish();
        }
    }
    
    /**
     * Finish the current print session.
     */
    public void finishPrint() {
        synchronized (Terminal.appLock) {
            // If a print session is running, mark it as pending release
            // and let it end in a proper way
            if (null == print || print.isFinished()) return;
            checkGuiSessionFinish(print);
            Logger.finer("Printer release pending.");
            print.finish();
        }
    }
    
    /**
     * @return True if the printer subsystem (hw+sw) is idle.
     */
    protected boolean isPrinterIdle() {
        return MfpState.getInstance().isPrintIdle();
    }

    /**
     * @return True if the scanner subsystem (hw+sw) is idle.
     */
    protected boolean isScannerIdle() {
        return MfpState.getInstance().isScanIdle();
    }

    /**
     * Mark the GUI session for update of various data objects associated with
     * the session.
     * @param remJobs A flag requesting update of remotely assigned jobs.
     * @param lclJobs A flag requesting update of local jobs.
     * @param srvJobs A flag requesting update of set of server jobs.
     * @param permissions A flag requesting update of session permission data.
     * @param credit A flag requesting update of session credit data.
     * @param roaming A flag requesting update of session job roaming data.
     * @param menu A flag requesting update of session menu data.
     */
    public void markGuiSessionForUpdate(boolean remJobs, boolean lclJobs, boolean srvJobs,
            boolean permissions, boolean credit, boolean roaming, boolean menu) {
        synchronized (Terminal.appLock) {
            // Without a GUI session the request is dropped, not kept for a later session.
            if (null == gui) {
                return;
            }
            // Set the data update flags that may or may not have been set already
            // by the caller. Operator |= is used to make sure that no
            // flag that was set to true before and should stay like that will be cleared.
            remoteJobsUpdatePending |= remJobs;
            localJobsUpdatePending |= lclJobs;
            serverJobsUpdatePending |= srvJobs;
            permissionsUpdatePending |= permissions;
            creditUpdatePending |= credit;
            roamingUpdatePending |= roaming;
            menuUpdatePending |= menu;

            if (Logger.isFiner()) {
                Logger.finer("Session info marked for update (" +
                        (remoteJobsUpdatePending ? "RJ." : ".") +
                        (localJobsUpdatePending ? "LJ." : ".") +
                        (serverJobsUpdatePending ? "SJ." : ".") +
                        (permissionsUpdatePending ? "PM." : ".") +
                        (creditUpdatePending ? "CR." : ".") +
                        (roamingUpdatePending ? "RO." : ".") +
                        (menuUpdatePending ? "MN." : ".") +
                        ").");
            }
        }
    }

    /**
     * Universal session information update, that marks all possible data containers for
     * update when calling the updateGuiSession() method.
     */
    public void markGuiSessionForUpdate() {
        markGuiSessionForUpdate(true, true, true, true, true, true, true);
    }

    /**
     * Update any local session and global server data relevant to the GUI session, that
     * have been marked for update by playing with the update flags.
     * @return A bit mask signalling any special events worth reporting
     * to the GUI, 0 if none.
     * @throws Exception Thrown by the session info load or by any of the session data containers.
     */
    public int updateGuiSession() throws Exception {
        int event = 0;
        JSONObject src;
        boolean jobs, permissions, credit, roaming, menu;

        // Lock in the object state that will be inconsistent after a potential
        // network load request that will cause the object lock to be reacquired
        // and released in the meantime.
        synchronized (Terminal.appLock) {
            if (null == gui) {
                if (Logger.isDebug()) {
                    Logger.debug("GUI session not loaded, ignoring the update request .");
                }
                return 0;
            }
            // Remote and local job stats are computed on the device and are not part of the server
            // query.
            if (remoteJobsUpdatePending) {
                remoteJobsUpdatePending = false;
                if (Logger.isDebug()) {
                    Logger.debug("Session info updating the remote jobs stats.");
                }
                event = gui.updateRemoteJobsStats();
            }
            if (localJobsUpdatePending) {
                localJobsUpdatePending = false;
                if (Logger.isDebug()) {
                    Logger.debug("Session info updating the local jobs stats.");
                }
                event |= gui.updateLocalJobsStats();
            }

            // When the server is not connected and the print session is finished,
            // the GUI session is not printing anymore.
            if (!ServerLink.getInstance().isConnected() && isPrintFinished() && gui.isPrinterBusy()) {
                gui.setPrinterBusy(false);
                event |= 2;
                permissionsUpdatePending = true;
            }

            // Cache the flags to use them outside the object lock.
            jobs = serverJobsUpdatePending;
            permissions = permissionsUpdatePending;
            credit = creditUpdatePending;
            roaming = roamingUpdatePending;
            menu = menuUpdatePending;

            // When no server data is pending, the call returns without a network request.
            if (!(jobs || permissions || credit || roaming || menu)) {
                return event;
            }
            // Clear the flags under the object lock.
            serverJobsUpdatePending = false;
            permissionsUpdatePending = false;
            creditUpdatePending = false;
            roamingUpdatePending = false;
            menuUpdatePending = false;
        }

        // Load the session info from the server outside the object lock.
        src = ServerApi.getInstance().getSessionInfo(jobs, permissions, credit, roaming, menu);

        // Update the objects having stale data under the object lock.
        synchronized (Terminal.appLock) {
            // The user may have logged out during the server query. The loaded data is then
            // discarded and 0 is returned.
            if (null == gui) {
                if (Logger.isDebug()) {
                    Logger.debug("GUI session ended, ignoring the update request .");
                }
                return 0;
            }
            if (menu) {
                // The locale is changed only when menu data was requested. A missing
                // currencyFractionDigits defaults to 2.
                Language.getInstance().setLocale(src.optString("lang"),
                        src.optString("currencyMask"), src.optInt("currencyFractionDigits", 2));
            }
            event |= gui.updateFrom(src, jobs, permissions, credit, roaming, menu);

            // Assign the printer to the GUI session if not assigned yet.
            if (!assignPrinter()) {
                return 1;
            }
            event |= gui.updateCounters();
            return event;
        }
    }

    /**
     * @return True if printer subsystem assignment is possible.
     */
    private boolean assignPrinter() {
        // Returns true and does nothing when there is no GUI session, when the GUI session already
        // holds the printer, or when it may not print. Returns false only when another session
        // still holds the printer, and in that case the login is aborted. The global print and
        // copy counts are recorded as the session's start counts before the printer is assigned.
        if (null != gui && gui != print && gui.isPrinterAssignable()) {
            // We cannot continue if the previous print job is still running.
            if (null != print) {
                Logger.error("Last print session wasn't finished for user '" +
                        print.getLogin() + "'.");
                GuiState.abortLogin();
                return false;
            }
            Counter global = Accounting.getInstance().getGlobalCount();
            Logger.info("Assigning printer to user '" + gui.getLogin() + "'.");
            gui.startCount.print.copyFrom(global.print);
            gui.startCount.copy.copyFrom(global.copy);
            print = gui;
            print.subsystemAssignedCallback();
            sessionSubject.invokeEvent(print, null, SessionSubject.SUBSYSTEM_ASSIGNED);
            return true;
        }
        return true;
    }

    /**
     * @return True if scanner subsystem assignment is possible.
     */
    private boolean assignScanner() {
        if (null != gui && gui != scan && gui.isScannerAssignable()) {
            // We cannot continue if the previous scan job is still running.
            if (null != scan) {
                Logger.error("Last scan session wasn't finished for user '" +
                        scan.getLogin() + "'.");
                GuiState.abortLogin();
                return false;
            }
            Counter global = Accounting.getInstance().getGlobalCount();
            Logger.info("Assigning scanner to user '" + gui.getLogin() + "'.");
            gui.startCount.scan = global.scan;
            scan = gui;
            scan.subsystemAssignedCallback();
            sessionSubject.invokeEvent(null, scan, SessionSubject.SUBSYSTEM_ASSIGNED);            
            return true;
        }
        return true;
    }


    /**
     * In a subclass, override this to create a subclass of the Session
     * class.
     * @param src The JSON data source to feed the session object with.
     * @return A new instance of the Session object with the specified
     * properties of the JSON source.
     * @throws JSONException Thrown if the JSON source contained invalid data for the required
     * fields in any descendant of the session data structures.
     */
    protected Session makeSession(JSONObject src) throws JSONException {
        return new Session(src);
    }

    /**
     * In a sublcass, override this to create a subclass of the user
     * class.
     * @param src The JSON data source to feed the session object with.
     * @return A new instance of the User class with the specified
     * properties of the JSON source.
     * @throws JSONException Thrown if the JSON source contained invalid data for the required
     * fields in any descendant of the user data structures.
     */
    protected User makeUser(JSONObject src) throws JSONException {
        return new User(src);
    }
    
    /**
     * Create the offline data of the user (user, price, cards and pins) from the session info.
     *
     * In a subclass, override this to create a subclass of the offline session
     * data structure that would contain fields with the offline data of the user.
     * @param src The JSON data source to feed the offline data from.
     * @return A JSON object containing the offline data.
     * @throws JSONException Thrown if the JSON source contained invalid data for the required
     * fields in any descendant of the offline data structures.
     */
    protected JSONObject getOfflineData(JSONObject src) throws JSONException {
        // org.json removes a key put with a null value, so missing cards or pins arrays leave no
        // key in the result.
        JSONObject result = new JSONObject();

        makeUser(src).toJson(result);
        (new Price(src)).toJson(result);
        result.put("cards", src.optJSONArray("cards"));
        result.put("pins", src.optJSONArray("pins"));

        return result;
    }
    
    /**
     * Verify if the GUI session satisfies the eligibility criteria for the guest mode login:
     * <ul>
     * <li>Guest screen allowed according to the logged in user privileges.</li>
     * <li>For local credit the payment terminal security level met.</li>
     * <li>With a CV-2000 terminal attached, the credit managed by the printer.</li>
     * </ul>
     * @return True if the guest mode is allowed, false otherwise.
     * @param creditRecharged True if credit was just recharged.
     */
    public boolean checkGuestLogin(boolean creditRecharged) {
        synchronized (Terminal.appLock) {
            // Outside guest login, all checks pass.
            if (!LoginManager.getInstance().isGuestLogin()) {
                return true;
            }

            // Button checks include credit only right after a recharge or when recharge is
            // disabled.
            boolean checkCredit = creditRecharged || !gui.getCredit().isRechargeEnabled();
            // Guest screen values not listed here fail the check and abort the login.
            int screen = PropManager.getInstance().getGuestScreen();
            // The guest mode allows all GUI screens if screen equals to 2000
            boolean result = 2000 == screen ||
                             (1000 == screen && gui.isCopyButtonEnabled(checkCredit)) ||
                             (1010 == screen && gui.isScanButtonEnabled(checkCredit)) ||
                             (1020 == screen && gui.isFaxButtonEnabled(checkCredit)) ||
                             (1043 == screen && gui.isPanelBoxButtonEnabled(checkCredit)) ||
                             (1040 == screen && gui.isPanelUsbButtonEnabled(checkCredit)) ||
                             (1040 == screen && gui.isPanelUsbButtonEnabled(checkCredit));
            if (!result) {
                Logger.error("Guest user doesn't have privileges for the target action, login aborted.");
                // The abort code depends on whether the printer is still busy for this session.
                GuiState.abortLogin(gui.isPrinterBusy() ? 129 : 120);
                return false;
            }

            PaymentTerminal terminal = Device.getInstance().getPaymentTerminal();
            // Account type 3 requires a terminal that meets its security level.
            if (3 == gui.getCredit().accountType && (null == terminal || !terminal.isSecurityLevelMet())) {
                Logger.error("Local payment terminal security level is not met, guest login not allowed.");
                GuiState.abortLogin(120);
                return false;
            }
            // A type 2 terminal requires account type 3, so with it both this check and the one
            // above apply.
            if (null != terminal && terminal.getType() == 2 &&
                    3 != gui.getCredit().accountType) {
                Logger.error("CV-2000 attached and guest login credit is not managed by printer, guest login not allowed.");
                GuiState.abortLogin(120);
                return false;
            }
            return true;
        }
    }

    /**
     * Check if a the specified GUI session can be resurrected.
     * @param session A session to examine.
     * @param src The session info structure to start from.
     * @return True if the GUI session can be resurrected, else false.
     */
    private boolean canResurrectGuiSession(Session session, JSONObject src) {
        // optInt and optString return 0 and an empty string for missing keys, so source data
        // without userSessionId or loginName matches only a session with that id or login.
        if (null == session || null == src) {
            return false;
        }

        // A direct print or finished session can't be resurrected.
        if (session.isDirectPrint() || session.isFinished()) {
            return false;
        }

        String loginName = src.optString("loginName");
        int id = src.optInt("userSessionId");

        return (id == session.getSessionId() && session.getLogin().equals(loginName));
    }

    /**
     * Restart a background print or scan session of the same user as the GUI session.
     * @param session The session to start.
     * @param src The session info structure to start from.
     * @return True if the GUI session was started.
     */
    private boolean resurrectGuiSession(Session session, JSONObject src) {
        int id = src.optInt("userSessionId");
        if (id != session.getSessionId()) {
            Logger.error("Background GUI session restart failed due to inconsistent session IDs " +
                    id + " vs " + session.getSessionId() + ".");
            GuiState.abortLogin();
            return false;
        }
        String loginName = src.optString("loginName");
        if (!session.getLogin().equals(loginName)) {
            Logger.error("Background GUI session restart failed due to inconsistent session login name '" +
                    loginName + "' vs '" + session.getLogin() + "'.");
            GuiState.abortLogin();
            return false;
        }
        if (session.isDirectPrint()) {
            Logger.error("Background GUI session restart failed due to the background session being " +
                    "marked as a direct print session.");
            GuiState.abortLogin();
            return false;
        }
        Logger.info("Restarting background GUI session ID " + id + " for user '"
                + session.getLogin() + "'.");
        // The background session keeps its print or scan role and also becomes the GUI session.
        // startedCallback and the SESSION_STARTED event are not repeated.
        gui = session;
        gui.start();
        gui.updateFrom(src, true, true, true, true, true);
        // The started callback is not called again.
        gui.enteredCallback();
        gui.updateCounters();
        // The printer is not assigned here. A resurrected session that held only the scanner gets
        // the printer through assignPrinter on the next updateGuiSession.
        return checkGuestLogin(false);
    }

    /**
     * Start an user session for the specified user info.
     * @param src The session info structure to start from.
     * @param observer A GUI observer to bind to the session.
     * @return True if the GUI session was started.
     */
    public boolean startGuiSession(JSONObject src, SessionObserver observer) {
        synchronized (Terminal.appLock) {
            if (null != gui) {
                Logger.error("GUI session already started.");
                GuiState.abortLogin();
                return false;
            }
            if (null == src) {
                Logger.error("No session info object provided.");
                GuiState.abortLogin();
                return false;
            }
            // If user has not been logged in yet, try to enter the GUI logged state provided
            // that the requested state is valid for the current state.
            if (!GuiState.isUserLoggedIn()) {
                if (!GuiState.is(GuiState.AUTHENTICATING)) {
                    Logger.error("If user not already logged in, the GUI session must start from the GUI state AUTHENTICATING.");
                    GuiState.setIfValid(GuiState.LOGIN_FAILED);
                    return false;
                }
                int state = src.optInt("startGuiState");
                if (0 == state) state = Device.getInstance().hasGuiConsole()
                        ? 80 : 100;
                if (!GuiState.setIfValid(state)) {
                    Logger.error("GUI session can't be started, wrong GUI state transition "
                        + GuiState.getAsString() + " -> " + GuiState.getAsString(state) + ".");
                    GuiState.abortLogin();
                    return false;
                }
            }
            // Let's check if we have a sticky session
            if (canResurrectGuiSession(print, src)) {
                if (null != observer) print.setObserver(observer);
                return resurrectGuiSession(print, src);
            }
            if (canResurrectGuiSession(scan, src)) {
                if (null != observer) scan.setObserver(observer);
                return resurrectGuiSession(scan, src);
            }
            // Set the main locale and the MFP device locale to the format of the user.
            Language.getInstance().setLocale(src.optString("lang"),
                    src.optString("currencyMask"),
                    src.optInt("currencyFractionDigits", 2));

            Session session;
            // Make a new session for the user. The printer is assigned below,
            // the scanner in the GUI state listener at scan click time.
            try {
                session = makeSession(src);
                // A GUI session is never direct print, so MfpStateListener does not release it
                // just because the printer went idle.
                session.setDirectPrint(false);
                // In offline mode, mark the printer busy while a print session runs
                // and disable project and job roaming.
                if (ServerLink.getInstance().isOffline()) {
                    // In offline mode, the new session starts as printer-busy while an earlier
                    // print session is unfinished.
                    session.setPrinterBusy(!isPrintFinished());
                    session.user.projects = false;
                    session.user.jobRoaming = false;
                }
            }
            catch (Exception e) {
                Logger.error("Unable to create the session info data structure, session initialization failed.", e);
                GuiState.abortLogin();
                return false;
            }
            PaymentTerminal terminal = Device.getInstance().getPaymentTerminal();
            // Account type 3 needs an online payment terminal that is a local credit provider.
            // This check runs before gui is set, so a refusal leaves no session to undo.
            if (3 == session.getCredit().accountType &&
                    (null == terminal || !terminal.isOnline() || !terminal.isLocalCreditProvider())) {
                Logger.error("Local credit needed, but no payment terminal connected.");
                GuiState.abortLogin(121);
                return false;
            }
            Logger.info("Starting new GUI session ID " + session.getSessionId()
                    + " for user '" + session.getLogin() + "'.");
            // The session is stored and started before its callbacks and SESSION_STARTED, and
            // assignPrinter runs afterwards. Listeners therefore see sessionStarted before
            // subsystemAssigned.
            gui = session;
            gui.start();
            gui.setObserver(observer);
            gui.startedCallback();
            gui.enteredCallback();
            sessionSubject.invokeEvent(gui, null, SessionSubject.SESSION_STARTED);

            if (!assignPrinter()) {
                return false;
            }
            // Take a snapshot of the counters.
            gui.updateCounters();
            // Verify the guest login eligibility.
            return checkGuestLogin(false);
        }
    }

    /**
     * Start a direct print session for the specified user info. Unlike
     * regular user session, this session does not end on logout.
     * @param src The session info structure to start from.
     * @return True if the session was started, false otherwise.
     */
    public boolean startDirectPrintSession(JSONObject src) {
        synchronized (Terminal.appLock) {
            // Only one session can hold the printer. A direct print request is refused here
            // without aborting any GUI login.
            if (null != print) {
                if (Logger.isFiner()) {
                    Logger.finer("Printer subsystem already assigned to user '"
                            + print.getLogin() + "', aborting.");
                }
                return false;
            }
            Session session;
            try {
                session = makeSession(src);
                // Direct print sessions are released by MfpStateListener as soon as the printer is
                // idle, and canResurrectGuiSession never turns them into a GUI session.
                session.setDirectPrint(true);
                // A direct print session will not end immediately after the logout GUI action
                // is performed, a logout will only hide printing status from the GUI
                // until printing finishes. Thus user is allowed to print only
                session.user.printAfterLogout = true;
                session.user.admin = false;
                session.user.copy = false;
                session.user.scan = false;
                session.user.projects = false;
                session.user.jobRoaming = false;
            }
            catch (Exception e) {
                Logger.error("The session info structure can't be created.", e);
                return false;
            }
            if (!session.isPrinterAssignable()) {
                if (Logger.isFiner()) {
                    Logger.finer("The user '" + session.getLogin()
                            + "' has printing prohibited, aborting.");
                }
                return false;
            }
            Logger.info("Starting new direct print session ID " + session.getSessionId()
                    + " for user '" + session.getLogin() + "'.");
            print = session;
            print.start();
            print.startedCallback();
            print.enteredCallback();
            print.subsystemAssignedCallback();
            // The combined mask makes one delivery in which each listener gets sessionStarted
            // followed by subsystemAssigned.
            sessionSubject.invokeEvent(print, null, SessionSubject.SESSION_STARTED | SessionSubject.SUBSYSTEM_ASSIGNED);
            // Finally, initialize the counters.
            print.updateCounters();
            return true;
        }
    }

    /**
     * Add a session listener.
     * @param listener The listener to add.
     */
    public void addSessionListener(SessionListenerBase listener) {
        // Listeners must extend SessionListenerBase because events are delivered through a cast to
        // it.
        sessionSubject.add(listener);
    }

    /**
     * Remove user session listener from the list if present.
     * @param listener The listener to remove.
     */
    public void removeSessionListener(SessionListenerBase listener) {
        sessionSubject.remove(listener);
    }
}
