package cz.obranix.embedded.ricoh.alt;

import static org.junit.jupiter.api.Assertions.*;

import cz.obranix.embedded.core.AppState;
import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.ricoh.Main;
import cz.obranix.embedded.ricoh.alt.system.AltWindowManager;
import cz.obranix.embedded.ricoh.system.Functions;
import cz.obranix.embedded.ricoh.system.WindowManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;

import jp.co.ricoh.dsdk.panel.Container;
import jp.co.ricoh.dsdk.panel.Frame;
import jp.co.ricoh.dsdk.xlet.XletContext;

import org.junit.jupiter.api.Test;

class AltStartTest {
    @Test
    void xletStartsTheVariantWithItsModulesAndVersion() throws Exception {
        Frame root = new Frame();
        Main main = startXlet(root, Files.createTempDirectory("xlet-home"));
        try {
            assertTrue(AppState.isRunning());
            // the variant is on the class path: its functions and window manager are the ones installed
            assertTrue(Functions.getInstance() instanceof AltFunctionsV11, Functions.getInstance().getClass().getName());
            assertTrue(WindowManager.getInstance() instanceof AltWindowManager, WindowManager.getInstance().getClass().getName());
            // offline, the first screen is the info banner with the variant's own version
            String banner = Language.MSG_RESET + " " + ResourceBundle.getBundle("alt").getString("version");
            await(() -> GuiState.is(GuiState.OFFLINE) && null != root.find(banner), "info banner");
        } finally {
            main.destroyXlet(true);
        }
        assertFalse(AppState.isRunning());
    }

    /**
     * Starts the Xlet headless on the root frame as the device does, on the launcher's DSDK 11 and model;
     * home is its home and install folder, with the variant's install files but its log.txt.
     */
    static Main startXlet(Frame root, Path home) throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("dsdk.dsdk.version", "11.0");
        System.setProperty("dsdk.machine.model.name", "DSDK STAND-IN");
        for (String name : new String[] {"card.reader.properties", "model.properties", "scan.properties"}) {
            Files.copy(Path.of("install", name), home.resolve(name));
        }
        // the device's USB host reads its card reader's ids from there too
        System.setProperty("jp.co.ricoh.dsdk.xlet.installedPath", home.toString());
        Container container = new Container();
        root.add(container);
        Main main = new Main();
        main.initXlet(new XletContext(container, Map.of("jp.co.ricoh.dsdk.xlet.home", home.toString(),
                "jp.co.ricoh.dsdk.xlet.installedPath", home.toString(), "jp.co.ricoh.dsdk.xlet.productID", "xlet")));
        main.startXlet();
        return main;
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean(), what);
    }
}
