/*
 * Maps a GUI state number to a window: admin login, card login or the alternate login, or the
 * alternate top menu, with other states clearing the current window. The finally block logs the
 * resulting window class on every exit path, including the early returns.
 */
package cz.obranix.embedded.ricoh.alt.system;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.device.IdcReader;
import cz.obranix.embedded.core.gui.GuiTarget;
import cz.obranix.embedded.ricoh.alt.gui.AltLoginWindow;
import cz.obranix.embedded.ricoh.alt.gui.AltTopMenu;
import cz.obranix.embedded.ricoh.gui.window.NewLoginAdminWindow;
import cz.obranix.embedded.ricoh.gui.window.NewLoginCardWindow;
import cz.obranix.embedded.ricoh.system.SystemManager;
import cz.obranix.embedded.ricoh.system.WindowManager;

import jp.co.ricoh.dsdk.panel.Frame;

public class AltWindowManager extends WindowManager {

    public AltWindowManager(Frame rootFrame) {
        super(rootFrame);
    }

    @Override
    protected synchronized void createWindow(int guiState) {

        try {
            switch(guiState) {

            case 4:
                currentWindow = new NewLoginAdminWindow(rootFrame);
                return;
            // States 5 and 40 open the card window when a card is required. Otherwise they open
            // AltLoginWindow, first showing an authenticating message if a card is already ready.
            case 5:
            case 40:
                if(checkCardRequired()) {
                    Logger.info("Creating card login window");
                    currentWindow = new NewLoginCardWindow(rootFrame);
                } else {
                    if (IdcReader.getInstance().isCardReady()) {
                        infoWindow.setText(new Language.Msg(Language.MSG_AUTHENTICATING));
                    }
                    Logger.info("Creating alt login window");
                    currentWindow = new AltLoginWindow(rootFrame);
                }
                return;
            case 80:
            case 100:

                // State 100 on a panel target calls login and leaves currentWindow as it was.
                // Otherwise the session is logged out to empty and the top menu opens.
                if(guiState == 100 && GuiTarget.isPanel()) {
                    Logger.info("Setting Screen Print_Copy and Switching to Function");
                    cz.obranix.embedded.ricoh.system.SystemManager.getInstance().login();
                } else {
                    SystemManager.getInstance().logoutToEmpty();
                    currentWindow = new AltTopMenu(rootFrame);
                }
                return;
            default:
                // Any other state repaints the root frame and leaves no current window.
                rootFrame.repaint();
                currentWindow = null;
            }
        } finally {
            Logger.info("Created new window: " + (currentWindow != null ? currentWindow.getClass().getName() : null));
        }
    }

    protected boolean checkCardRequired() {
        // This is true when card login is required or keyboard login is disabled, and no card is
        // ready yet. For example, with keyboard login disabled but a card ready, it returns false
        // and the alternate login window is used.
        return (PropManager.getInstance().isIDCardLoginRequired()
                || !PropManager.getInstance().isKeyboardLoginEnabled()) && !IdcReader.getInstance().isCardReady();
    }
}
