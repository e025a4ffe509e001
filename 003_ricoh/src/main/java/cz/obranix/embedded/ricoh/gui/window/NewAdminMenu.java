/*
 * Builds the device panel's administrator settings screen. The left half is a paged list of
 * setting tiles, and each tile edits a field or config-flag bit of the RicohProperties object
 * taken from PropManager. The right column holds buttons to wipe local jobs, to open a
 * beta-information view (beta builds only) and to leave. Login types are picked in a modal
 * LoginDialog that sets flag bits and then calls updateUI so the login tile's text follows. Edits
 * stay in props until the leave button runs save(), which hands props to PropManager, then
 * onExit(). createPanel must run before updateUI or setLoginLabel, because it assigns props and
 * loginType.
 */
package cz.obranix.embedded.ricoh.gui.window;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.session.job.PageFormat;
import cz.obranix.embedded.core.spooler.LocalJobManager;
import cz.obranix.embedded.res.QuickColor;
import cz.obranix.embedded.res.R;
import cz.obranix.embedded.ricoh.core.RicohProperties;
import cz.obranix.embedded.ricoh.gui.components.CenteredJPEGButton;
import cz.obranix.embedded.ricoh.gui.utils.LockingListener;
import cz.obranix.embedded.ricoh.gui.utils.TimeOutListener;
import cz.obranix.embedded.ricoh.system.SystemManager;
import cz.obranix.embedded.ricoh.system.WindowManager;
import cz.obranix.embedded.ricoh.system.XletContextManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import jp.co.ricoh.dsdk.panel.AttributeColor;
import jp.co.ricoh.dsdk.panel.AttributeType;
import jp.co.ricoh.dsdk.panel.Button;
import jp.co.ricoh.dsdk.panel.Color;
import jp.co.ricoh.dsdk.panel.Dialog;
import jp.co.ricoh.dsdk.panel.ExtraButton;
import jp.co.ricoh.dsdk.panel.Font;
import jp.co.ricoh.dsdk.panel.HorizontalAlignment;
import jp.co.ricoh.dsdk.panel.ImageIcon;
import jp.co.ricoh.dsdk.panel.Label;
import jp.co.ricoh.dsdk.panel.LabelArea;
import jp.co.ricoh.dsdk.panel.Pattern;
import jp.co.ricoh.dsdk.panel.SoftKeyboard;
import jp.co.ricoh.dsdk.panel.SoftKeyboardOpenException;
import jp.co.ricoh.dsdk.panel.Text;
import jp.co.ricoh.dsdk.panel.VerticalAlignment;
import jp.co.ricoh.dsdk.panel.Window;
import jp.co.ricoh.dsdk.panel.event.ActionEvent;
import jp.co.ricoh.dsdk.panel.event.ActionListener;
import jp.co.ricoh.dsdk.panel.event.KeyAdapter;
import jp.co.ricoh.dsdk.panel.event.KeyEvent;

/**
 * Admin window on top of the paginator base class; its list items are AdminContainer tiles and its
 * page layout comes from AdminPageBuilder.
 */
public class NewAdminMenu extends NewPaginatorWindow {

    /**
     * Settings object that every tile, the login dialog and the beta view write into; assigned in
     * createPanel and passed to PropManager only by save().
     */
    private RicohProperties props;
    private LoginDialog loginW;

    private Label label;

    //Button Containers
    private AdminContainer loginType;
    private AdminContainer smtpPort;
    private AdminContainer iconsEnabled;
    /**
     * Local copy of the idle-logout state, seeded from PropManager rather than from props; each
     * toggle also mirrors it into bit 8 of props.configFlags.
     */
    private boolean idleLogoutEnabled;
    private AdminContainer idleLogout;
    private AdminContainer logLevel;
    private AdminContainer defaultFormat;

    /**
     * Secondary full-screen window used by createBetaUI; created once and only filled and shown on
     * demand.
     */
    private final RicohWindow altWindow = new RicohWindow(this);

    /**
     * Sizes the secondary window to the whole screen and disposes it at once, so it stays hidden
     * until the beta button shows it.
     */
    public NewAdminMenu(Window owner) {
        super(owner);
        altWindow.setBounds(0,0, R.d.WINDOW_WIDTH, R.d.WINDOW_HEIGHT);
        altWindow.dispose();
    }

