/*
 * Collects one object per application module in public fields and, in set(), installs them as the
 * process-wide instances that each class exposes through its static getInstance. The caller
 * assigns the modules it provides and then calls set(). checkInstances() first creates a default
 * object for each unset module that has one, or throws NotImplementedException for a module that
 * has none. Only after that check passes are the static setInstance calls made. All of this runs
 * while holding Terminal.appLock, and it ends by logging at debug level which class the static
 * accessors now return.
 */
package cz.obranix.embedded.core;

import cz.obranix.embedded.core.cipher.Ciph;
import cz.obranix.embedded.core.cipher.CiphV2;
import cz.obranix.embedded.core.device.Authentication;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.device.HddStorage;
import cz.obranix.embedded.core.device.HddStorageSecure;
import cz.obranix.embedded.core.device.HddStorageSpool;
import cz.obranix.embedded.core.device.IdcReader;
import cz.obranix.embedded.core.device.MfpState;
import cz.obranix.embedded.core.device.Skin;
import cz.obranix.embedded.core.device.UsbStorage;
import cz.obranix.embedded.core.devicelink.DeviceLink;
import cz.obranix.embedded.core.event.Event;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.core.net.UdpTermLink;
import cz.obranix.embedded.core.net.ldap.LdapManager;
import cz.obranix.embedded.core.net.serverlink.HttpConfig;
import cz.obranix.embedded.core.net.serverlink.HttpLink;
import cz.obranix.embedded.core.net.serverlink.HttpLinkV2;
import cz.obranix.embedded.core.net.serverlink.PrinterLink;
import cz.obranix.embedded.core.net.serverlink.ScanForwarder;
import cz.obranix.embedded.core.net.serverlink.ServerApi;
import cz.obranix.embedded.core.net.serverlink.ServerJobManager;
import cz.obranix.embedded.core.net.serverlink.ServerLink;
import cz.obranix.embedded.core.net.serverlink.ServerResolver;
import cz.obranix.embedded.core.net.serverlink.SmtpLink;
import cz.obranix.embedded.core.net.serverlink.TcpLink;
import cz.obranix.embedded.core.net.serverlink.UdpSrvCommand;
import cz.obranix.embedded.core.net.serverlink.UdpSrvDispatcher;
import cz.obranix.embedded.core.net.serverlink.UdpSrvLink;
import cz.obranix.embedded.core.net.ssl.SSL;
import cz.obranix.embedded.core.session.Accounting;
import cz.obranix.embedded.core.session.LoginManager;
import cz.obranix.embedded.core.session.ScanProfileManager;
import cz.obranix.embedded.core.session.SessionManager;
import cz.obranix.embedded.core.session.job.PrintQueueManager;
import cz.obranix.embedded.core.spooler.DirectPrintManager;
import cz.obranix.embedded.core.spooler.JobSender;
import cz.obranix.embedded.core.spooler.LocalJobManager;
import cz.obranix.embedded.core.spooler.RemoteJobManager;
import cz.obranix.embedded.core.spooler.Spooler;
import cz.obranix.embedded.test.TestFramework;

/**
 *  Holder for instances of various application module classes.
 */
public class Modules {

    /**
     * The fields are public so that startup code can assign them directly before calling set().
     * After a successful set(), with the checks as written here, no field is null, because
     * checkInstances() either fills a null field or throws.
     */
    public Accounting accounting;
    public Authentication authentication;
    public Ciph cipher;
    public CiphV2 ciphV2;
    public Device device;
    public DeviceLink deviceLink;
    public DirectPrintManager directPrintManager;
    public Event event;
    public GuiManager guiManager;
    public HddStorage hddStorage;
    public HddStorageSecure hddStorageSecure;
    public HddStorageSpool hddStorageSpool;
    public HttpConfig httpConfig;
    public HttpLink httpLink;
    public HttpLinkV2 httpLinkV2;
    public IdcReader idcReader;
    public JobSender jobSender;
    public Language language;
    public LiveLogServer liveLogServer;
    public LocalJobManager localJobManager;
    public Logger logger;
    public LoginManager loginManager;
    public MfpState mfpState;
    public PrinterLink printerLink;
    public PrintQueueManager printQueueManager;
    public ProblemList problemList;
    public PropManager propManager;
    public RemoteJobManager remoteJobManager;
    public ResourcesManager resourcesManager;
    public ScanProfileManager scanProfileManager;
    public ServerApi serverApi;
    public ServerJobManager serverJobManager;
    public ServerLink serverLink;
    public ServerResolver serverResolver;
    public SessionManager sessionManager;
    public Skin skin;
    public SmtpLink smtpLink;
    public ScanForwarder scanForwarder;
    public Spooler spooler;
    public SSL ssl;
    public TcpLink tcpLink;
    public Terminal terminal;
    public TestFramework testFramework;
    public UdpSrvLink udpSrvLink;
    public UdpSrvCommand udpSrvCommand;
    public UdpSrvDispatcher udpSrvDispatcher;
    public UdpTermLink udpTermLink;
    public UsbStorage usbStorage;
    public LdapManager ldapManager;


