/*
 * A card login variant of the login window. Its main panel is a status area showing the message
 * for the current GUI state and switch reason, with an optional print-all checkbox below it.
 * updateStatus refreshes the same text. The hint, keyboard, card remover and status hooks do
 * nothing, and a tap on the logo opens the admin login window.
 */
package cz.obranix.embedded.ricoh.gui.window;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.gui.GuiSwitchReason;
import cz.obranix.embedded.res.R;
import cz.obranix.embedded.ricoh.gui.components.RicohLabelArea;
import cz.obranix.embedded.ricoh.system.WindowManager;

import jp.co.ricoh.dsdk.panel.Frame;
import jp.co.ricoh.dsdk.panel.HorizontalAlignment;
import jp.co.ricoh.dsdk.panel.VerticalAlignment;

public class NewLoginCardWindow extends NewLoginWindow {
    
    public NewLoginCardWindow(Frame frame) {
        super(frame);
    }
    
    protected void createMainPanel() {
        statusLabel = new RicohLabelArea();
        // The status area is 70 high, so the checkbox placed 70 further down sits directly below
        // it.
        statusLabel.setBounds(R.d.lw_OFFSET_X, R.d.lw_LOGO_HEIGHT_OFF + R.d.lw_logo_h, R.d.WINDOW_WIDTH
            - R.d.lw_OFFSET_X, 70);
        statusLabel.setFont(R.f.iw_status);
        statusLabel.setHorizontalAlignment(HorizontalAlignment.LEFT);
        statusLabel.setVerticalAlignment(VerticalAlignment.TOP);
        statusLabel.setMsg(Language.getInstance().getMessage(GuiState.get(), GuiSwitchReason.get()));
        add(statusLabel);
        PropManager propManager = PropManager.getInstance();
        // The checkbox is added only when print-all-after-login is enabled and ID-card login is
        // not required.
        if (propManager.isPrintAllAfterLoginEnabled() && !PropManager.getInstance().isIDCardLoginRequired()) {
            printAllCheckbox.setBounds(R.d.lw_OFFSET_X, R.d.lw_LOGO_HEIGHT_OFF + R.d.lw_logo_h + 70, 400, R.d.lw_LINE_HEIGHT);
            add(printAllCheckbox);
        }
    }
    
    protected void updateStatus() {
        statusLabel.setMsg(Language.getInstance().getMessage(GuiState.get(), GuiSwitchReason.get()));
    }
    
    protected void updateHint() {
        
    }
    
    protected void startCardRemover() {
        
    }
    
    protected void onLogo() {
        // The admin window gets this window's owner, not this window, as its parent.
        WindowManager.getInstance().setToWindow(new NewLoginAdminWindow(owner));        
    }
    
    protected void createStatus() {
        
    }
    
    protected void createKeyBoard(int x, int y, int ky) {
        
    }
    
    protected boolean loadQRCode() {
        // The parent's QR code loading still runs, but its result is discarded and the answer is
        // always false.
        super.loadQRCode();
        return false;
    }
}
