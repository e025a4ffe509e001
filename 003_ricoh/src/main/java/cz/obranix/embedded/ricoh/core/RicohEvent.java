/*
 * Dispatches a bit set of events to the panel's window layer. Every call first hands the whole set
 * to the window manager. Then each tested bit runs its own block in a fixed order, so one call can
 * refresh, reset and switch windows together. The state-change block does one of these: redirects
 * a guest from job selection to a configured screen, starts a scan or fax job on a daemon thread,
 * resets the window, or syncs it to the current GUI state. Messages arrive indirectly:
 * RicohGuiManager.showMessage stores the message in lastMsg and raises SHOW_MSG, which this
 * handler turns into a dialog.
 */
package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.event.Event;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.gui.GuiTarget;
import cz.obranix.embedded.core.net.serverlink.ServerApi;
import cz.obranix.embedded.core.session.LoginManager;
import cz.obranix.embedded.ricoh.gui.Window;
import cz.obranix.embedded.ricoh.gui.window.NewJobListWindow;
import cz.obranix.embedded.ricoh.gui.window.NewTopMenu;
import cz.obranix.embedded.ricoh.system.WindowManager;
import cz.obranix.embedded.ricoh.xLet.Fax;
import cz.obranix.embedded.ricoh.xLet.Scan;

import jp.co.ricoh.dsdk.function.scan.ScanException;
import jp.co.ricoh.dsdk.function.scan.attribute.ScanAttributeException;

public class RicohEvent extends Event {

	/**
	 * GUI state recorded at the end of the previous state-change block. It starts at 0, and the
	 * guest redirect is skipped while it equals 100.
	 */
	int lastState = 0;
	/**
	 * Bit raised by RicohGuiManager.showMessage. It lies well above the low bits tested in
	 * handleEvents, so it can be combined with them in one call.
	 */
	public static final int SHOW_MSG = 0x00010000;

	/**
	 * Message for the next SHOW_MSG event. It is not cleared after display, so any later SHOW_MSG
	 * shows the same message again. While it is null, SHOW_MSG does nothing.
	 */
	public static Language.Msg lastMsg = null;
	
	@Override
	protected void handleEvents(int events) throws Exception {
		try {
			WindowManager.getInstance().handleEvents(events);
			
			// Bit 0x20 is tested by two blocks with different GUI states: this one only redraws,
			// while the next rebuilds the current window when card login is configured and the GUI
			// is idle.
			if (0 != (events & 0x20) && GuiState.is(GuiState.IDC_REGISTRATION)) {
				Logger.info("EventCame: " + events + " Registering ID");
				WindowManager.getInstance().updateUI();
			}
			
			if (0 != (events & 0x20) && GuiState.is(GuiState.IDLE) && PropManager.getInstance().isIDCardLoginRequired()) {
				Logger.info("EventCame: " + events + " Received Card, Request More Info");
				WindowManager.getInstance().resetCurrentWindow();
			}
			if (0 != (events & 0x40)) {
				WindowManager.getInstance().updateLogo();
			}

			// Bit 1 or bit 0x40 runs this block. With 0x40 and no matching guest or job target,
			// the window is reset after the logo update above.
			if (0 != (events & 1) || 0 != (events & 0x40) ) {
				Logger.info("EventCame: " +events +" Changing State");
				WindowManager.getInstance().notifyWindowLock();
				
				int targetScreenGuest = PropManager.getInstance().getGuestScreen();
				// The guest redirect needs all of these: job selection, a guest login, lastState
				// not 100, and a configured guest screen that is a panel target.
				if (GuiState.is(GuiState.JOB_SELECTION) && LoginManager.getInstance().isGuestLogin() && 100 != lastState && GuiTarget.isPanel(targetScreenGuest)) {

					// Guest target 1020 is refused while the fax module is off, and a logout is
					// requested instead of switching screens.
					if (targetScreenGuest == 1020
							&& !PropManager.getInstance().isFaxModuleEnabled()) {
						Logger.error("Guest destination fax requested but not supported.");
						GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
					} else {
						// The server call runs on this event thread before the target switch. A
						// returned message goes through showMessage, which itself raises SHOW_MSG
						// for a later event.
						Language.Msg msg = ServerApi.getInstance().setPrintCopyState(true);
						if (null != msg) {
							GuiManager.getInstance().showMessage(msg);
						}
						GuiTarget.set(targetScreenGuest);
					}

				}else if (GuiState.is(GuiState.PRINT_COPY) && GuiTarget.is(3010)){
					Logger.debug("Detected PrintCopy target EasyScan, starting scan");
					
					// The scan runs on a daemon thread so the handler returns at once. Only
					// ScanAttributeException is caught, so any other exception leaves run()
					// uncaught.
					Thread jobExecutor = new Thread(){
						@Override
						@SuppressWarnings("synthetic-access")
						public void run() {
							super.run();
							Scan scanFunction;
							try {
								scanFunction = new Scan();
								scanFunction.makeScan();
							} catch (ScanAttributeException e) {
								Logger.error("Error creating easyScan", e);
							}
						}
					};
					
					jobExecutor.setName("ScanRunner");
					jobExecutor.setDaemon(true);
					jobExecutor.start();

				}
				else if (GuiState.is(GuiState.PRINT_COPY) && GuiTarget.is(3000)){
					Logger.debug("Detected PrintCopy target EasyFax, starting fax");
					
					Thread jobExecutor = new Thread(){
						@Override
						@SuppressWarnings("synthetic-access")
						public void run() {
							super.run();
							Fax scanFunction;
							try {
								scanFunction = new Fax();
								scanFunction.makeScan();
							} catch (ScanAttributeException e) {
								Logger.error("Error creating easyFax", e);
							} catch (ScanException e) {
								Logger.error("Error creating easyFax", e);
							}
						}
					};
					
					jobExecutor.setName("FaxRunner");
					jobExecutor.setDaemon(true);
					jobExecutor.start();
				}else if (0 != (events & 0x40)){
					Logger.info("Event config Changed reset Window!");
					WindowManager.getInstance().resetCurrentWindow();
				}else {
					WindowManager.getInstance().setWindowToCurrentState();
				}
				// Recorded after every pass through this block, including a guest redirect, so the
				// next pass can compare against it.
				lastState = GuiState.get();
			}
			
			if (0 != (events & 4)) {
				// print ready changed
				Logger.info("EventCame: " +events +" Ready Changed");
				// For bits 4 and 2, only the top menu and the job list are redrawn; other windows
				// ignore these bits.
				Window currentWindow = WindowManager.getInstance().getCurrentWindow();
				if(currentWindow instanceof NewTopMenu){
					WindowManager.getInstance().updateUI();
				}
				if(currentWindow instanceof NewJobListWindow){
					WindowManager.getInstance().updateUI();
				}
			}
			
			if (0 != (events & 2) ) {
				Logger.info("EventCame: " +events +" Local Perms changed");
				Window currentWindow = WindowManager.getInstance().getCurrentWindow();
				if(currentWindow instanceof NewTopMenu){
					WindowManager.getInstance().updateUI();
				}
				if(currentWindow instanceof NewJobListWindow){
					WindowManager.getInstance().updateUI();
				}
			}
			
			if (0 != (events & SHOW_MSG) && lastMsg != null) {
				Logger.info("EventCame: " +events +" Showing dialog msg");
				WindowManager.getInstance().showDialog(lastMsg);
			}

			

		} catch (Exception e) {

			// On any failure the current window is reset before the exception is passed on to the
			// caller of handleEvents.
			WindowManager.getInstance().resetCurrentWindow();
			throw e;
		}	
	}
	
}
