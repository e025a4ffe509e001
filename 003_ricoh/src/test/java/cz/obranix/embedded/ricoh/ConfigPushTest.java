/*
 * Tests the server's configuration push. After initialize, the terminal must download the logo at
 * the size getResourceParams asks for, upload a record of the offline accounting log, and let the
 * header's QR code button replace the keypad with the code. A second test checks that downloading
 * the same image URLs again leaves nothing reported as changed.
 */
package cz.obranix.embedded.ricoh;

import static org.junit.jupiter.api.Assertions.*;

import cz.obranix.embedded.core.ResourceInfo;
import cz.obranix.embedded.core.ResourceType;
import cz.obranix.embedded.core.ResourcesManager;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.device.HddStorage;
import cz.obranix.embedded.res.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ConfigPushTest {
    @Test
    void initializeBringsTheConfigurationItsImagesToTheLoginScreenAndTakesTheOfflineLog() throws Exception {
        try (StandinTerminal t = new StandinTerminal(new JSONObject(), Map.of()).start()) {
            // a record of the offline accounting log, where the terminal keeps it
            String dir = "/accounting/" + HddStorage.getInstance().listDir("/accounting")[0];
            // The record goes into the first subfolder the terminal created under /accounting; its
            // user name is what the offline-log reply is later searched for.
            Utils.saveJson(new JSONObject().put("user", "alice").put("sessionId", -7), dir + "/rec1", true, false);

            assertEquals("configuration started", t.control("initialize"));
            // The resource type is passed as the command of getResourceParams, so LOGO asks for
            // the login logo's size.
            Device.ResourceParams asked = Device.getInstance().getResourceParams(ResourceType.LOGO);
            PinLoginTest.await(() -> image(ResourceType.LOGO) != null, "the logo downloaded");
            assertEquals(asked.getWidth(), image(ResourceType.LOGO).getWidth());
            assertEquals(asked.getHeight(), image(ResourceType.LOGO).getHeight());
            PinLoginTest.await(() -> t.control("offline-log").contains("alice"), "the offline log at the server");

            // the QR code button of the login screen's header shows the code in place of the keypad
            assertNotNull(image(ResourceType.QR_CODE));
            // The condition holds either when the key "5" is already gone or when a tap at the
            // centre of the header's top-right square succeeds and the key disappears; await
            // retries it until one of these is true.
            PinLoginTest.await(() -> null == t.root.find("5")
                    || t.root.tap(R.d.WINDOW_WIDTH - R.d.lw_LINE_HEIGHT / 2, R.d.lw_LINE_HEIGHT / 2) && null == t.root.find("5"),
                    "the QR code button: the keypad gives way to the QR code");
        }
    }

    @Test
    void imagesConfiguredAgainUnderTheSameUrlsAreNeitherDownloadedNorReportedAgain() throws Exception {
        try (StandinTerminal t = new StandinTerminal(new JSONObject(), Map.of()).start()) {
            assertEquals("configuration started", t.control("initialize"));
            // Indexed by resource type, so each type keeps the last URL reported for it.
            String[] urls = new String[ResourceType.RES_TYPE_END];
            PinLoginTest.await(() -> {
                for (Object r : ResourcesManager.getInstance().getChanged()) {
                    urls[((ResourceInfo) r).getType()] = ((ResourceInfo) r).getUrl();
                }
                return null != urls[ResourceType.LOGO] && null != urls[ResourceType.QR_CODE];
            }, "both images downloaded");
            // After two downloads of URLs that are already stored, the set of changed resources
            // must be empty.
            ResourcesManager.getInstance().download(urls);
            ResourcesManager.getInstance().download(urls);
            assertEquals(Set.of(), ResourcesManager.getInstance().getChanged());
        }
    }

    /**
     * Returns null for a missing or unreadable resource, so await can poll until the image
     * arrives.
     */
    private static BufferedImage image(int type) {
        try {
            return ImageIO.read(new ByteArrayInputStream(ResourcesManager.getInstance().read(type)));
        } catch (Exception e) {
            return null;
        }
    }
}
