/*
 * Runs the alternative login screen. A hardware key listener and an on-screen digit pad feed a
 * masked PIN/password field, and an optional user name field, a print-all checkbox and an OK
 * button complete the panel. login() passes the typed values and the last read card id to
 * LoginManager. renderMainWindow must run before createMainPanel, because it creates the
 * components that createMainPanel picks and stacks in MainPanel; createHeader and createKeyBoard
 * add the header icons and the digit pad. Each piece exposes
 * setBounds/addToWindow/removeFromWindow through MyContainer or RicohComponent, so bounds are set
 * before a piece is added. A ProblemUpdater thread, started through startProblemUpdater and
 * interrupted by dispose, may rebuild the header once after 30 seconds.
 */
package cz.obranix.embedded.ricoh.alt.gui;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.ProblemList;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.IdcReader;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.net.serverlink.ServerLink;
import cz.obranix.embedded.core.session.LoginManager;
import cz.obranix.embedded.res.R;
import cz.obranix.embedded.ricoh.core.RicohPropManager;
import cz.obranix.embedded.ricoh.gui.components.JPEGButton;
import cz.obranix.embedded.ricoh.gui.utils.BlankButton;
import cz.obranix.embedded.ricoh.gui.utils.LockingListener;
import cz.obranix.embedded.ricoh.gui.utils.RicohComponent;
import cz.obranix.embedded.ricoh.gui.utils.TimeOutListener;
import cz.obranix.embedded.ricoh.gui.window.NewAdminMenu;
import cz.obranix.embedded.ricoh.gui.window.NewLoginWindow;
import cz.obranix.embedded.ricoh.gui.window.NewMyQWindow;
import cz.obranix.embedded.ricoh.gui.window.NewProblemsWindow;
import cz.obranix.embedded.ricoh.gui.window.RicohWindow;
import cz.obranix.embedded.ricoh.system.SystemManager;
import cz.obranix.embedded.ricoh.system.WindowManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.ricoh.dsdk.panel.AttributeColor;
import jp.co.ricoh.dsdk.panel.AttributeType;
import jp.co.ricoh.dsdk.panel.Button;
import jp.co.ricoh.dsdk.panel.Color;
import jp.co.ricoh.dsdk.panel.Font;
import jp.co.ricoh.dsdk.panel.ImageIcon;
import jp.co.ricoh.dsdk.panel.Label;
import jp.co.ricoh.dsdk.panel.Pattern;
import jp.co.ricoh.dsdk.panel.SoftKeyboard;
import jp.co.ricoh.dsdk.panel.SoftKeyboardOpenException;
import jp.co.ricoh.dsdk.panel.Text;
import jp.co.ricoh.dsdk.panel.Window;
import jp.co.ricoh.dsdk.panel.event.ActionEvent;
import jp.co.ricoh.dsdk.panel.event.ActionListener;
import jp.co.ricoh.dsdk.panel.event.KeyAdapter;
import jp.co.ricoh.dsdk.panel.event.KeyEvent;

/**
 * Representation of Login window - alternative version
 * 
 */
public class AltLoginWindow extends NewLoginWindow {
    
    /**
     * Grey background with black text, used for the OK button and for the one-pixel separator
     * lines drawn between digit pad rows.
     */
    private static AttributeColor attributeColor;
    static {
        attributeColor = new AttributeColor();
        attributeColor.setColor(AttributeColor.Attribute.BG, new Color(153, 153, 153));
        attributeColor.setColor(AttributeColor.Attribute.FG, Color.BLACK);
    }
    
    /**
     * Colors for the icon keys (del and ok): white text on black in the NONE state, white on gray
     * in the INVERSE state.
     */
    private static AttributeColor color = new AttributeColor();
    static {
        color.setColor(AttributeType.NONE, AttributeColor.Attribute.BG, Color.BLACK);
        color.setColor(AttributeType.NONE, AttributeColor.Attribute.FG, Color.WHITE);
        color.setColor(AttributeType.INVERSE, AttributeColor.Attribute.BG, Color.GRAY);
        color.setColor(AttributeType.INVERSE, AttributeColor.Attribute.FG, Color.WHITE);
    }

    /**
     * Colors for the digit keys: the foreground is set to white without an attribute type, and
     * only the background differs between the NONE and INVERSE states.
     */
    private static AttributeColor keyColor;

    static {
        keyColor = new AttributeColor();
        keyColor.setColor(AttributeColor.Attribute.FG, Color.WHITE);
        keyColor.setColor(AttributeType.NONE, AttributeColor.Attribute.BG, Color.BLACK);
        keyColor.setColor(AttributeType.INVERSE, AttributeColor.Attribute.BG, Color.GRAY);
    }
    
    protected MainPanel mainPanel;
    
