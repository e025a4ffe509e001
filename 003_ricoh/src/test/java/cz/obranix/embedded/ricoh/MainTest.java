/*
 * Starts the Xlet headless on a bare panel frame with an empty temporary home, as the device
 * would. It checks that the application runs, falls back to the offline state when no server is
 * configured, shows the offline banner, and stops when destroyed. startXlet is shared:
 * PinLoginTest, ScanRulesTest and SpoolerJobsTest call it to boot the application on a root frame
 * and a home folder of their own.
 */
package cz.obranix.embedded.ricoh;

import static org.junit.jupiter.api.Assertions.*;

import cz.obranix.embedded.core.AppState;
import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.gui.GuiState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import jp.co.ricoh.dsdk.panel.Container;
import jp.co.ricoh.dsdk.panel.Frame;
import jp.co.ricoh.dsdk.xlet.XletContext;

import org.junit.jupiter.api.Test;

class MainTest {
    @Test
    void xletStartsTheTerminalAndShowsTheOfflineBanner() throws Exception {
        Frame root = new Frame();
        Main main = startXlet(root, Files.createTempDirectory("xlet-home"));
        try {
            assertTrue(AppState.isRunning());
            // no server is set: the terminal stays offline, its banner shows the terminal's version
            long end = System.currentTimeMillis() + 5000;
            while (!GuiState.is(GuiState.OFFLINE) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            // The banner is looked up on the panel by its full text, so the text is read from the
            // language table for message index 0 of the offline state rather than written out
            // here.
            String banner = Language.getInstance().getMessage(GuiState.OFFLINE, 0).text;
            assertTrue(banner.startsWith(Language.MSG_RESET), banner);
            while (null == root.find(banner) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertNotNull(root.find(banner), "info banner");
        } finally {
            // destroyXlet runs in finally so a failed assertion still stops the terminal; the
            // running flag is checked only once it has.
            main.destroyXlet(true);
        }
        assertFalse(AppState.isRunning());
    }

    /** Starts the Xlet headless on the root frame as the device does, home as its home and install folder. */
    static Main startXlet(Frame root, Path home) throws Exception {
        // The headless flag must be in place before AWT initialises its toolkit, which is why it
        // is set before any panel container is made.
        System.setProperty("java.awt.headless", "true");
        Container container = new Container();
        root.add(container);
        // Home and installed path point to the same folder, so files a test writes into home serve
        // for either.
        Map props = new HashMap();
        props.put("jp.co.ricoh.dsdk.xlet.home", home.toString());
        props.put("jp.co.ricoh.dsdk.xlet.installedPath", home.toString());
        props.put("jp.co.ricoh.dsdk.xlet.productID", "xlet");
        Main main = new Main();
        // initXlet with the context comes before startXlet; a caller gets the Xlet back already
        // started and must destroy it.
        main.initXlet(new XletContext(container, props));
        main.startXlet();
        return main;
    }
}
