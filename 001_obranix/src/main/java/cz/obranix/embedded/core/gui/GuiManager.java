package cz.obranix.embedded.core.gui;

import cz.obranix.embedded.core.AppState;
import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.event.Event;
import cz.obranix.embedded.core.net.serverlink.ServerLink;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionManager;
import cz.obranix.embedded.core.session.job.PrintJob;

/**
 * start() runs the GuiStateGuard thread, which enforces the timeouts of GUI states. It also
 * registers the listener that manages the offline logout timer.
 */
public abstract class GuiManager implements Module {

	private GuiStateGuard guiStateGuard;
	protected static GuiManager instance;

	public GuiManager() {
		super();
	}

	public static GuiManager getInstance() {
		return instance;
	}

	public static void setInstance(GuiManager impl) {
		if (null != instance) instance.unplug();
		instance = impl;
		instance.plug();
	}

	public void setInstance( Module inst) { setInstance( (GuiManager)inst); }
	public void plug() {}
	public void unplug() {}



	public void start() {
		guiStateGuard = new GuiStateGuard();
		guiStateGuard.setName( "GuiStateGuard");
		guiStateGuard.setDaemon( true);
		guiStateGuard.start();
		stateListenerBase = new LoginStateListener();
		GuiState.addListener (stateListenerBase);
	}
	public void stop() {
		if (null != guiStateGuard) {
			guiStateGuard.interrupt();
			guiStateGuard = null;
		}
		GuiState.removeListener( stateListenerBase);
	}
	public void suspend() {}
	public void resume() {}
	/**
	 * Object.notifyAll requires the calling thread to hold the Terminal.appLock monitor. Otherwise
	 * IllegalMonitorStateException is thrown.
	 */
	public void reconfigure(Properties last, Properties current) {
		// wake up the threads waiting on the application lock
		Terminal.appLock.notifyAll();
	}
	public void restart() {}

	private class GuiStateGuard extends Thread {

		public void run() {
			try {
				// wait for the current holder of the application lock
				synchronized (Terminal.appLock) {}
				Logger.info("State Guard thread has started.");
				while (! interrupted() && AppState.isRunning()) {
					// The guard holds appLock while it evaluates the state. wait() and waitChanged
					// release the lock so GuiState.set can run, and its notifyAll wakes the guard
					// to re-evaluate.
					synchronized (Terminal.appLock) {
						switch (GuiState.get()) {
							case GuiState.RESET: {
								// RESET with a server name configured just waits. Without one, the
								// link is forced offline and handling falls through into OFFLINE.
								if (PropManager.getInstance().isServerNameSet()) {
									Terminal.appLock.wait();
									break;
								}
								ServerLink.getInstance().goOffline();
								// continues with the OFFLINE handling
							}
							case GuiState.OFFLINE: {
								int event = Event.NONE;
								// Reasons 0 and 215 leave nothing to report. Any other reason
								// stays on screen for MESSAGE_TIMEOUT (3 s) and is then cleared to
								// 0, so the next pass skips this wait.
								if (!GuiSwitchReason.is(0) && !GuiSwitchReason.is(215)) {
									// state has just been set in this iteration - wait for intermediate messages
									if (GuiState.waitChanged( GuiState.OFFLINE, MESSAGE_TIMEOUT)) break;
									GuiSwitchReason.set( 0);
									event |= Event.MYQ_STATE_CHANGED;
								}
								// With offline login active the guard leaves OFFLINE at once: to
								// ACCOUNTING when a scan session exists, otherwise to IDLE.
								if (PropManager.getInstance().isOfflineLoginActive()) {
									Session scan = SessionManager.getInstance().getScan();
									GuiState.set( (null == scan) ? GuiState.IDLE : GuiState.ACCOUNTING);
									event |= Event.MYQ_STATE_CHANGED;
								}
								if (Event.NONE != event) Event.getInstance().invoke( event);
								Terminal.appLock.wait();
								break;
							}

							case GuiState.INIT: {
								// waitChanged returning true means the state moved on in time, and
								// the loop then handles the new state.
								if (GuiState.waitChanged( GuiState.INIT, INIT_TIMEOUT)) break;
								// too long in the init state - reset the link
								Logger.severe("Server hasn't provided the startup info block.");
								ServerLink.getInstance().goOffline( 210);
								Event.getInstance().invoke( Event.MYQ_STATE_CHANGED);
								break;
							}
							case GuiState.AUTHENTICATING: {
								// Timeout chain: 30 s in AUTHENTICATING sets LOGIN_FAILED with
								// reason 141. After a further 3 s, the LOGIN_FAILED case sends the
								// link offline with the same reason.
								if (GuiState.waitChanged( GuiState.AUTHENTICATING, AUTHENTICATION_TIMEOUT)) break;
								// server hasn't responded within the limits - report the login attempt as failed
								Logger.severe("Server hasn't responded to the authentication request.");
								GuiState.set( GuiState.LOGIN_FAILED, 141);
								Event.getInstance().invoke( Event.MYQ_STATE_CHANGED);
								break;
							}
							case GuiState.LOGIN_FAILED: {
								if (!GuiState.waitChanged( GuiState.LOGIN_FAILED, MESSAGE_TIMEOUT)) {
									if (GuiSwitchReason.is( 141)) {
										// the message for the user has been presented long enough
										Logger.info( "Invoking server link reset after a login request timed out.");
										ServerLink.getInstance().goOffline( 141);
										Event.getInstance().invoke( Event.MYQ_STATE_CHANGED);
									}
									else ServerLink.getInstance().setServerState(40, 0, false);
								}
								break;
							}
							case GuiState.LOGOUT_REQUESTED: {
								if (PropManager.getInstance().isOfflineLoginActive()) {
									Session scan = SessionManager.getInstance().getScan();
									GuiState.set( (null == scan) ? GuiState.IDLE : GuiState.ACCOUNTING);
									Event.getInstance().invoke( Event.MYQ_STATE_CHANGED);
									break;
								}
								// The logout wait is a fixed 30000 ms. With offline login active,
								// the state is left immediately instead.
								if (GuiState.waitChanged( GuiState.LOGOUT_REQUESTED, 30000)) break;
								// server hasn't responded within the limits - reset the connection
								Logger.severe("Server hasn't responded to the logout request.");
								ServerLink.getInstance().goOffline( 141);
								Event.getInstance().invoke( Event.MYQ_STATE_CHANGED);
								break;
							}
							// Other states have no timeout, so the guard waits for the next
							// notifyAll on appLock.
							default: {
								Terminal.appLock.wait();
							}
						}
					}
				}
			} catch (InterruptedException iex) {
				// simply exit
			} catch (Exception ex) {
				Terminal.getInstance().fail("Uncaught exception in the State Guard thread.", ex);
			}
			finally {
				Logger.info("The State Guard thread is terminating.");
			}
		}

	}

