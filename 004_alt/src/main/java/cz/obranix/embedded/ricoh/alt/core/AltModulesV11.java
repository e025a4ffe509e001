package cz.obranix.embedded.ricoh.alt.core;

import cz.obranix.embedded.ricoh.alt.system.AltWindowManager;
import cz.obranix.embedded.ricoh.core.RicohModulesV11;
import cz.obranix.embedded.ricoh.system.WindowManager;

import jp.co.ricoh.dsdk.auth.external.ExternalLoginContext;
import jp.co.ricoh.dsdk.panel.Frame;
import jp.co.ricoh.dsdk.xlet.XletContext;

public class AltModulesV11 extends RicohModulesV11 {
    public final WindowManager windowManager;
    /**
     * Base constructor, and does nothing but intialize
     * the version sensitive classes.
     *
     * @param context the Xlet Context
     * @param frame the main Frame
     * @param loginContext the external login context
     */
    public AltModulesV11(XletContext context, Frame frame, ExternalLoginContext loginContext) {
        super(context, frame, loginContext);
        event = new AltEvent();
        guiManager = new AltGui(frame);
        terminal = new AltTerminal();
        device = new AltRicohDevice();
        scanProfileManager = new AltScanManager();
        windowManager = new AltWindowManager(frame);
        ssl = new AltRicohSSL();
    }

    /**
     * Registers the alt window manager as the active instance.
     */
    public void set() {
        super.set();
        WindowManager.setInstance(windowManager);
    }
}
