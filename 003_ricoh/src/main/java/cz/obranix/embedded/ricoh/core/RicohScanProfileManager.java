/*
 * Creates scan profiles: target action 6 gets the fax subclass with its own size and resolution
 * rules, and any other action gets the general Ricoh profile.
 */
package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.core.session.ScanProfile;
import cz.obranix.embedded.core.session.ScanProfileManager;

import org.json.JSONObject;

public class RicohScanProfileManager extends ScanProfileManager {


	public ScanProfile makeScanProfile(JSONObject src, int targetAction) {

		if (targetAction == 6) {
			return new RicohScanProfile.RicohFaxProfile(src, targetAction);
		} else {
			return new RicohScanProfile(src, targetAction);
		}

	}

}
