package cz.obranix.embedded.ricoh.system;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.device.IdcReader;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.gui.GuiTarget;
import cz.obranix.embedded.core.session.SessionManager;
import cz.obranix.embedded.res.QuickColor;
import cz.obranix.embedded.res.R;
import cz.obranix.embedded.ricoh.gui.Window;
import cz.obranix.embedded.ricoh.gui.components.RicohButton;
import cz.obranix.embedded.ricoh.gui.utils.LockingListener;
import cz.obranix.embedded.ricoh.gui.utils.MsgLabelArea;
import cz.obranix.embedded.ricoh.gui.utils.TimeOutListener;
import cz.obranix.embedded.ricoh.gui.window.AppListWindow;
import cz.obranix.embedded.ricoh.gui.window.IDCardRegWindow;
import cz.obranix.embedded.ricoh.gui.window.NewInfoWindow;
import cz.obranix.embedded.ricoh.gui.window.NewJobListWindow;
import cz.obranix.embedded.ricoh.gui.window.NewLoginAdminWindow;
import cz.obranix.embedded.ricoh.gui.window.NewLoginCardWindow;
import cz.obranix.embedded.ricoh.gui.window.NewLoginWindow;
import cz.obranix.embedded.ricoh.gui.window.NewTopMenu;
import cz.obranix.embedded.ricoh.gui.window.SessionDialogWindow;

import java.util.ArrayList;
import java.util.List;

import jp.co.ricoh.dsdk.panel.Color;
import jp.co.ricoh.dsdk.panel.Dialog;
import jp.co.ricoh.dsdk.panel.Font;
import jp.co.ricoh.dsdk.panel.Frame;
import jp.co.ricoh.dsdk.panel.HorizontalAlignment;
import jp.co.ricoh.dsdk.panel.ImageIcon;
import jp.co.ricoh.dsdk.panel.ImageIconAppendException;
import jp.co.ricoh.dsdk.panel.Pattern;
import jp.co.ricoh.dsdk.panel.VerticalAlignment;
import jp.co.ricoh.dsdk.panel.event.ActionEvent;

/**
 * Manages the Window/Frames in the device.
 * There can be multiple Frame instances, but only a single Window frame at any given point in time.
 * This class manages windows in refrence to the guiState.
 */
public class WindowManager implements Module {

    /**
     * singleton object
     */
    private static WindowManager instance;

    /**
     * screen id of the admin login window
     */
    public static final int WINDOW_LOGIN_ADMIN = 4;
    /**
     * screen id of the login window
     */
    public static final int WINDOW_LOGIN = 5;

    /**
     * current window displayed in the frame
     * Initially is NULL as there is no login Frame, just a popup informational window
     */
    protected Window currentWindow;
    /**
     * Current Info window, with timer and banner
     */
    protected NewInfoWindow infoWindow;

    /**
     * Last requested windows state - in case we need to refresh the window.
     */
    protected int currentState;

    /**
     * The root frame for the app.
     */
    protected Frame rootFrame;
    /** lock to valid state until {@link #setWindow(int)} ends */
    protected int validState;

    /**
     * get the singleton
     *
     * @return the Instance of the singleton
     */
    public static WindowManager getInstance() {
        return instance;
    }

    /**
     * sets the singleton
     *
     * @param impl of the WindowManager
     */
    public static void setInstance(WindowManager impl) {
        // The previous instance is unplugged before replacement. impl must not be null because
        // plug() is called on it.
        if (instance != null) {
            instance.unplug();
        }
        instance = impl;
        instance.plug();
    }

    public void setInstance(Module inst) {
        setInstance((WindowManager) inst);
    }

    /**
     * initializing this object, if needed, this is called before any other thread is started.
     *
     * @param rootFrame root frame reference
     */
    public WindowManager(Frame rootFrame) {
        this.rootFrame = rootFrame;
    }

    /**
     * register services for Plugin
     */
    public void plug() {
        // Keys are registered against the root frame passed to the constructor.
        Functions.getInstance().registerKeys(rootFrame);
    }