    protected PinPassButton nameButton;
    protected PinPassButton pinPassButton;
    protected BlankButtonContainer loginBT;
    /**
     * Separate child window that holds the digit pad; it stays null until addKeyboard runs, which
     * is why show() and the header's QR and keyboard toggles check it first.
     */
    private RicohWindow keyboardWindow;
    protected PrintAllCheckbox printAllCheckbox;
    protected Header header;
    
    /**
     * A single Thread object per window; a Java thread can be started only once, so
     * startProblemUpdater is meant to be called at most once per instance.
     */
    private final ProblemUpdater problemUpdater = new ProblemUpdater();

    public AltLoginWindow(Window frame) {
        super(frame);
    }
    
    /**
     * The digit pad lives in its own RicohWindow, so it is shown here as well, once the main
     * window has been shown.
     */
    public void show() {
        super.show();
        if (keyboardWindow != null) {
            keyboardWindow.show();
        }
    }
    
    /**
     * Reloads the checkbox state from the stored setting, then refreshes status and hint through
     * inherited methods; the result is always true.
     */
    public synchronized boolean updateUI() {
        printAllCheckbox.update();
        updateStatus();
        updateHint();
        return true;
    }

    protected void startProblemUpdater() {
        problemUpdater.start();
    }

    /**
     * Interrupting the updater ends its 30-second sleep, so a disposed window is not rebuilt with
     * a new header.
     */
    public void dispose() {
        super.dispose();
        problemUpdater.interrupt();
    }

