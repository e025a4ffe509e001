/*
 * Coordinates this terminal's link to its server. It passes the lifecycle calls (start, stop,
 * suspend, resume, reconfigure, restart) on to the UDP, TCP, HTTP, SMTP, scan, resolver and API
 * sub-links, and keeps the server facts they share. setServerInfo stores the version, base URL and
 * flags the server reports, merges the server-managed settings into the stored properties, then
 * calls goOnline, which sets the GUI to INIT and notifies the registered ServerStateListenerBase
 * listeners. setServerState applies GUI states pushed by the server, while goOffline restarts
 * every sub-link with a fresh SID before falling back to the offline GUI state. Shared state is
 * guarded by Terminal.appLock, and property updates also by PropManager.propStoreLock, which is
 * taken before appLock.
 */
package cz.obranix.embedded.core.net.serverlink;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.event.Event;
import cz.obranix.embedded.core.event.Subject;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.gui.GuiSwitchReason;
import cz.obranix.embedded.core.net.NetUtils;
import cz.obranix.embedded.core.session.SessionManager;

import java.net.InetAddress;

/**
 * A single instance is kept in the static field, and the sub-links are reached through their own
 * getInstance calls, so this class holds no references to them.
 */
public class ServerLink implements Module {
    // ServerLink state
    private int sid;

    // Server info
    private volatile String srvBaseUrl;
    private volatile int srvVersion;
    private volatile int smtpPort;
    /**
     * Certificate validity as reported by the server in ServerInfo. It is separate from
     * validSSLCertificate, a local setting that init resets to true.
     */
    private volatile boolean validCertificate;
    private volatile boolean nfrLicense;
    /**
     * True between goOnline and goOffline; reconfigure clears it directly only so that goOnline
     * can run again.
     */
    private volatile boolean online;
    /**
     * Cleared by init, so after each restart or offline transition a new online state from the
     * server is needed.
     */
    private volatile boolean connected; // Set once the server reports an online state.
    /**
     * Last state passed to setServerState, recorded even when the GUI ignores it.
     */
    private volatile int srvState;

    // Published server state
    private final ServerStateSubject serverStateSubject = new ServerStateSubject();

    // SSL certificate validation
    private boolean validSSLCertificate;

    // Implementation singleton
    protected static ServerLink instance;


    // Implementation lifecycle
    public static ServerLink getInstance() {
        return instance;
    }

    /**
     * Swapping the implementation unplugs the previous one before plugging in the new one; plug
     * and unplug do nothing in this class.
     */
    public static void setInstance(ServerLink impl) {
        if (null != instance) {
            instance.unplug();
        }
        instance = impl;
        instance.plug();
    }

    /**
     * Throws ClassCastException unless inst is a ServerLink.
     */
    public void setInstance(final Module inst) {
        setInstance((ServerLink) inst);
    }

    public void plug() {}
    public void unplug() {}

    // Protocol control
    public void start() {
        // init runs first so the sub-links start with a fresh SID and no stale server info.
        init();
        UdpSrvLink.getInstance().start();
        UdpSrvDispatcher.getInstance().start();
        TcpLink.getInstance().start();
        HttpConfig.getInstance().start();
        HttpLink.getInstance().start();
        SmtpLink.getInstance().start();
        ScanForwarder.getInstance().start();
        ServerResolver.getInstance().start();
        ServerApi.getInstance().start();
    }

    /**
     * Unlike start and doRestart, stop does not reset the server info or the SID.
     */
    public void stop() {
        UdpSrvLink.getInstance().stop();
        UdpSrvDispatcher.getInstance().stop();
        TcpLink.getInstance().stop();
        HttpConfig.getInstance().stop();
        HttpLink.getInstance().stop();
        SmtpLink.getInstance().stop();
        ScanForwarder.getInstance().stop();
        ServerResolver.getInstance().stop();
        ServerApi.getInstance().stop();
    }

    public void suspend() {
        UdpSrvLink.getInstance().suspend();
        UdpSrvDispatcher.getInstance().suspend();
        TcpLink.getInstance().suspend();
        HttpConfig.getInstance().suspend();
        HttpLink.getInstance().suspend();
        SmtpLink.getInstance().suspend();
        ScanForwarder.getInstance().suspend();
        ServerResolver.getInstance().suspend();
        ServerApi.getInstance().suspend();
    }