    /**
     * This object is no longer used, remove internal references, to allow GC.
     */
    public void unplug() {

    }

    private Dialog blockingDialog;

    /**
     * Called when application starts.
     * Can be empty implementation, but there are some cases when some state in the module has to be initialized.
     */
    public void start() {
        // infoWindow exists only after start(). updateUI, showMessage, setInfoText and
        // setWindowToCurrentState use it without a null check.
        infoWindow = new NewInfoWindow(rootFrame);
        blockingDialog = new Dialog(rootFrame);
        blockingDialog.setWindowBGColor(jp.co.ricoh.dsdk.panel.Color.BLACK);
        blockingDialog.setModal(true);
        blockingDialog.setBounds(0, 0, 800, 444);
        // Disposed right after set up, so it is not on screen after start.
        blockingDialog.dispose();
    }

    /**
     * Called when an unrecoverable error occurs, which should result in application termination.
     */
    public void stop() {
    }

    /**
     * Called when Application is put on hold (the device shows ToolMenu).
     */
    public void suspend() {
    }

    /**
     * Called when Application is back in action (the device is in the Function state again).
     */
    public void resume() {
    }

    /**
     * Called when a reconfigure request is received to reconfigure when the Application is active.
     *
     * @param oldProps properties before reconfigure
     * @param newProps properties after reconfigure
     */
    public void reconfigure(Properties oldProps, Properties newProps) {
    }

    /**
     * Called when a reconfigure request is received to reconfigure when the Application is inactive.
     */
    public void restart() {
    }

    /**
     * Returns true, if the <code>state</code> is equal to the last requested window state.
     * For state 40 the type of the current window must also match the enabled PIN/password login;
     * for state 80 it is also true while the gui state is 70.
     *
     * @param state state to check as "current"
     * @return true if <code>state</code> is "current"
     */
    public boolean isSameState(final int state) {
        Logger.debug("Is same State - current: " + currentState + " new: " + state + " target: " + GuiTarget.get() + "   --   " + GuiState.toString(currentState) + " : " + GuiState.toString(state));
        switch (currentState) {
            // Also false when the current window type no longer matches the login setting. With
            // PIN or password login enabled a NewLoginWindow is expected, otherwise not. A
            // configuration change therefore forces the login window to be rebuilt.
            case 40:
                final boolean pinOrPass = PropManager.getInstance().isPasswdLoginEnabled() || PropManager.getInstance().isPinLoginEnabled();
                final boolean isLoginWindow = currentWindow instanceof NewLoginWindow;
                return (currentState == state && isLoginWindow == pinOrPass);
            // While GuiState is 70 this returns true for any requested state, so the existing
            // window is only updated.
            case 80:
                return currentState == state || GuiState.is(GuiState.IDC_REGISTRATION);

            default:
                return currentState == state;
        }
    }

    /**
     * Creates a window for required <code>screen</code>.
     * Called from within a synced block.
     * Logs out to the empty state before the top menu is created.
     *
     * @param screen screen (WINDOW) to be created
     */
    protected synchronized void createWindow(final int screen) {
        try {
            switch (screen) {
                case WINDOW_LOGIN_ADMIN:
                    currentWindow = new NewLoginAdminWindow(rootFrame);
                    break;
                case 40:
                case WINDOW_LOGIN:
                    // The card window is used when a card is required or keyboard login is off,
                    // and no card is present yet. If a card is already presented, the standard
                    // window is built with an authenticating message.
                    if (checkCardRequired()) {
                        Logger.info("Creating card login window");
                        currentWindow = new NewLoginCardWindow(rootFrame);
                        break;
                    }
                    if (IdcReader.getInstance().isCardReady()) {// a card is already presented
                        infoWindow.setText(new Language.Msg(Language.MSG_AUTHENTICATING));
                    }
                    Logger.info("Creating standard login window");
                    currentWindow = new NewLoginWindow(rootFrame);
                    break;
                case GuiState.SESSION_DIALOG:
                    currentWindow = SessionDialogWindow.fromServer(rootFrame, null);
                    break;
                // On the panel this only logs in and creates no window; currentWindow stays null.
                // Elsewhere it falls through to case 80 and shows the top menu.
                case 100:
                    if (GuiTarget.isPanel()) {
                        Logger.info("Setting Screen Print_Copy and Switching to Function");
                        SystemManager.getInstance().login();
                        break;
                    }
                    // not on the panel: show the top menu
                case 80:
                    SystemManager.getInstance().logoutToEmpty();
                    currentWindow = new NewTopMenu(rootFrame);
                    break;
                // Unknown screens leave no window; only the info window remains visible.
                default:
                    rootFrame.repaint();
                    currentWindow = null;
            }
        } finally {
            Logger.info("Created new window: " + (currentWindow != null ? currentWindow.getClass() : null));
        }
    }

