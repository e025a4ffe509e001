/*
 * A window shown during ID card registration, with an instruction text, the logo and a cross
 * button that returns to job selection. It records the login tag's sequence number when built.
 * When updateUI sees a different one, it waits for a result code from GuiSwitchReason, 90 or 95.
 * It then closes and shows a success or failure message.
 */
package cz.obranix.embedded.ricoh.gui.window;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.gui.GuiSwitchReason;
import cz.obranix.embedded.core.net.serverlink.UdpSrvLink;
import cz.obranix.embedded.res.R;
import cz.obranix.embedded.ricoh.gui.components.CenteredJPEGButton;
import cz.obranix.embedded.ricoh.gui.components.RicohLabelArea;
import cz.obranix.embedded.ricoh.gui.utils.LockingListener;
import cz.obranix.embedded.ricoh.system.Functions;
import cz.obranix.embedded.ricoh.system.WindowManager;

import jp.co.ricoh.dsdk.panel.HorizontalAlignment;
import jp.co.ricoh.dsdk.panel.ImageIcon;
import jp.co.ricoh.dsdk.panel.VerticalAlignment;
import jp.co.ricoh.dsdk.panel.Window;
import jp.co.ricoh.dsdk.panel.event.ActionEvent;

/**
 * The iw_IDC_registration Window
 *
 */
public class IDCardRegWindow extends NewMyQWindow {
	private final int seqNum;
	private RicohLabelArea text;
	
	protected IDCardRegWindow(final Window me) {
		super(me);
		// The baseline updateUI compares against to notice a new login tag.
		seqNum = UdpSrvLink.getInstance().getLoginTag().seqNum;
	}

	public boolean createGUI() throws Exception {
		text = new RicohLabelArea();
		text.setMsg(new Language.Msg(Language.MSG_IDC_REGISTRATION, 1));
		text.setFont(R.f.iw_status);
		text.setVerticalAlignment(VerticalAlignment.TOP);
		text.setHorizontalAlignment(HorizontalAlignment.LEFT);
		text.setBounds(R.d.lw_OFFSET_X, R.d.lw_LOGO_HEIGHT_OFF + 
				R.d.lw_logo_h, R.d.WINDOW_WIDTH - R.d.lw_OFFSET_X, R.d.iw_text_h);
		add(text);
		
		final ImageIcon logoIcon = Functions.getInstance().getLogo();
		logoIcon.paintIcon(this, R.d.lw_OFFSET_X, R.d.lw_LINE_HEIGHT);
		
		// cross button - close this window
		final CenteredJPEGButton x = new CenteredJPEGButton("new_cross");
		x.setBounds(R.d.WINDOW_WIDTH - R.d.pw_ICON_SIZE, 0, R.d.pw_ICON_SIZE, 
				R.d.pw_ICON_SIZE, R.d.pw_ICON_SIZE, R.d.pw_ICON_SIZE);
		x.addActionListener(new LockingListener () {
			public void action(ActionEvent e) {
				close();
			}
		});
		add(x);
		
		return true;
	}
	
	private void close() {
		// Used by the cross button and by both result branches of updateUI.
		GuiState.setIfValid(GuiState.JOB_SELECTION);
		WindowManager.getInstance().resetCurrentWindow();
	}
	
	protected boolean isIDCResultKnown() {
		return 90 == GuiSwitchReason.get() || 
				95 == GuiSwitchReason.get();
	}

	public boolean updateUI() {
		try {
			// On a changed sequence number, the text switches to pending. The thread then waits on
			// Terminal.appLock for up to 10000 ms, until a result code arrives or the state leaves
			// IDC registration.
			if (seqNum != UdpSrvLink.getInstance().getLoginTag().seqNum) {
				text.setText(Language.MSG_PENDING, 1);
				final Utils.Condition condition = new Utils.Condition() {
					public boolean test() {
						return isIDCResultKnown() || !GuiState.is(GuiState.IDC_REGISTRATION);
					}
				};
				Utils.eventWait(condition, 10000L, Terminal.appLock);
				// If the state changed while waiting, the window does nothing further and reports
				// false.
				if (!GuiState.is(GuiState.IDC_REGISTRATION))
					return false;
				if (!isIDCResultKnown()) {
					Logger.error("Server did not respond to an IDC registration request.");
					// A timeout is turned into code 95, so the failure branch below handles it.
					GuiSwitchReason.set(95);
				}
			}
			final int reason = GuiSwitchReason.get();
			// The code is cleared once read, so the same result is not acted on twice. With any
			// other code, such as 0, neither branch runs and the method returns true.
			GuiSwitchReason.set(0);

			if (90 == reason) {
				if (Logger.isDebug())
					Logger.debug("Leaving the ID Card Registration through the OK page.");
				close();
				GuiManager.getInstance().showMessage(new Language.Msg(Language.MSG_IDCREG_OK));
			}

			if (95 == reason) {
				if (Logger.isDebug()) 
					Logger.debug("Going to the ID Card Registration Failed page.");
				close();
				GuiManager.getInstance().showMessage(new Language.Msg(Language.MSG_IDCREG_FAILED, 3));
			}
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}
}