	/**
	 * Sets the message that will be shown on the login screen when the login fails because
	 * of the <code>msg</code>.
	 */
	public void setLoginFailedMsg( Language.Msg msg) {
		synchronized (Terminal.appLock) {
			loginFailedMsg = msg;
		}
	}

	/**
	 * Sets the message that will be shown on the login screen when the login fails because
	 * of the <code>msg</code>. Sanitizes the <code>msg</code> if sanitize is <code>true</code>
	 */
	public void setLoginFailedMsg( String msg, boolean sanitize) {
		synchronized (Terminal.appLock) {
			// A null or empty message clears the stored one.
			if (Utils.isNullOrEmpty( msg)) {
				loginFailedMsg = null;
				return;
			}
			if (sanitize) msg = sanitize( msg);
			loginFailedMsg = new Language.Msg( msg, 3);
		}
	}

	/**
	 * Returns the message why the login has failed.
	 */
	public Language.Msg getLoginFailedMsg() {
		synchronized (Terminal.appLock) {
			return loginFailedMsg;
		}
	}

	private class LoginStateListener extends GuiState.GuiStateListenerBase {

		public LoginStateListener() {

		}

		/**
		 * is called by GuiState when the state is changed from <code>src</code> to <code>dst</code>
		 */
		public void stateChanged( int src, int dst) {
			// Runs inside GuiState.set under appLock. A timer starts only on entry into a
			// logged-in state while the link is offline and idle logout is enabled. It is
			// interrupted on leaving the logged-in states. A login made while online creates no
			// timer, even if the link later goes offline.
			if (
					!GuiState.isUserLoggedIn(src) &&
					GuiState.isUserLoggedIn(dst) &&
					ServerLink.getInstance().isOffline() &&
					PropManager.getInstance().isIdleLogoutEnabled()) {

				offlineLogoutTimer = new OfflineLogoutTimer();
				offlineLogoutTimer.start();
			} else if (
					GuiState.isUserLoggedIn(src) &&
					!GuiState.isUserLoggedIn(dst) &&
					offlineLogoutTimer != null) {

				offlineLogoutTimer.interrupt();
				offlineLogoutTimer = null;
			}
		}
	}