    /**
     * Leaves every field null. A Modules built this way and passed straight to set() fails at the
     * first check in field order, with "Accounting module instance not set.", and no static
     * instance is changed.
     */
    public Modules() {
    }


    /**
     * Validates, fills defaults, registers and then logs, in that order. Every field, including
     * the ones defaulted by checkInstances(), is passed to its own class's setInstance. Calling
     * set() again on the same holder registers the same objects again, defaults from the first
     * call included, because those fields are no longer null.
     */
    public void set() {
        // Code that also synchronizes on Terminal.appLock cannot run between the first and the
        // last setInstance call, so it never sees a mix of old and new modules. Code that does not
        // take this lock gets no such guarantee.
        synchronized(Terminal.appLock) {

            // Runs before any setInstance, so a missing required module throws out of set() with
            // every static instance still as it was. The synchronized block releases the lock on
            // the way out, but defaults already created stay in this holder's fields.
            checkInstances();

            // Reassigning one of these fields afterwards does not reach the class. setInstance is
            // called again only by the next set(), which registers the whole group again under the
            // same lock.
            Accounting      .setInstance(accounting);
            Authentication  .setInstance(authentication);
            Ciph            .setInstance(cipher);
            CiphV2          .setInstance(ciphV2);
            Device          .setInstance(device);
            DeviceLink      .setInstance(deviceLink);
            DirectPrintManager.setInstance(directPrintManager);
            Event           .setInstance(event);
            GuiManager      .setInstance(guiManager);
            HddStorage      .setInstance(hddStorage);
            HddStorageSecure.setInstance(hddStorageSecure);
            HddStorageSpool .setInstance(hddStorageSpool);
            HttpConfig      .setInstance(httpConfig);
            HttpLink        .setInstance(httpLink);
            HttpLinkV2      .setInstance(httpLinkV2);
            IdcReader       .setInstance(idcReader);
            JobSender       .setInstance(jobSender);
            Language        .setInstance(language);
            LiveLogServer   .setInstance(liveLogServer);
            LocalJobManager .setInstance(localJobManager);
            Logger          .setInstance(logger);
            LoginManager    .setInstance(loginManager);
            MfpState        .setInstance(mfpState);
            PrinterLink     .setInstance(printerLink);
            PrintQueueManager.setInstance(printQueueManager);
            ProblemList     .setInstance(problemList);
            PropManager     .setInstance(propManager);
            RemoteJobManager.setInstance(remoteJobManager);
            ResourcesManager .setInstance(resourcesManager);
            ScanProfileManager.setInstance(scanProfileManager);
            ServerApi       .setInstance(serverApi);
            ServerJobManager.setInstance(serverJobManager);
            ServerLink      .setInstance(serverLink);
            ServerResolver  .setInstance(serverResolver);
            SessionManager  .setInstance(sessionManager);
            Skin            .setInstance(skin);
            SmtpLink        .setInstance(smtpLink);
            ScanForwarder   .setInstance(scanForwarder);
            Spooler         .setInstance(spooler);
            SSL             .setInstance(ssl);
            TcpLink         .setInstance(tcpLink);
            Terminal        .setInstance(terminal);
            TestFramework   .setInstance(testFramework);
            UdpSrvLink      .setInstance(udpSrvLink);
            UdpSrvCommand   .setInstance(udpSrvCommand);
            UdpSrvDispatcher.setInstance(udpSrvDispatcher);
            UdpTermLink     .setInstance(udpTermLink);
            UsbStorage      .setInstance(usbStorage);
            LdapManager     .setInstance(ldapManager);

            // Runs last, after Logger.setInstance has been called. It reads each value back
            // through getInstance, so the log shows what the static accessors actually return
            // rather than the field values.
            logInstances();
        }
    }


