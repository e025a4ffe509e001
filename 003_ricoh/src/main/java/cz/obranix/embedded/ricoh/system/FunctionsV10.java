/*
 * Adapts Functions for DSDK 10: it builds RicohModulesV10, catches hardware key 88 on the
 * operation panel instead of the root frame, and switches the display with XletUtils shortcuts
 * instead of the system event manager. switchToFunction maps the current GUI target to a built-in
 * application shortcut, locks, waits and switches. destroy removes the panel listener that
 * registerKeys stored.
 */
package cz.obranix.embedded.ricoh.system;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Modules;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.core.gui.GuiTarget;
import cz.obranix.embedded.ricoh.core.RicohModulesV10;
import cz.obranix.embedded.ricoh.gui.utils.LockingListener;

import jp.co.ricoh.dsdk.auth.external.ExternalLoginContext;
import jp.co.ricoh.dsdk.panel.Frame;
import jp.co.ricoh.dsdk.panel.OperationPanel;
import jp.co.ricoh.dsdk.panel.event.KeyAdapter;
import jp.co.ricoh.dsdk.panel.event.KeyEvent;
import jp.co.ricoh.dsdk.util.app.AppType;
import jp.co.ricoh.dsdk.util.app.CannotSwitchDisplayException;
import jp.co.ricoh.dsdk.util.app.Shortcut;
import jp.co.ricoh.dsdk.util.app.XletUtils;
import jp.co.ricoh.dsdk.xlet.XletContext;

/**
 * Class managing differences in Serviceability Functions, V10 implementation
 *
 */
public class FunctionsV10 extends Functions {

    /**
     * Shortcut to this xlet, built once from its product ID in the constructor; switchToMyQ
     * switches to it.
     */
    private final Shortcut myq;
    private final XletContext context;

    Shortcut copy = new Shortcut( AppType.COPY );
    Shortcut scan = new Shortcut( AppType.SCAN );
    Shortcut fax = new Shortcut( AppType.FAX );

    private KeyAdapter ka;

    public FunctionsV10(XletContext ctx){
        super(ctx);
        context = ctx;
        // The product ID property is read once at construction.
        String myqId = (String)ctx.getXletProperty("jp.co.ricoh.dsdk.xlet.productID");
        myq = new Shortcut(myqId);
    }

    public Modules getModules(XletContext xletContext, Frame rootFrame, ExternalLoginContext loginContext){
        return new RicohModulesV10(xletContext, rootFrame, loginContext);
    }
    /**
     * Listens on the operation panel rather than the root frame. The adapter is kept in ka so
     * destroy can remove the same instance, and a second registration replaces the first.
     */
    public void registerKeys(Frame rootFrame){
        OperationPanel op = OperationPanel.getInstance();
        if (null != ka) {
            op.removeKeyListener(ka);
        }
        ka = new HardKeyAddapter();
        op.addKeyListener(ka);
    }
    /**
     * Logs out first, then calls the base switchToMyQ explicitly, so the system event manager path
     * is used instead of this class's shortcut override.
     */
    private void logout(){
        SystemManager.getInstance().logout();
        super.switchToMyQ();
    }
    /**
     * The target must be a panel target and map to a shortcut, for example 1010 gives SCAN; the
     * lock is then taken, a 2000 ms pause follows and the display is switched. Returns true only
     * when switchDisplay returns normally.
     */
    public boolean switchToFunction(){
        int target = GuiTarget.get();
        if (!GuiTarget.isPanel(target)){
            Logger.warning("Cannot switch to function, target is not panel.");
            return false;
        }
        Shortcut function = getFunction(target);
        if (function == null){
            Logger.warning("Cannot switch to function, Function is not defined");
            return false;
        }
        try {
            LockingListener.lock();
            Logger.info("Switching window to Function");
            Thread.sleep( 2000 );
            XletUtils.switchDisplay(context, function );
            return true;
        }
        catch (InterruptedException e) {
            Logger.debug("Cannot Switch Display: Interrupted", e);
        }
        catch (CannotSwitchDisplayException e){
            Logger.debug("Cannot Switch Display", e);
        }
        return false;
    }

    /**
     * Same application-left guard as the base, but it switches to the myq shortcut; a failed
     * switch is logged at debug level only.
     */
    public void switchToMyQ() {
        if ( SystemManager.getInstance().isApplicationLeft() ) {
            Logger.info("Switching to MyQ New");
            try {
                XletUtils.switchDisplay(context, myq );
            }
            catch (CannotSwitchDisplayException e){
                Logger.debug("Cannot Switch Display", e);
            }
        }
    }

    /**
     * 1000 gives COPY, 1010 SCAN, 1020 FAX, and 1040 or 1043 DOCUMENT; any other target gives
     * null, and each call builds a new Shortcut.
     */
    private  Shortcut getFunction(int target){
    switch (target) {
        case 1000:
            return new Shortcut( AppType.COPY );
        case 1010:
            return new Shortcut( AppType.SCAN );
        case 1020:
            return new Shortcut( AppType.FAX );
        case 1040:
        case 1043:
            return new Shortcut( AppType.DOCUMENT );
    }
    return null;
    }

    public void destroy() {
        OperationPanel op = OperationPanel.getInstance();
        op.removeKeyListener(ka);
    }
    /**
     * Only a press of key code 88 acts: it logs out, then releases the lock, without the
     * local-session check the base listener makes. Releases and typed keys are ignored.
     */
    private class HardKeyAddapter extends KeyAdapter{
        public void keyPressed( KeyEvent ke ){
            switch (ke.getKeyCode()){
                case 88 :
                    Logger.debug( "Hard logout button pressed, logout" );
                    logout();
                    LockingListener.releaseLock();
                    break;
            }
        }
        public void keyReleased( KeyEvent ke ){
            switch (ke.getKeyCode()) {
            }
        }
        public void keyTyped(KeyEvent ke) {
        }
    }

    /**
     * Switches using the context held by XletContextManager and a shortcut built from app.id; on
     * failure it logs and shows the exception text in a GUI message with value 3.
     */
    public void switchToApp(App app){
        try {
        XletUtils.switchDisplay(XletContextManager.getInstance().getXletContext(),
                new Shortcut(app.id));
        } catch (CannotSwitchDisplayException e) {
                Logger.error("Error switching to app", e);
            GuiManager.getInstance().showMessage(new Language.Msg("Error switching to app\n"+e.getLocalizedMessage(), 3));
        }
    }
 }
