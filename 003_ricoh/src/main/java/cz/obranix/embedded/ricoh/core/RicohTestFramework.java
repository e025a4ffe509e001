/*
 * Test hooks that act on the device's current window: button presses work only while a NewTopMenu
 * is shown, and screen waits are handed to the window manager.
 */
package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.ricoh.gui.Window;
import cz.obranix.embedded.ricoh.gui.window.NewTopMenu;
import cz.obranix.embedded.ricoh.system.WindowManager;
import cz.obranix.embedded.test.TestFramework;

public class RicohTestFramework extends TestFramework {

    protected boolean pressTopmenuButtonById(String id) {
        Window window = WindowManager.getInstance().getCurrentWindow();
        if(window instanceof NewTopMenu) {
            return ((NewTopMenu)window).pressButtonById(id);
        }
        // Returns false without pressing anything when another window is on top.
        return false;
    }

    protected boolean pressTopmenuButtonByName(String name) {
        Window window = WindowManager.getInstance().getCurrentWindow();
        if(window instanceof NewTopMenu) {
            return ((NewTopMenu)window).pressButtonByName(name);
        }
        return false;
    }

    /**
     * The id must be a decimal integer; otherwise Integer.parseInt throws NumberFormatException.
     */
    protected boolean waitForScreen(String id) {
        return WindowManager.getInstance().waitForScreen(Integer.parseInt(id));
    }

}
