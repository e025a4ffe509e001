/*
 * Builds a Ricoh panel login screen and turns what the user enters into a login attempt. createGUI
 * runs the steps in a fixed order. It loads the QR image, builds the header and the logo button,
 * then creates the input components and the hardware-key listener. Next it stacks the chosen rows
 * in the main panel, adds the hint and status labels, and builds the numeric keypad in a child
 * window. show starts two one-shot background threads: one rebuilds the header if new problems
 * appear, the other drops read card data after 30 seconds. dispose interrupts both threads. login
 * gathers the field values and card id, disposes the window, checks the input and hands it to
 * LoginManager.
 */
package cz.obranix.embedded.ricoh.gui.window;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.ProblemList;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.ResourcesManager;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.IdcReader;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.net.serverlink.ServerLink;
import cz.obranix.embedded.core.session.LoginManager;
import cz.obranix.embedded.res.QuickColor;
import cz.obranix.embedded.res.R;
import cz.obranix.embedded.ricoh.core.RicohPropManager;
import cz.obranix.embedded.ricoh.gui.components.JPEGButton;
import cz.obranix.embedded.ricoh.gui.components.RicohLabelArea;
import cz.obranix.embedded.ricoh.gui.utils.BlankButton;
import cz.obranix.embedded.ricoh.gui.utils.LockingListener;
import cz.obranix.embedded.ricoh.gui.utils.MsgLabelArea;
import cz.obranix.embedded.ricoh.gui.utils.RicohComponent;
import cz.obranix.embedded.ricoh.gui.utils.TimeOutListener;
import cz.obranix.embedded.ricoh.system.Functions;
import cz.obranix.embedded.ricoh.system.SystemManager;
import cz.obranix.embedded.ricoh.system.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.ricoh.dsdk.panel.AttributeColor;
import jp.co.ricoh.dsdk.panel.AttributeType;
import jp.co.ricoh.dsdk.panel.Button;
import jp.co.ricoh.dsdk.panel.Color;
import jp.co.ricoh.dsdk.panel.Font;
import jp.co.ricoh.dsdk.panel.ImageIcon;
import jp.co.ricoh.dsdk.panel.ImageIconAppendException;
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

public class NewLoginWindow extends NewMyQWindow {

    /**
     * Grey background with black foreground; used for the OK button and for the one-pixel
     * separator lines between keypad rows.
     */
    private static AttributeColor attributeColor;
    /**
     * Created once in the constructor and started by show; a java.lang.Thread can be started only
     * once, so show is expected to start it once per window instance.
     */
    private final ProblemUpdater problemUpdater;
    private final CardRemover cardRemover;
    protected BlankButtonContainer loginBT;
    protected PinPassButton nameButton;
    protected PinPassButton pinPassButton;
    protected PrintAllCheckbox printAllCheckbox;
    /**
     * Re-entry guard for login: set to true at the start of an attempt and back to false by clear,
     * so a second press while an attempt is running returns false at once.
     */
    protected boolean logging_in = false;
    protected MainPanel mainPanel;
    /**
     * Colours for digit keys: white text on black, switching to grey background in the INVERSE
     * attribute state.
     */
    private static AttributeColor keyColor;
    protected RicohLabelArea statusLabel;
    protected MsgLabelArea loginHint;
    protected Header header;
    /**
     * Base colours for every keypad button, applied in KeyboardButton.init; digit keys then
     * override them with keyColor.
     */
    private static AttributeColor color = new AttributeColor();
    /**
     * Child window holding the numeric keypad; the QR button disposes it to free the space and the
     * keypad button shows it again.
     */
    private RicohWindow keyboardWindow;
    /**
     * Top edge of the keypad, kept so the QR code can be painted in the same area when it replaces
     * the keypad.
     */
    private int keyboardY;
    /**
     * Set by createGUI before createHeader runs, because the Header constructor reads it to decide
     * whether to add the QR/keypad toggle pair.
     */
    protected boolean qrcodeloaded = false;
    /**
     * Image built from resource slot 0 by loadQRCode; only painted when qrcodeloaded is true.
     */
    private ImageIcon qrCode;
    
    static {
        color.setColor(AttributeType.NONE, AttributeColor.Attribute.BG, Color.BLACK);
        color.setColor(AttributeType.NONE, AttributeColor.Attribute.FG, Color.WHITE);
        color.setColor(AttributeType.INVERSE, AttributeColor.Attribute.BG, Color.GRAY);
        color.setColor(AttributeType.INVERSE, AttributeColor.Attribute.FG, Color.WHITE);

        attributeColor = new AttributeColor();
        attributeColor.setColor(AttributeColor.Attribute.BG, new Color(153, 153, 153));
        attributeColor.setColor(AttributeColor.Attribute.FG, Color.BLACK);

        keyColor = new AttributeColor();
        keyColor.setColor(AttributeColor.Attribute.FG, Color.WHITE);
        keyColor.setColor(AttributeType.NONE, AttributeColor.Attribute.BG, Color.BLACK);
        keyColor.setColor(AttributeType.INVERSE, AttributeColor.Attribute.BG, Color.GRAY);

    }

