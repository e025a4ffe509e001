/*
 * A profile window whose OK starts a fax. It checks that the scanner is idle and a GUI session
 * exists, then asks the server to switch the print/copy state off. A server message is shown as
 * is; otherwise a GUI target is set and the current window is reset.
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
import cz.obranix.embedded.core.session.SessionManager;
import cz.obranix.embedded.ricoh.ScanDetector;
import cz.obranix.embedded.ricoh.gui.utils.LockingListener;
import cz.obranix.embedded.ricoh.system.ScanManager;
import cz.obranix.embedded.ricoh.system.WindowManager;

import jp.co.ricoh.dsdk.panel.Window;

class FaxDialogWindow extends ProfileWindow {
	public FaxDialogWindow(Window owner, ScanProfile scanProfile, Session session) {
		super(owner, scanProfile, session);
	}

	protected boolean onOK() {
		invokeScan();
		return true;
	}
	
	private boolean invokeScan() {
		// This check returns before the try, so the finally below and its lock release do not run
		// on this path.
		if (!ScanDetector.isScannerIdle()) {
			GuiManager.getInstance().showMessage(new Language.Msg(Language.SL_PENDING_FAX, 3));
			return false;
		}
		
		try {
			Session session = SessionManager.getInstance().getGui();
			if (session == null) {
				// Each failure path inside the try clears the scan-in-progress flag before
				// returning.
				ScanManager.getInstance().setScanInProgress(false);
				Logger.info("No session for scan, logout");
				GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
				return false;
			}
			Language.Msg msg = ServerApi.getInstance().setPrintCopyState(false);
			if (null != msg) {
				GuiManager.getInstance().showMessage(msg);
			} else {
				GuiTarget.set(3000);
				WindowManager.getInstance().resetCurrentWindow();
			}
		} catch (Exception ex) {
			ScanManager.getInstance().setScanInProgress(false);
			Logger.error("Error Scanning ", ex);
			return false;
		} finally {
			LockingListener.releaseLock();
		}
		return false;
	}

	NewPaginatorWindow.PageBuilder createPageBuilder() {
		// The first page shown is destinations if any exist, else metadata if any, else settings.
		return !destinationFieldsBuilder.isEmpty() ? destinationFieldsBuilder : !metadataFieldsBuilder.isEmpty
		        () ? metadataFieldsBuilder : settingsFieldsBuilder;
	}
}
