/*
 * Chooses and holds one device-specific helper that registers the terminal's external login
 * modules and its detection, scan and language listeners, handles the hardware key and reacts to
 * xlet start, pause, sleep and resume. initFunctions sets up the shared static instance once, and
 * callers then reach it through getInstance. Subclasses override only what differs per DSDK major
 * version, such as which Modules are built, where keys are caught and how the display is switched.
 * registerFunctionModule has to run before initDependent, because the login context is built only
 * from a module that registered successfully. Scan service events update the shared scan-idle flag
 * and refresh the current window.
 */
package cz.obranix.embedded.ricoh.system;

import cz.obranix.embedded.core.AppState;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Modules;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.gui.GuiTarget;
import cz.obranix.embedded.core.net.UdpTermLink;
import cz.obranix.embedded.core.net.serverlink.ServerApi;
import cz.obranix.embedded.res.R;
import cz.obranix.embedded.ricoh.CoreInitializer;
import cz.obranix.embedded.ricoh.LangEventListener;
import cz.obranix.embedded.ricoh.ScanDetector;
import cz.obranix.embedded.ricoh.core.RicohGuiManager;
import cz.obranix.embedded.ricoh.core.RicohMfpState;
import cz.obranix.embedded.ricoh.core.RicohModules;
import cz.obranix.embedded.ricoh.gui.utils.LockingListener;
import cz.obranix.embedded.ricoh.xLet.LoginModulePrint;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import jp.co.ricoh.dsdk.auth.LoginException;
import jp.co.ricoh.dsdk.auth.LoginModuleSetException;
import jp.co.ricoh.dsdk.auth.external.DetectionEventListener;
import jp.co.ricoh.dsdk.auth.external.DetectionSystem;
import jp.co.ricoh.dsdk.auth.external.ExternalAuthManager;
import jp.co.ricoh.dsdk.auth.external.ExternalLoginContext;
import jp.co.ricoh.dsdk.auth.external.ExternalLoginModule;
import jp.co.ricoh.dsdk.function.Attribute;
import jp.co.ricoh.dsdk.function.Severity;
import jp.co.ricoh.dsdk.function.scan.ScanServiceLookup;
import jp.co.ricoh.dsdk.function.scan.attribute.ScanServiceAttributeSet;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScannerState;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScannerStateReason;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScannerStateReasons;
import jp.co.ricoh.dsdk.function.scan.event.ScanServiceAttributeEvent;
import jp.co.ricoh.dsdk.function.scan.event.ScanServiceAttributeListener;
import jp.co.ricoh.dsdk.panel.Frame;
import jp.co.ricoh.dsdk.panel.ImageIcon;
import jp.co.ricoh.dsdk.panel.event.KeyAdapter;
import jp.co.ricoh.dsdk.panel.event.KeyEvent;
import jp.co.ricoh.dsdk.system.GetOwnerShipException;
import jp.co.ricoh.dsdk.system.GetOwnerShipResultException;
import jp.co.ricoh.dsdk.system.SysEventManager;
import jp.co.ricoh.dsdk.xlet.XletContext;
import jp.co.ricoh.dsdk.xlet.XletSubStateEnum;

/**
 * Class managing differences in Serviceability Functions between various DSDK versions
 *
 */
public class Functions {
    public static final String SALT = "MyQRicohEmbeddedTerminal";

    /**
     * Shared singleton: the version-based fallback in initFunctions assigns it, and getInstance
     * returns whatever is stored, which is null if nothing has assigned it yet.
     */
    protected static Functions instance;
    /**
     * Set by registerFunctionModule and cleared again if that registration fails; initDependent
     * builds a login context only when this is non-null.
     */
    private AltLoginFunction altLoginFunction;
    /**
     * Context given at construction; switchToMyQ reads the product ID from it, initDependent
     * passes it to getModules and FunctionsV11 uses it to list running apps.
     */
    final XletContext xletContext;