    /**
     * Stops and returns false if the base header fails; otherwise adds the title, the application
     * version text and a close cross in the top-right corner, one line height square, which runs
     * onExit without saving.
     */
    protected boolean createHeader() {
        if (!super.createHeader()) return false;

        label = new Label();
        label.setBounds(5, 5, 200, 26);
        label.setText("Admin Menu");
        label.setFont(Font.F24);
        label.setAttributeColor(R.c.whiteOnBlack);
        add(label);

        Label version = new Label();
        version.setBounds(5, 30, 200, R.d.F16_HEIGHT);
        version.setText(Language.LBL_VERSION + ": " + Utils.versionToString(Device.getInstance().getAppVersion()));
        version.setFont(Font.F16);
        version.setAttributeColor(R.c.whiteOnBlack);
        add(version);

        CenteredJPEGButton x = new CenteredJPEGButton("new_cross");
        x.setBounds(R.d.WINDOW_WIDTH - R.d.pw_LINE_HEIGHT, 0, R.d.pw_LINE_HEIGHT, R.d.pw_LINE_HEIGHT, R.d.pw_ICON_SIZE, R.d.pw_ICON_SIZE);
        x.addActionListener(new LockingListener() {
            public void action(ActionEvent actionEvent) {
                NewAdminMenu.this.onExit();
            }
        });
        add(x);

        return true;
    }

    /**
     * Leaves without calling save(): disposes this window, ends admin mode on the Terminal and
     * lets the WindowManager reset its current window.
     */
    protected void onExit() {
        super.onExit();
        dispose();
        Terminal.getInstance().leaveAdminMode();
        WindowManager.getInstance().resetCurrentWindow();
    }

    /**
     * Rebuilds the current page from the same tile list, so tiles whose value labels changed are
     * re-added and redrawn.
     */
    public void refreshPanel() {
        super.refreshPanel();

        pageBuilder.dispose();
        pageBuilder.removeAll();
        pageBuilder.build();
        pageBuilder.show();
    }

    protected void createLabel() {}
    String getLabel() { return null; }