    private boolean checkCardRequired() {
        return (PropManager.getInstance().isIDCardLoginRequired() || !PropManager.getInstance().isKeyboardLoginEnabled()) && !IdcReader.getInstance().isCardReady();
    }

    /**
     * Sets the window to the given window and displays it.
     *
     * @param window new requested window
     */
    public synchronized void setToWindow(final Window window) {
        try {
            long generate = System.currentTimeMillis();
            // In admin mode the window is left unchanged, but the finally block still releases the
            // lock.
            if (Terminal.getInstance().isAdminMode()) {
                return;
            }
            removeCurrentWindow();
            currentWindow = window;
            if (currentWindow.createGUI()) {
                long start = System.currentTimeMillis();
                currentWindow.show();
                long stop = System.currentTimeMillis();
                Logger.info("Showed Window:" + (stop - start) + " generate: " + (stop - generate));
            } else {
                // If createGUI fails, the window is rebuilt from the current GuiState instead of
                // leaving a half-built one.
                resetCurrentWindow();
            }
        } catch (Exception ex) {
            Logger.error("Error SetToWindow, Window change", ex);
            GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
            resetCurrentWindow();
        } finally {
            LockingListener.releaseLock();
        }
    }

    /**
     * Resets current window state and calls {@link #setWindowToCurrentState()}.
     */
    public void resetCurrentWindow() {
        // -1 makes isSameState false for any real state, so setWindowToCurrentState rebuilds the
        // window instead of just updating it.
        currentState = -1;
        setWindowToCurrentState();
    }

    /**
     * Sets the Login state of a printer to correspond with the current Gui state.
     * After that trying to set the window.
     */
    public synchronized void setWindowToCurrentState() {
        Logger.debug("Setting window to current state.");
        try {

            if (!GuiState.isUserSession()) {
                Logger.debug("Logging out");
                SystemManager.getInstance().logout();
                SystemManager.getInstance().logoutPrinter();
            } else {
                if (GuiState.get() != GuiState.AUTHENTICATING && GuiState.get() != GuiState.LOGIN_FAILED) {
                    Logger.debug("Login Empty");
                    SystemManager.getInstance().loginEmpty();
                }
            }
        } catch (Exception ex) {
            Logger.error("Error setting window to state, Login error", ex);
        }

        // Login errors above are only logged, so the window is still brought in line with
        // GuiState. On a window error GuiState goes to 140 if allowed and the window is rebuilt.
        try {
            final int state = GuiState.get();
            infoWindow.updateUI();
            if (isSameState(state) && currentWindow != null) {
                currentWindow.updateUI();
            } else {
                setWindowToState(state);
            }
        } catch (Exception ex) {
            Logger.error("Error setting window to state, Window change", ex);
            GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
            resetCurrentWindow();
        } finally {
            LockingListener.releaseLock();
        }
    }

    /**
     * Removes all elements and destroys current window, if exists.
     */
    public synchronized void removeCurrentWindow() {
        // Owned windows of the root frame are cleared only when a current window exists.
        if (currentWindow != null) {
            currentWindow.dispose();
            currentWindow.removeAll();
            currentWindow.removeFrom(rootFrame);
            for (int i = 0; i < rootFrame.getOwnedWindows().length; i++) {
                jp.co.ricoh.dsdk.panel.Window ow = rootFrame.getOwnedWindows()[i];
                ow.removeAll();
                rootFrame.remove(ow);
            }
            currentWindow = null;
        }
    }