    public static Functions getInstance() {
        return instance;
    }

    /**
     * First tries a static init(XletContext) on a class loaded by name; if any Exception is thrown
     * there, including the class being absent, it falls back to picking an implementation from the
     * DSDK version.
     */
    public static void initFunctions(XletContext context){
        Class funct;
        Method   m;
        try {
            funct = Class.forName("cz.obranix.embedded.ricoh.alt.AltFunctions");
            // The XletContext class is looked up once and cached in the static field; classForName
            // turns a missing class into NoClassDefFoundError, an Error, which the catch below
            // does not handle.
            Class ctx = xletContextClass != null ? xletContextClass : (xletContextClass = Functions.classForName("jp.co.ricoh.dsdk.xlet.XletContext"));
            m    = funct.getDeclaredMethod("init", new Class[] { ctx });
            m.invoke( null, new Object[] { context });
        }
        catch (Exception e){
            // The major version is the text before the first dot: "11.3" gives 11 and
            // FunctionsV11, "10.5" gives FunctionsV10, and an unset property defaults to "0.0",
            // giving the base class; a value without a dot or with a non-numeric major part throws
            // out of this method.
            String ver = System.getProperty("dsdk.dsdk.version", "0.0");
            int major = Integer.parseInt(ver.substring(0, ver.indexOf(".")));
            if ( major >=11){
                instance = new FunctionsV11(context);
            }
            else if (major == 10){
                instance = new FunctionsV10(context);
            }
            else {
                instance = new Functions(context);
            }
        }

    }

    public Functions(XletContext ctx) {
        xletContext = ctx;
    }

    /**
     * Overridden per version so that initDependent builds the matching Modules set.
     */
    public Modules getModules(XletContext xletContext, Frame rootFrame, ExternalLoginContext loginContext){
        return new RicohModules(xletContext, rootFrame, loginContext);
    }

    /**
     * Starts scan detection, attaches the attribute listener to the scan service returned by a
     * lookup with null arguments, and stores the language listener in the shared CoreInitializer
     * field before adding it to the system event manager.
     */
    public void initRest() {
        new ScanDetector().init();

        Logger.info("Registering Global Scan Service");
        ScanServiceLookup.lookupScanService(null, null)
                .addScanServiceAttributeListener(new MyScanServiceAttributeListener());

        CoreInitializer.sysEventListener = new LangEventListener();
        SysEventManager.getInstance().addListener(CoreInitializer.sysEventListener);
    }

    /**
     * The listener is returned so the caller can hold on to the registered instance.
     */
    public DetectionEventListener registerDetectionListener(){
        AltDetectionListener detLis = new AltDetectionListener();
        DetectionSystem.addDetectionEventListener(detLis);
        return detLis;
    }

    /**
     * Registers under slot byte 0, while the print module uses 1; on LoginModuleSetException the
     * field is cleared, so initDependent proceeds without a login context, and null is returned.
     */
    public ExternalLoginModule registerFunctionModule(){
        altLoginFunction = new AltLoginFunction();
        try{
            ExternalAuthManager.addExternalLoginModule(altLoginFunction, (byte) 0);
            return altLoginFunction;
        }
        catch(LoginModuleSetException ex) {
            System.out.println("Function context not registered");
            System.out.println("Function context not registered");
            System.out.println("Function context not registered");
            altLoginFunction = null;
            return null;
        }
    }

    /**
     * Registers under slot byte 1; the module is only returned, not kept in a field, and null is
     * returned if registration fails.
     */
    public ExternalLoginModule registerPrintModule(){
        LoginModulePrint altLoginPrint = new LoginModulePrint();
        try{
            ExternalAuthManager.addExternalLoginModule(altLoginPrint, (byte) 1);
            return altLoginPrint;
        }
        catch(LoginModuleSetException ex) {
            System.out.println("Print context not registered");
            System.out.println("Print context not registered");
            System.out.println("Print context not registered");
            return null;
        }

    }

