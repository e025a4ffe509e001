/*
 * Unlocks the device over the control link for 60 seconds with colour, counts copies through the
 * stub detection system, reads and resets the counters, and locks it again. The device's copy
 * permission is checked at both ends. The counters the server reads must match the terminal's own
 * accounting.
 */
package cz.obranix.embedded.ricoh;

import static org.junit.jupiter.api.Assertions.*;

import cz.obranix.embedded.core.device.Authentication;
import cz.obranix.embedded.core.session.Accounting;
import cz.obranix.embedded.core.session.Counter;
import cz.obranix.embedded.core.session.job.PageColor;

import java.util.Map;

import jp.co.ricoh.dsdk.auth.CopyPermission;
import jp.co.ricoh.dsdk.auth.external.ColorModeName;
import jp.co.ricoh.dsdk.auth.external.DetectionCopyEvent;
import jp.co.ricoh.dsdk.auth.external.DetectionSystem;
import jp.co.ricoh.dsdk.auth.external.ExternalAuthManager;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RemoteLockTest {
    @Test
    void theServerUnlocksTheDeviceForCopiesCountsThemAndLocksIt() throws Exception {
        try (StandinTerminal t = new StandinTerminal(new JSONObject(), Map.of()).start()) {
            // Locked at the start: even a mono copy is refused.
            assertFalse(ExternalAuthManager.permits(new CopyPermission("MONOCHRO_COPY")));
            t.control("unlock 60 color");
            assertTrue(Authentication.getInstance().isUnlocked());
            assertTrue(0 < Authentication.getInstance().getTimeToLock());
            // After unlocking with colour, the permission with no mode named is granted too.
            assertTrue(ExternalAuthManager.permits(new CopyPermission()), "colour copies permitted");

            // Two colour copies and one mono; the colour check below is at least 2, as earlier
            // counts in the same run may add to it.
            DetectionSystem.count(new DetectionCopyEvent(ColorModeName.CHARGE_FULL_COLOR, null, 5), 2);
            DetectionSystem.count(new DetectionCopyEvent(ColorModeName.CHARGE_BLACK, null, 5), 1);
            // the server reads the terminal's page counters
            Counter counted = Accounting.getInstance().getSubCount();
            JSONObject copy = new JSONObject(t.control("counters")).getJSONObject("copy");
            assertTrue(2 <= copy.getInt("color"));
            // The reply's colour and mono values are the copy pages at indices C0 and BW of the
            // terminal's sub count.
            assertEquals(counted.copy.pages[PageColor.C0], copy.getInt("color"));
            assertEquals(counted.copy.pages[PageColor.BW], copy.getInt("mono"));
            // Only the copy counters are reset, and the next reply shows colour at zero.
            t.control("reset-counters copy");
            assertEquals(0, new JSONObject(t.control("counters")).getJSONObject("copy").getInt("color"));

            // Locking ends the unlock at once; the mono copy is refused as at the start.
            t.control("lock");
            assertFalse(Authentication.getInstance().isUnlocked());
            assertFalse(ExternalAuthManager.permits(new CopyPermission("MONOCHRO_COPY")), "copying refused again");
        }
    }
}