    public void resume() {
        UdpSrvLink.getInstance().resume();
        UdpSrvDispatcher.getInstance().resume();
        TcpLink.getInstance().resume();
        HttpConfig.getInstance().resume();
        HttpLink.getInstance().resume();
        SmtpLink.getInstance().resume();
        ScanForwarder.getInstance().resume();
        ServerResolver.getInstance().resume();
        ServerApi.getInstance().resume();
    }

    public void reconfigure(Properties last, Properties current) {
        // A new server name invalidates everything learnt from the old server. init drops it, and
        // clearing online lets goOnline pass its guard, so the GUI returns to INIT and listeners
        // hear online=true, with no offline event in between.
        if (!Utils.compare(last.serverName, current.serverName)) {
            init();
            online = false;
            goOnline();
        }
        UdpSrvLink.getInstance().reconfigure(last, current);
        UdpSrvDispatcher.getInstance().reconfigure(last, current);
        TcpLink.getInstance().reconfigure(last, current);
        HttpConfig.getInstance().reconfigure(last, current);
        HttpLink.getInstance().reconfigure(last, current);
        SmtpLink.getInstance().reconfigure(last, current);
        ScanForwarder.getInstance().reconfigure(last, current);
        ServerResolver.getInstance().reconfigure(last, current);
        ServerApi.getInstance().reconfigure(last, current);
    }

    /**
     * Restarting is routed through goOffline, which runs doRestart under appLock and then leaves
     * the online state.
     */
    public void restart() {
        goOffline();
    }

    protected void doRestart() {
        init();
        UdpSrvLink.getInstance().restart();
        UdpSrvDispatcher.getInstance().restart();
        TcpLink.getInstance().restart();
        HttpConfig.getInstance().restart();
        HttpLink.getInstance().restart();
        SmtpLink.getInstance().restart();
        ScanForwarder.getInstance().restart();
        ServerResolver.getInstance().restart();
        ServerApi.getInstance().restart();
    }

    /**
     * Setting srvVersion to 0 makes every version-based capability check below, and srvUrlSecure,
     * return false until setServerInfo runs again.
     */
    protected void init() {
        if (null != srvBaseUrl) {
            Logger.finer("Server link dropping server info.");
            srvBaseUrl = null;
        }
        srvVersion = 0;
        connected = false;
        srvState = 0;
        sid = Utils.randInt();
        validSSLCertificate = true;
        Logger.finer(new StringBuffer().append("Server link SID reset to 0x").append(Integer.toHexString(sid)).append(".").toString());
    }

    // Server link status
    public boolean isOffline() {
        return !online;
    }

    public boolean isConnected() {
        return connected;
    }

    public int getSid() {
        synchronized (Terminal.appLock) {
            return sid;
        }
    }

    public void setSid(int newSid) {
        synchronized (Terminal.appLock) {
            sid = newSid;
        }
    }

    public int getServerState() {
        return srvState;
    }

    /**
     * Applies a GUI state pushed by the server (byServer true) or chosen locally. The state is
     * recorded in srvState before any check, so getServerState reflects it even when the GUI does
     * not move. Waiters on appLock are woken when the state repeats, or when the first online
     * state marks the link connected.
     */
    public void setServerState(int state, int reason, boolean byServer) {
        synchronized (Terminal.appLock) {
            Logger.info(new StringBuffer().append("Server state: ").append(GuiState.getAsString(state)).append(" (").append(reason).append(").").toString());
            srvState = state;
            if (Terminal.getInstance().isDisabled() || !GuiState.isValidTransition(state, true)) {
                Logger.info(new StringBuffer().append("Server state ").append(GuiState.toString(state)).append(" not reachable from the current GUI state ").append(GuiState.getAsString()).append(", ignoring.").toString());
                return;
            }
            // Only these states keep the server-supplied reason.
            if (120 != state && 70 != state && 200 != state) {
                // Example: state 120 with reason 7 keeps 7, while state 40 with reason 7 becomes
                // 0, which also feeds the duplicate check below.
                reason = 0;
            }
            if (GuiState.get() == state && GuiSwitchReason.get() == reason) {
                if (Logger.isFiner()) {
                    Logger.finer(new StringBuffer().append("Server state ").append(GuiState.toString(state)).append(" already set, ignoring.").toString());
                }
                Terminal.appLock.notifyAll();
                return;
            }
            // connected flips only once per init cycle, on the first online state that comes from
            // the server; for state 40, any session is finished and idle subsystems are released.
            if (GuiState.isOnline(state) && byServer && !connected) {
                Logger.finer("Server link established connection to the server.");
                connected = true;
                if (40 == state) {
                    SessionManager.getInstance().finish(0);
                    SessionManager.getInstance().releaseIdleSubsystems();
                }
                Terminal.appLock.notifyAll();
            }
            // The API layer may take over the transition; when it returns true, the GUI state and
            // the event are left to it.
            if (ServerApi.getInstance().serverStateChangedCallback(state, reason)) {
                return;
            }
            GuiState.set(state, reason, true);
            Event.getInstance().invoke(1);
        }
    }

