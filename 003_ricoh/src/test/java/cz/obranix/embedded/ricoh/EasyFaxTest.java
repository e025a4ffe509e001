/*
 * Runs Easy fax from the top menu on a rig whose properties enable the fax module. The profile has
 * an editable fax number field and one setting. OK is refused while the scanner is busy and
 * accepted once it is free. The two fed pages must then leave the outbox as one TIFF named after
 * the dialled number, two pages wide as A3 at 200 dpi and one bit per pixel.
 */
package cz.obranix.embedded.ricoh;

import static org.junit.jupiter.api.Assertions.*;

import cz.obranix.embedded.core.Language;

import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class EasyFaxTest {
    @Test
    void easyFaxIsRefusedWhileTheScannerIsBusyThenSendsTheFeederAsA3TiffToTheDialledNumber() throws Exception {
        JSONObject number = new JSONObject().put("id", 51).put("type", 302).put("name", "Fax number").put("readOnly", 0);
        JSONArray profiles = new JSONArray().put(EasyScanTest.profile(3, number, EasyScanTest.setting(52, 109, "1302")));
        try (EasyScanTest.Rig rig = new EasyScanTest.Rig(profiles, new JSONArray().put(EasyScanTest.item(6, "Easy fax", 3)),
                new JSONObject().put("faxModule", true))) {
            rig.originals(2);
            rig.press("Easy fax");
            PinLoginTest.await(() -> null != rig.root.find("Fax number"), "the fax dialog");
            // Each digit is sent as key code 0 to 9, found by subtracting '0'.
            for (char digit : "5550101".toCharArray()) {
                rig.root.sendKey(digit - '0');
            }
            rig.okOnceTheScannerIsFree(Language.SL_PENDING_FAX);
            Path outbox = rig.home.resolve("fax-outbox");
            // Waits both for the file and for the home folder to hold no scan files, so the TIFF
            // is complete before it is read.
            PinLoginTest.await(() -> null != EasyScanTest.Rig.find(outbox, "-5550101.tif") && !rig.leftover(), "the fax sent");
            try (ImageInputStream in = ImageIO.createImageInputStream(EasyScanTest.Rig.find(outbox, ".tif").toFile())) {
                ImageReader reader = ImageIO.getImageReaders(in).next();
                reader.setInput(in);
                // true lets the reader scan the whole file to count the pages.
                assertEquals(2, reader.getNumImages(true));
                assertEquals(2339, reader.getWidth(0)); // A3 at 200 dpi
                // One bit per pixel means a black-and-white image.
                assertEquals(1, reader.getRawImageType(0).getColorModel().getPixelSize());
            }
        }
    }
}
