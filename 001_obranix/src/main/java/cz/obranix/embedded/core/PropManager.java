/*
 * Holds the active configuration as a Properties object and answers typed queries about it, while
 * Device stores, loads and resets the persisted copy. start and restart load the stored properties
 * into the active field and fire event 64. setProperties only writes to storage. The saved values
 * become active in reloadProperties, which swaps the field under Terminal.appLock and hands the
 * old and new objects to Terminal.reconfigure. Methods named Enabled read a stored flag, while
 * those named Active combine it with runtime state from the server link, card reader, payment
 * terminal, or the login and job managers.
 */
package cz.obranix.embedded.core;

import cz.obranix.embedded.core.cipher.Ciph;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.device.IdcReader;
import cz.obranix.embedded.core.device.PaymentTerminal;
import cz.obranix.embedded.core.event.Event;
import cz.obranix.embedded.core.net.ldap.LdapManager;
import cz.obranix.embedded.core.net.serverlink.ServerLink;
import cz.obranix.embedded.core.session.Accounting;
import cz.obranix.embedded.core.session.LoginManager;
import cz.obranix.embedded.core.spooler.LocalJobManager;

import java.net.InetAddress;

import org.json.JSONException;

public class PropManager implements Module{
    /**
     * Guards the properties field. Java monitors are reentrant, so getters that call other getters
     * inside the lock do not block themselves.
     */
    public static final Object propGetLock = new Object();
    /**
     * Serializes the Device load, save and reset calls, so storage is never read while being
     * written.
     */
    public static final Object propStoreLock = new Object();
    
    /**
     * Stays null until start or restart runs init. Every getter except isNoLoginOpsEnabled
     * dereferences it directly, so the module must be started before they are used.
     */
    protected Properties properties;

    private static PropManager instance;
    
    public static PropManager getInstance() {
        return instance;
    }

    /**
     * Same order as the other modules: unplug the old instance, publish the new one, then plug it.
     */
    public static void setInstance(PropManager impl) {
        if (null != instance){
            instance.unplug();
        }
        
        instance = impl;
        
        instance.plug();
        
    }

    @Override
    public void setInstance(Module inst) {
        setInstance((PropManager)inst); 
    }

    @Override
    public void plug() {}
    @Override
    public void unplug() {}

    /**
     * Loads the active configuration at start; getStoredProperties throws if the device returns
     * none, so start fails instead of leaving the field null.
     */
    @Override
    public void start() {
        init();
    }

    @Override
    public void stop() {}

    @Override
    public void suspend() {}

    @Override
    public void resume() {}

    @Override
    public void reconfigure(Properties last, Properties current) {}

    @Override
    public void restart() {
        init();
    }
    
    /**
     * Storage is read under propStoreLock only, then the field is assigned under propGetLock, so
     * getters are never blocked by the device read. Unlike reloadProperties, this does not call
     * Terminal.reconfigure.
     */
    private void init(){
        Properties src = getStoredProperties();

        synchronized (PropManager.propGetLock) {
            logProperties("Loading properties (active): ", src);
            this.properties = src;
        }
        
        // configuration change event
        Event.getInstance().invoke(64);        
    }
    
    /**
     * Serializes only when finer logging is on, so the toJson cost is paid only then. A
     * JSONException is logged, not thrown, so logging never aborts a load or save.
     */
    private void logProperties(String msg, Properties src){
        try{
            if(Logger.isFiner()){
                Logger.finer(msg+src.toJson().toString()+".");
            }
        } catch(JSONException e){
            Logger.severe("Invalid properties format.", e);
        }
    }
    
    /**
     * A null argument is ignored. Only storage changes here; getters keep returning the old values
     * until reloadProperties or restart.
     */
    public void setProperties(Properties src) {
        if(null == src){
            return;
        }
        
        logProperties("Saving properties (not active): ", src);
        synchronized (PropManager.propStoreLock) {
            Device.getInstance().saveProperties(src);
        }
    }
    
    /**
     * Never returns null: a missing result first reports the failure to Terminal, then throws.
     */
    public Properties getStoredProperties() {
        synchronized (PropManager.propStoreLock) {
            Properties result = Device.getInstance().loadProperties();
            if(null == result){
                Terminal.getInstance().fail("No properties loaded by device.");
                throw new MyqException("No properties loaded by device.");
            }
            return result;
        }
    }
    