    /**
     * Protected, so a subclass can override it to change which modules are required or how
     * defaults are built. The checks run in field order and stop at the first required field that
     * is null. Defaults assigned before that point remain in the fields. Example: with accounting
     * and authentication set but device null, cipher and ciphV2 receive new objects, the Device
     * check then throws, and deviceLink stays null.
     */
    protected void checkInstances() {

        // Accounting, authentication, device, event, guiManager, hddStorage, idcReader, skin,
        // spooler, terminal, testFramework and usbStorage have no default. A null in any of them
        // throws NotImplementedException with a message naming that module, so the caller must
        // assign all twelve before calling set().
        if(null == accounting)          throw new NotImplementedException("Accounting module instance not set.");
        if(null == authentication)      throw new NotImplementedException("Authentication module instance not set.");
        // Each optional module that is still null gets a new object of the declared class. An
        // instance the caller assigned, such as a subclass, is kept unchanged. For that reason,
        // assigning a replacement must happen before set(), not after.
        if(null == cipher)              cipher              = new Ciph();
        if(null == ciphV2)              ciphV2              = new CiphV2();
        if(null == device)              throw new NotImplementedException("Device module instance not set.");
        if(null == deviceLink)          deviceLink          = new DeviceLink();
        if(null == directPrintManager)  directPrintManager  = new DirectPrintManager();
        if(null == event)               throw new NotImplementedException("Event module instance not set.");
        if(null == guiManager)          throw new NotImplementedException("GuiManager module instance not set.");
        if(null == hddStorage)          throw new NotImplementedException("HddStorage module instance not set.");
        if(null == hddStorageSecure)    hddStorageSecure    = new HddStorageSecure();
        if(null == hddStorageSpool)     hddStorageSpool     = new HddStorageSpool();
        if(null == httpConfig)          httpConfig          = new HttpConfig();
        if(null == httpLink)            httpLink            = new HttpLink();
        if(null == httpLinkV2)          httpLinkV2          = new HttpLinkV2();
        if(null == idcReader)           throw new NotImplementedException("IdcReader module instance not set.");
        if(null == jobSender)           jobSender           = new JobSender();
        if(null == language)            language            = new Language();
        if(null == liveLogServer)       liveLogServer       = new LiveLogServer();
        if(null == localJobManager)     localJobManager     = new LocalJobManager();
        if(null == logger)              logger              = new Logger();
        if(null == loginManager)        loginManager        = new LoginManager();
        if(null == mfpState)            mfpState            = new MfpState();
        // Unlike the other defaults, PrinterLink and the ScanForwarder below are constructed with
        // a String argument rather than the no-argument constructor.
        if(null == printerLink)         printerLink         = new PrinterLink("PrinterLink");
        if(null == printQueueManager)   printQueueManager   = new PrintQueueManager();
        if(null == problemList)         problemList         = new ProblemList();
        if(null == propManager)         propManager         = new PropManager();
        if(null == remoteJobManager)    remoteJobManager    = new RemoteJobManager();
        if(null == resourcesManager)    resourcesManager    = new ResourcesManager();
        if(null == scanProfileManager)  scanProfileManager  = new ScanProfileManager();
        if(null == serverApi)           serverApi           = new ServerApi();
        if(null == serverJobManager)    serverJobManager    = new ServerJobManager();
        if(null == serverLink)          serverLink          = new ServerLink();
        if(null == serverResolver)      serverResolver      = new ServerResolver();
        if(null == sessionManager)      sessionManager      = new SessionManager();
        if(null == skin)                throw new NotImplementedException("Skin module instance not set.");
        if(null == smtpLink)            smtpLink            = new SmtpLink();
        if(null == scanForwarder)       scanForwarder       = new ScanForwarder("ScanForwarder");
        // Spooler is required even though the related job managers around it, such as
        // localJobManager and remoteJobManager, fall back to defaults.
        if(null == spooler)             throw new NotImplementedException("Spooler module instance not set.");
        if(null == ssl)                 ssl                 = new SSL();
        if(null == tcpLink)             tcpLink             = new TcpLink();
        if(null == terminal)            throw new NotImplementedException("Terminal module instance not set.");
        if(null == testFramework)       throw new NotImplementedException("TestFramework module instance not set.");
        if(null == udpSrvLink)          udpSrvLink          = new UdpSrvLink();
        if(null == udpSrvCommand)       udpSrvCommand       = new UdpSrvCommand();
        if(null == udpSrvDispatcher)    udpSrvDispatcher    = new UdpSrvDispatcher();
        if(null == udpTermLink)         udpTermLink         = new UdpTermLink();
        if(null == usbStorage)          throw new NotImplementedException("UsbStorage module instance not set.");
        if(null == ldapManager)         ldapManager         = new LdapManager();
    }