    /**
     * Only creates the components and wires their listeners; nothing is placed here, because
     * createMainPanel chooses which of them go into mainPanel, whose top-left corner is x, y.
     */
    protected void renderMainWindow(int x, int y) {
        // hardware keys: digits are typed, 11/14 confirm, 10/13/33/34 clear the input
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent keyEvent) {
                super.keyPressed(keyEvent);
                final int keyCode = keyEvent.getKeyCode();
                // Key codes 0 to 9 are appended as digits, so pressing the key with code 7 appends
                // "7" to the PIN/password value.
                if (keyCode >= 0 && keyCode < 10) {
                    pinPassButton.add(keyCode);
                } else if (keyCode == 11
                        || keyCode == 14) {
                    login();
                } else if (keyCode == 10
                        || keyCode == 33
                        || keyCode == 13
                        || keyCode == 34) {
                    pinPassButton.clear();
                }
            }
       
        });

        mainPanel = new MainPanel(x, y);
        // The user name soft keyboard is titled with the user name label, while the password one
        // gets an empty title and password mode so its input is hidden.
        final SoftKeyboard sk = new SoftKeyboard(this, new Text(Language.LBL_USER_NAME));
        nameButton = new PinPassButton(Language.LBL_USER_NAME, false, sk);
        final SoftKeyboard sk2 = new SoftKeyboard(this, new Text(""));
        sk2.setPassword(true);
        pinPassButton = new PinPassButton(true, sk2);
        printAllCheckbox = new PrintAllCheckbox(Language.LBL_PRINT_ALL_AFTER_LOGIN);
        
        loginBT = new BlankButtonContainer(Language.BTN_OK);
        loginBT.setFont(R.f.lw_bt);
        loginBT.setAttributeColor(attributeColor);
        // When login() returns false the lock is released so the button can be pressed again; on
        // success the lock is left held.
        loginBT.addActionListener(new LockingListener() {
            public void action(ActionEvent actionEvent) {
                if (! login()) {
                    releaseLock();
                }
            }
        });
        
    }
    
    
    /**
     * Rows go in this order: name, PIN/password, checkbox, OK. The name row is added only when
     * password login is active, and then only if card login is not required or no card is ready.
     * For example, with password login active, card login required and a card ready, the panel
     * holds PIN/password, OK and, if enabled, the checkbox.
     */
    protected void createMainPanel() {
        if (PropManager.getInstance().isPasswdLoginActive()) {
            if (! PropManager.getInstance().isIDCardLoginRequired() || ! IdcReader.getInstance().isCardReady()) {
                mainPanel.add(nameButton);
            }
            // The keyboard icon marks a password field and the number icon a PIN-only field; the
            // chosen icon is painted in PinPassButton.addToWindow.
            pinPassButton.icon = pinPassButton.keyIcon;
        }
        else {
            pinPassButton.icon = pinPassButton.numIcon;
        }
        pinPassButton.hint.setText(Language.getInstance().getLoginPasswdHint());
        
        mainPanel.add(pinPassButton);
        
        if (PropManager.getInstance().isPrintAllAfterLoginEnabled()) {
            mainPanel.add(printAllCheckbox);
        }
        
        mainPanel.add(loginBT);
        
        add(mainPanel);
    }
    
    /**
     * Ignores x and keyboardY: the pad's top edge is the y argument and its left edge comes from a
     * fixed resource value.
     */
    protected void createKeyBoard(int x, int y, int keyboardY) {
        addKeyboard(y);
    }
    
    /**
     * When a card is ready and card login is required, only a back button is added and header
     * stays null; ProblemUpdater then ends without doing anything.
     */
    protected void createHeader() {
        if (PropManager.getInstance().isIDCardLoginRequired() && IdcReader.getInstance().isCardReady()) {
            addBackButton(this);
        } else {
            header = new Header();
            add(header);
        }

    }
    
    /**
     * Lays out a grid three keys wide and four rows high: 1-2-3, 4-5-6, 7-8-9 and del-0-ok. x
     * moves one key width per key and resets to 0 at each new row, while y moves down one line
     * height. For example, key 5 sits at (KEY_WIDTH, LINE_HEIGHT).
     */
    void addKeyboard(int keyboardY) {
        keyboardWindow = new RicohWindow(this);
        keyboardWindow.setBounds(R.d.lw_KEYBOARD_X, keyboardY, R.d.lw_keyboard_w, 4 * R.d.lw_LINE_HEIGHT);

        int x = 0;
        int y = 0;
    
        KeyboardButton key = new KeyboardButton(1);
        key.setBounds(x, y, R.d.lw_KEY_WIDTH, R.d.lw_LINE_HEIGHT);
        keyboardWindow.add(key);
        x += R.d.lw_KEY_WIDTH;
        
        key = new KeyboardButton(2);
        key.setBounds(x, y, R.d.lw_KEY_WIDTH, R.d.lw_LINE_HEIGHT);
        keyboardWindow.add(key);
        x += R.d.lw_KEY_WIDTH;

        key = new KeyboardButton(3);
        key.setBounds(x, y, R.d.lw_KEY_WIDTH, R.d.lw_LINE_HEIGHT);
        keyboardWindow.add(key);

        // A one-pixel separator line across the full pad width, placed at the top edge of the next
        // row.
        Pattern pattern = new Pattern(0, y + R.d.lw_LINE_HEIGHT, R.d.lw_keyboard_w, 1, Pattern.Type.ALL0);
        pattern.setAttributeColor(attributeColor);
        keyboardWindow.add(pattern);

        x = 0;
        y += R.d.lw_LINE_HEIGHT;

        key = new KeyboardButton(4);
        key.setBounds(x, y, R.d.lw_KEY_WIDTH, R.d.lw_LINE_HEIGHT);
        keyboardWindow.add(key);
        x += R.d.lw_KEY_WIDTH;
        
        key = new KeyboardButton(5);
        key.setBounds(x, y, R.d.lw_KEY_WIDTH, R.d.lw_LINE_HEIGHT);
        keyboardWindow.add(key);
        x += R.d.lw_KEY_WIDTH;

        key = new KeyboardButton(6);
        key.setBounds(x, y, R.d.lw_KEY_WIDTH, R.d.lw_LINE_HEIGHT);
        keyboardWindow.add(key);

        pattern = new Pattern(0, y + R.d.lw_LINE_HEIGHT, R.d.lw_keyboard_w, 1, Pattern.Type.ALL0);
        pattern.setAttributeColor(attributeColor);
        keyboardWindow.add(pattern);

        x = 0;
        y += R.d.lw_LINE_HEIGHT;

        key = new KeyboardButton(7);
        key.setBounds(x, y, R.d.lw_KEY_WIDTH, R.d.lw_LINE_HEIGHT);
        keyboardWindow.add(key);
        x += R.d.lw_KEY_WIDTH;
        
        key = new KeyboardButton(8);
        key.setBounds(x, y, R.d.lw_KEY_WIDTH, R.d.lw_LINE_HEIGHT);
        keyboardWindow.add(key);
        x += R.d.lw_KEY_WIDTH;

        key = new KeyboardButton(9);
        key.setBounds(x, y, R.d.lw_KEY_WIDTH, R.d.lw_LINE_HEIGHT);
        keyboardWindow.add(key);

        pattern = new Pattern(0, y + R.d.lw_LINE_HEIGHT, R.d.lw_keyboard_w, 1, Pattern.Type.ALL0);
        pattern.setAttributeColor(attributeColor);
        keyboardWindow.add(pattern);

        x = 0;
        y += R.d.lw_LINE_HEIGHT;

        // Icon keys are built with the string constructor, which adds no listener, so del and ok
        // get their actions attached here; digit keys attach theirs in their own constructor.
        key = new KeyboardButton("del");
        key.setBounds(x, y, R.d.lw_KEY_WIDTH, R.d.lw_LINE_HEIGHT);
        key.addActionListener(new TimeOutListener() {
            public void action(ActionEvent actionEvent) {
                pinPassButton.del();
            }
        });
        keyboardWindow.add(key);
        x += R.d.lw_KEY_WIDTH;

        key = new KeyboardButton(0);
        key.setBounds(x, y, R.d.lw_KEY_WIDTH, R.d.lw_LINE_HEIGHT);
        keyboardWindow.add(key);
        x += R.d.lw_KEY_WIDTH;
        
        // The ok key calls login() and ignores its result, unlike the OK button, which releases
        // its lock on failure.
        key = new KeyboardButton("ok");
        key.setBounds(x, y, R.d.lw_KEY_WIDTH, R.d.lw_LINE_HEIGHT);
        key.addActionListener(new TimeOutListener() {
            public void action(ActionEvent actionEvent) {
                login();
            }
        });
        keyboardWindow.add(key);
    }
    
    /**
     * Compares the typed PIN/password with the configured admin PIN. On a match it disposes this
     * window, opens the admin menu, enters admin mode and returns true; otherwise nothing changes
     * and it returns false.
     */
    protected boolean showAdminPanel() {
        String adminPin = PropManager.getInstance().getAdminPin();
        if (pinPassButton.value.equals(adminPin)) {
            dispose();
            NewAdminMenu adminPanel = new NewAdminMenu(owner);
            WindowManager.getInstance().setToWindow(adminPanel);
            Terminal.getInstance().enterAdminMode();
            return true;
        }
        return false;
    }
    
    protected void onLogo() {
        showAdminPanel();
    }
    /**
     * Resets both fields and the logging_in guard, and releases the LockingListener lock through a
     * static call, so any locked button can be pressed again.
     */
    private void clear() {
        pinPassButton.clear();
        nameButton.clear();
        logging_in = false;
        LockingListener.releaseLock();
    }
    
    /**
     * Synchronized and guarded by logging_in, so a second call made while a login is in progress
     * returns false at once. The window is disposed before validation, which is why each failure
     * path shows a message and/or calls resetCurrentWindow.
     */
    protected synchronized boolean login() {
        GuiManager.getInstance().resetIdleTimer();

        Logger.debug("Logging In user: " + logging_in);
        if (logging_in) {
            return false;
        }
        logging_in = true;

        String pinPass = pinPassButton.value;
        String username = nameButton.value;
        String card = IdcReader.getInstance().removeLastReadCardId();

        dispose();

        // An empty PIN/password shows message 120, clears the inputs and rebuilds the current
        // window.
        if (Utils.isNullOrEmpty(pinPass)) {
            Logger.debug("Pin/Pass not set");
            clear();
            WindowManager.getInstance().showMessage(Language.getInstance().getMessage(120, 120));
            WindowManager.getInstance().resetCurrentWindow();
            return false;
        }

        // A user name is demanded only when PIN login is disabled and card login is not required;
        // in that case an empty or null name also shows message 120.
        if (!PropManager.getInstance().isPinLoginEnabled()
                && !PropManager.getInstance().isIDCardLoginRequired()
                && (username == null || "".equals(username))) {
            Logger.debug("Username not set and password login is Active");
            clear();
            WindowManager.getInstance().showMessage(Language.getInstance().getMessage(120, 120));
            return false;
        }
        pinPass = pinPass.trim();
        // On success the state moves to AUTHENTICATING and is reported to the server; clear() is
        // not called, so logging_in stays true for this window.
        if (LoginManager.getInstance().startGuiSession(username, null, pinPass, card)) {
            Logger.debug("Login, set");
            GuiState.setIfValid(GuiState.AUTHENTICATING);
            WindowManager.getInstance().resetCurrentWindow();
            ServerLink.getInstance().reportState();
            return true;
        }
        // A rejected session rebuilds the window and resets the inputs and the guard, so the user
        // can try again.
        WindowManager.getInstance().resetCurrentWindow();
        clear();
        logging_in = false;
        return false;
    }
    
    /**
     * The checked flag mirrors the stored print-all setting. A click stores the inverse of checked
     * through RicohPropManager, which requires the PropManager instance to be a RicohPropManager.
     * The flag and icon are refreshed only by update(), which runs in the constructor and from
     * updateUI.
     */
    protected static class PrintAllCheckbox extends MyContainer {
        boolean checked = true;
        private JPEGButton checkbox;
        private Label label;
        public PrintAllCheckbox(String l) {
            checkbox = new JPEGButton("new_login_check");
            label = new Label(l);
            label.setFont(R.f.lw_printall);
            label.setAttributeColor(R.c.whiteOnBlack);

            checkbox.addActionListener(new TimeOutListener() {
                public void action(ActionEvent actionEvent) {
                    RicohPropManager propManager = (RicohPropManager) (PropManager.getInstance());
                    propManager.togglePrintAllAfterLogin(! checked, true);
                }
            });
            update();
        }

        /**
         * Ignores w and h: the checkbox is a square one line high, inset by the offset on every
         * side, and the label starts one line height to the right.
         */
        public void setBounds(int x, int y, int w, int h) {
            checkbox.setBounds(x + R.d.lw_OFFSET, y + R.d.lw_OFFSET, R.d.lw_LINE_HEIGHT - 2 * R.d.lw_OFFSET, R.d.lw_LINE_HEIGHT - 2 * R.d.lw_OFFSET);
            label.setBounds(x + R.d.lw_OFFSET + R.d.lw_LINE_HEIGHT, y + R.d.lw_printall_label_y, R.d.lw_printall_label_w, R.d.lw_printall_label_h);
        }

        public void addToWindow(Window window) {
            window.add(checkbox);
            window.add(label);
        }

        public void removeFromWindow(Window window) {
            window.remove(checkbox);
            window.remove(label);
        }
        
        public void update() {
            RicohPropManager propManager = (RicohPropManager) (RicohPropManager.getInstance());
            this.checked = propManager.isPrintAllAfterLoginToggle();
            checkbox.setEnabledIcons(checked);
            checkbox.repaint();
        }
    }
    
    /**
     * Builds the header. An optional guest button sits on the left, and icon buttons are aligned
     * to the right edge in the order they were added to headerButtons: the QR and keyboard pair,
     * the anonymous-use button, then the alert button. The StringBuffer only collects text for the
     * log line.
     */
    class Header implements cz.obranix.embedded.ricoh.gui.utils.RicohComponent {
        
        private GuestButton guestButton;
        List headerButtons = new ArrayList();
        private Button problemsButton;

        public Header() {
            final StringBuffer sb = new StringBuffer();
            if (PropManager.getInstance().isGuestLoginActive()) {
                guestButton = new GuestButton();
                sb.append("guestButton ");
            }

            // The QR and keyboard buttons form a toggle: QR disposes the digit pad window and
            // keyboard shows it again, and each enables the other. The keyboard button starts
            // disabled because the pad is shown first.
            if (qrcodeloaded) {
                final JPEGButton qrButton = new JPEGButton("new_login_qr");
                final JPEGButton keyButton = new JPEGButton("new_login_keyboard");

                qrButton.addActionListener(new TimeOutListener() {
                    public void action(ActionEvent e) {
                        if (keyboardWindow != null) {
                            keyboardWindow.dispose();
                        }
                        qrButton.setEnabled(false);
                        keyButton.setEnabled(true);
                        qrButton.repaint();
                        keyButton.repaint();
                    }
                });
                headerButtons.add(qrButton);

                keyButton.addActionListener(new TimeOutListener() {
                    public void action(ActionEvent e) {
                        if (keyboardWindow != null) {
                            keyboardWindow.show();
                        }
                        qrButton.setEnabled(true);
                        keyButton.setEnabled(false);
                        qrButton.repaint();
                        keyButton.repaint();
                    }
                });

                keyButton.setEnabled(false);
                headerButtons.add(keyButton);
            }
            // Disposes this window and tries to start a local session; if that returns false, the
            // current window is rebuilt.
            if (PropManager.getInstance().isNoLoginOpsEnabled()) {
                final JPEGButton anonButton = new JPEGButton("new_login_anon");

                anonButton.addActionListener(new TimeOutListener() {
                    public void action(ActionEvent e) {
                        try {
                            AltLoginWindow.this.dispose();
                            if (!Terminal.getInstance().enterLocalSession()) {
                                WindowManager.getInstance().resetCurrentWindow();
                            }
                        } catch (InterruptedException ex) {
                            Logger.error("Interrupted", ex);
                        }
                    }
                });
                headerButtons.add(anonButton);
            }
            try {
                // The problem list is read with false here, while ProblemUpdater later asks with
                // true. The array is captured once, so the problems window opened from the alert
                // shows the list as it was when the header was built. Any error is logged and the
                // header is built without the alert.
                final ProblemList.Problem[] problems = ProblemList.getInstance().getProblems(false);
                sb.append(" problems length " + problems.length);
                if (problems.length > 0) {
                    problemsButton = new JPEGButton("new_login_alert");
                    problemsButton.addActionListener(new LockingListener() {
                        public void action(ActionEvent e) {
                            NewProblemsWindow newProblemsWindow = new NewProblemsWindow(owner, problems);
                            WindowManager.getInstance().setToWindow(newProblemsWindow);
                        }
                    });
                    headerButtons.add(problemsButton);
                }
            } catch (Exception e) {
                Logger.error("Error getting problemlist", e);
            }
            Logger.info("Creating new header: " + sb.toString());

        }

        /**
         * Returns true only when problems exist now and no alert button was built. For example, a
         * header built with 0 problems returns true once 2 appear, while a header that already has
         * an alert returns false whatever the list holds. Errors from the problem list reach the
         * caller.
         */
        public boolean updateButtons(boolean online) throws Exception {
            final ProblemList.Problem[] problems = ProblemList.getInstance().getProblems(online);
            if (problems.length > 0) {
                if (problemsButton == null) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Button i is placed at WINDOW_WIDTH - LINE_HEIGHT * (i + 1). With a width of 800 and a
         * line height of 60, the first button sits at x 740 and the second at x 680.
         */
        public void addToWindow(Window window) {
            if (guestButton != null) {
                guestButton.addToWindow(window);
            }
            for (int i = 0; i < headerButtons.size(); i++) {
                final Button button = (Button) headerButtons.get(i);
                button.setBounds(R.d.WINDOW_WIDTH - R.d.lw_LINE_HEIGHT * (i + 1), 0, R.d.lw_LINE_HEIGHT, R.d.lw_LINE_HEIGHT);
                window.add(button);
            }
        }

        public void removeFromWindow(Window window) {
            if (guestButton != null) {
                guestButton.removeFromWindow(window);
            }
            for (int i = 0; i < headerButtons.size(); i++) {
                final Button button = (Button) headerButtons.get(i);
                button.setBounds(R.d.WINDOW_WIDTH - R.d.lw_LINE_HEIGHT * (i + R.d.lw_OFFSET), 0, R.d.lw_LINE_HEIGHT, R.d.lw_LINE_HEIGHT);
                window.remove(button);
            }
        }

        /**
         * Guest login icon with a label to its right; pressing it starts a guest session through
         * LoginManager while holding the LockingListener lock.
         */
        class GuestButton implements cz.obranix.embedded.ricoh.gui.utils.RicohComponent {
            private Button button;
            private final Label label;
            public GuestButton() {
                button = new JPEGButton("new_login_guest");
                button.addActionListener(new LockingListener() {
                    public void action(ActionEvent actionEvent) {
                        LoginManager.getInstance().startGuestGuiSession();
                    }
                });
                button.setBounds(R.d.lw_OFFSET_X, 0, R.d.lw_LINE_HEIGHT, R.d.lw_LINE_HEIGHT);

                label = new Label(Language.LBL_GUEST_LOGIN);
                // The label is centered vertically in the header row: (LINE_HEIGHT - F16_HEIGHT) /
                // 2 from the top.
                label.setBounds(R.d.lw_OFFSET_X + R.d.lw_LINE_HEIGHT + R.d.lw_guest_label_x, (R.d.lw_LINE_HEIGHT - R.d.F16_HEIGHT) / 2, R.d.lw_guest_label_w, R.d.F16_HEIGHT);
                label.setFont(R.f.lw_bt);
                label.setAttributeColor(R.c.whiteOnBlack);

            }

            public void addToWindow(Window window) {
                window.add(button);
                window.add(label);
            }

            public void removeFromWindow(Window window) {
                window.remove(button);
                window.remove(label);
            }
            
        }
        
    }
    
    
    /**
     * Stacks its containers one line height apart at a fixed width, and centers the stack as if
     * the panel had room for four rows.
     */
    class MainPanel implements RicohComponent {
        List containers = new ArrayList();
        private int y;
        private final int x;

        public MainPanel(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public void add(MyContainer container) {
            containers.add(container);
        }
        
        public void addToWindow(Window window) {
            int size = containers.size();

            // Each missing row moves the stack down by half a line height. With 3 containers and a
            // line height of 60, the offset is 30; with more than 4 containers it is negative and
            // the stack moves up. Because y is advanced in place and never reset, the layout
            // assumes addToWindow runs once per panel.
            final int missing = 4 - size;
            int offset = ((R.d.lw_LINE_HEIGHT * missing) / 2);

            y = y + offset;
            
            for (int i = 0; i < size; i++) {
                MyContainer container = (MyContainer) containers.get(i);
                container.setBounds(x, y, R.d.lw_LOGIN_BUTTON_WIDTH, R.d.lw_LINE_HEIGHT);
                container.addToWindow(window);
                y += R.d.lw_LINE_HEIGHT;
            }
        }

        public void removeFromWindow(Window window) {
            int size = containers.size();
            for (int i = 0; i < size; i++) {
                MyContainer container = (MyContainer) containers.get(i);
                container.removeFromWindow(window);
            }
            // Also removes loginHint, an inherited component that MainPanel did not add itself.
            window.remove(loginHint);
        }
    }

    /**
     * Common base for rows and keys that need explicit bounds before addToWindow places them.
     */
    static abstract class MyContainer implements cz.obranix.embedded.ricoh.gui.utils.RicohComponent {

        public abstract void setBounds(int x, int y, int w, int h) ;
    }
    
    
    /**
     * A digit key shows its number as text and appends that digit to the PIN/password; a string
     * key shows an image named after the string and gets its action from the caller. The bounds
     * are kept so the image can be centered when it is added.
     */
    private class KeyboardButton extends MyContainer {
        private ImageIcon imageIcon;
        private Button button;
        private int x;
        private int y;
        private int w;
        private int h;

        public KeyboardButton(String s) {
            button = new Button();
            init();
            imageIcon = NewMyQWindow.imageIconFromResource("new_login_key_" + s, "jpg");
        }

        private void init() {
            button.setShape(Button.Shape.NONE);
            button.setFont(R.f.lw_key);
            button.setAttributeColor(color);
        }

        public KeyboardButton(final int digit) {
            button = new Button(String.valueOf(digit));
            init();
            // Replaces the icon-key colors set in init() with the digit-key colors.
            button.setAttributeColor(keyColor);
            button.addActionListener(new TimeOutListener() {
                public void action(ActionEvent actionEvent) {
                    pinPassButton.add(digit);
                }
            });
        }

        public void addActionListener(ActionListener actionListener) {
            button.addActionListener(actionListener);
        }

        public void addToWindow(Window window) {
            window.add(button);
            
            if (imageIcon != null) {
                // Centers a square icon: with w 100 and an icon 40 wide, it is drawn 30 pixels in
                // from the key's left edge, and the same formula is used for the vertical offset.
                imageIcon.paintIcon(window, x + (w - R.d.lw_keyboard_icon_w)/2, y + (h - R.d.lw_keyboard_icon_w)/2);
            }
        }

        public void removeFromWindow(Window window) {
            window.remove(button);
            if (imageIcon != null) {
                imageIcon.removeIcon(window);
            }
        }

        public void setBounds(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            // The visible button is inset by the offset on every side, leaving a gap between
            // adjacent keys.
            button.setBounds(x + R.d.lw_OFFSET, y + R.d.lw_OFFSET, w - 2 * R.d.lw_OFFSET, h - 2 * R.d.lw_OFFSET);
        }
    }
    
    /**
     * Wraps a BlankButton so the OK button can be stacked in MainPanel like the other rows; every
     * call is passed straight to the wrapped button.
     */
    static class BlankButtonContainer extends MyContainer {
        BlankButton blankButton;
        public BlankButtonContainer(String name) {
            blankButton = new BlankButton(name);
        }

        public void setAttributeColor(AttributeColor attcolor) {
            blankButton.setAttributeColor(attcolor);
        }
        public void setFont(Font font) {
            blankButton.setFont(font);
        }
        public void addToWindow(Window window) {
            window.add(blankButton);
        }
        public void removeFromWindow(Window window) {
            window.remove(blankButton);
        }

        public void setBounds(int x, int y, int w, int h) {
            blankButton.setBounds(x, y, w, h);
        }

        public void addActionListener(ActionListener actionListener) {
            blankButton.addActionListener(actionListener);
        }
    }
    
    /**
     * A text field built from a white background button, a grey hint label and a value label that
     * share one place. Exactly one of the two labels is visible, depending on whether value is
     * empty. The value can change through digit keys, del, clear and the soft keyboard.
     */
    protected static class PinPassButton extends MyContainer {
        private static final AttributeColor hintColor = new AttributeColor();
        static {
            hintColor.setColor(AttributeType.NONE, AttributeColor.Attribute.BG, Color.WHITE);
            hintColor.setColor(AttributeType.NONE, AttributeColor.Attribute.FG, Color.GRAY);
        }
        
        /**
         * Both icons are loaded in init; createMainPanel picks which one icon refers to, and the
         * default is keyIcon.
         */
        ImageIcon keyIcon, numIcon;
        private final boolean masked;
        Button bg;
        String value = "";
        Label hint, valueLabel;
        ImageIcon icon;
        private int x;
        private int y;


        public PinPassButton(String label, boolean masked, SoftKeyboard sk) {
            this.masked = masked;
            hint = new Label(label);
            init(sk);
        }

        public PinPassButton(boolean masked, SoftKeyboard sk) {
            this.masked = masked;
            hint = new Label();
            init(sk);
        }
        
        void init(final SoftKeyboard sk) {
            keyIcon = NewMyQWindow.imageIconFromResource("new_login_edit_key", "jpg");
            numIcon = NewMyQWindow.imageIconFromResource("new_login_edit_num", "jpg");
            bg = new Button();
            bg.setShape(Button.Shape.NONE);
            bg.setAttributeColor(R.c.whiteBoxColor);
            bg.setAttributeColor(R.c.whiteBoxColor);
            // Tapping the field's background opens the soft keyboard; a failure to open it is only
            // logged.
            bg.addActionListener(new TimeOutListener() {
                public void action(ActionEvent actionEvent) {
                    try {
                        sk.show();
                    } catch (SoftKeyboardOpenException e) {
                        Logger.error("Error opening softKeyboard", e);
                    }
                }
            });
            sk.setMaxLength(64);
            sk.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent event) {
                    super.keyPressed(event);
                    // 250 confirms the soft keyboard input
                    if (event.getKeyCode() == 250) {
                        // Key code 250 confirms the soft keyboard, and its text then replaces
                        // value completely, including any digits typed on the pad.
                        value = sk.getStrdata();
                        sk.setEcho(value);
                        repaint();
                    }
                }
            });

            hint.setFont(R.f.lw_bt);
            hint.setAttributeColor(hintColor);
            valueLabel = new Label();
            valueLabel.setFont(R.f.lw_bt);
            valueLabel.setAttributeColor(R.c.whiteBoxColor);
            valueLabel.setVisible(false);
            
            icon = keyIcon;
        }
        /**
         * Strings longer than the maximum keep their first maximum minus 4 characters plus "...".
         * With a maximum of 20, a 25-character name shows 16 characters and "...", 19 in total.
         */
        private String ellipsize(String data) {
            if (data == null) {
                return null;
            }
            if (data.length() > R.d.lw_maxKeyLength) {
                return data.substring(0, R.d.lw_maxKeyLength - 4) + "...";
            }
            return data;
        }

        /**
         * Shows the hint when value is null or empty; otherwise it shows asterisks for masked
         * fields and the ellipsized text for the rest.
         */
        public void repaint() {
            if (Utils.isNullOrEmpty(value)) {
                hint.setVisible(true);
                valueLabel.setVisible(false);
            } else {
                hint.setVisible(false);
                valueLabel.setVisible(true);
                valueLabel.setText(masked ? maskKeyboard() : ellipsize(value));
            }
            
            valueLabel.repaint();
            hint.repaint();
        }

        /**
         * One asterisk per character, capped at the maximum length, so 30 characters with a
         * maximum of 20 show 20 asterisks and do not reveal the true length.
         */
        private String maskKeyboard() {
            String mask = "";
            for (int i = 0; i < Math.min(value.length(), R.d.lw_maxKeyLength); i++) {
                mask += "*";
            }
            return mask;
        }

        /**
         * Appends the decimal text of k, so add(4) on "12" gives "124".
         */
        public void add(int k) {
            value += k;
            repaint();
        }
        public void clear() {
            value = "";
            repaint();
        }

        /**
         * Removes the last character; an empty or null value is left unchanged.
         */
        public void del() {
            if (Utils.isNullOrEmpty(value)) {
                return;
            }
            value = value.substring(0, value.length() - 1);
            repaint();
        }


        /**
         * x and y are stored for painting the icon later. The hint and value labels get identical
         * bounds because only one of them is visible at a time.
         */
        public void setBounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            bg.setBounds(x + R.d.lw_OFFSET, y + R.d.lw_OFFSET, width - 2 * R.d.lw_OFFSET, height - 2 * R.d.lw_OFFSET);
            hint.setBounds(x + R.d.lw_pinpass_label_x, y + R.d.lw_pinpass_label_y, R.d.lw_pinpass_label_w, R.d.F16_HEIGHT);
            valueLabel.setBounds(x + R.d.lw_pinpass_label_x, y + R.d.lw_pinpass_label_y, R.d.lw_pinpass_label_w, R.d.F16_HEIGHT);
        }

        /**
         * The icon is painted only on displays that are not small, and the same test guards its
         * removal. icon must already be set, which init and createMainPanel do.
         */
        public void addToWindow(Window window) {
            window.add(bg);
            window.add(hint);
            window.add(valueLabel);
            if (! SystemManager.getInstance().isSmallDisplay()) {
                icon.paintIcon(window, x + R.d.lw_pinpass_icon_x, y + R.d.lw_pinpass_icon_y);
            }
        }

        public void removeFromWindow(Window window) {
            window.remove(bg);
            window.remove(hint);
            window.remove(valueLabel);
            if (! SystemManager.getInstance().isSmallDisplay()) {
                icon.removeIcon(window);
            }
        }

    }
    
    /**
     * Makes a single pass. If there is no header when it starts, it ends at once; otherwise it
     * sleeps 30 seconds, then rebuilds and repaints the header when updateButtons(true) reports
     * that an alert button is now needed. An interrupt during the sleep ends the thread quietly,
     * and the final log line is written in every case.
     */
    class ProblemUpdater extends Thread {
        public void run() {
            Logger.info("Starting Problem updater thread.");
            try {
                if (header != null) {
                    Thread.sleep(30000);
                    try {
                        boolean updateUI = header.updateButtons(true);
                        Logger.info("Problem updater, Updating header " + updateUI);
                        if (updateUI) {
                            remove(header);
                            header = new Header();
                            add(header);
                            repaint();
                        }
                    } catch (Exception e) {
                        Logger.error("Error updating buttons", e);
                    }
                }
            } catch (InterruptedException e) {
            } finally {
                Logger.info("Problem updater thread finished.");
            }
        }
    }
    
}