    /**
     * Creates and shows the window for the requested screen.
     * 
     * @param screen requested screen, see WINDOW_XXXX states.
     */
    public synchronized void setWindow(final int screen) {
        // Each step below is followed by checkValidState. A state change during a slow step
        // (session load, window creation, createGUI) aborts here via MyqException, which is only
        // logged. The window then stays null or unshown, but switchToMyQ and the lock release
        // below still run.
        try {
            validState = GuiState.get();
            long generate = System.currentTimeMillis();
            Logger.info("Setting Window for state  " + GuiState.toString((screen)));
            // Set before the old window is removed, so isSameState already compares against the
            // new screen while this call is building it.
            currentState = screen;
            removeCurrentWindow();
            checkValidState(validState, screen);
            if (GuiState.isUserSession()) {
                Logger.info("Loading Session for Window");
                SessionManager.getInstance().updateGuiSession();
            }
            checkValidState(validState, screen);
            Logger.info("Switch screen: " + screen);
            createWindow(screen);
            checkValidState(validState, screen);
            Logger.debug("Creating gui for window");
            if (currentWindow != null && currentWindow.createGUI()) {
                Logger.info("Created Window");
                long start = System.currentTimeMillis();
                checkValidState(validState, screen);
                currentWindow.show();
                long stop = System.currentTimeMillis();
                Logger.info("Showed Window:" + (stop - start) + " generate: " + (stop - generate));
            } else if (currentWindow != null) {
                Logger.error("Window not created properly");
            }

        } catch (Exception e) {
            Logger.error("Error creating gui for window", e);
        }
        // Runs even when window creation failed.
        Functions.getInstance().switchToMyQ();
        LockingListener.releaseLock();
        Logger.debug("Current window count: " + rootFrame.getOwnedWindows().length + " and components: " + rootFrame.getComponentCount());
    }


    /**
     * Throws when GuiState moved away from the state captured at the start of setWindow, so a
     * window built for an outdated state is never shown. The admin login screen is exempt and is
     * built even if the state changed. The check runs under Terminal.appLock so it does not
     * interleave with code holding that lock.
     */
    private void checkValidState(int validState, final int screen) {
        synchronized (Terminal.appLock) {
            final int currentState = GuiState.get();
            final boolean isNotValidState = currentState != validState;
            final boolean isLogin = WINDOW_LOGIN_ADMIN == screen;
            final boolean isInvalid = isNotValidState && !isLogin;
            if (isInvalid) {
                throw new MyqException("Current state is not Valid any more! ValidState: " + GuiState.getAsString(validState) +
                        " currentState: " + GuiState.getAsString(currentState));
            }
        }
    }

    /**
     * Updates the current window, or the info window if there is none.
     */
    public synchronized void updateUI() {
        // Falls back to the info window when no window is shown.
        if (currentWindow != null) {
            currentWindow.updateUI();
        } else {
            infoWindow.updateUI();
        }

    }

    /**
     * Called from a synced block.
     * Shows the admin login window when state is 20 and no server name is stored.
     * Otherwise set the window for the requested state.
     *
     * @param state requested STATE variable
     */
    public synchronized void setWindowToState(final int state) {
        try {
            // The admin login is shown for state 20 only when the stored server name is empty.
            if (Terminal.getInstance().isAdminMode()) {
                return;
            }
            final int screen;
            if (20 == state && "".equals(PropManager.getInstance().getStoredProperties().serverName)) {
                screen = WindowManager.WINDOW_LOGIN_ADMIN;
            } else {
                screen = state;
            }
            setWindow(screen);
        } catch (Exception ex) {
            Logger.error("Error Setting Window to State", ex);
            GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
            resetCurrentWindow();
        }
    }