    /**
     * Writes one debug line per module in the form "<Name> instance set to '<class>'", and writes
     * "null" when getInstance returns null. Example: if cipher was defaulted in checkInstances()
     * and Ciph.getInstance returns that object, the line reads "Ciph instance set to
     * 'cz.obranix.embedded.core.cipher.Ciph'". A caller-supplied subclass would show its own fully
     * qualified name instead. Each line calls getInstance twice, once for the null test and once
     * for the name. This method is called only from set(), inside the lock.
     */
    private void logInstances() {

        Logger.debug("Accounting instance set to '"+(null == Accounting.getInstance() ? "null" : Accounting.getInstance().getClass().getName()) +"'.");
        Logger.debug("Authentication instance set to '"+( null == Authentication.getInstance() ? "null" : Authentication.getInstance().getClass().getName() ) +"'.");
        Logger.debug("Ciph instance set to '"+(null == Ciph.getInstance() ? "null" : Ciph.getInstance().getClass().getName()) +"'.");
        Logger.debug("CiphV2 instance set to '"+(null == CiphV2.getInstance() ? "null" : CiphV2.getInstance().getClass().getName()) +"'.");
        Logger.debug("Device instance set to '"+( null == Device.getInstance() ? "null" : Device.getInstance().getClass().getName() ) +"'.");
        Logger.debug("DeviceLink instance set to '"+(null == DeviceLink.getInstance() ? "null" : DeviceLink.getInstance().getClass().getName()) +"'.");
        Logger.debug("DirectPrintManager instance set to '"+(null == DirectPrintManager.getInstance() ? "null" : DirectPrintManager.getInstance().getClass().getName()) +"'.");
        Logger.debug("Event instance set to '"+( null == Event.getInstance() ? "null" : Event.getInstance().getClass().getName() ) +"'.");
        Logger.debug("GuiManager instance set to '"+(null == GuiManager.getInstance() ? "null" : GuiManager.getInstance().getClass().getName()) +"'.");
        Logger.debug("HddStorage instance set to '"+( null == HddStorage.getInstance() ? "null" : HddStorage.getInstance().getClass().getName() ) +"'.");
        Logger.debug("HddStorageSecure instance set to '"+( null == HddStorageSecure.getInstance() ? "null" : HddStorageSecure.getInstance().getClass().getName() ) +"'.");
        Logger.debug("HddStorageSpool instance set to '"+( null == HddStorageSpool.getInstance() ? "null" : HddStorageSpool.getInstance().getClass().getName() ) +"'.");
        Logger.debug("HttpConfig instance set to '"+( null == HttpConfig.getInstance() ? "null" : HttpConfig.getInstance().getClass().getName() ) +"'.");
        Logger.debug("HttpLink instance set to '"+( null == HttpLink.getInstance() ? "null" : HttpLink.getInstance().getClass().getName() ) +"'.");
        Logger.debug("HttpLinkV2 instance set to '"+( null == HttpLinkV2.getInstance() ? "null" : HttpLinkV2.getInstance().getClass().getName() ) +"'.");
        Logger.debug("IdcReader instance set to '"+( null == IdcReader.getInstance() ? "null" : IdcReader.getInstance().getClass().getName() ) +"'.");
        Logger.debug("JobSender instance set to '"+( null == JobSender.getInstance() ? "null" : JobSender.getInstance().getClass().getName() ) +"'.");
        Logger.debug("Language instance set to '"+( null == Language.getInstance() ? "null" : Language.getInstance().getClass().getName() ) +"'.");
        Logger.debug("LiveLogServer instance set to '"+( null == LiveLogServer.getInstance() ? "null" : LiveLogServer.getInstance().getClass().getName() ) +"'.");
        Logger.debug("Logger instance set to '"+( null == Logger.getInstance() ? "null" : Logger.getInstance().getClass().getName() ) +"'.");
        Logger.debug("LocalJobManager instance set to '"+( null == LocalJobManager.getInstance() ? "null" : LocalJobManager.getInstance().getClass().getName() ) +"'.");
        Logger.debug("LoginManager instance set to '"+( null == LoginManager.getInstance() ? "null" : LoginManager.getInstance().getClass().getName() ) +"'.");
        Logger.debug("MfpState instance set to '"+( null == MfpState.getInstance() ? "null" : MfpState.getInstance().getClass().getName() ) +"'.");
        Logger.debug("PrintQueueManager instance set to '"+( null == PrintQueueManager.getInstance() ? "null" : PrintQueueManager.getInstance().getClass().getName() ) +"'.");
        Logger.debug("ProblemList instance set to '"+( null == ProblemList.getInstance() ? "null" : ProblemList.getInstance().getClass().getName() ) +"'.");
        Logger.debug("PropManager instance set to '"+( null == PropManager.getInstance() ? "null" : PropManager.getInstance().getClass().getName() ) +"'.");
        Logger.debug("RemoteJobManager instance set to '"+( null == RemoteJobManager.getInstance() ? "null" : RemoteJobManager.getInstance().getClass().getName() ) +"'.");
        Logger.debug("ResourcesManager instance set to '"+( null == ResourcesManager.getInstance() ? "null" : ResourcesManager.getInstance().getClass().getName() ) +"'.");
        Logger.debug("ScanProfileManager instance set to '"+( null == ScanProfileManager.getInstance() ? "null" : ScanProfileManager.getInstance().getClass().getName() ) +"'.");
        Logger.debug("ServerApi instance set to '"+( null == ServerApi.getInstance() ? "null" : ServerApi.getInstance().getClass().getName() ) +"'.");
        Logger.debug("ServerJobManager instance set to '"+( null == ServerJobManager.getInstance() ? "null" : ServerJobManager.getInstance().getClass().getName() ) +"'.");
        Logger.debug("ServerLink instance set to '"+( null == ServerLink.getInstance() ? "null" : ServerLink.getInstance().getClass().getName() ) +"'.");
        Logger.debug("ServerResolver instance set to '"+( null == ServerResolver.getInstance() ? "null" : ServerResolver.getInstance().getClass().getName() ) +"'.");
        Logger.debug("SessionManager instance set to '"+( null == SessionManager.getInstance() ? "null" : SessionManager.getInstance().getClass().getName() ) +"'.");
        Logger.debug("Skin instance set to '"+( null == Skin.getInstance() ? "null" : Skin.getInstance().getClass().getName() ) +"'.");
        Logger.debug("SmtpLink instance set to '"+( null == SmtpLink.getInstance() ? "null" : SmtpLink.getInstance().getClass().getName() ) +"'.");
        Logger.debug("ScanForwarder instance set to '"+(null == ScanForwarder.getInstance() ? "null" : ScanForwarder.getInstance().getClass().getName()) +"'.");
        Logger.debug("Spooler instance set to '"+( null == Spooler.getInstance() ? "null" : Spooler.getInstance().getClass().getName() ) +"'.");
        Logger.debug("SSL instance set to '"+( null == SSL.getInstance() ? "null" : SSL.getInstance().getClass().getName() ) +"'.");
        Logger.debug("TcpLink instance set to '"+( null == TcpLink.getInstance() ? "null" : TcpLink.getInstance().getClass().getName() ) +"'.");
        Logger.debug("Terminal instance set to '"+( null == Terminal.getInstance() ? "null" : Terminal.getInstance().getClass().getName() ) +"'.");
        Logger.debug("TestFramework instance set to '"+( null == TestFramework.getInstance() ? "null" : TestFramework.getInstance().getClass().getName() ) +"'.");
        Logger.debug("UdpSrvLink instance set to '"+( null == UdpSrvLink.getInstance() ? "null" : UdpSrvLink.getInstance().getClass().getName() ) +"'.");
        Logger.debug("UdpSrvCommand instance set to '"+( null == UdpSrvCommand.getInstance() ? "null" : UdpSrvCommand.getInstance().getClass().getName() ) +"'.");
        Logger.debug("UdpSrvDispatcher instance set to '"+( null == UdpSrvDispatcher.getInstance() ? "null" : UdpSrvDispatcher.getInstance().getClass().getName() ) +"'.");
        Logger.debug("UdpTermLink instance set to '"+( null == UdpTermLink.getInstance() ? "null" : UdpTermLink.getInstance().getClass().getName() ) +"'.");
        Logger.debug("UsbStorage instance set to '"+( null == UsbStorage.getInstance() ? "null" : UsbStorage.getInstance().getClass().getName() ) +"'.");
        Logger.debug("LdapManager instance set to '"+( null == LdapManager.getInstance() ? "null" : LdapManager.getInstance().getClass().getName() ) +"'.");
    }

}
