/*
 * Ties the device-side managers to the terminal life cycle and to local sessions. start brings up
 * the system, Xlet context, counter and window managers before the base terminal, and the scan
 * manager after it. stop, suspend, resume, reconfigure and restart call the base first and then
 * the managers in one fixed order. Entering a local session logs the device in and switches the
 * panel to the configured function, and leaving it logs out and switches the panel back.
 */
package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.gui.GuiTarget;
import cz.obranix.embedded.ricoh.system.CounterManager;
import cz.obranix.embedded.ricoh.system.Functions;
import cz.obranix.embedded.ricoh.system.ScanManager;
import cz.obranix.embedded.ricoh.system.SystemManager;
import cz.obranix.embedded.ricoh.system.WindowManager;
import cz.obranix.embedded.ricoh.system.XletContextManager;

public class RicohTerminal extends Terminal {

	public static final String F = "cz.obranix.embedded.ricoh.alt.AltFunctions";

	/**
	 * Returns a fixed value that does not depend on configuration.
	 */
	public int getDialogsVersion(){
		return 16908288;
	}


	public void start() {

		SystemManager.getInstance().start();
		XletContextManager.getInstance().start();

		CounterManager.getInstance().start();
		WindowManager.getInstance().start();
		// ScanManager starts only after the base terminal has started.
		super.start();
		ScanManager.getInstance().start();
	}

	public void stop() {
		super.stop();
		ScanManager.getInstance().stop();
		WindowManager.getInstance().stop();
		SystemManager.getInstance().stop();
		XletContextManager.getInstance().stop();
		CounterManager.getInstance().stop();
	}

	public void suspend() {
		super.suspend();
		ScanManager.getInstance().suspend();
		WindowManager.getInstance().suspend();
		SystemManager.getInstance().suspend();
		XletContextManager.getInstance().suspend();
		CounterManager.getInstance().suspend();
	}

	public void resume() {
		super.resume();
		ScanManager.getInstance().resume();
		WindowManager.getInstance().resume();
		SystemManager.getInstance().resume();
		XletContextManager.getInstance().resume();
		CounterManager.getInstance().resume();
	}

	public void reconfigure(Properties last, Properties current) {
		super.reconfigure(last, current);
		ScanManager.getInstance().reconfigure(last, current);
		WindowManager.getInstance().reconfigure(last, current);
		SystemManager.getInstance().reconfigure(last, current);
		XletContextManager.getInstance().reconfigure(last, current);
		CounterManager.getInstance().reconfigure(last, current);
	}

	public void restart() {
		super.restart();
		ScanManager.getInstance().restart();
		WindowManager.getInstance().restart();
		SystemManager.getInstance().restart();
		XletContextManager.getInstance().restart();
		CounterManager.getInstance().restart();
	}

	public boolean enterLocalSession() throws InterruptedException {
		synchronized (this.appLock) {
			// If the base refuses the session, no device login takes place.
			if (!super.enterLocalSession()) {
				return false;
			}
			SystemManager.getInstance().login();
			int noLoginOperations = PropManager.getInstance().getNoLoginOperations();
			// A no-login-operations setting of 1 selects GUI target 1010; any other value selects
			// 1000.
			GuiTarget.set((1 == noLoginOperations) ? 1010 : 1000);
			// The method returns the result of switchToFunction, even though the device login
			// above has already happened.
			return Functions.getInstance().switchToFunction();
		}
	}

	public void leaveLocalSession(){
		super.leaveLocalSession();

		// Logout and the panel switch run unconditionally once the base has left the session.
		SystemManager.getInstance().logout();
		Functions.getInstance().switchToMyQ();
	}


}