    /**
     * Shows a message for 2000ms<br/>
     * This means, that after calling this method, all callers will wait until it's been displayed.
     * Temporary, calls {@link Window#dispose}
     *
     * @param msg {@link Language}.MSG_XXXX
     */
    public synchronized void showMessage(final Language.Msg msg) {
        try {
            Logger.debug("disposing Window");
            if (currentWindow != null) {
                currentWindow.dispose();
            }
            infoWindow.setMsg(msg);
            GuiManager.getInstance().resetIdleTimer();
            // wait() releases this monitor for up to 2000ms, so other synchronized calls may run
            // meanwhile. notifyWindowLock ends the wait early. The idle timer is reset on both
            // sides so the message time is not counted as idle.
            wait(2000);
            GuiManager.getInstance().resetIdleTimer();
            Logger.debug("Resetting Window");
            resetCurrentWindow();
        } catch (InterruptedException ex) {
            // The interrupt flag is restored and the window is not reset in this case.
            Thread.currentThread().interrupt();
        }
    }


    /**
     * Notifies any thread waiting on this instance.
     * Called when all threads should be released, when the gui lock is released.
     */
    public synchronized void notifyWindowLock() {
        this.notifyAll();
    }

    public void handleEvents(final int events) {
        // Events are dropped while no window is shown.
        if (null != currentWindow) {
            currentWindow.handleEvents(events);
        }
    }

    /**
     * Sets a message to infoWindow, which is always visible
     *
     * @param msg message text
     */
    public void setInfoText(final Language.Msg msg) {
        infoWindow.setMsg(msg);
    }

    /**
     * Gets current displayed window
     *
     * @return window (existing or NULL)
     */
    public Window getCurrentWindow() {
        return currentWindow;
    }

    /**
     * Shows a popup dialog <b>synchronized</b> (synchronized this)
     *
     * @param message Language.MSG with message to be displayed
     */
    public synchronized void showDialog(final Language.Msg message) {

        final Popup.Builder builder = new Popup.Builder();
        if (currentWindow != null) {
            builder.setWindow(currentWindow.getWindow());
        } else {
            builder.setWindow(rootFrame);
        }
        builder.setOnDispose(new Popup.OnDisposeListener() {

            // With a window, it is refreshed and the lock released here. Without one,
            // resetCurrentWindow rebuilds from GuiState and releases the lock itself. This can run
            // on the ClosingThread when the popup times out.
            void onDispose() {
                if (currentWindow != null) {
                    currentWindow.updateUI();
                    LockingListener.releaseLock();
                } else {
                    resetCurrentWindow();
                }
            }
        });

        builder.setMsg(message).setTimed(true);
        builder.setOkButtonImpl(new Popup.ButtonImpl(Language.BTN_OK) {
            public void action() {
            }
        });
        // Timed, so it closes itself after TIMEOUT unless a button closes it first.
        builder.build().show();
    }

    /**
     * Get root frame
     *
     * @return frame
     */
    public Frame getRootFrame() {
        return rootFrame;
    }

    /**
     * Updates the info window.
     */
    public void updateLogo() {
        if (infoWindow != null) {
            infoWindow.updateLogo();
        }
    }