    /**
     * Lock order is Terminal.appLock, then propGetLock. The swap and the reconfigure call both run
     * under appLock, so other code holding that lock never sees them half done. propGetLock is
     * released before reconfigure, so getters called from there read the new values. The event
     * fires after all locks are released.
     */
    public void reloadProperties() {
        Properties current = getStoredProperties();
        synchronized (Terminal.appLock){
            final Properties last;
            synchronized (PropManager.propGetLock) {
                logProperties("Reloading properties (active): ", current);
                last = properties;
                this.properties = current;
            }

            Terminal.getInstance().reconfigure(last, this.properties);
        }
        // configuration change event
        Event.getInstance().invoke(64);
    }
    
    /**
     * Returns the device's reset result without making it active; getters still see the previous
     * object.
     */
    public Properties resetProperties() {
        synchronized (PropManager.propStoreLock) {
            Properties result = Device.getInstance().resetProperties();
            if(null == result){
                Terminal.getInstance().fail("No properties loaded by device.");
                throw new MyqException("No properties loaded by device.");
            }
            return result;
        }
    }
    
    public String getServerName(){
        synchronized (propGetLock) {
            return this.properties.serverName;
        }
    }
    
    public boolean isServerNameSet(){
        synchronized (propGetLock) {
            return !Utils.isNullOrEmpty(this.properties.serverName);
        }
    }

    public int getConfigFlags() {
        synchronized (propGetLock) {
            return this.properties.configFlags;
        }
    }

    public boolean isDebugMode() {
        synchronized (propGetLock) {
            return this.properties.isCFSet(2);
        }
    }

    public boolean isPermanentlyDisabled() {
        synchronized (propGetLock) {
            return this.properties.isCFSet(1);
        }
    }

    public boolean isIdleLogoutEnabled() {
        synchronized (propGetLock) {
            return this.properties.isCFSet(8);
        }
    }

    public boolean isPinLoginEnabled() {
        synchronized (propGetLock) {
            return this.properties.isCFSet(32);
        }
    }

    public boolean isPasswdLoginEnabled() {
        synchronized (propGetLock) {
            return this.properties.isCFSet(64);
        }
    }
    
    /**
     * Offline, password login stays usable only if LDAP has a valid server list. Example: enabled,
     * server offline, LDAP list invalid gives false.
     */
    public boolean isPasswdLoginActive() {
        synchronized (propGetLock) {
            return isPasswdLoginEnabled() && (!ServerLink.getInstance().isOffline() || LdapManager.getInstance().isLdapServerListValid());
        }
    }

    /**
     * 96 is 32 plus 64, the masks that isPinLoginEnabled and isPasswdLoginEnabled test, so either
     * one alone makes this true.
     */
    public boolean isKeyboardLoginEnabled() {
        synchronized (propGetLock) {
            // password or PIN login flag
            return this.properties.isAnyCFSet(96);
        }
    }

    public boolean isIDCardLoginEnabled() {
        synchronized (propGetLock) {
            return this.properties.isCFSet(128);
        }
    }    

    /**
     * Needs the flag, plus a connected card reader that is not in error. Then at least one must
     * hold: server online, card not required, or password login disabled. Example: offline, card
     * required, password enabled gives false; with password disabled it gives true.
     */
    public boolean isIDCardLoginActive() {
        synchronized (propGetLock) {
            return isIDCardLoginEnabled() && IdcReader.getInstance().isConnected() && !IdcReader.getInstance().isError()
                    && (!ServerLink.getInstance().isOffline() || !isIDCardLoginRequired() || !isPasswdLoginEnabled());
        }
    }
    
    public boolean isIDCardLoginRequired(){
        synchronized (propGetLock) {
            return this.properties.isCFSet(16777216);
        }
    }
    
    public boolean isIDCardReaderExternal(){
        synchronized (propGetLock) {
            return this.properties.isCFSet(16);
        }
    }

    public boolean isJobArchivingEnabled() {
        synchronized (propGetLock) {
            return this.properties.isCFSet(33554432);
        }
    }

    public boolean isLocalSpoolingEnabled() {
        synchronized (propGetLock) {
            return this.properties.isCFSet(67108864);
        }
    }

    public boolean isFaxModuleEnabled() {
        synchronized (propGetLock) {
            return this.properties.isCFSet(134217728);
        }
    }

    public boolean isOfflineLoginEnabled() {
        synchronized (propGetLock) {
            return this.properties.isCFSet(268435456);
        }
    }

    /**
     * Returns false before LoginManager is initialized, without taking the lock. Otherwise it
     * needs the flag, offline server state, offline accounting, and at least one usable login
     * method among guest, PIN, card or password.
     */
    public boolean isOfflineLoginActive() {
        if (!LoginManager.getInstance().isInitialized()){
            return false;
        }
        synchronized (propGetLock) {
            return isOfflineLoginEnabled() && ServerLink.getInstance().isOffline() && Accounting.getInstance().isOfflineAccountingAvailable() && (isGuestLoginEnabled() || isPinLoginEnabled() || isIDCardLoginActive() || isPasswdLoginActive());
        }
    }