    protected boolean createPanel() {
        // Ordered tile list; its order is the order AdminPageBuilder pages through.
        final List buttons = new ArrayList();
        props = (RicohProperties) PropManager.getInstance().getStoredProperties();

        // Both branches build a 400-wide dialog; only the on-screen position differs for small
        // displays. The dialog's setBounds adds 75 to the height for its OK button.
        if (SystemManager.getInstance().isSmallDisplay()){
            loginW = new LoginDialog(this, 400);
            loginW.setBounds(40, 10, 400, 170);
            loginW.dispose();
        }else{
        loginW = new LoginDialog(this, 400);
        loginW.setBounds(200, 100, 400, 170);
        loginW.dispose();
        }

        // One keyboard instance per tile is reused on every tap; only key code 250 copies its text
        // into props.
        final SoftKeyboard skbMyQServer = new SoftKeyboard(owner, new Text(Language.BTN_SERVER));
        // Server tile; the listener writes to this tile's own inherited value label, so it needs
        // no field reference.
        buttons.add(new AdminContainer("Server", props.serverName) {
            void buttonAction() {
                skbMyQServer.addKeyListener(new KeyAdapter() {
                    public void keyPressed(KeyEvent event) {
                        if (event.getKeyCode() == 250) {
                            props.serverName = skbMyQServer.getStrdata();
                            value.setText(props.serverName);
                            value.repaint();
                        }
                    }
                });
                skbMyQServer.setEcho(props.serverName);
                skbMyQServer.setTitle(Language.BTN_SERVER);
                try { skbMyQServer.show(); } catch (SoftKeyboardOpenException e) {}
            }
        });
        // Login-type tile opens the modal dialog; its value text is computed from flags by
        // setLoginLabel instead of a fixed string.
        loginType = new AdminContainer(Language.BTN_LOGIN_TYPE, "") {
            void buttonAction() {
                loginW.show();
            }
        };


        setLoginLabel(loginType.value);

        buttons.add(loginType);

        final SoftKeyboard skbSmtpPort = new SoftKeyboard(owner, new Text(Language.BTN_SMTP_PORT));
        // SMTP port tile; input that does not parse as an integer, including empty input, stores
        // port 25 instead.
        smtpPort = new AdminContainer(Language.BTN_SMTP_PORT, props.smtpPort + "") {
            void buttonAction() {
                skbSmtpPort.addKeyListener(new KeyAdapter() {
                    public void keyPressed(KeyEvent event) {
                        if (event.getKeyCode() == 250) {
                            try {
                                props.smtpPort = Integer.parseInt(skbSmtpPort.getStrdata());
                            } catch (NumberFormatException ex) {
                                props.smtpPort = 25;
                            }
                            smtpPort.value.setText(props.smtpPort + "");
                            smtpPort.value.repaint();
                        }
                    }
                });
                skbSmtpPort.setEcho(props.smtpPort + "");
                skbSmtpPort.setTitle(Language.BTN_SMTP_PORT);
                try { skbSmtpPort.show(); } catch (SoftKeyboardOpenException e) {}
            }
        };
        buttons.add(smtpPort);

        // Flips the boolean in props and shows the enabled or disabled text.
        iconsEnabled = new AdminContainer(Language.BTN_ICONS, props.iconsEnabled ? Language.LBL_ENABLED : Language.LBL_DISABLED) {
            void buttonAction() {
                props.iconsEnabled = !props.iconsEnabled;
                iconsEnabled.value.setText(props.iconsEnabled ? Language.LBL_ENABLED : Language.LBL_DISABLED);
                iconsEnabled.value.repaint();
            }
        };
        buttons.add(iconsEnabled);

        // Idle logout is read through PropManager but written as bit 8 in props.configFlags, so
        // both stay in step only via this toggle.
        idleLogoutEnabled = (PropManager.getInstance()).isIdleLogoutEnabled();
        idleLogout = new AdminContainer(Language.BTN_IDLE_LOGOUT, idleLogoutEnabled ? Language.LBL_ENABLED : Language.LBL_DISABLED) {
            void buttonAction() {
                idleLogoutEnabled = !idleLogoutEnabled;
                // flag 8: idle logout enabled
                if (idleLogoutEnabled)
                    props.configFlags |= 8;
                else
                    props.configFlags &= ~8;
                idleLogout.value.setText(idleLogoutEnabled ? Language.LBL_ENABLED : Language.LBL_DISABLED);
                idleLogout.value.repaint();
            }
        };
        buttons.add(idleLogout);

        // Log level cycles only between 10 (detailed) and 20 (normal); any other stored value is
        // left unchanged, and setLogLevelLB then yields null.
        logLevel = new AdminContainer(Language.BTN_LOG_LEVEL, setLogLevelLB()) {
            void buttonAction() {
                switch (props.logLevel) {
                    case 10:
                        props.logLevel = 20;
                        break;
                    case 20:
                        props.logLevel = 10;
                        break;
                }
                logLevel.value.setText(setLogLevelLB());
                logLevel.value.repaint();
                NewAdminMenu.this.updateUI();
            }
        };
        buttons.add(logLevel);

        // Default format toggles between format codes 1 and 8 only; other codes stay as they are.
        // PageFormat.toString supplies the shown text.
        defaultFormat = new AdminContainer("Default Format", cz.obranix.embedded.core.session.job.PageFormat.toString(props.defaultFormat)) {
            void buttonAction() {
                switch (props.defaultFormat) {
                    case 1:
                        props.defaultFormat = 8;
                        break;
                    case 8:
                        props.defaultFormat = 1;
                        break;
                }
                defaultFormat.value.setText(cz.obranix.embedded.core.session.job.PageFormat.toString(props.defaultFormat));
                defaultFormat.value.repaint();
                NewAdminMenu.this.updateUI();
            }
        };
        buttons.add(defaultFormat);
        
        // Builds the first page now; later rebuilds go through refreshPanel.
        pageBuilder = new AdminPageBuilder(buttons);
        pageBuilder.build();

        // FUNCTONS

        final ExtraButton wipeJobs = new ExtraButton(Language.BTN_WIPE_JOBS);
        // x starts 10 pixels right of the paginator column, which begins at mid-screen and is
        // pw_BUTTON_WIDTH wide; the side buttons stretch from there to 5 pixels short of the right
        // edge.
        final int x = R.d.WINDOW_WIDTH / 2 + R.d.pw_BUTTON_WIDTH + 10;
        wipeJobs.setBounds(x, R.d.pw_LINE_HEIGHT + 5, R.d.WINDOW_WIDTH - x - 5, R.d.pw_LINE_HEIGHT -2 );
        wipeJobs.setAttributeColor(new QuickColor(Color.WHITE, Color.GRAY));
        wipeJobs.setShape(Button.Shape.NONE);
        wipeJobs.addActionListener(new TimeOutListener() {
            public void action(ActionEvent actionEvent) {
                // Asks for confirmation first; Yes deletes every local job and only logs IO or
                // interrupt failures, No does nothing.
                new WindowManager.Popup.Builder().setWindow(NewAdminMenu.this)
                        .setMsg(new Language.Msg(Language.LBL_WIPE_JOBS_CONFIRM, 2))
                        .setOkButtonImpl(new WindowManager.Popup.ButtonImpl(Language.BTN_YES) {
                            public void action() {
                                try {
                                    LocalJobManager.getInstance().deleteAlljobs();
                                } catch (IOException e) {
                                    Logger.error("Error in deleting all jobs", e);
                                } catch (InterruptedException e) {
                                    Logger.error("Error in deleting all jobs", e);
                                }
                            }
                        })
                        .setNoButtonImpl(new WindowManager.Popup.ButtonImpl(Language.BTN_NO) {
                            public void action() { }
                        })
                        .build()
                        .show();
            }
        });
        add(wipeJobs);

        // The beta button appears only on beta builds, in the second line under the wipe button.
        if (SystemManager.getInstance().isBeta()){
            final ExtraButton betaButton = new ExtraButton(Language.BTN_BETA);
            betaButton.setBounds(x, (R.d.pw_LINE_HEIGHT + 5) * 2, R.d.WINDOW_WIDTH - x - 5, R.d.pw_LINE_HEIGHT -2 );
            betaButton.setAttributeColor(new QuickColor(Color.WHITE, Color.GRAY));
            betaButton.setShape(Button.Shape.NONE);
            betaButton.addActionListener(new TimeOutListener() {
                public void action(ActionEvent actionEvent) {
                    createBetaUI();
                }
            });
            add(betaButton);
        }

        // Only this button persists the edits: save() runs before onExit(), which disposes the
        // window.
        final ExtraButton saveButton = new ExtraButton(Language.BTN_LEAVE_ADMIN_MENU);
        saveButton.setBounds(x, R.d.WINDOW_HEIGHT - R.d.pw_LINE_HEIGHT, R.d.WINDOW_WIDTH - x - 5, R.d.pw_LINE_HEIGHT - 2);
        saveButton.setAttributeColor(new QuickColor(Color.WHITE, Color.GRAY));
        saveButton.setShape(Button.Shape.NONE);
        saveButton.addActionListener(new TimeOutListener() {
            public void action(ActionEvent actionEvent) {
                NewAdminMenu.this.save();
                NewAdminMenu.this.onExit();
            }
        });
        add(saveButton);

        return true;
    }

