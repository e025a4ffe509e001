/*
 * An admin variant of the login window: it shows a back button, an admin PIN field and a login
 * button, creates no status area, card remover, problem updater or QR code, and turns a login into
 * opening the admin panel.
 */
package cz.obranix.embedded.ricoh.gui.window;

import cz.obranix.embedded.core.Language;

import jp.co.ricoh.dsdk.panel.Window;

public class NewLoginAdminWindow extends NewLoginWindow {

    public NewLoginAdminWindow(Window frame) {
        super(frame);
    }

    protected void createMainPanel() {
        pinPassButton.icon = pinPassButton.numIcon;        
        pinPassButton.hint.setText(Language.LBL_ADMIN_PIN);
        mainPanel.add(pinPassButton);  
        mainPanel.add(loginBT);
        add(mainPanel);
    }

    protected void createStatus() {
    }
    
    protected void startCardRemover() {
    }
    
    protected void startProblemUpdater() {
    }
    
    protected synchronized boolean login() {
        return showAdminPanel();
    }
    
    protected void createHeader() {
        addBackButton(this);
    }
    
    protected boolean loadQRCode() {
        return false;
    }
}