	/**
	 * Automatically logs out the user when time to offline logout expires.
	 * <p>
	 * 1. The timer is started when the user's session is open offline and idle logout is set.<br>
	 * 2. The idle time is measured by <code>getIdleTime</code> and reset by <code>resetIdleTimer</code>.<br>
	 * 3. The timer is killed when the user logs out by other means.<br>
	 */
	private class OfflineLogoutTimer extends Thread {

		public OfflineLogoutTimer() {
			super();
		}

		public void start() {
			setName("OfflineLogoutTimer");
			setDaemon( true);
			super.start();
		}


		public void run() {
			try {
				// wait for the current holder of the application lock
				synchronized( Terminal.appLock) {}
				Logger.debug( "Offline logout timer thread has started.");
				// Idle time is counted from the moment the timer starts, not from any earlier
				// input.
				GuiManager.this.resetIdleTimer();

				while ( AppState.isRunning() && !isInterrupted()) {
					// Remaining idle time in ms; getGuiIdleTimeout is in seconds. Example: a
					// timeout of 60 with 45000 ms idle gives a 15000 ms sleep. The value is then
					// recomputed, because user activity may have reset the idle timer.
					int timeToLock = (int)(PropManager.getInstance().getGuiIdleTimeout() * 1000 - GuiManager.getInstance().getIdleTime());
					if (timeToLock > 0) {
						Thread.sleep( timeToLock);
					} else {
						// idleTimeout has been reached - log the user out if the GUI state allows it
						Logger.info( "Offline logout timer reached. Logging out user.");
						// Returns false when the state is already LOGOUT_REQUESTED or the
						// transition is invalid. Either way, the timer thread ends here.
						if (GuiState.setIfValid( GuiState.LOGOUT_REQUESTED)) {
							Event.getInstance().invoke( Event.MYQ_STATE_CHANGED);
						}
						break;
					}
				}

			} catch (InterruptedException iex) {
			} catch (Exception ex) {
				Terminal.getInstance().fail( "Unhandled exception in OfflineLogoutTimer", ex);
			}
			finally {
				Logger.debug( "The offline logout timer thread is terminating.");
			}
		}
	}

	private OfflineLogoutTimer offlineLogoutTimer;
	private GuiState.GuiStateListenerBase stateListenerBase;
	private Language.Msg loginFailedMsg;


	/**
	 * Returns the number of milliseconds that elapsed since the last user interaction.
	 */
	public abstract long getIdleTime();


	public abstract void resetIdleTimer();


	/**
	 * All timeouts are in milliseconds.
	 */
	public static final int INIT_TIMEOUT = 600000; // 10 minutes
	public static final int AUTHENTICATION_TIMEOUT = 30000; // milliseconds
	public static final int MESSAGE_TIMEOUT = 3000; // milliseconds


	/**
	 * A null or empty string is returned unchanged, without building a StringBuffer.
	 */
	public String sanitize( String str) {
		if (Utils.isNullOrEmpty( str)) return str;
		return sanitize( new StringBuffer( str)).toString();
	}

	public abstract StringBuffer sanitize( StringBuffer sb);

	/**
	 * The owner prefix in parentheses is added only for jobs not owned by ownerLogin. A maxChars
	 * of zero or less disables shortening. Example: with maxChars 20 and a 15-character owner
	 * (more than 10), the owner part is built from truncate and truncatePath with 5 each. Each of
	 * the two job-name pieces then gets (20 - prefix length) / 2.
	 */
	public String getJobDisplayName(PrintJob printJob, int maxChars, String ownerLogin) {
		StringBuffer sb = new StringBuffer();
		if (!printJob.isOwnedBy( ownerLogin)) {
			String owner = printJob.getOwnerName();
			if (!Utils.isNullOrEmpty( owner)) {
				if (maxChars > 0 && maxChars / 2 < owner.length()) {
					sb.append('(').append(Utils.truncate(owner, maxChars / 4)).append(Utils.truncatePath(owner, maxChars / 4)).append(") ");
				} else {
					sb.append('(').append(owner).append(") ");
				}
			}
		}
		if (maxChars > 0 && maxChars < printJob.getName().length() + sb.length()) {
			int jobReservedLength = (maxChars - sb.length()) / 2;
			sb.append(Utils.truncate(printJob.getName(), jobReservedLength)).append(Utils.truncatePath(printJob.getName(), jobReservedLength));
		}
		else {
			sb.append( printJob.getName());
		}
		return sb.toString();
	}

	public void showMessage(Language.Msg msg) {
		showMessage( msg, 0);
	}

	public abstract void showMessage(Language.Msg msg, int timeout);

}