    protected void setPaginatorBounds() {
        // Page-up, page-down and the page number share the column right of the list, each placed
        // at its configured line offset times the line height.
        pgUp.setBounds(R.d.WINDOW_WIDTH / 2, R.d.pw_container_offset_pgup * R.d.pw_LINE_HEIGHT, R.d.pw_BUTTON_WIDTH, R.d.pw_LINE_HEIGHT, R.d.pw_ICON_SIZE, R.d.pw_ICON_SIZE);
        pgDown.setBounds(R.d.WINDOW_WIDTH / 2, R.d.pw_container_offset_pgdown * R.d.pw_LINE_HEIGHT, R.d.pw_BUTTON_WIDTH, R.d.pw_LINE_HEIGHT, R.d.pw_ICON_SIZE, R.d.pw_ICON_SIZE);
        // Centres the F16 page number vertically in its line: (line height − font height) / 2 from
        // the line top.
        pageLabel.setBounds(R.d.WINDOW_WIDTH / 2, R.d.pw_container_offset_pglabel * R.d.pw_LINE_HEIGHT + (R.d.pw_LINE_HEIGHT - R.d.F16_HEIGHT) / 2, R.d.pw_BUTTON_WIDTH - 1, R.d.F16_HEIGHT);
    }

    /**
     * Maps log level 10 or 20 to its label text; any other level returns null.
     */
    private String setLogLevelLB() {
        String s = null;
        switch (props.logLevel) {
            case 10:
                s = Language.LBL_LOG_DETAILED;
                break;
            case 20:
                s = Language.LBL_LOG_NORMAL;
                break;
        }
        return s;
    }


    /**
     * One setting tile: a black-on-white name line over a blue value line. Subclasses supply
     * buttonAction, and tiles change their own value labels.
     */
    abstract class AdminContainer extends NewPaginatorWindow.Container {
        protected final Label label;
        protected final Label value;

        public AdminContainer(String l, String v) {
            this.label = new Label(l);
            this.label.setFont(Font.F16);
            this.label.setAttributeColor(new QuickColor(Color.BLACK, Color.WHITE));

            this.value = new Label(v);
            this.value.setFont(Font.F16);
            this.value.setAttributeColor(new QuickColor(Color.BLUE, Color.WHITE));
        }

        /**
         * Places the name 5 pixels inside the tile and the value one font height plus 2 pixels
         * below it, both 5 pixels narrower than the tile.
         */
        public void setBounds(int x, int y, int w, int h) {
            super.setBounds(x, y, w, h);
            label.setBounds(x + 5, y + 5, w - 5, R.d.F16_HEIGHT);
            value.setBounds(x + 5, y + 5 + R.d.F16_HEIGHT + 2, w - 5, R.d.F16_HEIGHT);
        }

        /**
         * The two labels are added and removed together with the tile, so paging shows and hides
         * them as a unit.
         */
        public void addToWindow(Window window) {
            super.addToWindow(window);
            window.add(label);
            window.add(value);
        }

        public void removeFromWindow(Window window) {
            super.removeFromWindow(window);
            window.remove(label);
            window.remove(value);
        }
    }

    /**
     * Rebuilds the page, then recomputes the login tile text from the current flags; called after
     * the dialog's OK and after log-level or format changes.
     */
    public boolean updateUI() {

        refreshPanel();

        setLoginLabel(loginType.value);
        return true;
    }

