/*
 * Reacts to a bit mask of device events. It first passes the whole mask to the window manager,
 * then tests single bits in a fixed order, so one call can trigger several reactions. The
 * state-change block can route a guest login to its configured screen or start a background scan
 * or fax job, and records the resulting GUI state in lastState for the next call. Any exception
 * resets the current window before it is rethrown.
 */
package cz.obranix.embedded.ricoh.alt.core;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.gui.GuiTarget;
import cz.obranix.embedded.core.net.serverlink.ServerApi;
import cz.obranix.embedded.core.session.LoginManager;
import cz.obranix.embedded.ricoh.alt.xLet.AltScan;
import cz.obranix.embedded.ricoh.core.RicohEvent;
import cz.obranix.embedded.ricoh.gui.Window;
import cz.obranix.embedded.ricoh.gui.window.NewJobListWindow;
import cz.obranix.embedded.ricoh.gui.window.NewTopMenu;
import cz.obranix.embedded.ricoh.system.WindowManager;
import cz.obranix.embedded.ricoh.xLet.Fax;

import jp.co.ricoh.dsdk.function.scan.ScanException;
import jp.co.ricoh.dsdk.function.scan.attribute.ScanAttributeException;

/**
 * Handles the event bits delivered to the alt application
 * and updates the windows accordingly.
 */
public class AltEvent extends RicohEvent {

	/**
	 * GUI state seen at the end of the last state-change block; starts at 0 and is compared with
	 * 100 before guest routing may run.
	 */
	protected int lastState = 0;
	
	protected void handleEvents(int interestingEvents) throws Exception {
	    try {
    		WindowManager.getInstance().handleEvents(interestingEvents);
    				
    		// Bit 0x20 refreshes the UI while ID registration is shown; the same bit while idle,
    		// with card login required, resets the window instead.
    		if (0 != (0x20 & interestingEvents) && GuiState.is(GuiState.IDC_REGISTRATION)) {
    		    Logger.info("EventCame: "+interestingEvents+" Registering ID");
                WindowManager.getInstance().updateUI();
    		}
        		
    		// Hopefully someone in ID login.
    		if (0 != (0x20 & interestingEvents) && GuiState.is(GuiState.IDLE)
    		        && PropManager.getInstance().isIDCardLoginRequired()) {
                Logger.info("EventCame: "+interestingEvents+" Received Card, Request More Info");
                WindowManager.getInstance().resetCurrentWindow();
    		}
    		
    		
    		// Bit 0x40 updates the logo here and also enters the state-change block below, where
    		// it resets the window only if no earlier branch matched.
    		if (0 != (0x40 & interestingEvents)) {
    		    WindowManager.getInstance().updateLogo();
    		}
    		
    		
    		if (0 != (1 & interestingEvents) ||
    		    0 != (0x40 & interestingEvents)) {
    			Logger.info("EventCame: "+interestingEvents+" Changing State");        
    			WindowManager.getInstance().notifyWindowLock();
        
                int guestScreen = PropManager.getInstance().getGuestScreen();
        		// Guest routing needs job selection, a guest login and a guestScreen that is a
        		// panel target, and is skipped when the previous recorded state was 100.
        		if (GuiState.is(GuiState.JOB_SELECTION) && 
        				LoginManager.getInstance().isGuestLogin() && 
        				100 != lastState &&
        				GuiTarget.isPanel(guestScreen)) {
        			// handle Guest Login
        			if (guestScreen == 1020 && !PropManager.getInstance().isFaxModuleEnabled()) {
        			    // The log names target 1020 as a fax destination; with the fax module off,
        			    // logout is requested instead of routing.
        			    Logger.error("Guest destination fax requested but not supported.");
        			    GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
        			} else {
        			    // The server print-copy state is set before the target switch; a returned
        			    // message is shown but does not stop the switch.
        			    Language.Msg msg = ServerApi.getInstance().setPrintCopyState(true);
        			    if (null != msg) {
        			        GuiManager.getInstance().showMessage(msg);
        			    }

        			    GuiTarget.set(guestScreen);
        			}
				} else if (GuiState.is(GuiState.PRINT_COPY) && GuiTarget.is(3010)) {
				    Logger.debug("Detected PrintCopy target EasyScan, starting scan");
				    //EasyScan should handle scan.
				    Thread runner = new Thread() {
				        public void run() {
				            super.run();
				            try {
                                AltScan scanFunction = new AltScan();
				                scanFunction.makeScan();
				            } catch (ScanAttributeException e) {
				                Logger.error("Error creating easyScan", e);
				            }
				        }
				    };
				    runner.setName("ScanRunner");
				    runner.setDaemon(true);
		            runner.start();
				} else if (GuiState.is(GuiState.PRINT_COPY) && GuiTarget.is(3000)) {
                    Logger.debug("Detected PrintCopy target EasyFax, starting fax");
                    //EasyFax should handle scan.
                    Thread runner = new Thread() {
                        public void run() {
                            super.run();
                            try {
                                Fax scanFunction = new Fax();
                                scanFunction.makeScan();
                            } catch (ScanAttributeException e) {
                                Logger.error("Error creating easyFax", e);
                            } catch (ScanException se) {
                                Logger.error("Error creating easyFax", se);
                            }
                        }
                    };
                    runner.setName("FaxRunner");
                    runner.setDaemon(true);
                    runner.start();
    		    } else if (0 != (0x40 & interestingEvents)) {
    		        Logger.info("Event config Changed reset Window!");        
    		        WindowManager.getInstance().resetCurrentWindow();
    		    } else
    				WindowManager.getInstance().setWindowToCurrentState();
    			
                lastState = GuiState.get();    			
    		}
    		
    		if (0 != (4 & interestingEvents)) {
    			Logger.info("EventCame: "+interestingEvents+" Ready Changed");
    			Window topWin = WindowManager.getInstance().getCurrentWindow();
    			
    			// Ready and permission changes refresh the UI only when the top window is the top
    			// menu or the job list.
    			if (topWin instanceof NewTopMenu) 
    				WindowManager.getInstance().updateUI();
    			
    			// The cast to Object lets this instanceof compile whatever the declared relation
    			// between Window and NewJobListWindow.
    			if ((Object) topWin instanceof NewJobListWindow)
    				WindowManager.getInstance().updateUI();			
    		}
    		
    		if (0 != (2 & interestingEvents)) {
    		    Logger.info("EventCame: "+interestingEvents+" Local Perms changed");
    			Window topWin = WindowManager.getInstance().getCurrentWindow();
    			
    			if (topWin instanceof NewTopMenu)
                    WindowManager.getInstance().updateUI();

                if ((Object) topWin instanceof NewJobListWindow)
                    WindowManager.getInstance().updateUI();
    		}
    		
    		
    		if (0 != (0x10000 & interestingEvents)) {
    			// lastMsg is inherited; the dialog bit does nothing when no message is pending.
    			if (null != lastMsg) {
    				Logger.info("EventCame: "+interestingEvents+" Showing dialog msg");
    				WindowManager.getInstance().showDialog(lastMsg);
    			}
    		}
        } catch (Exception e) {
        	// Resetting first returns the panel to a known window, while the caller still receives
        	// the exception.
        	WindowManager.getInstance().resetCurrentWindow();
        	throw e;
        }
	}
}
