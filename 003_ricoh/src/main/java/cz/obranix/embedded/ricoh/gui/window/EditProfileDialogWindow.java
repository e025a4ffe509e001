/*
 * A dialog window that shows the fields of a server-supplied profile dialog and lets the user fill
 * them. On OK it submits them for the given user id, then resets the current window and shows any
 * message the server returns.
 */
package cz.obranix.embedded.ricoh.gui.window;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.gui.dialog.Dialog;
import cz.obranix.embedded.core.gui.dialog.DialogField;
import cz.obranix.embedded.core.net.serverlink.ServerApi;
import cz.obranix.embedded.ricoh.system.WindowManager;

import jp.co.ricoh.dsdk.panel.Window;

class EditProfileDialogWindow extends DialogWindow {
	private final String label;
	private final int userId;
	private final Dialog dialog;
	
	public EditProfileDialogWindow(Window owner, String label, int userId, Dialog editProfileDialog) {
		super(owner);
		this.label = label;
		this.userId = userId;
		this.dialog = editProfileDialog;
	}

	String getLabel() {
		return label;
	}
	
	public boolean createGUI() throws Exception {
		if (!super.createGUI())
			return false;
		addOKButton();
		return true;
	}
	
	public boolean isReady() {
		DialogField[] fs = dialog.getFields();
		// OK is ready only when each field that disallows empty holds a value; a dialog with no
		// fields is always ready.
		for(int i = 0; i < fs.length; i++) {
			final DialogField f = fs[i];
			if(!f.isEmptyAllowed())
				if(!f.isValueSet())
					return false;
		}
		return true;
	}

	protected boolean onOK() {
		// The window is disposed before submitting, so it is gone whether or not the call
		// succeeds.
		dispose();
		try {
			Language.Msg msg = ServerApi.getInstance().submitUserProfileDialog(userId, dialog);
			WindowManager.getInstance().resetCurrentWindow();
			if(msg != null)
				GuiManager.getInstance().showMessage(msg);
		} catch (Exception e) {
			Logger.error("Error submiting user profile.", e);
			// A failed submit is logged and asks for logout; onOK returns true either way.
			GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
		}
		return true;
	}

	NewPaginatorWindow.PageBuilder createPageBuilder() {
		return new DialogWindow.FieldsBuilder(dialog.getFields());
	}
}