    /**
     * Builds the login text from flag bits 64 (name/password), 32 (PIN) and 128 (ID card), joined
     * by " | ". For example, with 32 and 128 set it shows "PIN | ID card" in F16.
     */
    protected void setLoginLabel(Label label){
        StringBuffer loginType = new StringBuffer();
        // Counts the selected single types so a three-way list can drop to the smaller font.
        int x=0;

        if (props.isCFSet(64)) {
            x++;
            loginType.append(Language.LBL_USER_NAME + "/" + Language.LBL_PASSWORD);
        }

        if (props.isCFSet(32)) {
            x++;
            if (loginType.length() != 0) loginType.append(" | ");
            loginType.append(Language.LBL_PIN);
        }
        if (props.isCFSet(128)) {
            x++;
            if (loginType.length() != 0) loginType.append(" | ");
            loginType.append(Language.LBL_ID_CARD);
        }
        // Only when all three types are set (x == 3) is F12 used, so the longer text fits the
        // tile.
        if (x>2)
        label.setFont(Font.F12);
        else
            label.setFont(Font.F16);

        // A combined mode replaces the list: the mask 16777248 is bit 16777216 plus PIN bit 32,
        // and 16777280 is bit 16777216 plus password bit 64. If both hold, the later password text
        // wins.
        if(props.isCFSet(16777248)){
            loginType = new StringBuffer(Language.LBL_ID_CARD + " + " +Language.LBL_PIN);
        }

        if(props.isCFSet(16777280)){
            loginType = new StringBuffer(Language.LBL_ID_CARD + " + " +Language.LBL_PASSWORD);
        }

        label.setText(loginType.toString());
        label.repaint();
    }

    /**
     * Hands the edited props to PropManager; nothing else in this window persists settings.
     */
    public void save() {
        (PropManager.getInstance()).setProperties(props);
    }

    ///LoginDialog
    private abstract class OptionsDialog extends Dialog {
        public final Button confirm;
        final int h;
        int width;

        /**
         * Base for modal option dialogs: content fills a 170-pixel-high area, and a full-width OK
         * button 50 high sits 15 pixels below it and calls onOK.
         */
        public OptionsDialog(Window owner, int width, boolean modal) {
            super(owner, modal);
            this.width = width;

            // Fixed content height; the OK button's y (185) and the 75 pixels added in setBounds
            // both depend on it.
            h = 170;

            confirm = new Button(Language.BTN_OK);
            confirm.setBounds(10, h + 15, width - 20, 50);
            confirm.setAttributeColor(R.c.whiteBoxColor);
            add(confirm);
            confirm.addActionListener(new TimeOutListener() {
                public void action(ActionEvent e) {
                    OptionsDialog.this.onOK();
                }
            });

            // Hook called at the end of construction, before subclass fields are set; here it does
            // nothing.
            addView();
        }

        abstract void onOK();
        
        public void addView() {
        }

        /**
         * Adds 75 to every requested height, so 170 becomes 245, enough for the OK button that
         * ends at 235.
         */
        public void setBounds(int x, int y, int width, int height) {
            super.setBounds(x, y, width, height + 75);
        }

    }
    /**
     * Login type picker: the left column holds single types (PIN, name/password, ID card) and the
     * right column holds the combined ID card + PIN and ID card + password modes.
     */
    private class LoginDialog extends OptionsDialog {

        private final Button nameLogin;
        private final Button pinLogin;
        private final Button idcLogin;

        private final Button idpass;
        private final Button idpin;

        public LoginDialog(Window owner, int width) {
            super(owner, width, true);

            AttributeColor buttonCollor = new AttributeColor();
            buttonCollor.setColor(AttributeType.NONE, AttributeColor.Attribute.BG, Color.WHITE);
            buttonCollor.setColor(AttributeType.INVERSE, AttributeColor.Attribute.FG, Color.WHITE);

            int y = 0;
            // Coloured background block behind the right column, starting one pixel left of its
            // buttons and spanning the 170-pixel content height.
            Pattern pattern = new Pattern(209, 0, 201, 170, Pattern.Type.ALL1);
            pattern.setAttributeColor(new QuickColor(Color.BLACK, Color.MAGENTA));
            add(pattern);
          
            pinLogin = new Button(Language.LBL_PIN);
            // y advances 45 per row (15, 60, 105); each right-column button reuses the row y of
            // the left button created just before it.
            pinLogin.setBounds(10, y += 15, 180, 40);
            pinLogin.setAttributeColor(buttonCollor);
            pinLogin.addActionListener(new TypeSwitcher());
            add(pinLogin);

            idpin = new Button(Language.LBL_ID_CARD + " + " + Language.LBL_PIN);
            idpin.setBounds(210, y, 180, 40);
            idpin.setAttributeColor(buttonCollor);
            idpin.addActionListener(new TypeSwitcher());
            add(idpin);

            nameLogin = new Button(Language.LBL_USER_NAME + " / " + Language.LBL_PASSWORD);
            nameLogin.setBounds(10, y += 45, 180, 40);
            nameLogin.setAttributeColor(buttonCollor);
            nameLogin.addActionListener(new TypeSwitcher());
            add(nameLogin);

            idpass = new Button(Language.LBL_ID_CARD + " + " + Language.LBL_PASSWORD);
            idpass.setBounds(210, y, 180, 40);
            idpass.setAttributeColor(buttonCollor);
            idpass.addActionListener(new TypeSwitcher());
            add(idpass);

            idcLogin = new Button(Language.LBL_ID_CARD);
            idcLogin.setBounds(10, y += 45, 180, 40);
            idcLogin.setAttributeColor(buttonCollor);
            idcLogin.addActionListener(new TypeSwitcher());
            add(idcLogin);

            repaint();
        }

