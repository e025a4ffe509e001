/*
 * Lets the scan profile manager build AltScanProfile objects from the given JSON defaults and scan
 * type, with behaviour taken unchanged from RicohScanProfile.
 */
package cz.obranix.embedded.ricoh.alt.core;

import cz.obranix.embedded.core.session.ScanProfile;
import cz.obranix.embedded.ricoh.core.RicohScanProfile;
import cz.obranix.embedded.ricoh.core.RicohScanProfileManager;

import org.json.JSONObject;

public class AltScanManager extends RicohScanProfileManager {

    @Override
    public ScanProfile makeScanProfile(JSONObject defaults, int scanType) {
        return new AltScanProfile(defaults, scanType);
    }

    /**
     * A non-static inner class, so each profile holds a reference to the manager that made it.
     */
    public class AltScanProfile extends RicohScanProfile {
        public AltScanProfile(JSONObject defaults, int scanType) {
            super(defaults, scanType);
        }
    }
}
