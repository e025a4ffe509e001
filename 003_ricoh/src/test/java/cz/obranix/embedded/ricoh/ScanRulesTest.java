/*
 * Turns server scan profiles into scan requests through RicohScanProfileManager and
 * Scan.ScanSettings, and checks which device terms each setting lands in. A running Xlet is
 * started once for the class, since the profile code needs its device and log. PER_CLASS lets the
 * non-static start and stop share that one instance.
 */
package cz.obranix.embedded.ricoh;

import static org.junit.jupiter.api.Assertions.*;

import cz.obranix.embedded.core.device.ScanParams;
import cz.obranix.embedded.ricoh.core.RicohScanProfileManager;
import cz.obranix.embedded.ricoh.xLet.Scan;

import java.nio.file.Files;

import jp.co.ricoh.dsdk.function.scan.ScanDocFlavor;
import jp.co.ricoh.dsdk.function.scan.attribute.HashScanRequestAttributeSet;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanChromaticity;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanCompression;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanPixelDepth;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanResolution;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanSides;

import jp.co.ricoh.dsdk.panel.Frame;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The rules Easy Scan and Easy Fax rest on: a server profile to the scan request. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ScanRulesTest {
    /**
     * Shared by every test; set in start and destroyed in stop.
     */
    Main main;

    @BeforeAll
    void start() throws Exception {
        main = MainTest.startXlet(new Frame(), Files.createTempDirectory("xlet-home")); // its device and log
    }

    @AfterAll
    void stop() {
        main.destroyXlet(true);
    }

    @Test
    void aServerProfileBecomesTheScanRequestInTheDevicesTermsWithItsFormat() throws Exception {
        // TIFF in colour at 600 dpi (the device has 400 at most), duplex short edge, a file a page, continuous
        JSONObject tiff = EasyScanTest.profile(1, EasyScanTest.setting(11, 102, "103"),
                EasyScanTest.setting(12, 101, "704"), EasyScanTest.setting(13, 100, "505", "504"),
                EasyScanTest.setting(14, 103, "303"), EasyScanTest.setting(15, 104, "801"),
                EasyScanTest.setting(16, 105, "901"));
        // The helper builds the profile for action 5 and wraps its scan params, so apply and the
        // flags read from the same settings.
        Scan.ScanSettings settings = settings(tiff, 5);
        HashScanRequestAttributeSet request = settings.apply();
        assertEquals(ScanChromaticity.MONOCHROME, request.get(ScanChromaticity.class)); // TIFF is bilevel
        assertEquals(ScanPixelDepth.DEPTH_BITS_1, request.get(ScanPixelDepth.class));
        assertEquals(ScanCompression.MH, request.get(ScanCompression.class));
        assertEquals(400, ((ScanResolution) request.get(ScanResolution.class)).getDpi(false));
        assertEquals(ScanSides.TWO_SIDED_SHORT_EDGE, request.get(ScanSides.class));
        // Multipage is off because each page gets a file of its own.
        assertFalse(settings.multipage);
        assertTrue(settings.continuous);
        // the other formats: the PDF from JPEG pages, JPEG files, the device's PDF; mono stays grey
        String[] formats = {"101", "102", "105"};
        ScanDocFlavor.OUTPUT_FILES[] flavors = {ScanDocFlavor.OUTPUT_FILES.JPEG, ScanDocFlavor.OUTPUT_FILES.JPEG,
                ScanDocFlavor.OUTPUT_FILES.HCPDF};
        // The parallel arrays pair each format code with its expected flavor, so 101 and 102 both
        // give JPEG and 105 the device PDF; 702 is the same colour setting each time.
        for (int i = 0; i < formats.length; i++) {
            settings = settings(EasyScanTest.profile(1, EasyScanTest.setting(11, 102, formats[i]),
                    EasyScanTest.setting(12, 101, "702")), 5);
            assertEquals(flavors[i], settings.getFlavor(), formats[i]);
            // Unlike the 1-bit TIFF case, these formats keep mono at 8-bit grey.
            assertEquals(ScanChromaticity.MONOCHROME, settings.apply().get(ScanChromaticity.class));
            assertEquals(ScanPixelDepth.DEPTH_BITS_8, settings.apply().get(ScanPixelDepth.class));
        }
        // a fax profile takes the fax sizes only: Folio becomes Letter
        ScanParams fax = new RicohScanProfileManager().makeScanProfile(EasyScanTest.profile(3,
                EasyScanTest.setting(52, 109, "1309", "1303", "1311")), 6).getScanParams();
        // Of the three fax sizes offered, the scan params keep 1311.
        assertEquals(1311, fax.size);
    }

    /**
     * A new manager for each call builds the profile for the given action, and its scan params
     * seed the settings.
     */
    private static Scan.ScanSettings settings(JSONObject profile, int action) throws Exception {
        return new Scan.ScanSettings(new RicohScanProfileManager().makeScanProfile(profile, action).getScanParams());
    }
}