        /**
         * normalize() runs on props before the admin tile is refreshed, then the dialog closes.
         */
        void onOK() {
            props.normalize();
            NewAdminMenu.this.updateUI();
            dispose();
        }


        public void dispose() {
            super.dispose();
        }

        /**
         * Shared listener for all five buttons; it tells them apart by event source and changes
         * props flags directly.
         */
        private class TypeSwitcher implements ActionListener {

            /**
             * A single-type tap while a combined mode is on clears that mode and keeps only the
             * tapped type; otherwise it toggles that type. If no bit of 16777440
             * (16777216+32+64+128) remains set, PIN is switched on, so clearing a sole ID-card
             * choice leaves PIN selected.
             */
            public void actionPerformed(ActionEvent e) {
                PropManager.getInstance();
                if (e.getSource() == pinLogin) {

                    if (props.isCFSet(16777216)){
                        props.setCF(16777216, false);
                        props.setCF(32, true);
                        props.setCF(64, false);
                        props.setCF(128, false);
                    }else{
                    props.toggleCF(32);
                    }
                }

                if (e.getSource() == nameLogin) {
                    if (props.isCFSet(16777216)){
                        props.setCF(16777216, false);
                        props.setCF(32, false);
                        props.setCF(64, true);
                        props.setCF(128, false);
                    }else{
                    props.toggleCF(64);
                    }
                }

                if (e.getSource() == idcLogin) {
                    if (props.isCFSet(16777216)){
                        props.setCF(16777216, false);
                        props.setCF(32, false);
                        props.setCF(64, false);
                        props.setCF(128, true);
                    }else{
                    props.toggleCF(128);
                    }
                }

                // Tapping an active combined mode clears only bit 16777216, which leaves its two
                // types selected as single types; otherwise it sets the bit and exactly the pair
                // the mode needs.
                if (e.getSource() == idpin) {
                    if (props.isCFSet(16777248)){
                        props.setCF(16777216, false);
                    }else{
                        props.setCF(16777216, true);
                        props.setCF(32, true);
                        props.setCF(128, true);
                        props.setCF(64, false);
                    }
                }

                if (e.getSource() == idpass) {
                    if (props.isCFSet(16777280)){
                        props.setCF(16777216, false);
                    }else{
                        props.setCF(16777216, true);
                        props.setCF(32, false);
                        props.setCF(64, true);
                        props.setCF(128, true);

                    }
                }


                // fall back to PIN login when no login type is selected
                if  (!props.isAnyCFSet(16777440)) props.setCF(32, true);
                

                // Redraws the buttons to match the new flags.
                LoginDialog.this.repaint();

            }
        }

        /**
         * Highlights each selected single type in inverse; a combined mode then overrides this so
         * only its own button is highlighted.
         */
        public void repaint() {

            pinLogin.setAttributeType(AttributeType.NONE);
            nameLogin.setAttributeType(AttributeType.NONE);
            idcLogin.setAttributeType(AttributeType.NONE);
            idpass.setAttributeType(AttributeType.NONE);
            idpin.setAttributeType(AttributeType.NONE);

            StringBuffer s = new StringBuffer();

            if (props.isCFSet(32))
                pinLogin.setAttributeType(AttributeType.INVERSE);

            if (props.isCFSet(64))
                nameLogin.setAttributeType(AttributeType.INVERSE);

            if (props.isCFSet(128))
                idcLogin.setAttributeType(AttributeType.INVERSE);

            if (props.isCFSet(16777248)){
                pinLogin.setAttributeType(AttributeType.NONE);
                nameLogin.setAttributeType(AttributeType.NONE);
                idcLogin.setAttributeType(AttributeType.NONE);
                idpass.setAttributeType(AttributeType.NONE);
                idpin.setAttributeType(AttributeType.INVERSE);
            }

            if (props.isCFSet(16777280)){
                pinLogin.setAttributeType(AttributeType.NONE);
                nameLogin.setAttributeType(AttributeType.NONE);
                idcLogin.setAttributeType(AttributeType.NONE);                
                idpass.setAttributeType(AttributeType.INVERSE);
                idpin.setAttributeType(AttributeType.NONE);
            }

            pinLogin.repaint();
            nameLogin.repaint();
            idcLogin.repaint();
            idpass.repaint();
            idpin.repaint();

            super.repaint();
        }
    }


