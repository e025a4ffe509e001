/*
 * Adds a print-all-after-login toggle to the property manager. Turning the toggle off with reset
 * schedules a timer task that turns it back on after 30 seconds and refreshes the UI. start
 * registers the session and GUI state listeners; stop removes them, cancels any pending task and
 * cancels the timer. No-login operations and offline login stay off unless a subclass overrides
 * noLoginOpsOverride.
 */
package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionManager;
import cz.obranix.embedded.ricoh.system.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

public class RicohPropManager extends PropManager {

    private static final int PRINT_ALL_OVERRIDE_RESET_TIMEOUT = 30000;
    
    private SessionListener sessionListener;
    private StateChangeListener stateChangeListener;
    /**
     * Marked volatile so isPrintAllAfterLoginToggle can read it without the lock while the timer
     * and the listeners write it under the lock.
     */
    private volatile boolean printAllAfterLoginToggle = true;
    private Timer printAllOverrideReseter = new Timer();
    private TimerTask printAllOverrideResetTask = null;

    @Override
    public void start() {
        super.start();
        sessionListener = new SessionListener();
        SessionManager.getInstance().addSessionListener(sessionListener);
        stateChangeListener = new StateChangeListener();
        GuiState.addListener(stateChangeListener);
    }

    @Override
    public void stop() {
        if (sessionListener != null) {
            SessionManager.getInstance().removeSessionListener(sessionListener);
            sessionListener = null;
        }
        if (stateChangeListener != null) {
            GuiState.removeListener(stateChangeListener);
            stateChangeListener = null;
        }
        resetPrintAllTask();
        printAllOverrideReseter.cancel();
    }

	@Override
    public void reconfigure(Properties last, Properties current) {
        super.reconfigure(last, current);
		
		// The toggle is re-enabled only when the new properties ask for print all after login;
		// otherwise it is left as it is.
		if(current.printAllAfterLogin)
		{
			togglePrintAllAfterLogin(true, false);
		}
    }

	@Override
    public void restart() {
        super.restart();
        togglePrintAllAfterLogin(true, false);
    }

    public void togglePrintAllAfterLogin(boolean enabled, boolean updateUI) {
        togglePrintAllAfterLogin(enabled, updateUI, true);
    }

    public void togglePrintAllAfterLogin(boolean enabled, boolean updateUI, boolean reset) {
        synchronized (this) {
            // Any pending task is cancelled first, so only the latest toggle has a timer. For
            // example, turning the toggle off at 0 s and again at 10 s re-enables it at 40 s, not
            // at 30 s.
            resetPrintAllTask();
            printAllAfterLoginToggle = enabled;
            if (enabled == false && reset) {
                printAllOverrideResetTask = new TimerTask() {
                    public void run() {
                        synchronized (RicohPropManager.this) {
                            // A task that was cancelled after it had started running can still
                            // reach this point. Checking that it is still the current task stops
                            // it from re-enabling over a newer toggle.
                            if (printAllOverrideResetTask != this) return;
                            printAllOverrideResetTask = null;
                            printAllAfterLoginToggle = true;
                        }
                        WindowManager.getInstance().updateUI();
                    }
                };
                printAllOverrideReseter.schedule(printAllOverrideResetTask, PRINT_ALL_OVERRIDE_RESET_TIMEOUT);
            }
        }
        // The UI is updated outside this lock: WindowManager holds its own lock while a shown
        // window toggles this setting.
        if (updateUI) {
            WindowManager.getInstance().updateUI();
        }
    }

    /**
     * Synchronized on the same object as the block in togglePrintAllAfterLogin; the lock is
     * reentrant, so calling this method from that block does not block.
     */
    private synchronized void resetPrintAllTask() {
        if (printAllOverrideResetTask != null) {
            printAllOverrideResetTask.cancel();
            printAllOverrideResetTask = null;
        }
    }
    
    public boolean isPrintAllAfterLoginToggle() {
        return printAllAfterLoginToggle;
    }

    protected boolean noLoginOpsOverride() {
        return false;
    }

    public boolean isNoLoginOpsEnabled() {
        // The base setting counts only when noLoginOpsOverride returns true, as it does in
        // RicohPropManagerV10.
        return noLoginOpsOverride() && super.isNoLoginOpsEnabled();
    }
    
    public boolean isOfflineLoginActive() {
        return false;
    }

    public boolean isOfflineLoginEnabled() {
        return false;
    }
    
    class SessionListener extends SessionManager.SessionListenerBase {
        @Override
        public void sessionStarted(Session print, Session scan) {
            if (print == null) return;
            Logger.info("Reseting print all after login task.");
            // Only a session with a print part cancels the pending re-enable, which leaves the
            // toggle off until the GUI leaves the user session.
            resetPrintAllTask();

        }
    }

    class StateChangeListener extends GuiState.GuiStateListenerBase {
        @Override
        public void stateChanged(int oldState, int newState) {
            if (GuiState.isUserSession(oldState) && !GuiState.isUserSession(newState)) {
                Logger.info("Toggling print all after login back to enabled.");
                togglePrintAllAfterLogin(true, false);
            }

        }
    }
    
}
