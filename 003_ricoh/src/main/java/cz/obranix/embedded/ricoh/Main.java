package cz.obranix.embedded.ricoh;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.ricoh.gui.GUITools;
import cz.obranix.embedded.ricoh.system.Functions;

import java.io.File;

import jp.co.ricoh.dsdk.auth.LoginException;
import jp.co.ricoh.dsdk.panel.Frame;
import jp.co.ricoh.dsdk.system.SysEventManager;
import jp.co.ricoh.dsdk.xlet.XletContext;
import jp.co.ricoh.dsdk.xlet.XletSubStateEnum;

/**
 * The Xlet the device loads. initXlet builds and starts the terminal, startXlet and pauseXlet
 * follow the panel, destroyXlet stops it; the device's sleep sub-states are handed to Functions.
 */
public class Main {
    /** Marker file in the install folder: the card reader is left out (development). */
    private static final String DEBUG_FN = "debug.txt";

    private static boolean debug;
    private boolean active;

    public static boolean isDebug() {
        return debug;
    }

    public void initXlet(XletContext ctx) throws LoginException {
        debug = new File((String) ctx.getXletProperty("jp.co.ricoh.dsdk.xlet.installedPath"), DEBUG_FN).exists();
        Functions.initFunctions(ctx);
        Functions functions = Functions.getInstance();
        Frame rootFrame = GUITools.getRootFrame(ctx);
        functions.registerFunctionModule();
        functions.registerPrintModule();
        functions.initDependent(rootFrame);
        if (!functions.initUSB()) {
            Logger.info("No USB set-up of the device functions.");
        }
        functions.registerDetectionListener();
        Terminal.getInstance().start();
        functions.initRest();
    }

    public void startXlet() {
        active = true;
        Functions.getInstance().startXlet();
    }

    public void pauseXlet() {
        active = false;
        Functions.getInstance().pauseXlet();
    }

    public void destroyXlet(boolean unconditional) {
        Functions.getInstance().destroy();
        SysEventManager.getInstance().removeListener(CoreInitializer.sysEventListener);
        Terminal.getInstance().stop();
    }

    /** The device enters a sub-state, such as energy saving. */
    public void enterSubState(XletSubStateEnum state) {
        Functions.getInstance().suspend(state);
    }

    /** The device leaves the sub-state; the terminal resumes as it was, shown or paused. */
    public void leaveSubState(XletSubStateEnum state) {
        if (active) {
            Functions.getInstance().resumeActive(state);
        } else {
            Functions.getInstance().resumePause(state);
        }
    }
}