    /**
     * Feeds the tile list to the paginator by index and count.
     */
    private class AdminPageBuilder extends NewPaginatorWindow.PageBuilder {

        private final List buttons;

        public AdminPageBuilder(List buttons) {
            this.buttons = buttons;
        }

        NewPaginatorWindow.Container getContainer(int p) {
            return (NewPaginatorWindow.Container) buttons.get(p);
        }

        int getCount() {
            return buttons.size();
        }

        /**
         * The list occupies the left half of the screen below the header line.
         */
        protected void setWindowBounds() {
            pageWindow.setBounds(0, R.d.pw_LINE_HEIGHT, R.d.WINDOW_WIDTH / 2, R.d.WINDOW_HEIGHT - R.d.pw_LINE_HEIGHT);
        }
    }

    /**
     * Lays out one button-and-text row at row index y: the top is y × (button height + offset),
     * and the text area starts one offset right of the button.
     */
    private void addButton(Button button, LabelArea labelArea, int y, Window window){
        button.setBounds(R.d.am_OFFSET, y * (R.d.am_BUTTON_HEIGHT + R.d.am_OFFSET), R.d.am_BUTTON_WIDTH, R.d.am_BUTTON_HEIGHT);
        button.setAttributeColor(R.c.whiteBoxColor);
        button.setShape(Button.Shape.NONE);
        button.setFont(Font.F16);

        labelArea.setBounds(R.d.am_OFFSET + R.d.am_BUTTON_WIDTH + R.d.am_OFFSET, y * (R.d.am_BUTTON_HEIGHT + R.d.am_OFFSET), R.d.am_LABEL_WIDTH - 2 * R.d.am_OFFSET - 5, R.d.am_BUTTON_HEIGHT);
        labelArea.setFont(Font.F16);
        labelArea.setVerticalAlignment(VerticalAlignment.MIDDLE);
        labelArea.setAttributeColor(R.c.whiteOnBlack);
        window.add(button);
        window.add(labelArea);
    }