    public void reportState() {
        reportState(false);
    }

    public void reportState(boolean force) {
        // setServerInfo passes force true so the state is reported after new server info; the
        // no-argument form passes false.
        UdpSrvLink.getInstance().reportState(force);
    }

    // Server addresses
    private long lastError = 0;

    /**
     * Resolves the configured server name through NetUtils and returns null when the name is null,
     * empty or unresolvable. lastError holds the time of the last logged failure and is handed to
     * Logger.mayRepeat to throttle repeats; both failure cases share it.
     */
    private InetAddress resolvePrimaryServer() {
        String serverName = PropManager.getInstance().getServerName();
        if (Utils.isNullOrEmpty(serverName)) {
            if (Logger.mayRepeat(lastError, true)) {
                Logger.finer("Server link primary server name not set.");
                lastError = System.currentTimeMillis();
            }
            return null;
        }
        Logger.finer(new StringBuffer().append("Server link resolving the primary server ").append(serverName).append(".").toString());
        InetAddress result = NetUtils.getHostAddr(serverName);
        if (null == result) {
            if (Logger.mayRepeat(lastError)) {
                Logger.error(new StringBuffer().append("Server name ").append(serverName).append(" not resolved.").toString());
                lastError = System.currentTimeMillis();
            }
            return null;
        }
        return result;
    }

    /**
     * Resolves the primary name outside appLock, then re-checks the resolver, so a node chosen or
     * a resolution started in the meantime wins over the primary address. When neither exists, the
     * primary address, possibly null, is stored as the current node with the true flag and
     * returned.
     */
    public InetAddress getServerAddress() {
        ServerResolver resolver = ServerResolver.getInstance();
        InetAddress node;
        synchronized (Terminal.appLock) {
            // Fast path, got current or resolving new node's address.
            node = resolver.getCurrentNode();
            if (null != node || resolver.isResolving()) {
                return node;
            }
        }
        InetAddress addr = resolvePrimaryServer();
        synchronized (Terminal.appLock) {
            // Slow path, use the resolved primary address unless a node was set meanwhile.
            node = resolver.getCurrentNode();
            if (null != node || resolver.isResolving()) {
                return node;
            }
            resolver.setCurrentNode(addr, true);
            return addr;
        }
    }

    public boolean isPrimaryServerSet() {
        return ServerResolver.getInstance().isPrimaryServerSet();
    }

    public boolean isServerAddressSet() {
        return ServerResolver.getInstance().isCurrentNodeSet();
    }

    public boolean isSwitchingServer() {
        return ServerResolver.getInstance().isResolving();
    }

    public void switchServer(InetAddress from, int reason) {
        ServerResolver.getInstance().switchServer(from, reason);
    }

    public boolean waitServerConnected() throws InterruptedException {
        return ServerResolver.getInstance().waitServerConnected();
    }

    // Server base URL
    public String getServerUrl() {
        return srvBaseUrl;
    }

    public boolean srvUrlSecure(boolean validCertOnly) {
        return null != srvBaseUrl
               && srvBaseUrl.startsWith("https://")
               && (!validCertOnly || srvValidCertificate());
    }

    public int getSmtpPort() {
        return smtpPort;
    }

    // Server capabilities
    public int getServerVersion() {
        return srvVersion;
    }

    /**
     * Each capability check compares srvVersion, as set by setServerInfo, with a fixed threshold,
     * so all of them are false after init resets it to 0.
     */
    public boolean srvProblemReports() {
        return 67371008 <= srvVersion;
    }

