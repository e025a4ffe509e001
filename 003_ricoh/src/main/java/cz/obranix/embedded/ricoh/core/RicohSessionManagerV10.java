/*
 * Session variant that adds actions 6, 9 and 16 to the supported set and builds a separate panel
 * node for each action from 11 to 15, instead of collapsing them into one unlock node. App-run
 * nodes (action 9) are kept only if their app name matches the product id of an installed Xlet
 * shortcut. Each panel node is valid only when the base node is valid and the device is an MFP.
 * All other actions go through the parent's makeNode, which applies this class's isNodeSupported.
 */
package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionMenu;
import cz.obranix.embedded.ricoh.system.XletContextManager;

import java.util.List;

import jp.co.ricoh.dsdk.util.app.AppType;
import jp.co.ricoh.dsdk.util.app.Shortcut;
import jp.co.ricoh.dsdk.util.app.XletUtils;

import org.json.JSONException;
import org.json.JSONObject;

class RicohSessionManagerV10 extends RicohSessionManager {

    protected Session makeSession(JSONObject src) throws JSONException {

        return new RicohSessionV10(src);
    }

    static class RicohSessionV10 extends RicohSessionManager.RicohSession {

        protected RicohSessionV10(JSONObject src) throws JSONException {
            super(src);
        }

        protected boolean isNodeSupported(int action) {
            switch (action) {
                case 6:
                case 9:
                case 16:
                    return true;
                default:
                    return super.isNodeSupported(action);
            }
        }

        protected SessionMenu.MenuNode makeNode(JSONObject src) {
            if (null == src) {
                return SessionMenu.MenuNode.INVALID;
            }
            int action = src.optInt("action");
            switch (action) {
                case 9: {
                    // The parent sees action 9 as supported through the override above and builds
                    // the node with the base Session logic.
                    SessionMenu.MenuNode node = super.makeNode(src);

                    if (node instanceof SessionMenu.AppRunNode) {
                        String appName = ((SessionMenu.AppRunNode) node).getAppName();
                        boolean valid = isAppValid(appName);
                        Logger.debug("Checking app: " + appName + " " + valid);
                        if (valid) {
                            return node;
                        }

                    }
                    // Reached when the node is not an AppRunNode or its app is not installed,
                    // including when the parent itself returned INVALID.
                    return SessionMenu.MenuNode.INVALID;
                }
                case 11:
                    return new RicohPanelUnlock(src);
                case 12:
                    return new RicohPanelCopy(src);
                case 13:
                    return new RicohPanelScan(src);
                case 14:
                    return new RicohPanelFax(src);
                case 15:
                    return new RicohPanelHome(src);
                default:
                    // Any action not handled above still passes the whitelist check in
                    // RicohSession.makeNode.
                    return super.makeNode(src);
            }
        }


        /**
         * Compares the id with the product id of each Xlet shortcut, fetched anew on every call
         * from the current Xlet context; a null id or no match gives false.
         */
        protected boolean isAppValid(String appId) {

            if (appId == null) {
                return false;
            }

            List shortcuts = XletUtils.getShortcuts(XletContextManager.getInstance().getXletContext(), AppType.XLET);
            for (int i = 0; i < shortcuts.size(); i++) {
                Shortcut shortcut = (Shortcut) shortcuts.get(i);
                if (appId.equals(shortcut.getProductId())) {
                    return true;
                }

            }
            return false;
        }


        /**
         * Adds an MFP check to the base node's validity; the copy, scan, fax and home classes
         * below follow the same pattern.
         */
        private class RicohPanelUnlock extends SessionMenu.PanelUnlockNode {
            public RicohPanelUnlock(JSONObject src) {
                super(src);
            }

            public boolean isValid() {
                return super.isValid() && Device.getInstance().isMFP();
            }
        }

        private class RicohPanelCopy extends SessionMenu.PanelCopyNode {
            public RicohPanelCopy(JSONObject src) {
                super(src);
            }

            public boolean isValid() {
                return super.isValid() && Device.getInstance().isMFP();
            }
        }

        private class RicohPanelScan extends SessionMenu.PanelScanNode {
            public RicohPanelScan(JSONObject src) {
                super(src);

            }

            public boolean isValid() {
                return super.isValid() && Device.getInstance().isMFP();
            }
        }

        private class RicohPanelFax extends SessionMenu.PanelFaxNode {
            public RicohPanelFax(JSONObject src) {
                super(src);
            }

            public boolean isValid() {
                return super.isValid() && Device.getInstance().isMFP();
            }
        }

        private class RicohPanelHome extends SessionMenu.PanelHomeNode {
            public RicohPanelHome(JSONObject src) {
                super(src);
            }

            public boolean isValid() {
                return super.isValid() && Device.getInstance().isMFP();
            }
        }
    }


}