    /**
     * Refills the secondary window each time it opens: beta expiry data, model and serial, and
     * editable customer email and name.
     */
    private void createBetaUI(){
        int y = 0;
        altWindow.removeAll();
        altWindow.setWindowBGColor(Color.BLACK);

        final String name = Device.getInstance().getModel() + " Serial: " + Device.getInstance().getSN();
        // beta.properties is read from the install directory; its absence skips the expiry rows
        // only.
        final File betaFile = new File(XletContextManager.getInstance().getInstall() + "/beta.properties");
        if (betaFile.exists()){
            Properties betaProps = new Properties();
            FileInputStream betaIn = null;
            try {
                betaIn = new FileInputStream(betaFile);
                betaProps.load(betaIn);
                // A missing expiration key gives "N/A", which fails the dd.MM.yyyy parse, so a
                // ParseException is logged and no expiry rows appear.
                String exp = betaProps.getProperty("expiration","N/A");
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
                Date expDate = format.parse(exp);
                LabelArea expiration = new LabelArea("Expiration:  " + format.format(expDate));
                expiration.setAttributeColor(R.c.whiteLabelColor);
                expiration.setVerticalAlignment(VerticalAlignment.MIDDLE);
                expiration.setBounds(R.d.am_OFFSET, R.d.am_OFFSET + y++ * 20, R.d.WINDOW_WIDTH - R.d.am_OFFSET, 20);
                expiration.setFont(Font.F16);
                altWindow.add(expiration);

                Calendar expCal = Calendar.getInstance();
                expCal.setTime(expDate);
                // The first warning date is one month before expiry, and the second (WEEK_OF_MONTH
                // −2) is two weeks before it; each row also shows that warning's sent flag,
                // defaulting to "false".
                expCal.add(Calendar.MONTH, -1);
                LabelArea warn1 = new LabelArea("1st Warning: " + format.format(expCal.getTime()) + " sent: " + betaProps.getProperty("0warn","false"));
                warn1.setAttributeColor(R.c.whiteLabelColor);
                warn1.setVerticalAlignment(VerticalAlignment.MIDDLE);
                warn1.setBounds(R.d.am_OFFSET, R.d.am_OFFSET + y++ * 20, R.d.WINDOW_WIDTH - R.d.am_OFFSET, 20);
                warn1.setFont(Font.F16);
                altWindow.add(warn1);

                expCal.setTime(expDate);
                expCal.add(Calendar.WEEK_OF_MONTH, -2);
                LabelArea warn2 = new LabelArea("2nd Warning: " + format.format(expCal.getTime()) + " sent: " + betaProps.getProperty("1warn","false"));
                warn2.setAttributeColor(R.c.whiteLabelColor);
                warn2.setVerticalAlignment(VerticalAlignment.MIDDLE);
                warn2.setBounds(R.d.am_OFFSET, R.d.am_OFFSET + y++ * 20, R.d.WINDOW_WIDTH - R.d.am_OFFSET, 20);
                warn2.setFont(Font.F16);
                altWindow.add(warn2);
                // After the three 20-pixel text rows, y resets to 1 so the rows below start one
                // button-row down; if an exception stopped the block early, y keeps the count of
                // rows already added.
                y = 1;
            } catch (IOException e) {
                Logger.error("Error Beta GUI",e);
            } catch (ParseException e) {
                Logger.error("Error Beta GUI",e);
            } finally {
                if (betaIn != null) {
                    try { betaIn.close(); } catch (IOException e) {}
                }
            }
        }

        // Model row: without the beta file it is row 0 and the email and customer rows follow at 1
        // and 2; with it, they move to 1, 2 and 3.
        LabelArea model = new LabelArea("Model: " +name);
        model.setFont(Font.F16);
        model.setBounds(R.d.am_OFFSET, R.d.am_OFFSET + y++ * R.d.am_BUTTON_HEIGHT + 8, R.d.WINDOW_WIDTH - R.d.am_OFFSET, R.d.am_BUTTON_HEIGHT);
        model.setAttributeColor(R.c.whiteLabelColor);
        model.setVerticalAlignment(VerticalAlignment.MIDDLE);
        model.setHorizontalAlignment(HorizontalAlignment.LEFT);
        altWindow.add(model);


        // The customer email is written into props and reaches PropManager only if save() later
        // runs from the admin menu.
        final Button email = new Button("Email");
        final LabelArea emailLB = new LabelArea(Utils.isNullOrEmpty(props.customerEmail) ? "Not Set" : props.customerEmail);
        addButton(email, emailLB, y++, altWindow);
        final SoftKeyboard skbEmail = new SoftKeyboard(this, new Text("Email"));
        // Runs on every key event, but only key code 250 stores the keyboard text; the label then
        // shows the current props value.
        skbEmail.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent event) {
                String s = "Not Set";
                if (event.getKeyCode() == 250) {
                    props.customerEmail =  skbEmail.getStrdata();
                }
                emailLB.setText(props.customerEmail, 0);
                emailLB.repaint();
            }
        });
        email.addActionListener(new TimeOutListener() {
            public void action(ActionEvent event) {                
                try {
                    skbEmail.show();
                } catch (SoftKeyboardOpenException e1) {
                }
            }
        });

        // The customer name uses the same pattern as email: "Not Set" is shown while the value is
        // empty, and it is stored on key code 250.
        final Button customer = new Button("Customer");
        final LabelArea customerLB = new LabelArea(Utils.isNullOrEmpty(props.customerName) ? "Not Set" : props.customerName);
        addButton(customer, customerLB, y++, altWindow);
        final SoftKeyboard skbCustomer = new SoftKeyboard(this, new Text("Customer"));
        skbCustomer.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent event) {
                String s = "Not Set";
                if (event.getKeyCode() == 250) {
                    props.customerName =  skbCustomer.getStrdata();
                }
                customerLB.setText(props.customerName, 0);
                customerLB.repaint();
            }
        });
        customer.addActionListener(new TimeOutListener() {
            public void action(ActionEvent actionEvent) {
                try {
                    skbCustomer.show();
                } catch (SoftKeyboardOpenException e1) {
                }
            }
        });

        final ImageIcon exitIcon = imageIconFromResource("jobs_btn_back", "jpg");
        final Button exitBT = createTransparentButton();
        // On the "uWVGA" panel size, the back icon and its transparent hit area sit at x 430
        // (50×51); otherwise they sit at x 720 (80×74).
        if ("uWVGA".equals(SystemManager.getInstance().getPanelSize())){
            exitIcon.paintIcon(altWindow, 430, 0);
            exitBT.setBounds(430, 0, 50, 51);
        }else{
            exitIcon.paintIcon(altWindow, 720, 0);
            exitBT.setBounds(720, 0, 80, 74);
        }
        altWindow.add(exitBT);
        // Disposing only hides the secondary window and returns to the admin menu; props edits
        // remain unsaved until the leave button.
        exitBT.addActionListener(new TimeOutListener(){
            public void action(ActionEvent e){
                altWindow.dispose();
            }
        });
        altWindow.show();
    }
}
