package cz.obranix.embedded.ricoh.gui.utils;

import cz.obranix.embedded.core.Logger;

import jp.co.ricoh.dsdk.panel.Button;
import jp.co.ricoh.dsdk.panel.event.ActionEvent;

/**
 * This class allows locking all buttons from being pushed twice and so
 * reducing possible race conditions between app and GUI
 */
public abstract class LockingListener extends TimeOutListener {
	/**
	 * The lock and the flag are static, so one press blocks every LockingListener until
	 * releaseLock() is called.
	 */
	private static final Object lock = new Object();
	private static boolean locked;
	
	public void actionPerformed(final ActionEvent e) {
		boolean action = false;
		synchronized (lock) {
			logAction(e);
			if (!locked) {
				// make this the last untill released
				locked = true;
				action = true;
				Logger.info("Locking Buttons");
			}
		}
		// Runs outside the monitor. The press was already logged, so the super call skips logging.
		if(action)
			super.actionPerformed(e, false);
	}
	
	protected void logAction(final ActionEvent e) {
		final Button source = (Button) e.getSource();
		Logger.debug("Button action on locking listener, locked: " + locked + " " + source.getName() + 
			" " + source.getLabel() + " " + source.getParent() );
	}
	
	public static void releaseLock() {
		synchronized (lock) {
			Logger.info("Unlocking Buttons");
			locked = false;
		}
	}

	public static void lock() {
		synchronized (lock) {
			Logger.debug("Locking all buttons");
			locked = true;	
		}
	}

	
	public static boolean isLocked() {
		synchronized (lock) {
			return locked;
		}
	}
}