    /**
     * The two helper threads are only constructed here; nothing runs until show starts them.
     */
    public NewLoginWindow(Window frame) {
        super(frame);
        Logger.info("Creating new login window");
        problemUpdater = new ProblemUpdater();
        cardRemover = new CardRemover();
    }

    /**
     * The keypad window is shown after the main window so it appears on top of it. The problem
     * updater is started on every show, the card remover only when a card has been read.
     */
    public void show() {
        super.show();
        if (keyboardWindow != null) {
            keyboardWindow.show();
        }
        startProblemUpdater();
        startCardRemover();
    }

    /**
     * Only starts the timer when a card read is ready, so a card that was read but never used is
     * cleared after 30 seconds.
     */
    protected void startCardRemover() {
        if (IdcReader.getInstance().isCardReady()) {
            cardRemover.start();
        }
    }

    protected void startProblemUpdater() {
        problemUpdater.start();
    }

    /**
     * Interrupting a sleeping helper thread makes it throw InterruptedException and leave without
     * resetting the window or rebuilding the header.
     */
    public void dispose() {
        super.dispose();
        problemUpdater.interrupt();
        cardRemover.interrupt();
    }

    /**
     * Compares the current PIN field with the configured admin PIN. On a match it disposes this
     * window (stopping both helpers), switches to the admin menu and enters admin mode. Otherwise
     * it returns false and leaves the entered value untouched.
     */
    protected boolean showAdminPanel() {
        if (pinPassButton.value.equals(PropManager.getInstance().getAdminPin())) {
            dispose();
            NewAdminMenu adminPanel = new NewAdminMenu(owner);
            WindowManager.getInstance().setToWindow(adminPanel);
            Terminal.getInstance().enterAdminMode();
            return true;
        }
        return false;
    }

    /**
     * Adds setBounds to RicohComponent so MainPanel can place each row with the same x, y, width
     * and height.
     */
    abstract static class MyContainer implements RicohComponent {

        public abstract void setBounds(int x, int y, int width, int height);
    }

