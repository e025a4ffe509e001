package cz.obranix.embedded.ricoh.gui.window;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.gui.dialog.Dialog;
import cz.obranix.embedded.core.net.serverlink.ServerApi;
import cz.obranix.embedded.ricoh.system.WindowManager;

import org.json.JSONObject;

import jp.co.ricoh.dsdk.panel.Window;

/**
 * The server's form at login (GUI state 65): OK sends it, after which the session starts or the
 * server's next form is shown; back gives the login up.
 */
public class SessionDialogWindow extends EditProfileDialogWindow {
    private final Dialog form;

    public SessionDialogWindow(Window owner, Dialog form) {
        super(owner, form.getName(), 0, form);
        this.form = form;
    }

    /**
     * The window of the server's form for this login: the first one, or with a form sent the one after it; null
     * when there is none (the session starts) or on an error (the login is left).
     */
    public static SessionDialogWindow fromServer(Window owner, Dialog sent) {
        try {
            JSONObject form = null == sent ? ServerApi.getInstance().getSessionDialog()
                    : ServerApi.getInstance().submitSessionDialog(sent);
            return null == form ? null : new SessionDialogWindow(owner, new Dialog(form));
        } catch (Exception e) {
            Logger.error("Error in the session dialog.", e);
            GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
            return null;
        }
    }

    protected boolean onOK() {
        dispose();
        SessionDialogWindow next = fromServer(owner, form);
        if (null != next) {
            WindowManager.getInstance().setToWindow(next);
        }
        return true;
    }

    protected void onExit() {
        dispose();
        GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
    }
}