    /**
     * Checks for window to have a proper fragment.
     * If not, waits (up to 5000ms in total) and checks again.<br/>
     * <code>screen</code> values:
     * <ul>
     * <li><b>-1, 0</b> empty, no window</li>
     * <li><b>1</b> {@link cz.obranix.embedded.ricoh.gui.window.NewLoginWindow}</li>
     * <li><b>2</b> {@link cz.obranix.embedded.ricoh.gui.window.NewTopMenu}</li>
     * <li><b>3</b> {@link cz.obranix.embedded.ricoh.gui.window.NewJobListWindow}</li>
     * <li><b>4</b> {@link cz.obranix.embedded.ricoh.gui.window.IDCardRegWindow}</li>
     * <li><b>5</b> {@link cz.obranix.embedded.ricoh.gui.window.AppListWindow}</li>
     * </ul>
     *
     * @param screen what to check for
     * @return true if the desired fragment found, false otherwise
     */
    public synchronized boolean waitForScreen(final int screen) {
        try {
            long start = System.currentTimeMillis();
            Window current = currentWindow;
            int waitTime = 5000;
            long x;
            // wait() releases this monitor, so other synchronized calls can change the window and
            // notifyWindowLock wakes this thread early. The remaining time is recomputed from the
            // start, keeping the total near 5000ms. For example, woken after 1200ms, the next wait
            // is at most 3800ms.
            while (waitTime > 0) {
                current = currentWindow;
                if (correctFragment(screen, current)) {
                    return true;
                }
                wait(waitTime);
                long stop = System.currentTimeMillis();
                x = stop - start;
                waitTime = (int) (5000L - x);
            }
            // Once the time is used up, the live currentWindow is checked one last time rather
            // than the snapshot.
            return correctFragment(screen, currentWindow);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /**
     * Checks to match the specific fragment.
     * <code>screen</code> values:
     * <ul>
     * <li><b>-1, 0</b> empty, no window</li>
     * <li><b>1</b> {@link cz.obranix.embedded.ricoh.gui.window.NewLoginWindow}</li>
     * <li><b>2</b> {@link cz.obranix.embedded.ricoh.gui.window.NewTopMenu}</li>
     * <li><b>3</b> {@link cz.obranix.embedded.ricoh.gui.window.NewJobListWindow}</li>
     * <li><b>4</b> {@link cz.obranix.embedded.ricoh.gui.window.IDCardRegWindow}</li>
     * <li><b>5</b> {@link cz.obranix.embedded.ricoh.gui.window.AppListWindow}</li>
     * </ul>
     *
     * @param screen  window number to match to
     * @param current current window
     * @return true if the <code>Window</code> matches the screen number
     */
    private boolean correctFragment(final int screen, final Window current) {
        switch (screen) {
            case -1:
            case 0:
                return current == null;
            case 1:
                return current instanceof NewLoginWindow;
            case 2:
                return current instanceof NewTopMenu;
            case 3:
                return current instanceof NewJobListWindow;
            case 4:
                return current instanceof IDCardRegWindow;
            case 5:
                return current instanceof AppListWindow;
            default:
                return false;
        }
    }

    /**
     * see {@link Popup.Builder}
     */
    public static class Popup extends Dialog {

        public static final int SPACE = 10;
        private boolean timed = false;
        private OnDisposeListener onDisposeListener;
        private ButtonImpl okButtonImpl;
        private ButtonImpl noButtonImpl;
        private ButtonImpl cancelButtonImpl;
        public static final int TIMEOUT = 5000;
        private ImageIcon icon;
        private MsgLabelArea text;
        private ClosingThread closingThread;

        /**
         * Builder for the {@link WindowManager.Popup}.<br/>
         * Allows displaying:
         * <li>up to three buttons
         * <li>icon
         * <li>text (automatic scroll for a longer text)
         * Example:<br/>
         * <code>new Popup.Builder().setWindow(....)<br/>
         *      .setMsg(Msg)<br/>
         *      .setTimed(true)<br/>
         *      .setOkButtonImpl(new ButtonImpl(){public txtButtonOk()};)<br/>
         *      .setCancelButtonImpl(new ButtonImpl(){public txtButtonCancel()};)<br/>
         *      .setNoButtonImpl(new ButtonImpl(){public txtButtonNo()};)<br/>
         *      .build()<br/>
         *      .show(); //this will show the dialog
         * </code>
         */
        public static class Builder {
            private jp.co.ricoh.dsdk.panel.Window window;
            private Language.Msg msg;
            private Popup.OnDisposeListener onDisposeListener;
            private ButtonImpl okImpl;
            private ButtonImpl cancelImpl;
            private ButtonImpl noImpl;
            private boolean timed;

            /**
             * Default constructor.
             */
            public Builder() {
            }

            public Builder setWindow(final jp.co.ricoh.dsdk.panel.Window window) {
                this.window = window;
                return this;
            }

            public Builder setMsg(final Language.Msg msg) {
                this.msg = msg;
                return this;
            }

            /**
             * Without an explicit window the popup attaches to the current window or the root
             * frame, so WindowManager.getInstance() must already be set.
             */
            public Popup build() {
                if (window == null) {
                    if (WindowManager.getInstance().currentWindow != null) {
                        this.window = WindowManager.getInstance().currentWindow.getWindow();
                    } else {
                        this.window = WindowManager.getInstance().rootFrame;
                    }
                }
                final Popup popup = new Popup(window, msg);
                popup.timed = timed;
                popup.onDisposeListener = onDisposeListener;
                popup.okButtonImpl = okImpl;
                popup.noButtonImpl = noImpl;
                popup.cancelButtonImpl = cancelImpl;
                // Buttons are rendered after all implementations are copied, since renderButtons
                // reads them from the popup fields.
                popup.renderButtons();
                return popup;
            }

            public Builder setTimed(final boolean timed) {
                this.timed = timed;
                return this;
            }

            public Builder setOkButtonImpl(final ButtonImpl impl) {
                this.okImpl = impl;
                return this;
            }

            public Builder setCancelButtonImpl(final ButtonImpl impl) {
                this.cancelImpl = impl;
                return this;
            }

            public Builder setNoButtonImpl(final ButtonImpl impl) {
                this.noImpl = impl;
                return this;
            }

            public Builder setOnDispose(final OnDisposeListener onDisposeListener) {
                this.onDisposeListener = onDisposeListener;
                return this;
            }
        }

        /**
         * Constructor for popup.<br/>
         * Sets the popup bounds, the background color (238, 238, 238),<br/>
         * the icon for the message level and the message text.<br/>
         * At the bottom there is a line with darker background for the buttons.
         *
         * @param frame parent frame
         * @param msg   Language.Msg to be shown
         */
        private Popup(final jp.co.ricoh.dsdk.panel.Window frame, final Language.Msg msg) {
            super(frame);
            setBounds(R.d.pp_x, R.d.pp_y, R.d.pp_WIDTH, R.d.pp_HEIGHT);
            final Color bg = new Color(238, 238, 238);
            setWindowBGColor(bg);
            setModal(true);
            icon = getIcon(msg.level);
            // Without an icon the popup keeps only its bounds, colour and modality; text and
            // button bar are not added, but build still adds the buttons.
            if (icon == null) {
                return;
            }
            // Centers a 60px wide icon horizontally.
            icon.paintIcon(this, (R.d.pp_WIDTH - 60) / 2, SPACE);
            text = new MsgLabelArea(msg);
            text.setVerticalAlignment(VerticalAlignment.MIDDLE);
            text.setHorizontalAlignment(HorizontalAlignment.CENTER);
            text.setAttributeColor(new QuickColor(Color.BLACK, bg));
            text.setFont(Font.F16);
            // Text height is pp_HEIGHT minus 145 (65 + 10 + 65 + 5), keeping it clear of the icon
            // area above and the 65px button bar below.
            text.setBounds(SPACE / 2, 75, R.d.pp_WIDTH - SPACE, R.d.pp_HEIGHT - 65 - SPACE - 65 - (SPACE / 2));
            add(text);
            Pattern pattern = new Pattern(1, R.d.pp_HEIGHT - 65,
                    R.d.pp_WIDTH - 2, 65, Pattern.Type.ALL0);
            pattern.setAttributeColor(new QuickColor(new Color(204, 204, 204), new Color(204, 204, 204)));
            add(pattern);
        }

        /**
         * uses the added button implementations and prepares total width and width for one button.<br/>
         * If the count of buttones is 3, then the width of one button is smaller.
         * Adds all of the buttons to a list {@link List}, which is used for adding all buttons next to each other (in a line).
         */
        private void renderButtons() {
            // Order left to right is OK, No, Cancel; missing ones leave no gap.
            final List buttons = new ArrayList();
            if (okButtonImpl != null) {
                addButton(okButtonImpl, buttons);
            }
            if (noButtonImpl != null) {
                addButton(noButtonImpl, buttons);
            }
            if (cancelButtonImpl != null) {
                addButton(cancelButtonImpl, buttons);
            }
            final int bh = 50;
            // Three buttons use the narrower width so the row fits.
            final int bw = (buttons.size() == 3) ? R.d.pp_button_w_small : R.d.pp_button_w;
            for (int i = 0; i < buttons.size(); i++) {
                renderButton(buttons, i, bw, bh);
            }
        }

        /**
         * Calculates the x value for this button, in order to make it centered in the available space.<br/>
         * The size is added according passed params
         *
         * @param buttons List with all button impemenetations {@link #addButton(ButtonImpl, List)}
         * @param pos     order of the button to be displayed
         * @param bw      button width {@link #renderButtons()}
         * @param bh      button height {@link #renderButtons()}
         */
        private void renderButton(final List buttons, final int pos, final int bw, final int bh) {
            RicohButton button = (RicohButton) buttons.get(pos);
            // Centers the row of buttons with SPACE between them. For example, a width of 500, two
            // buttons of 150: row is 310, x is 95, buttons start at 95 and 255.
            final int x = (R.d.pp_WIDTH - ((bw * buttons.size()) + (SPACE * (buttons.size() - 1)))) / 2;
            // Top at pp_HEIGHT - 58 with height 50 places the button inside the 65px bar.
            button.setBounds(x + ((bw * pos) + (SPACE * pos)), R.d.pp_HEIGHT - 48 - SPACE, bw, bh);
            add(button);
        }

        /**
         * Adds the actionListener to the button, which is added to provided List
         *
         * @param impl    implementation with action to be performed
         * @param buttons list of buttones, where the new button has to be added.
         */
        private void addButton(final ButtonImpl impl, List buttons) {
            final RicohButton button = new RicohButton(impl.name);
            button.addActionListener(new TimeOutListener() {
                public void action(final ActionEvent actionEvent) {
                    // Interrupting the timer keeps it from disposing the popup a second time.
                    // dispose runs before the action, so onDispose fires first.
                    if (closingThread != null) {
                        closingThread.interrupt();
                    }
                    dispose();
                    impl.action();
                }
            });
            buttons.add(button);
        }

        /**
         * Find the correct icon image for the specified level (info, warning, error)
         *
         * @param level 1 info, 2 warning, 3 error, anything else ok
         * @return the image with icon if avaiable, null otherwise.
         */
        private ImageIcon getIcon(final int level) {
            // level 1 info, 2 warning, 3 error, anything else ok. Returns null when the image
            // cannot be loaded.
            try {
                ImageIcon icon;
                switch (level) {
                    case 1:
                        icon = R.i.imageIconFromResource("new_popup_info", "jpg");
                        return icon;
                    case 2:
                        icon = R.i.imageIconFromResource("new_popup_warn", "jpg");
                        return icon;
                    case 3:
                        icon = R.i.imageIconFromResource("new_popup_error", "jpg");
                        return icon;
                    default:
                        icon = R.i.imageIconFromResource("new_popup_ok", "jpg");
                        return icon;
                }
            } catch (ImageIconAppendException e) {
                Logger.error("error getting image from resource", e);
            }
            return null;
        }

        /**
         * Closes the popup after {@link #TIMEOUT} unless interrupted
         */
        class ClosingThread extends Thread {
            /**
             * Synchronized on the thread itself, as wait() requires. An interrupt ends the wait
             * without disposing.
             */
            public synchronized void run() {
                try {
                    wait(TIMEOUT);
                    dispose();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        public void show() {
            super.show();
            if (timed) {
                closingThread = new ClosingThread();
                closingThread.start();
            }
        }

        /**
         * Every dispose, whether by button, timer or caller, notifies the listener.
         */
        public void dispose() {
            super.dispose();
            if (onDisposeListener != null) {
                onDisposeListener.onDispose();
            }
        }

        abstract static class OnDisposeListener {
            abstract void onDispose();
        }

        public static abstract class ButtonImpl {
            private final String name;

            public ButtonImpl(final String name) {
                this.name = name;
            }

            public abstract void action();
        }

    }
}