    /**
     * Wraps a single BlankButton so it can be stacked in MainPanel; used for the OK button.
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

        public void setBounds(int x, int y, int width, int height) {
            blankButton.setBounds(x, y, width, height);
        }

        public void addActionListener(ActionListener actionListener) {
            blankButton.addActionListener(actionListener);
        }
    }

    /**
     * Checkbox row that mirrors the print-all-after-login setting. The field checked caches the
     * setting as read by update.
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
            // The listener writes the inverted cached value back to the settings; it does not
            // change checked or the icon itself, update re-reads both.
            checkbox.addActionListener(new TimeOutListener() {
                public void action(ActionEvent actionEvent) {
                    RicohPropManager p = (RicohPropManager) PropManager.getInstance();
                    p.togglePrintAllAfterLogin(!checked, true);
                }
            });
            update();
        }

        public void setBounds(int x, int y, int w, int h) {
            // The incoming width and height are ignored. The checkbox is a square inset by
            // lw_OFFSET inside one line height, and the label starts right after that line-height
            // square. For example, with LINE_HEIGHT 60 and OFFSET 5 the box is 50x50 at (x+5, y+5)
            // and the label starts at x+65.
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

        /**
         * Reads the setting again and redraws the icon; called from the constructor and from
         * updateUI.
         */
        public void update() {
            RicohPropManager p = (RicohPropManager) RicohPropManager.getInstance();
            checked = p.isPrintAllAfterLoginToggle();
            checkbox.setEnabledIcons(checked);
            checkbox.repaint();
        }
    }

    /**
     * Input field drawn as a white box. It shows a grey hint while empty and the value (masked or
     * shortened) otherwise. Tapping the box opens the SoftKeyboard given to it, and the on-screen
     * keypad can also append digits.
     */
    protected static class PinPassButton extends MyContainer {

        private static final AttributeColor hintColor = new AttributeColor();

        static {
            hintColor.setColor(AttributeType.NONE, AttributeColor.Attribute.BG, Color.WHITE);
            hintColor.setColor(AttributeType.NONE, AttributeColor.Attribute.FG, Color.GRAY);
        }

        ImageIcon keyIcon;
        ImageIcon numIcon;
        /**
         * When true the value is shown as stars instead of text.
         */
        private final boolean masked;
        Button bg;
        /**
         * Current entry, starting empty; add, del, clear and the soft-keyboard listener are what
         * change it.
         */
        String value = "";
        Label hint;
        Label valueLabel;
        ImageIcon icon;
        /**
         * Kept by setBounds because addToWindow paints the icon relative to them, so setBounds
         * must run before addToWindow.
         */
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

        /**
         * Shared by both constructors: loads both icons, builds the tappable background, wires the
         * soft keyboard and prepares the two labels.
         */
        void init(SoftKeyboard sk) {
            keyIcon = imageIconFromResource("new_login_edit_key", "jpg");
            numIcon = imageIconFromResource("new_login_edit_num", "jpg");
            bg = new Button();
            bg.setShape(Button.Shape.NONE);
            bg.setAttributeColor(R.c.whiteBoxColor);
            bg.setAttributeColor(R.c.whiteBoxColor);
            bg.addActionListener(new TimeOutListener() {

                public void action(ActionEvent actionEvent) {
                    try {
                        sk.show();
                    } catch (SoftKeyboardOpenException e) {
                        Logger.error("Error opening softKeyboard", e);
                    }
                }
            });
            // Input from the soft keyboard is limited to 64 characters.
            sk.setMaxLength(64);
            sk.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent event) {
                    super.keyPressed(event);
                    // On key code 250 the whole soft-keyboard string replaces value and is echoed
                    // back into the keyboard, so earlier keypad digits are overwritten rather than
                    // merged.
                    if (event.getKeyCode() == 250) {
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

            // Defaults to the keyboard icon; createMainPanel may switch it to the numeric icon
            // before addToWindow paints it.
            icon = keyIcon;
        }

        /**
         * Shortens long text so it fits the field. With lw_maxKeyLength 20, a 25-character value
         * becomes its first 16 characters plus "...", 19 characters in total. Values of exactly
         * the maximum length pass through unchanged.
         */
        private String ellipsize(String data) {
            if (data == null) {
                return null;
            }
            if (data.length() > R.d.lw_maxKeyLength) {
                return data.substring(0, R.d.lw_maxKeyLength - 4) + "...";
            } else {
                return data;
            }
        }

        /**
         * Only one of hint and valueLabel is visible at a time; both share the same bounds, so
         * toggling visibility swaps what the box shows.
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
         * Builds one star per character, capped at lw_maxKeyLength, so a 6-digit PIN shows as six
         * stars.
         */
        private String maskKeyboard() {
            String mask = "";
            for (int i = 0; i < Math.min(value.length(), R.d.lw_maxKeyLength); i++) {
                mask += "*";
            }
            return mask;
        }

        /**
         * Appends the digit as its decimal text through string concatenation; for example "12"
         * plus 3 gives "123".
         */
        public void add(int k) {
            value = value + k;
            repaint();
        }

        public void clear() {
            value = "";
            repaint();
        }

        /**
         * Removes the last character and does nothing on an empty value, so repeated delete
         * presses cannot fail.
         */
        public void del() {
            if (Utils.isNullOrEmpty(value)) {
                return;
            }
            value = value.substring(0, value.length() - 1);
            repaint();
        }

        /**
         * The background is inset by lw_OFFSET on each side, while the hint and value labels sit
         * at a fixed offset inside the row.
         */
        public void setBounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            bg.setBounds(x + R.d.lw_OFFSET, y + R.d.lw_OFFSET, width - 2 * R.d.lw_OFFSET, height - 2 * R.d.lw_OFFSET);
            hint.setBounds(x + R.d.lw_pinpass_label_x, y + R.d.lw_pinpass_label_y, R.d.lw_pinpass_label_w, R.d.F16_HEIGHT);
            valueLabel.setBounds(x + R.d.lw_pinpass_label_x, y + R.d.lw_pinpass_label_y, R.d.lw_pinpass_label_w, R.d.F16_HEIGHT);
        }

        /**
         * The icon is painted onto the window rather than added as a component, which is why
         * removeFromWindow must remove it separately. It is skipped on small displays.
         */
        public void addToWindow(Window window) {
            window.add(bg);
            window.add(hint);
            window.add(valueLabel);
            if(!SystemManager.getInstance().isSmallDisplay()) {
                icon.paintIcon(window, x + R.d.lw_pinpass_icon_x, y + R.d.lw_pinpass_icon_y);
            }
        }

        public void removeFromWindow(Window window) {
            window.remove(bg);
            window.remove(hint);
            window.remove(valueLabel);
            if (!SystemManager.getInstance().isSmallDisplay()) {
                icon.removeIcon(window);
            }
        }
    }

    /**
     * Chooses the rows: a name field, then the PIN/password field, an optional print-all checkbox
     * and the OK button, giving two to four rows. The name field is left out when password login
     * is off, or when card login is required and a card is already read. Uses the fields created
     * by renderMainWindow, so that must run first.
     */
    protected void createMainPanel() {
        if(PropManager.getInstance().isPasswdLoginActive()) {
            if (!PropManager.getInstance().isIDCardLoginRequired() || !IdcReader.getInstance().isCardReady()) {
                mainPanel.add(nameButton);
            }
            pinPassButton.icon = pinPassButton.keyIcon;
        } else {
            pinPassButton.icon = pinPassButton.numIcon;
        }
        // The hint is set here rather than in the constructor so it follows the current language
        // setting.
        pinPassButton.hint.setText(Language.getInstance().getLoginPasswdHint());
        mainPanel.add(pinPassButton);
        if (PropManager.getInstance().isPrintAllAfterLoginEnabled()) {
            mainPanel.add(printAllCheckbox);
        }
        mainPanel.add(loginBT);
        add(mainPanel);
    }

    /**
     * Top row of the window: an optional guest button on the left, and on the right a list of icon
     * buttons placed from the right edge inward.
     */
    class Header implements RicohComponent {

        private GuestButton guestButton;
        /**
         * Order of insertion sets position: index 0 sits at the far right, index 1 one line height
         * to its left, and so on.
         */
        List headerButtons = new ArrayList();
        private Button problemsButton;

        public Header() {
            StringBuffer sb = new StringBuffer();
            if (PropManager.getInstance().isGuestLoginActive()) {
                guestButton = new GuestButton();
                sb.append("guestButton ");
            }
            // QR and keypad buttons toggle each other. The keypad is visible at start, so its
            // button starts disabled; pressing the QR button disposes the keypad window, shows
            // the QR code in its place and enables the keypad button.
            if (qrcodeloaded) {
                final JPEGButton qrButton = new JPEGButton("new_login_qr");
                final JPEGButton keyButton = new JPEGButton("new_login_keyboard");
                qrButton.addActionListener(new TimeOutListener() {
                    public void action(ActionEvent e) {
                        if (keyboardWindow != null)
                            keyboardWindow.dispose();
                        qrCode.paintIcon(NewLoginWindow.this, R.d.lw_KEYBOARD_X + (R.d.lw_keyboard_w - 4 * R.d.lw_LINE_HEIGHT) / 2, keyboardY);
                        qrButton.setEnabled(false);
                        keyButton.setEnabled(true);
                        qrButton.repaint();
                        keyButton.repaint();
                    }
                });
                headerButtons.add(qrButton);
                keyButton.addActionListener(new TimeOutListener() {
                    public void action(ActionEvent e) {
                        qrCode.removeIcon(NewLoginWindow.this);
                        if (keyboardWindow != null)
                            keyboardWindow.show();
                        qrButton.setEnabled(true);
                        keyButton.setEnabled(false);
                        qrButton.repaint();
                        keyButton.repaint();
                    }
                });
                keyButton.setEnabled(false);
                headerButtons.add(keyButton);
            }
            // The anonymous button disposes this window and asks the terminal for a local session;
            // when that returns false the current window is reset so a login screen comes back.
            if (PropManager.getInstance().isNoLoginOpsEnabled()) {
                JPEGButton anonButton = new JPEGButton("new_login_anon");
                anonButton.addActionListener(new TimeOutListener() {
                    public void action(ActionEvent e) {
                        try {
                            NewLoginWindow.this.dispose();
                            if(!Terminal.getInstance().enterLocalSession()){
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
                // Problems are read without refreshing, and this array is captured by the
                // listener, so the problems window shows the list as it was when the header was
                // built.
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
         * Reports whether the header needs rebuilding. It returns true only when the refreshed
         * list has problems and this header was built without a problems button; an empty list or
         * an existing button gives false.
         */
        public boolean updateButtons(boolean refresh) throws Exception {
            ProblemList.Problem[] problems = ProblemList.getInstance().getProblems(refresh);
            if (problems.length > 0 && problemsButton == null) {
                return true;
            }
            return false;
        }

        /**
         * Example positions: with WINDOW_WIDTH 800 and LINE_HEIGHT 60, button 0 goes to x 740 and
         * button 1 to x 680.
         */
        public void addToWindow(Window window) {
            if (guestButton != null){
                guestButton.addToWindow(window);
            }
            for (int i = 0; i < headerButtons.size(); i++) {
                Button button = (Button) headerButtons.get(i);
                button.setBounds(R.d.WINDOW_WIDTH - R.d.lw_LINE_HEIGHT * (i+1), 0, R.d.lw_LINE_HEIGHT, R.d.lw_LINE_HEIGHT);
                window.add(button);
            }
        }

        public void removeFromWindow(Window window) {
            if (guestButton != null){
                guestButton.removeFromWindow(window);
            }
            for (int i = 0; i < headerButtons.size(); i++) {
                Button button = (Button) headerButtons.get(i);
                button.setBounds(R.d.WINDOW_WIDTH - R.d.lw_LINE_HEIGHT * (i + R.d.lw_OFFSET), 0, R.d.lw_LINE_HEIGHT, R.d.lw_LINE_HEIGHT);
                window.remove(button);
            }
        }

        /**
         * Left-hand guest login button with a text label beside it; a press starts a guest GUI
         * session through LoginManager.
         */
        class GuestButton implements RicohComponent {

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
                // The label is vertically centred in the line: its top is (LINE_HEIGHT -
                // F16_HEIGHT) / 2.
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
     * Stacks the login rows one line height apart, all with the login-button width, starting at
     * the given x and y.
     */
    class MainPanel implements RicohComponent {

        private final int x;
        List containers = new ArrayList();
        private int y;

        public MainPanel(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public void add(MyContainer container) {
            containers.add(container);
        }

        public void addToWindow(Window window) {
            int size = containers.size();
            // Example: with two rows, missing is 2 and the rows move down by one full line height;
            // with three rows the shift is half a line height (integer division); with four there
            // is no shift.
            int missing = 4 - size;
            int offset = R.d.lw_LINE_HEIGHT * missing / 2;
            // centre the containers vertically in a space of four lines
            y += offset;
            for (int i = 0; i < size; i++) {
                MyContainer container = (MyContainer) containers.get(i);
                container.setBounds(x, y, R.d.lw_LOGIN_BUTTON_WIDTH, R.d.lw_LINE_HEIGHT);
                container.addToWindow(window);
                y += R.d.lw_LINE_HEIGHT;
            }
        }

        /**
         * Also removes loginHint, which createStatus added to the window directly rather than to
         * this panel.
         */
        public void removeFromWindow(Window window) {
            int size = containers.size();
            for (int i = 0; i < size; i++) {
                MyContainer container = (MyContainer) containers.get(i);
                container.removeFromWindow(window);
            }
            window.remove(loginHint);
        }
    }

    /**
     * One keypad cell. A digit key shows its number and appends it to the PIN field. A named key
     * ("del", "ok") shows an image and does nothing until the caller adds a listener.
     */
    private class KeyboardButton extends MyContainer {

        private ImageIcon imageIcon;
        private Button button;
        private int x;
        private int y;
        private int w;
        private int h;

        /**
         * init runs before the icon is loaded; a named key keeps the base color attributes.
         */
        public KeyboardButton(String s) {
            button = new Button();
            init();
            imageIcon = imageIconFromResource("new_login_key_" + s, "jpg");
        }

        private void init() {
            button.setShape(Button.Shape.NONE);
            button.setFont(R.f.lw_key);
            button.setAttributeColor(color);
        }

        /**
         * Digit keys replace the base colours with keyColor and are wired directly to
         * pinPassButton, so that field must exist before the keypad is built.
         */
        public KeyboardButton(final int digit) {
            button = new Button(String.valueOf(digit));
            init();
            button.setAttributeColor(keyColor);
            button.addActionListener(new TimeOutListener() {
                public void action(ActionEvent e) {
                    pinPassButton.add(digit);
                }
            });
        }

        public void addActionListener(ActionListener actionListener) {
            button.addActionListener(actionListener);
        }

        /**
         * The icon is centred in the cell on both axes using lw_keyboard_icon_w, so it is treated
         * as square. For example, a 100x60 cell with a 40-pixel icon paints it at (x+30, y+10).
         */
        public void addToWindow(Window window) {
            window.add(button);
            if (imageIcon != null) {
                imageIcon.paintIcon(window, x + (w - R.d.lw_keyboard_icon_w) / 2, y + (h - R.d.lw_keyboard_icon_w) / 2);
            }
        }

        public void removeFromWindow(Window window) {
            window.remove(button);
            if (imageIcon != null) {
                imageIcon.removeIcon(window);
            }
        }

        /**
         * Bounds are kept because addToWindow needs them to centre the icon; the button itself is
         * inset by lw_OFFSET.
         */
        public void setBounds(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            button.setBounds(x + R.d.lw_OFFSET, y + R.d.lw_OFFSET, w - 2 * R.d.lw_OFFSET, h - 2 * R.d.lw_OFFSET);
        }
    }


    /**
     * Refreshes the checkbox, status line and hint from the current settings and GuiState; always
     * returns true.
     */
    public synchronized boolean updateUI() {
        printAllCheckbox.update();
        updateStatus();
        updateHint();
        return true;
    }

    /**
     * statusLabel is null until createStatus has run, so early calls are ignored.
     */
    protected void updateStatus() {
        if (statusLabel != null) {
            Language.Msg statusLine = Language.getInstance().getStatusLine(GuiState.get());
            statusLabel.setVisible(statusLine.isVisible());
            statusLabel.setMsg(statusLine);
        }
    }

    protected void updateHint() {
        if (loginHint != null)
            loginHint.setMsg(Language.getInstance().getUserLoginHint(GuiState.get()));
    }

    /**
     * With card login required and a card already read, a back button replaces the header. header
     * then stays null, so ProblemUpdater skips its work.
     */
    protected void createHeader() {
        if (PropManager.getInstance().isIDCardLoginRequired() && IdcReader.getInstance().isCardReady())
            addBackButton(this);
        else {
            header = new Header();
            add(header);
        }
    }

    /**
     * Drops the read card id before resetting the window, so the next login screen does not reuse
     * it.
     */
    protected void onExit() {
        IdcReader.getInstance().removeLastReadCardId();
        WindowManager.getInstance().resetCurrentWindow();
    }

    /**
     * Creates the input components and installs the hardware-key listener. Key codes 0–9 append a
     * digit, 11 and 14 start login, and 10, 33, 13 and 34 clear the PIN field; other codes are
     * ignored.
     */
    protected void renderMainWindow(int x, int y) {
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent keyEvent) {
                super.keyPressed(keyEvent);
                int k = keyEvent.getKeyCode();
                if (k >= 0 && k < 10) {
                    pinPassButton.add(k);
                } else {
                    switch (k) {
                        case 11:
                        case 14:
                            login();
                            break;
                        case 10:
                        case 33:
                        case 13:
                        case 34:
                            pinPassButton.clear();
                            break;
                    }
                }
            }
        });

        mainPanel = new MainPanel(x, y);
        // Each field gets its own SoftKeyboard: the name keyboard starts with the user-name label
        // text, the password one starts empty.
        SoftKeyboard sk = new SoftKeyboard(this, new Text(Language.LBL_USER_NAME));
        nameButton = new PinPassButton(Language.LBL_USER_NAME, false, sk);
        sk = new SoftKeyboard(this, new Text(""));
        pinPassButton = new PinPassButton(true, sk);
        printAllCheckbox = new PrintAllCheckbox(Language.LBL_PRINT_ALL_AFTER_LOGIN);
        loginBT = new BlankButtonContainer(Language.BTN_OK);
        loginBT.setFont(R.f.lw_bt);
        loginBT.setAttributeColor(attributeColor);
        // If login returns false the lock is released so OK can be pressed again; after a
        // successful start the lock stays held while the window is replaced.
        loginBT.addActionListener(new LockingListener() {
            public void action(ActionEvent actionEvent) {
                if (!(login())) {
                    releaseLock();
                }
            }
        });
    }

    /**
     * Builds the keypad at vertical position y through addKeyboard.
     */
    protected void createKeyBoard(int x, int y, int ky) {
        addKeyboard(y);
    }

    /**
     * Both labels are anchored from the bottom edge (WINDOW_HEIGHT minus an offset) and span
     * lw_status_w. The status label is hidden from the start when its message is not meant to be
     * visible.
     */
    protected void createStatus() {
        loginHint = new MsgLabelArea(Language.getInstance().getUserLoginHint(GuiState.get()));
        loginHint.setAttributeColor(new QuickColor(Color.GRAY, Color.BLACK));
        loginHint.setBounds(0, R.d.WINDOW_HEIGHT - R.d.lw_hint_y, R.d.lw_status_w, R.d.F16_HEIGHT);
        loginHint.setFont(R.f.lw_hint);
        add(loginHint);

        statusLabel = new RicohLabelArea();
        statusLabel.setBounds(0, R.d.WINDOW_HEIGHT - R.d.lw_status_y, R.d.lw_status_w, R.d.F16_HEIGHT);
        statusLabel.setFont(R.f.lw_status);

        Language.Msg statusLine = Language.getInstance().getStatusLine(GuiState.get());
        statusLabel.setMsg(statusLine);
        if(!statusLine.isVisible())
            statusLabel.setVisible(false);
        add(statusLabel);
    }

    /**
     * The logo acts as a hidden admin entry: it opens the admin menu only when the PIN field holds
     * the admin PIN.
     */
    protected void onLogo() {
        showAdminPanel();
    }

    /**
     * Returns true only when slot 0 yields bytes and they decode to an image; null or empty data
     * and read or decode errors all give false, and false removes the QR toggle from the header.
     */
    protected boolean loadQRCode(){
        try {
            byte[] read = ResourcesManager.getInstance().read(0);
            if(Utils.isNullOrEmpty(read))
                return false;
            qrCode = new ImageIcon(read);
            return true;
        } catch (IOException e) {
            Logger.error("Error loading QR code", e);
            return false;
        } catch (ImageIconAppendException e) {
            Logger.error("Error loading QR code", e);
            return false;
        }
    }

    /**
     * Order matters: qrcodeloaded must be set before createHeader, and renderMainWindow must run
     * before createMainPanel and addKeyboard, which use its fields. y starts one line down, below
     * the header row, and moves past the logo to where the panel and keypad begin.
     */
    public synchronized boolean createGUI() throws Exception {
        qrcodeloaded = loadQRCode();
        createHeader();

        int x = R.d.lw_OFFSET_X;
        int y = R.d.lw_LINE_HEIGHT;

        ImageIcon logoIcon = Functions.getInstance().getLogo();
        logoIcon.paintIcon(this, x, y);
        Button logoButton = createTransparentButton();
        logoButton.setBounds(x, y, R.d.lw_logo_w, R.d.lw_logo_h);
        logoButton.addActionListener(new TimeOutListener() {
            public void action(ActionEvent actionEvent) {
                onLogo();
            }
        });

        add(logoButton);
        y += R.d.lw_LOGO_HEIGHT_OFF;
        int ky = y;

        renderMainWindow(x, y);
        createMainPanel();
        createStatus();
        createKeyBoard(x, y, ky);

        return true;
    }

    /**
     * Builds a 3x4 grid in its own window: 1 2 3 / 4 5 6 / 7 8 9 / del 0 ok. Cells are
     * lw_KEY_WIDTH by LINE_HEIGHT with coordinates relative to the keypad window, which is four
     * lines tall at x lw_KEYBOARD_X.
     */
    void addKeyboard(int ky) {
        keyboardWindow = new RicohWindow(this);
        keyboardWindow.setBounds(R.d.lw_KEYBOARD_X, ky, R.d.lw_keyboard_w, 4 * R.d.lw_LINE_HEIGHT);
        keyboardY = ky;

        int x = 0;
        int y = 0;
        KeyboardButton k = new KeyboardButton(1);
        k.setBounds(x, y, R.d.lw_KEY_WIDTH, R.d.lw_LINE_HEIGHT);
        keyboardWindow.add(k);

        x += R.d.lw_KEY_WIDTH;
        k = new KeyboardButton(2);
        k.setBounds(x, y, R.d.lw_KEY_WIDTH, R.d.lw_LINE_HEIGHT);
        keyboardWindow.add(k);

        x += R.d.lw_KEY_WIDTH;
        k = new KeyboardButton(3);
        k.setBounds(x, y, R.d.lw_KEY_WIDTH, R.d.lw_LINE_HEIGHT);
        keyboardWindow.add(k);
        // One-pixel separator drawn just below the first row; the same follows the second and
        // third rows.
        Pattern pattern = new Pattern(0, y + R.d.lw_LINE_HEIGHT, R.d.lw_keyboard_w, 1, Pattern.Type.ALL0);
        pattern.setAttributeColor(attributeColor);
        keyboardWindow.add(pattern);


        x = 0;
        y += R.d.lw_LINE_HEIGHT;
        k = new KeyboardButton(4);
        k.setBounds(x, y, R.d.lw_KEY_WIDTH, R.d.lw_LINE_HEIGHT);
        keyboardWindow.add(k);

        x += R.d.lw_KEY_WIDTH;
        k = new KeyboardButton(5);
        k.setBounds(x, y, R.d.lw_KEY_WIDTH, R.d.lw_LINE_HEIGHT);
        keyboardWindow.add(k);

        x += R.d.lw_KEY_WIDTH;
        k = new KeyboardButton(6);
        k.setBounds(x, y, R.d.lw_KEY_WIDTH, R.d.lw_LINE_HEIGHT);
        keyboardWindow.add(k);

        pattern = new Pattern(0, y + R.d.lw_LINE_HEIGHT, R.d.lw_keyboard_w, 1, Pattern.Type.ALL0);
        pattern.setAttributeColor(attributeColor);
        keyboardWindow.add(pattern);

        x = 0;
        y += R.d.lw_LINE_HEIGHT;
        k = new KeyboardButton(7);
        k.setBounds(x, y, R.d.lw_KEY_WIDTH, R.d.lw_LINE_HEIGHT);
        keyboardWindow.add(k);

        x += R.d.lw_KEY_WIDTH;
        k = new KeyboardButton(8);
        k.setBounds(x, y, R.d.lw_KEY_WIDTH, R.d.lw_LINE_HEIGHT);
        keyboardWindow.add(k);

        x += R.d.lw_KEY_WIDTH;
        k = new KeyboardButton(9);
        k.setBounds(x, y, R.d.lw_KEY_WIDTH, R.d.lw_LINE_HEIGHT);
        keyboardWindow.add(k);

        pattern = new Pattern(0, y + R.d.lw_LINE_HEIGHT, R.d.lw_keyboard_w, 1, Pattern.Type.ALL0);
        pattern.setAttributeColor(attributeColor);
        keyboardWindow.add(pattern);

        x = 0;
        y += R.d.lw_LINE_HEIGHT;
        // Delete removes the last character of the PIN field only; the name field is edited
        // through its soft keyboard.
        k = new KeyboardButton("del");
        k.setBounds(x, y, R.d.lw_KEY_WIDTH, R.d.lw_LINE_HEIGHT);
        k.addActionListener(new TimeOutListener() {
            public void action(ActionEvent actionEvent) {
                pinPassButton.del();
            }
        });
        keyboardWindow.add(k);

        x += R.d.lw_KEY_WIDTH;
        k = new KeyboardButton(0);
        k.setBounds(x, y, R.d.lw_KEY_WIDTH, R.d.lw_LINE_HEIGHT);
        keyboardWindow.add(k);

        x += R.d.lw_KEY_WIDTH;
        // The on-screen OK key calls login directly, while the OK button goes through a
        // LockingListener; the logging_in flag still blocks overlapping attempts.
        k = new KeyboardButton("ok");
        k.setBounds(x, y, R.d.lw_KEY_WIDTH, R.d.lw_LINE_HEIGHT);
        k.addActionListener(new TimeOutListener() {
            public void action(ActionEvent e) {
                login();
            }
        });
        keyboardWindow.add(k);
    }

    /**
     * Resets both fields and the re-entry flag and releases the shared LockingListener lock, so
     * the screen can accept a fresh attempt.
     */
    private void clear() {
        pinPassButton.clear();
        nameButton.clear();
        logging_in = false;
        LockingListener.releaseLock();
    }

    /**
     * Synchronized and guarded by logging_in, so only one attempt runs at a time. It resets the
     * idle timer, reads the fields and card id, then disposes the window before any check. An
     * empty PIN shows message 120 and resets the window. When PIN login is off and card login is
     * not required, an empty user name shows message 120 as well. Otherwise LoginManager takes
     * over; on success the state becomes AUTHENTICATING and is reported to the server.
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
        // Uses the same call that CardRemover and onExit use to drop card data; here its return
        // value becomes the card argument of startGuiSession.
        String card = IdcReader.getInstance().removeLastReadCardId();
        
        // Disposing here also interrupts the card-remover thread, so its 30-second timer cannot
        // reset the window in the middle of the login.
        dispose();

        if (Utils.isNullOrEmpty(pinPass)) {
            Logger.debug("Pin/Pass not set");
            clear();
            WindowManager.getInstance().showMessage(Language.getInstance().getMessage(120, 120));
            WindowManager.getInstance().resetCurrentWindow();
            return false;
        }

        if (!PropManager.getInstance().isPinLoginEnabled()) {
            if (!PropManager.getInstance().isIDCardLoginRequired()) {
                if (username == null || "".equals(username)) {
                    Logger.debug("Username not set and password login is Active");
                    clear();
                    WindowManager.getInstance().showMessage(Language.getInstance().getMessage(120, 120));
                    return false;
                }
            }
        }
        // Whitespace is trimmed only after the empty check, just before the value is handed to
        // LoginManager.
        pinPass = pinPass.trim();

        if (LoginManager.getInstance().startGuiSession(username, null, pinPass, card)) {
            Logger.debug("Login, set");
            GuiState.setIfValid(GuiState.AUTHENTICATING);
            WindowManager.getInstance().resetCurrentWindow();
            ServerLink.getInstance().reportState();
            return true;
        } else {
            WindowManager.getInstance().resetCurrentWindow();
            clear();
            // On failure the screen is reset and the fields cleared; on success logging_in stays
            // true because this window is no longer in use.
            logging_in = false;
            return false;
        }
    }


    /**
     * Runs once per show. If a header exists it waits 30 seconds, refreshes the problem list once,
     * and rebuilds the header when problems appeared that the current header has no button for. It
     * does nothing when the back button replaced the header.
     */
    class ProblemUpdater extends Thread {

        public void run() {
            try {
                Logger.info("Starting Problem updater thread.");
                if (header != null) {
                    Thread.sleep(30 * 1000);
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
                //normal state
            } finally {
                Logger.info("Problem updater thread finished.");
            }
        }
    }

    /**
     * Runs once when a card was ready at show. After 30 seconds without dispose it drops the read
     * card id and resets the window; an interrupt from dispose ends it silently.
     */
    class CardRemover extends Thread {

        public void run() {
            Logger.info("Starting card remover thread");
            try {
                Thread.sleep(30 * 1000);
                Logger.info("Removing card data");
                IdcReader.getInstance().removeLastReadCardId();
                WindowManager.getInstance().resetCurrentWindow();
            } catch (InterruptedException e) {
            }
            Logger.info("Card remover thread finished.");
        }


    }
}
