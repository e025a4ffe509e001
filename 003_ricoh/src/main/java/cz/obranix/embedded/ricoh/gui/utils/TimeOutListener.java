/*
 * Base for panel button listeners: a subclass supplies action(), and every press optionally logs
 * the source button, runs it, then resets the GUI idle timer.
 */
package cz.obranix.embedded.ricoh.gui.utils;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.gui.GuiManager;

import jp.co.ricoh.dsdk.panel.Button;
import jp.co.ricoh.dsdk.panel.event.ActionEvent;
import jp.co.ricoh.dsdk.panel.event.ActionListener;

public abstract class TimeOutListener implements ActionListener {
	public abstract void action(ActionEvent event);
	
	public void actionPerformed(final ActionEvent e) {
		actionPerformed(e, true);
	}

	/**
	 * LockingListener calls this with doLog false because it logs the press itself.
	 */
	public void actionPerformed(final ActionEvent e, final boolean doLog) {
		if (doLog)
			logAction(e);
		action(e);
		GuiManager.getInstance().resetIdleTimer();
	}

	protected void logAction(final ActionEvent e) {
		final Button source = (Button) e.getSource();
		Logger.debug("Button action performed: " + source.getName() + " " + source.getLabel() + 
			" " + source.getParent());
	}
}
