package cz.obranix.embedded.core.event;

import cz.obranix.embedded.core.AppState;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.session.LoginManager;

/**
 * Holds the single active implementation in instance. start() runs one daemon thread that merges
 * the masks passed to invoke() and hands them to handleEvents after INVOCATION_DELAY ms.
 */
public abstract class Event implements Module {
	// the number of ms we will sleep before invoking the event callback, so that further events can be collected
	public static int INVOCATION_DELAY = 100;

	protected static Event instance;

	public static Event getInstance() {
		return instance;
	}
	/**
	 * The previous instance is unplugged before the new one is stored. impl must not be null,
	 * since plug() is called on it.
	 */
	public static void setInstance( Event impl) {
		if (null != instance) instance.unplug();
		instance = impl;
		instance.plug();
	}
	public void setInstance( Module inst) { setInstance( (Event)inst); }
	public void plug() {}
	public void unplug() {}

	public void start() {
		if (null == invoker) {
			invoker = new Invoker();
			invoker.setName("EventInvoker");
			invoker.setDaemon( true);
			invoker.start();
		}
	}
	/**
	 * Interrupting ends the invoker thread, and flags still pending at that moment are never
	 * delivered.
	 */
	public void stop() {
		if (null != invoker) {
			invoker.interrupt();
			invoker = null;
		}
	}
	public void suspend() {}
	public void resume() {}
	public void reconfigure(Properties last, Properties current) {}
	public void restart() {}

	public static final int NONE = 0x00000000;

	/**
	 * All core event bits lie within the low 16 bits.
	 */
	public static final int CORE_EVENTS_MASK = 0x0000FFFF;				// core framework events - mask

	public static final int MYQ_STATE_CHANGED_MSG_NUMBER = 0;			// number of a message with the state name
	public static final int MYQ_STATE_CHANGED = 1 << MYQ_STATE_CHANGED_MSG_NUMBER;

	public static final int PERMISSIONS_CHANGED = 1 << 1;				// reloading of user permissions completed
	public static final int READY_JOBS_CHANGED = 1 << 2;				// list of user's queued jobs changed
	public static final int SRV_ROAMING_JOBS_CHANGED = 1 << 3;			// list of user's remote queued jobs changed
	public static final int SRV_ROAMING_STATUS_CHANGED = 1 << 4;		// status of Server Roaming changed

	public static final int IDCARD_READ = 1 << 5;						// user card was read
	public static final int CONFIG_CHANGED = 1 << 6;					// configuration was changed

	public static final int GUI_SKIN_LOADED = 1 << 7;					// the gui skin was loaded into resources
	public static final int CREDIT_QUOTA_STATE_CHANGED = 1 << 8;		// state of user's credit quota changed
	public static final int CREDIT_RECHARGE_NEEDED = 1 << 9;			// user's credit fell bellow the received threshold - recharge needed
	public static final int SUBSYSTEM_STATE_CHANGED = 1 << 10;			// state of some subsystem (idcard reader, printers, etc.) changed

	private final Object invokerLock = new Object();
	private Invoker invoker;
	private volatile int eventFlags;

	/**
	 * Masks are ORed, so repeated invokes of one event collapse into a single bit. Example:
	 * PERMISSIONS_CHANGED (0x2) and then READY_JOBS_CHANGED (0x4) within the delay reach
	 * handleEvents once, as 0x6. NONE is ignored and wakes nothing.
	 */
	public void invoke( int eventMask) {
		if (NONE == eventMask) return;

		synchronized (invokerLock) {
			eventFlags |= eventMask;
			if (Logger.isFiner()) Logger.finer( "Event scheduled for invoke, flags 0x"+ Integer.toHexString(eventFlags) +'.');

			// notify the invoker, that it can invoke the callback.
			invokerLock.notifyAll();
		}
	}

	private class Invoker extends Thread {
		public void run() {
			try {
				// wait for the current holder of the application lock
				synchronized (Terminal.appLock) {}
				Logger.info("Event Invoker thread has started.");

				// The loop keeps running after the application stops until the pending flags are
				// drained.
				while (AppState.isRunning() || (NONE != eventFlags)) {
					synchronized (invokerLock) {
						while (NONE == eventFlags) invokerLock.wait();
					}
					// The sleep is outside invokerLock, so invoke() can keep adding bits, and the
					// read-and-clear below picks them up.
					Thread.sleep( INVOCATION_DELAY);
					int events;
					synchronized (invokerLock) {
						events = eventFlags;
						eventFlags = 0;
					}
					if (null != instance) {
						if (Logger.isFiner()) Logger.finer( "Invoking event callback, flags 0x"+ Integer.toHexString(events) +'.');
						// Exceptions from the handler are only logged, so the loop keeps serving
						// later events. Any other exception ends the thread through Terminal.fail.
						try {
							// wait for the current holder of the application lock
							synchronized (Terminal.appLock) {}
							instance.handleEvents( events);
							Logger.finer("Event callback finished.");
						}
						catch (Exception ex) {
							Logger.severe( "Event handler throwed an exception.", ex);
						}
					}
				}
			} catch (InterruptedException iex) {
				// simply exit
			} catch (Exception ex) {
				Terminal.getInstance().fail("Uncaught exception in the Event Invoker thread.", ex);
			}
			finally {
				Logger.info("The Event Invoker thread is terminating.");
			}
		}
	}

	/**
	 * Receives the merged mask on the invoker thread, which runs one call at a time.
	 */
	protected abstract void handleEvents( int eventFlags) throws Exception;

	public boolean isLogoutProhibited() {
		Terminal terminal = Terminal.getInstance();
		return ( !AppState.isRunning() ||
			terminal.isAdminMode() ||
			terminal.isDisabled() ||
			terminal.isLocalSession() ||
			!LoginManager.getInstance().isLogoutAllowed());

	}

}