    public ImageIcon getLogo(){
        return RicohGuiManager.getLogo();
    }

    /**
     * On a uWVGA panel the resource holders R.d, R.i and R.f are swapped for their u variants
     * before getModules runs, so anything built there reads the swapped holders; returns true
     * whenever it completes, with failures surfacing as exceptions.
     */
    public boolean initDependent(Frame rootFrame) throws LoginException {
        // use the resources for the uWVGA panel size
    	String panelsize = System.getProperty("dsdk.panel.panelsize");
    	if ("uWVGA".equals(panelsize)){
            R.d = new R.uD();
            R.i = new R.uI();
            R.f = new R.uF();
    	}
        ExternalLoginContext loginContext = null;
        // The login context stays null when the function module failed to register or was never
        // registered.
        if (altLoginFunction != null){
            loginContext = new ExternalLoginContext(altLoginFunction, null);
        }
        // Uses the overridable getModules, so each version sets its own module set here.
        Modules rm = getModules(xletContext, rootFrame, loginContext);
        rm.set();
        return true;
    }

 	/**
 	 * Returns false in this base version.
 	 */
 	public boolean initUSB(){
        return false;
    }
    /**
     * Key code 88 on the root frame: in a local session it leaves that session and then brings MyQ
     * forward; otherwise it brings MyQ forward first, then logs out and releases the lock.
     * switchToMyQ does nothing unless the application is marked as left.
     */
    public void registerKeys(Frame rootFrame){
        rootFrame.addKeyListener(new KeyAdapter(){
            public void keyPressed(KeyEvent ke) {
                super.keyPressed(ke);
                if(ke.getKeyCode() == 88) {
                    // hardware key used as MyQ button
                    if (Terminal.getInstance().isLocalSession()){
                        Terminal.getInstance().leaveLocalSession();
                        switchToMyQ();
                    }
                    else {
                        switchToMyQ();
                        SystemManager.getInstance().logout();
                        LockingListener.releaseLock();
                    }
                }
            }
        });
    }

    /**
     * Returns false here; FunctionsV10 overrides it to switch to a built-in function.
     */
    public boolean switchToFunction(){
        return false;
    }

    /**
     * The root frame's key listener goes with the frame; FunctionsV10 removes its panel listener.
     */
    public void destroy() {
    }

    /**
     * Returns null in this class, so callers must handle null; FunctionsV11 returns the running
     * xlets.
     */
    public List getApps() {
        return null;
    }

    /**
     * No-op here; FunctionsV10 switches the display to the app's id.
     */
    public void switchToApp(App app){

    }

    /**
     * Leaves any local session first, then marks the application as not left. In the PRINT_COPY
     * GUI state it asks the server for job selection, sets GUI target 2000 and redraws, and logs
     * out on any failure; otherwise it resets the window. The lock is released at the end on both
     * paths.
     */
    public void startXlet() {
        Logger.info("Starting Xlet");
        if (Terminal.getInstance().isLocalSession()){
            Terminal.getInstance().leaveLocalSession();
            WindowManager.getInstance().resetCurrentWindow();
        }
        SystemManager.getInstance().setApplicationLeft(false);
        if ( GuiState.is(GuiState.PRINT_COPY) ) {
            try {
                ServerApi.getInstance().setJobSelectionState();
                GuiTarget.set(2000);
                WindowManager.getInstance().setWindowToCurrentState();
            }
            catch(Exception e){
                Logger.error("Error returning to topmenu", e);
                SystemManager.getInstance().logout();
            }
        }
        else {
            WindowManager.getInstance().resetCurrentWindow();
        }
        LockingListener.releaseLock();
    }
    /**
     * The 3000 ms wait runs on a new thread so the caller is not blocked; if enterLocalSession
     * returns false the window is reset, and an interruption only logs, without entering the
     * session.
     */
    protected void executeLocalSession(){
        new Thread() {
            public void run() {
                try {
                    Logger.info("Waiting 3 sec before entering local session.");
                    Thread.sleep(3000);
                    if (!Terminal.getInstance().enterLocalSession()){
                        WindowManager.getInstance().resetCurrentWindow();
                    }
                }
                catch (InterruptedException e ){
                    Logger.error("Interrupted", e);
                }
            }
        }.start();
    }