    public boolean isLoginDomainEnabled(){
        synchronized (propGetLock) {
            return this.properties.isCFSet(536870912);
        }
    }

    /**
     * Takes no lock of its own. Each call locks separately, so a reload between them can mix
     * values from two property objects.
     */
    public boolean isLoginDomainActive(){
            return isLoginDomainEnabled() && isPasswdLoginActive() && !isIDCardLoginRequired();
    }
    
    public int getLogLevel() {
        synchronized (propGetLock) {
            return this.properties.logLevel;
        }
    }

    public int getPaymentTerminal() {
        synchronized (propGetLock) {
            return this.properties.paymentTerminal;
        }
    }

    public String getGuiLangId() {
        synchronized (propGetLock) {
            return this.properties.guiLangId;
        }
    }

    public int getGuiIdleTimeout() {
        synchronized (propGetLock) {
            return this.properties.guiIdleTimeout;
        }
    }

    public String getAdminPin() {
        synchronized (propGetLock) {
            return this.properties.adminPin;
        }
    }

    /**
     * The only getter that tolerates a null properties field; before the first load it returns
     * false.
     */
    public boolean isNoLoginOpsEnabled() {
        synchronized (propGetLock) {
            return null != this.properties && 0 != this.properties. noLoginOperations;
        }
    }

    public int getNoLoginOperations() {
        synchronized (propGetLock) {
            return this.properties. noLoginOperations;
        }
    }
    
    /**
     * A null or zero-length password both count as not set.
     */
    public boolean isConfigPasswordSet(){
        synchronized (propGetLock) {
            return null != this.properties.configPassword && 0 != this.properties.configPassword.length;
        }
    }

    /**
     * Hands out the result of Utils.duplicate rather than the stored array itself.
     */
    public byte[] getConfigPassword() {
        synchronized (propGetLock) {
            return Utils.duplicate(properties.configPassword);
        }
    }

    /**
     * Needs both a non-empty stored key and the cipher reporting key 4 as set.
     */
    public boolean isCustomUdpKeySet() {
        synchronized (propGetLock) {
            return null != this.properties.udpKey && 0 != this.properties.udpKey.length && Ciph.getInstance().isCiphKeySet(4);
        }
    }

    public byte[] getCustomUdpKey() {
        synchronized (propGetLock) {
            return Utils.duplicate(properties.udpKey);
        }
    }

    /**
     * Depends on the configuration password being present and the cipher reporting key 49 as set,
     * not on a stored TCP key field.
     */
    public boolean isCustomTcpKeySet() {
        synchronized (propGetLock) {
            return isConfigPasswordSet() && Ciph.getInstance().isCiphKeySet(49);
        }
    }
    
    public int getUserStoreTimeout(){
        synchronized (propGetLock) {
            return this.properties.userStoreTimeout;
        }
    }
    
    public int getReadyJobStoreTimeout(){
        synchronized (propGetLock) {
            return this.properties.readyJobStoreTimeout;
        }
    }
    
    public int getPrintedJobStoreTimeout(){
        synchronized (propGetLock) {
            return this.properties.printedJobStoreTimeout;
        }
    }
    
    public int getDoubleClickMap(){
        synchronized (propGetLock) {
            return this.properties.doubleClickMap;
        }
    }
    
    /**
     * Returns the raw int field despite the is prefix; callers compare the number themselves.
     */
    public int isDeviceBigFormat(){
        synchronized (propGetLock) {
            return this.properties.bigFormatDevice;
        }
    }
    
    public int isDeviceColor(){
        synchronized (propGetLock) {
            return this.properties.colorDevice;
        }
    }
    
    public boolean isGuestLoginEnabled() {
        synchronized (propGetLock) {
            return this.properties.isCFSet(1073741824);
        }
    }

    /**
     * The payment terminal is fetched before the lock. An unguarded guest login needs only the
     * flag. A guarded one also needs a terminal that is non-null, acts as a login guard, and is
     * online.
     */
    public boolean isGuestLoginActive(){
        PaymentTerminal pt = Device.getInstance().getPaymentTerminal();
        synchronized (propGetLock){
            return isGuestLoginEnabled() && (!isGuestLoginGuarded() || (null != pt && pt.isLoginGuard() && pt.isOnline()));
        }
    }
    
    public String getGuestName() {
        synchronized (propGetLock) {
            return this.properties.guestName;
        }
    }

    public String getGuestPassword() {
        synchronized (propGetLock) {
            return this.properties.guestPassword;
        }
    }

