/*
 * Builds the Ricoh module set from the Xlet context, the root frame and the external login
 * context. It fills the base Modules fields and keeps five Ricoh-only managers in its own final
 * fields. set lets the base publish its fields first, then installs those five managers through
 * their setInstance methods. Subclasses replace chosen fields after this constructor has run, so
 * every module built here is still created even when a subclass swaps it out.
 */
package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.core.Modules;
import cz.obranix.embedded.core.Resource;
import cz.obranix.embedded.core.device.IdcReader;
import cz.obranix.embedded.core.device.Skin;
import cz.obranix.embedded.ricoh.Main;
import cz.obranix.embedded.ricoh.system.CounterManager;
import cz.obranix.embedded.ricoh.system.ScanManager;
import cz.obranix.embedded.ricoh.system.SystemManager;
import cz.obranix.embedded.ricoh.system.WindowManager;
import cz.obranix.embedded.ricoh.system.XletContextManager;

import jp.co.ricoh.dsdk.auth.external.ExternalLoginContext;
import jp.co.ricoh.dsdk.panel.Frame;
import jp.co.ricoh.dsdk.xlet.XletContext;

public class RicohModules extends Modules {
    private final ScanManager scanManager;
    private final WindowManager windowManager;
    private final SystemManager systemManager;
    private final XletContextManager xletContextManager;
    private final CounterManager counterManager;

    public RicohModules(XletContext context, Frame rootFrame, ExternalLoginContext loginContext) {
        // The Xlet home property is the data directory handed to the HDD storage.
        String dataPath = (String)context.getXletProperty("jp.co.ricoh.dsdk.xlet.home");
        accounting = new RicohAccounting();
        authentication = new RicohAuthentication();
        counterManager = new CounterManager();
        device = new RicohDevice();
        event = new RicohEvent();
        guiManager = new RicohGuiManager(rootFrame);
        hddStorage = new RicohHddStorage(dataPath);
        httpLink = new RicohHttpLink();
        // In debug mode no USB reader is built: the stub always reports not initialized and no
        // error.
        if (Main.isDebug()) {
            idcReader = new IdcReader() {
                @Override
                public boolean isInitialized() {
                    return false;
                }
                @Override
                public boolean isError() {
                    return false;
                }
            };
        } else {
            idcReader = new RicohIdcReader();
        }
        language = new RicohLanguage();
        logger = new RicohLogger(context);
        propManager = new RicohPropManager();
        resourcesManager = new RicohResourcesManager();
        scanManager = new ScanManager();
        scanProfileManager = new RicohScanProfileManager();
        sessionManager = new RicohSessionManager();
        // This skin's checkResource ignores the resource it is given, so no resource check is
        // done.
        skin = new Skin() {

            @Override
            public void checkResource(Resource resource) {
            }

        };
        ssl = new RicohSSL();
        spooler = new RicohSpooler();
        terminal = new RicohTerminal();
        testFramework = new RicohTestFramework();
        usbStorage = new UnsupportedStorage();
        windowManager = new WindowManager(rootFrame);
        systemManager = new SystemManager(loginContext);
        xletContextManager = new XletContextManager(context);
    }

    @Override
    public void set() {
        super.set();
        // The managers built in the constructor are registered through setInstance only when set
        // is called, and only after the base set has finished.
        CounterManager.setInstance(counterManager);
        ScanManager.setInstance(scanManager);
        WindowManager.setInstance(windowManager);
        SystemManager.setInstance(systemManager);
        XletContextManager.setInstance(xletContextManager);
    }

}