    /**
     * After sleep the terminal is resumed and the UDP link is closed and reopened.
     */
    public void resumeActive(XletSubStateEnum eState) {
        Logger.info("Resuming from sleep, resuming terminal");
        Terminal.getInstance().resume();
        UdpTermLink.getInstance().close();
        UdpTermLink.getInstance().open();
    }

    /**
     * Leaves admin mode if active and sets the application-left flag, which later lets switchToMyQ
     * act.
     */
    public void pauseXlet() {
        Logger.info("Pausing Xlet");
        if (Terminal.getInstance().isAdminMode()){
            Terminal.getInstance().leaveAdminMode();
        }
        SystemManager.getInstance().setApplicationLeft(true);
    }

    /**
     * Only the PWD_ENERGY substate, compared by getValue, suspends the terminal; any other
     * substate only logs.
     */
    public void suspend(XletSubStateEnum eState) {
        Logger.info("Entering Sleep. Logout and Suspend");
        if ( eState.getValue() == XletSubStateEnum.PWD_ENERGY.getValue() ) {
            Terminal.getInstance().suspend();
        }
    }
    /**
     * Restarts the terminal; any exception is logged and not rethrown.
     */
    public void resumePause(XletSubStateEnum eState) {
        Logger.info("Resuming paused Xlet");
        try {
            Logger.info("ERROR???");
            Terminal.getInstance().restart();
        }
        catch(Exception e){
            Logger.error("Error ResumingPause", e);
        }
    }

    /**
     * Acts only when the application-left flag is set, asking the system event manager to make the
     * xlet with this product ID visible; both ownership exceptions are swallowed silently.
     */
    public void switchToMyQ(){
        if ( SystemManager.getInstance().isApplicationLeft() ) {
            Logger.info("Switching to MyQ Old");
            try {
                String xletId = (String) xletContext.getXletProperty("jp.co.ricoh.dsdk.xlet.productID");
                SysEventManager.getInstance().requestVisibleXlet(xletId);
            } catch (GetOwnerShipException ex) {
            } catch (GetOwnerShipResultException ex) {
            }
        }
    }

