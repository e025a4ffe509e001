/*
 * Builds sessions whose menu keeps only the node actions this device supports. makeNode turns
 * actions 11 to 15 into a RicohPanelNode, which resets the action to 11 and shows the panel-unlock
 * label. Other whitelisted actions go to the base class and the rest are marked invalid; a panel
 * node is valid only on an MFP device.
 */
package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionManager;
import cz.obranix.embedded.core.session.SessionMenu;

import org.json.JSONException;
import org.json.JSONObject;

public class RicohSessionManager extends SessionManager {

	protected Session makeSession(JSONObject src) throws JSONException{
		return new RicohSession(src);
	}

	public static class RicohSession extends Session {

		protected RicohSession(JSONObject src) throws JSONException{
			super(src);
		}

		protected SessionMenu.MenuNode makeNode(JSONObject src) {

			if (null == src) {
				return SessionMenu.MenuNode.INVALID;
			}
			// A missing "action" reads as 0, which isNodeSupported rejects.
			int action = src.optInt("action");
			switch (action) {
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
					return new RicohPanelNode(src);

			}
			// Subclasses override isNodeSupported, so the whitelist applied here is that of the
			// actual session class.
			if (this.isNodeSupported(action)) {
				return super.makeNode(src);
			} else {
				return SessionMenu.MenuNode.INVALID;
			}
		}

		protected boolean isNodeSupported(int action){
			switch(action){
				case 1:
				case 2:
				case 3:
				case 5:

				case 11:
				case 12:
				case 13:
				case 14:
				case 15:

				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
					return true;
				default:
					return false;
			}
		}
	}

	public static class RicohPanelNode extends SessionMenu.MenuNode {

		public RicohPanelNode(JSONObject src) {
			super(src);
		}

		protected void initialize(JSONObject src) {
			super.initialize(src);
			// Whichever action from 11 to 15 created the node, it ends up as action 11 with the
			// unlock label.
			this.setAction(11);
			this.setLabel(Language.LBL_PANEL_UNLOCK);
		}

		public boolean isValid() {
			return super.isValid() && Device.getInstance().isMFP();
		}
	}


}