    public boolean srvCreditRecharge() {
        return 67371008 <= srvVersion;
    }

    public boolean srvScanProfiles() {
        return 67371008 <= srvVersion;
    }

    public boolean srvScanV2() {
        return 84213760 <= srvVersion;
    }

    public boolean srvCountersV3() {
        return 67371008 <= srvVersion;
    }

    public boolean srvValidCertificate() {
        return validCertificate;
    }

    /**
     * True in two version ranges: from 83899392 up to but not including 83951616, and from
     * 83955200 upward. A version such as 83951616 falls in the gap and yields false.
     */
    public boolean srvJobTasksV3() {
        return 83899392 <= srvVersion && srvVersion < 83951616
               || 83955200 <= srvVersion;
    }

    public boolean srvHttpMultipart() {
        return 83956224 <= srvVersion;
    }

    public boolean srvAnyProfileAddr() {
        return 83959808 <= srvVersion;
    }

    public boolean srvHttpLogin() {
        return 83971840 <= srvVersion;
    }

    public boolean srvUserInfo() {
        return 83971840 <= srvVersion;
    }

    public boolean srvOfflineAccounting() {
        return 84213760 <= srvVersion;
    }

    public boolean srvHttpConfig() {
        return 84410368 <= srvVersion;
    }

    public boolean srvJobsV2() {
        return Integer.MAX_VALUE <= srvVersion;
    }

    public boolean srvNfrLicense() {
        return nfrLicense;
    }

    // SSL certificate validation
    public void setValidSSLCertificate(boolean validSSLCertificate) {
        // The flag stays until it is changed here or reset to true by the next init.
        Logger.debug(new StringBuffer().append("Setting SSL certifcate validation to ").append(validSSLCertificate).append(".").toString());
        this.validSSLCertificate = validSSLCertificate;
    }

    public boolean isSSLCertificateValid() {
        return validSSLCertificate;
    }

    // Server state
    private void logServerInfo(ServerInfo info) {
        // Cluster node addresses are listed only when the server reports a cluster and a primary
        // server is set; the URL is cut to 255 characters.
        StringBuffer sb = new StringBuffer();
        sb.append("Received new server info: server version ").append(Utils.versionToString(info.version))
          .append(", config flags 0x").append(Integer.toHexString(info.configFlags))
          .append(", API URL ").append(Utils.truncate(info.url, 255));
        if (info.serverCluster && isPrimaryServerSet()) {
            sb.append(", cluster nodes").append(" ").append(Utils.ipv4ToString(info.clusterServer0))
              .append(" (primary)").append(" - ").append(Utils.ipv4ToString(info.clusterServer1))
              .append(" - ").append(Utils.ipv4ToString(info.clusterServer2))
              .append(" - ").append(Utils.ipv4ToString(info.clusterServer3))
              .append(" - ").append(Utils.ipv4ToString(info.clusterServer4));
        }
        sb.append(".");
        Logger.info(sb.toString());
    }

    /**
     * Runs while setServerInfo holds propStoreLock, and takes appLock inside it. Without a
     * reported cluster or a set primary, the stored cluster addresses are copied into info so they
     * never count as a change; otherwise node 0 is replaced by the address this terminal currently
     * uses, when the two differ.
     */
    private void normalizeServerInfo(ServerInfo info, Properties cfg) {
        info.normalize(cfg);
        synchronized (Terminal.appLock) {
            if (!info.serverCluster || !isPrimaryServerSet()) {
                info.clusterServer0 = cfg.getServerClusterAddr(0);
                info.clusterServer1 = cfg.getServerClusterAddr(1);
                info.clusterServer2 = cfg.getServerClusterAddr(2);
                info.clusterServer3 = cfg.getServerClusterAddr(3);
                info.clusterServer4 = cfg.getServerClusterAddr(4);
                return;
            }
            // getServerAddress may resolve the server name here while appLock is held; re-entering
            // appLock is allowed because Java monitors are reentrant.
            InetAddress addr = getServerAddress();
            if (null == addr || Utils.compare(addr, info.clusterServer0)) {
                return;
            }
            Logger.finer(new StringBuffer().append("Setting the server cluster primary node IP ").append(Utils.ipv4ToString(info.clusterServer0)).append(" to ").append(addr.getHostAddress()).append(".").toString());
            info.clusterServer0 = addr.getAddress();
        }
    }