    /**
     * Rethrows ClassNotFoundException as NoClassDefFoundError with the original exception as its
     * cause.
     */
    private static Class classForName(String name){
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
    /**
     * Lazily filled caches shared by the static helpers; each is loaded by name on first use.
     */
    static Class scannerStateReasonsClass;
    static Class xletContextClass;


    /**
     * Receives scan service attribute updates, keeps RicohMfpState's scan-idle flag current,
     * refreshes the window and logs the scanner's state reasons.
     */
    private static class MyScanServiceAttributeListener implements ScanServiceAttributeListener {

        public void attributeUpdate(ScanServiceAttributeEvent ev){
            // wait until the application lock is free
            synchronized(Terminal.appLock){
            }
            // Events that arrive while the app is not running are dropped after the lock wait.
            if (!AppState.isRunning()) {
                return;
            }
            ScanServiceAttributeSet attributeSet = ev.getAttributes();
            Attribute[] attributes = attributeSet.toArray();
            for (int i = 0; i < attributes.length; i++){
                if(attributes[i] instanceof ScannerState){
                    ScannerState ss = (ScannerState)attributes[i];
                    // IDLE sets the idle flag, refreshes the UI and returns at once, so the
                    // remaining attributes in the same event are not examined.
                    if (ss == ScannerState.IDLE){
                        Logger.debug("Main Scan State: IDLE");
                        RicohMfpState.setScanIdle(true);
                        WindowManager.getInstance().updateUI();
                        return;
                    }
                    // PROCESSING clears the idle flag; STOPPED and other states only log; the UI
                    // is refreshed for every non-IDLE state.
                    if (ss == ScannerState.PROCESSING ){
                        Logger.debug("Main Scan State: PROCESSING");
                        RicohMfpState.setScanIdle(false);
                    }else if (ss == ScannerState.STOPPED ){
                        Logger.debug("Main Scan State: STOPPED");
                    }else {
                        Logger.debug("Main Scan State: UNKNOWN");
                    }
                    WindowManager.getInstance().updateUI();
                }
                // Matches the reasons attribute by comparing its category with the
                // ScannerStateReasons class, which is loaded once and cached.
                if (attributes[i].getCategory().equals(scannerStateReasonsClass == null ?
                    (scannerStateReasonsClass = classForName("jp.co.ricoh.dsdk.function.scan.attribute.standard.ScannerStateReasons"))
                    : scannerStateReasonsClass) ){
                    // Reasons are checked in a fixed priority, first the four error reasons, then
                    // the four warnings, then the PAUSED report, and only the first match is
                    // logged; nothing else is changed.
                    Set errorSet = ((ScannerStateReasons)attributes[i]).scannerStateReasonSet(Severity.ERROR);
                    Set warnSet = ((ScannerStateReasons)attributes[i]).scannerStateReasonSet(Severity.WARNING);
                    Set reportSet = ((ScannerStateReasons)attributes[i]).scannerStateReasonSet(Severity.REPORT);

                    if (errorSet.contains(ScannerStateReason.DOWN)){
                        Logger.debug("Main Scan State Reason : (ERROR)ScannerStateReason.DOWN");
                    }
                    else if (errorSet.contains(ScannerStateReason.OTHER)){
                        Logger.debug("Main Scan State Reason : (ERROR)ScannerStateReason.OTHER");
                    }
                    else if (errorSet.contains(ScannerStateReason.MEDIA_JAM)){
                        Logger.debug("Main Scan State Reason : (ERROR)ScannerStateReason.MEDIA_JAM");
                    }
                    else if (errorSet.contains(ScannerStateReason.COVER_OPEN)){
                        Logger.debug("Main Scan State Reason : (ERROR)ScannerStateReason.COVER_OPEN");
                    }
                    else if (warnSet.contains(ScannerStateReason.CONNECTING_TO_DEVICE)){
                        Logger.debug("Main Scan State Reason : (WARNING)ScannerStateReason.CONNECTING_TO_DEVICE");
                    }
                    else if (warnSet.contains(ScannerStateReason.ORG_SIZE_UNKNOWN)){
                        Logger.debug("Main Scan State Reason : (WARNING)ScannerStateReason.ORG_SIZE_UNKNOWN");
                    }
                    else if (warnSet.contains(ScannerStateReason.ORIGINAL_LEFT)){
                        Logger.debug("Main Scan State Reason : (WARNING)ScannerStateReason.ORIGINAL_LEFT");
                    }
                    else if (warnSet.contains(ScannerStateReason.LIFT_UP)){
                        Logger.debug("Main Scan State Reason : (WARNING)ScannerStateReason.LIFT_UP");
                    }
                    else if (reportSet.contains(ScannerStateReason.PAUSED)){
                        Logger.debug("Main Scan State Reason : (REPORT)ScannerStateReason.PAUSED");
                    }
                    else{
                        Logger.debug("Main Scan State Reason Unknown:");
                    }
                }
            }
        }
    }

    /**
     * A name and id pair: FunctionsV11 fills it from a shortcut's name and product ID, and
     * FunctionsV10.switchToApp builds a Shortcut from the id.
     */
    public static class App {
        public String name;
        public String id;
        public App(String name, String id){
            this.name = name;
            this.id = id;
        }
    }
}