    public int getGuestScreen() {
        synchronized (propGetLock) {
            return this.properties.guestScreen;
        }
    }

    public int getStartScreen() {
        synchronized (propGetLock) {
            final int scr = this.properties.startScreen;
            // panel start screen (2) is only valid with no-login operations, otherwise fall back to 0
            final boolean valid = 2 != scr || isNoLoginOpsEnabled();
            return valid ? scr : 0;
        }
    }

    /**
     * Uses the corrected value, so a stored start screen 2 with noLoginOperations 0 gives false.
     */
    public boolean isStartingToPanel(){
        return 2 == getStartScreen();
    }
    
    public int getJobsArchResolution(){
        synchronized (propGetLock) {
            return this.properties.jobsArchResolution;
        }
    }
    
    public int getJobsArchRange(){
        synchronized (propGetLock) {
            return this.properties.jobsArchRange;
        }
    }
    
    public int getJobsArchFormat(){
        synchronized (propGetLock) {
            return this.properties.jobsArchFormat;
        }
    }
    
    public boolean isBigFormatFilterEnabled(){
        synchronized (propGetLock) {
            return this.properties.jobFilterBigOnSmall;
        }
    }
    
    public boolean isColorFilterEnabled(){
        synchronized (propGetLock) {
            return this.properties.jobFilterColorOnBw;
        }
    }
    
    public boolean isUserLoginGuarded(){
        synchronized (propGetLock) {
            return this.properties.loginGuardUser;
        }
    }
    
    public boolean isGuestLoginGuarded(){
        synchronized (propGetLock) {
            return this.properties.loginGuardGuest;
        }
    }

    public boolean isLocalFollowMeEnabled(){
        synchronized (propGetLock) {
            return this.properties.localFollowMe;
        }
    }
    
    /**
     * Both managers must be initialized before the flags count. Local follow-me also requires
     * local spooling to be enabled.
     */
    public boolean isLocalFollowMeActive(){
        if(!LoginManager.getInstance().isInitialized() || !LocalJobManager.getInstance().isInitialized()){
            return false;
        }
        
        synchronized (propGetLock) {
            return isLocalSpoolingEnabled() && isLocalFollowMeEnabled();
        }
    }
    
    public boolean isSrvClusterEnabled() {
        synchronized (propGetLock) {
            return this.properties.serverCluster;
        }
    }

    /**
     * A cluster counts only with a server name and at least two addresses; a single address gives
     * false.
     */
    public boolean isSrvClusterActive() {
        synchronized (propGetLock) {
            return isSrvClusterEnabled() && isServerNameSet() && 1 < this.properties.serverClusterAddresses.length;
        }
    }
    
    /**
     * Returns the array held by the active properties object, not a new one.
     */
    public InetAddress[] getSrvClusterAddresses(){
        synchronized (propGetLock) {
            return this.properties.serverClusterAddresses;
        }
    }
    
    /**
     * Index handling is left to Properties.getServerClusterAddress; this only adds the lock.
     */
    public InetAddress getSrvClusterAddress(int i){
        synchronized (propGetLock) {
            return this.properties.getServerClusterAddress(i);
        }
    }
    
    public byte[] getSrvClusterAddr(int i){
        synchronized (propGetLock) {
            return this.properties.getServerClusterAddr(i);
        }
    }
 
    public boolean isPrintAllAfterLoginEnabled(){
        synchronized (propGetLock) {
            return this.properties.printAllAfterLogin;
        }
    }

    public String getConfigHash(){
        synchronized (propGetLock) {
            return this.properties.configHash;
        }
    }
    
    public String getAuthServers(){
        synchronized (propGetLock) {
            return this.properties.authServers;
        }
    }
    
    public boolean isScanForwardingEnabled(){
        synchronized (propGetLock) {
            return this.properties.scanForwarding;
        }
    }
    
    public String getSiteSmtpAddress(){
        synchronized (propGetLock) {
            return this.properties.siteSmtpAddress;
        }
    }
    
    public int getSiteSmtpPort(){
        synchronized (propGetLock) {
            return this.properties.siteSmtpPort;
        }
    }
    
    public String getSiteSmtpSecurity(){
        synchronized (propGetLock) {
            return this.properties.siteSmtpSecurity;
        }
    }
    
    /**
     * Null and empty strings both count as unset, as in isSiteSmtpSet.
     */
    public boolean isSiteSmtpSecuritySet(){
        synchronized (propGetLock) {
            return !Utils.isNullOrEmpty(properties.siteSmtpSecurity);
        }
    }
    
    public boolean isSiteSmtpSet(){
        synchronized (propGetLock) {
            return !Utils.isNullOrEmpty(properties.siteSmtpAddress);
        }
    }
}
