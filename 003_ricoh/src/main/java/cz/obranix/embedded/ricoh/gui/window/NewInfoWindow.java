/*
 * Builds the info strip on a given root frame: a text area below the logo, a transparent button
 * laid over the painted logo, and a one-line status label whose size depends on the panel.
 * updateUI reads the current GUI state, chooses the message for that state and calls setButton,
 * then shows the message only when its level is non-zero. It refreshes the bottom label from the
 * terminal status line on every call. updateLogo swaps the painted logo, and setText sanitizes
 * text before showing it.
 */
package cz.obranix.embedded.ricoh.gui.window;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.gui.GuiSwitchReason;
import cz.obranix.embedded.res.R;
import cz.obranix.embedded.ricoh.gui.components.RicohLabelArea;
import cz.obranix.embedded.ricoh.gui.utils.LockingListener;
import cz.obranix.embedded.ricoh.system.Functions;
import cz.obranix.embedded.ricoh.system.SystemManager;
import cz.obranix.embedded.ricoh.system.WindowManager;

import jp.co.ricoh.dsdk.panel.Button;
import jp.co.ricoh.dsdk.panel.Font;
import jp.co.ricoh.dsdk.panel.Frame;
import jp.co.ricoh.dsdk.panel.HorizontalAlignment;
import jp.co.ricoh.dsdk.panel.ImageIcon;
import jp.co.ricoh.dsdk.panel.VerticalAlignment;
import jp.co.ricoh.dsdk.panel.event.ActionEvent;

import ricoh.java.util.regex.Pattern;

public class NewInfoWindow {
        
    private static final int EXIT = 1;
    private static final int LOGOUT = 2;
    private static final int NONE = 0;
    private final Frame rootFrame;
    private final RicohLabelArea infoLabel;
    private final RicohLabelArea infoLB;
    /**
     * Not final because updateLogo replaces it with a freshly fetched logo.
     */
    private ImageIcon logoIcon;
    
    public NewInfoWindow(Frame rootFrame) {
        this.rootFrame = rootFrame;
        
        infoLB = new RicohLabelArea();
        final String panelSize = SystemManager.getInstance().getPanelSize();
        infoLB.setFont(R.f.iw_status);        
        // The text area starts just below the logo (y = line height + logo height) and reaches the
        // right edge of the window.
        infoLB.setBounds(R.d.lw_OFFSET_X, R.d.lw_LINE_HEIGHT + R.d.lw_logo_h, R.d.WINDOW_WIDTH - R.d.lw_OFFSET_X, R.d.iw_text_h);
        infoLB.setVerticalAlignment(VerticalAlignment.TOP);
        infoLB.setHorizontalAlignment(HorizontalAlignment.LEFT);
        infoLB.setAttributeColor(R.c.whiteOnBlack);
        rootFrame.add(infoLB);
        
        // The button has the same origin and size as the painted logo, so a tap on the logo
        // reaches this listener.
        Button logo = NewMyQWindow.createTransparentButton();
        logo.setBounds(R.d.lw_OFFSET_X, R.d.lw_LINE_HEIGHT, R.d.lw_logo_w, R.d.lw_logo_h);
        rootFrame.add(logo);
        
        logoIcon = Functions.getInstance().getLogo();
        logoIcon.paintIcon(rootFrame, R.d.lw_OFFSET_X, R.d.lw_LINE_HEIGHT);
        
        logo.addActionListener(new LockingListener() {
            public void action(ActionEvent e) {
                // Outside a user session a tap switches the window manager to state 4; during a
                // session it only releases the listener's lock, so later taps are handled again.
                if (!GuiState.isUserSession()) {
                    WindowManager.getInstance().setWindowToState(4);
                } else {
                    releaseLock();
                }
            }
        });

        infoLabel = new RicohLabelArea();
        // Only the "uWVGA" panel gets the narrow 350-wide label at y 224. Any other value,
        // including null, gets the 600-wide label at y 394.
        if ("uWVGA".equals(panelSize)) {
            infoLabel.setBounds(0, 224, 350, 16);
        } else {
            infoLabel.setBounds(0, 394, 600, 16);
        }
        infoLabel.setHorizontalAlignment(HorizontalAlignment.LEFT);
        infoLabel.setFont(Font.F16);
        rootFrame.add(infoLabel);
    }
    

    public void updateUI() {
        int state = GuiState.get();
        // Only the explicit cases fill this object; the default branch shows its message through
        // setMsg instead.
        Language.Msg msg = new Language.Msg();
        switch (state) {
            case 40:
                // State 40 gets the default message only when keyboard login is on and ID-card
                // login is not required; otherwise it falls through to the generic handling below.
                if (PropManager.getInstance().isKeyboardLoginEnabled()
                    && !PropManager.getInstance().isIDCardLoginRequired()) {
                    
                    msg.text = Language.MSG_DEFAULT;
                    msg.level = 1;
                    setButton(NONE);                
                    rootFrame.repaint(); 
                    break;
                }
                // otherwise handled like any other state
            default: 
                // The message comes from the current state and switch reason; logged-in users get
                // LOGOUT and everyone else gets NONE.
                setMsg(Language.getInstance().getMessage(GuiState.get(), GuiSwitchReason.get()));     
                if (GuiState.isUserLoggedIn()) {
                    setButton(LOGOUT);
                    rootFrame.repaint(); 
                } else {
                    setButton(NONE);
                    rootFrame.repaint(); 
                }
                
                break;
            case 70: 
                msg.text = Language.MSG_IDC_REGISTRATION;
                msg.level = 1;
                setButton(EXIT);
                rootFrame.repaint(); 
                break;            
            case 80:
                msg.text = Language.MSG_DEFAULT;
                msg.level = 1;
                setButton(LOGOUT);
                rootFrame.repaint(); 
                break;        
            // Unlike the other cases, state 100 does not repaint the frame here.
            case 100:
                setButton(EXIT);
                msg.text = Language.MSG_MFP_UNLOCKED;
                msg.level = 1;
                break;
        }
        
        if (msg.level != 0) {
            setText(msg);
        }
        infoLabel.setMsg(Terminal.getInstance().getStatusLine());
    }
    
    public void updateLogo() {
        // The old icon is removed before the new one is painted, so two logos never overlap on the
        // frame.
        logoIcon.removeIcon(rootFrame);
        logoIcon = Functions.getInstance().getLogo();
        logoIcon.paintIcon(rootFrame, R.d.lw_OFFSET_X, R.d.lw_LINE_HEIGHT);
    }
    
    public void setText(Language.Msg text) {
        // Sanitizing overwrites the text of the caller's Msg object itself, not of a copy.
        text.text = GuiManager.getInstance().sanitize(text.text);
        infoLB.setMsg(text);
    } 
    
    void setButton(int button) {
    }

    public void setMsg(Language.Msg statusMsg) {
        // A null message or null text is ignored. Level 3 holds the calling thread for 2000 ms so
        // the text stays visible; an interruption ends the wait early and is ignored.
        if (statusMsg != null && statusMsg.text != null) {
            setText(statusMsg);  
            if (statusMsg.level == 3) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
            } 
        }
    }
    
    public static String[] split(final String s, final String pattern) {
            // The pattern is compiled again on every call.
            Pattern p = Pattern.compile(pattern);
            return p.split(s);
    }
}