    /**
     * Handles server info in three phases: store the server facts under appLock, update the stored
     * properties under propStoreLock, then reload the properties and go online. Info below the
     * minimum version only sets the BUSY GUI state with reason 85 and leaves every stored fact
     * untouched.
     */
    public void setServerInfo(ServerInfo info) {
        logServerInfo(info);
        if (info.version < 83886080) {
            Logger.severe(new StringBuffer().append("Minimum supported server version: ").append(Utils.versionToString(83886080)).toString());
            GuiState.set(GuiState.BUSY, 85, false);
            Event.getInstance().invoke(1);
            return;
        }
        synchronized (Terminal.appLock) {
            // Set fetched information
            srvVersion = info.version;
            srvBaseUrl = Utils.trim(info.url);
            // A port of 0 or less falls back to 25; for example, 587 is kept and 0 becomes 25.
            smtpPort = 0 < info.smtpPort ? info.smtpPort : 25;
            validCertificate = info.validCertificate;
            nfrLicense = info.nfrLicense;
        }
        // Update configuration if needed
        PropManager propMgr = PropManager.getInstance();
        boolean changed;
        // We need a lock to compute various new and old configuration values which must be consistent.
        synchronized (PropManager.propStoreLock) {
            // Fetch the stored properties.
            Properties cfg = propMgr.getStoredProperties();
            // Fill in missing data.
            normalizeServerInfo(info, cfg);
            // Check whether the server configuration differs from the stored one.
            changed = !Utils.compare(cfg.guiLangId, info.guiLangId)
                      || cfg.guiIdleTimeout != info.guiIdleTimeout
                      || (cfg.configFlags & 0x16000000) != info.configFlags
                      || cfg.userStoreTimeout != info.userStoreTimeout
                      || cfg.readyJobStoreTimeout != info.readyJobStoreTimeout
                      || cfg.printedJobStoreTimeout != info.printedJobStoreTimeout
                      || cfg.doubleClickMap != info.doubleClickMap
                      || cfg.jobsArchResolution != info.jobsArchResolution
                      || cfg.jobsArchRange != info.jobsArchRange
                      || cfg.jobsArchFormat != info.jobsArchFormat
                      || cfg.jobFilterColorOnBw != info.jobFilterColorOnBw
                      || cfg.jobFilterBigOnSmall != info.jobFilterBigOnSmall
                      || cfg.localFollowMe != info.localFollowMe
                      || cfg.serverCluster != info.serverCluster
                      || cfg.printAllAfterLogin != info.printAllAfterLogin
                      || !Utils.compare(cfg.getServerClusterAddress(0), info.clusterServer0)
                      || !Utils.compare(cfg.getServerClusterAddress(1), info.clusterServer1)
                      || !Utils.compare(cfg.getServerClusterAddress(2), info.clusterServer2)
                      || !Utils.compare(cfg.getServerClusterAddress(3), info.clusterServer3)
                      || !Utils.compare(cfg.getServerClusterAddress(4), info.clusterServer4);
            // Every field compared above is copied here, so a new server-managed field must be
            // added to both lists to be detected and persisted.
            if (changed) {
                Logger.info("Received new configuration from the server.");
                // Set current configuration of fetched values.
                cfg.guiLangId = info.guiLangId;
                cfg.guiIdleTimeout = info.guiIdleTimeout;
                // Keep the flag bits the server does not manage.
                cfg.configFlags = (cfg.configFlags & 0xe9ffffff) | info.configFlags;
                cfg.userStoreTimeout =  info.userStoreTimeout;
                cfg.readyJobStoreTimeout =  info.readyJobStoreTimeout;
                cfg.printedJobStoreTimeout =  info.printedJobStoreTimeout;
                cfg.doubleClickMap = info.doubleClickMap;
                cfg.jobsArchResolution = info.jobsArchResolution;
                cfg.jobsArchRange = info.jobsArchRange;
                cfg.jobsArchFormat = info.jobsArchFormat;
                cfg.jobFilterColorOnBw = info.jobFilterColorOnBw;
                cfg.jobFilterBigOnSmall = info.jobFilterBigOnSmall;
                cfg.localFollowMe = info.localFollowMe;
                cfg.serverCluster = info.serverCluster;
                cfg.printAllAfterLogin = info.printAllAfterLogin;
                cfg.setServerClusterAddresses(new byte[][] {
                        info.clusterServer0,
                        info.clusterServer1,
                        info.clusterServer2,
                        info.clusterServer3,
                        info.clusterServer4
                });
                // Persist them.
                propMgr.setProperties(cfg);
            }
        }
        // The reload happens after propStoreLock is released, and only when something changed.
        if (changed) {
            // Setting new properties in the terminal.
            propMgr.reloadProperties();
        }
        // Leaving the offline state.
        synchronized (Terminal.appLock) {
            // goOnline returns false when already online, so the event fires only on the move from
            // offline to online; the state is reported with force true either way.
            if (goOnline()) {
                Event.getInstance().invoke(1);
            }
            reportState(true);
        }
    }

