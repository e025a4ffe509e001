/*
 * Lets the user start a scan from a profile dialog. Pressing OK runs invokeScan. It refuses while
 * the scanner is busy and requests a logout when there is no session. Otherwise it asks the server
 * to change the print/copy state: a returned message is shown to the user, and a null reply moves
 * the GUI target and resets the current window. The LockingListener lock is released on every path
 * that enters the try block.
 */
package cz.obranix.embedded.ricoh.gui.window;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.gui.GuiTarget;
import cz.obranix.embedded.core.net.serverlink.ServerApi;
import cz.obranix.embedded.core.session.ScanProfile;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.ricoh.ScanDetector;
import cz.obranix.embedded.ricoh.gui.utils.LockingListener;
import cz.obranix.embedded.ricoh.system.ScanManager;
import cz.obranix.embedded.ricoh.system.WindowManager;

import jp.co.ricoh.dsdk.panel.Window;

class ScanDialogWindow extends ProfileWindow {
	public ScanDialogWindow(Window parent, ScanProfile profile, Session session) {
		super(parent, profile, session);
	}

	@Override
	NewPaginatorWindow.PageBuilder createPageBuilder() {
		// Uses the first non-empty builder in the order destination, metadata, settings. The
		// settings builder is returned even when it is empty too.
		NewPaginatorWindow.PageBuilder result = (!destinationFieldsBuilder.isEmpty())? destinationFieldsBuilder : (!metadataFieldsBuilder.isEmpty())? metadataFieldsBuilder : settingsFieldsBuilder;
		return result;
	}

	@Override
	protected boolean onOK() {
		invokeScan();
		// Returns true whatever invokeScan reports.
		return true;
	}

	private boolean invokeScan() {

		// do not scan if the scanner is active
		if (!ScanDetector.isScannerIdle()) {
			GuiManager.getInstance().showMessage(new Language.Msg(Language.SL_PENDING_SCAN, 3));
			return false;
		}

		try {

			// With no session, the scan-in-progress flag is cleared before the logout request, so
			// the device is not left marked as scanning.
			if (session == null) {
				ScanManager.getInstance().setScanInProgress(false);
				Logger.info("No session for scan, logout");
				GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
				return false;
			}

			Language.Msg msg = ServerApi.getInstance().setPrintCopyState(false);

			// A non-null message from the server stops the flow here, and the window is left as it
			// is.
			if (null != msg) {
				GuiManager.getInstance().showMessage(msg);
			} else {
				GuiTarget.set(3010);
				WindowManager.getInstance().resetCurrentWindow();
			}

		} catch (Exception ex) {
			ScanManager.getInstance().setScanInProgress(false);
			Logger.error("Error Scanning ", ex);
			return false;
		} finally {
			// Runs on the success, message, no-session and exception paths alike. The busy-scanner
			// return above happens before the try block, so it does not reach this release.
			LockingListener.releaseLock();
		}

		// Every path through this method returns false.
		return false;
	}

}