    // Online / offline
    public boolean goOnline() {
        // Sets the GUI to INIT and notifies listeners with true once per offline period; repeated
        // calls return false and have no effect.
        synchronized (Terminal.appLock) {
            if (online) {
                return false;
            }
            Logger.info("Going online.");
            online = true;
            GuiState.set(GuiState.INIT);
            serverStateSubject.invokeEvent(true);
            return true;
        }
    }

    /**
     * Called by goOffline with appLock held. Returns true only when the GUI was actually moved to
     * OFFLINE. The GUI stays put when it is already offline, or when it is in IDLE or
     * AUTHENTICATING with an offline login active and the current switch reason is 0 or 215.
     */
    private boolean setOfflineGuiState(final int reason) {
        if (GuiState.is(GuiState.OFFLINE)) {
            return false; // Already in the offline GUI state.
        }
        // The fallback is blocked in states 40 and 60 while an offline login is active with reason 0 or 215.
        boolean result = !GuiState.is(GuiState.IDLE) && !GuiState.is(GuiState.AUTHENTICATING)
                           || !PropManager.getInstance().isOfflineLoginActive()
                           || !GuiSwitchReason.is(0) && !GuiSwitchReason.is(215);
        if (result) {
            GuiState.set(GuiState.OFFLINE, reason);
            return true;
        }
        return false;
    }

    public boolean goOffline() {
        return goOffline(0);
    }

    /**
     * Every call restarts the sub-links and draws a new SID, even when already offline. The result
     * is true if the GUI moved to OFFLINE or if the online flag was cleared, and in the latter
     * case listeners get false.
     */
    public boolean goOffline(final int reason) {
        synchronized (Terminal.appLock) {
            doRestart();
            boolean result = setOfflineGuiState(reason);
            if (online) {
                Logger.info("Going offline.");
                online = false;
                serverStateSubject.invokeEvent(false);
                result = true;
            }
            return result;
        }
    }

    public String getServerNameAddr() {
        String name = PropManager.getInstance().getServerName();
        if (null == name || 0 == name.length() || "null".equals(name)) {
            return "Not set";
        }
        InetAddress addr = getServerAddress();
        return new StringBuffer().append(name)
                .append(null != addr && !name.equals(addr.getHostAddress()) ? new StringBuffer().append(" - ").append(addr.getHostAddress()).toString() : "")
                .toString();
    }

    // Server state listening
    private class ServerStateSubject extends Subject
    {
        /**
         * Value for listeners, stored by invokeEvent before dispatch and read back by invoke.
         */
        private boolean online;

        public synchronized void invokeEvent(boolean online) {
            this.online = online;
            invokeEvent();
        }

        /**
         * Casts each listener to ServerStateListenerBase, the type that addServerStateListener
         * accepts.
         */
        protected int invoke(Object listener) {
            ServerStateListenerBase target = (ServerStateListenerBase) listener;
            target.stateChanged(online);
            return 0;
        }
    }

    /**
     * Receives true from goOnline and false from goOffline.
     */
    public abstract static class ServerStateListenerBase
    {
        public abstract void stateChanged(boolean online);
    }

    public void addServerStateListener(ServerStateListenerBase listener) {
        serverStateSubject.add(listener);
    }

    public void removeServerStateListener(ServerStateListenerBase listener) {
        serverStateSubject.remove(listener);
    }
}
