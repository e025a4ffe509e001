package cz.obranix.embedded.core.gui;

import cz.obranix.embedded.core.AppState;
import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.IdcReader;
import cz.obranix.embedded.core.event.Subject;
import cz.obranix.embedded.core.net.serverlink.ServerLink;

/**
 * The <code>GuiState</code> implements the finite state machine used to control
 * the GUI screen in reaction to the events caused by user input, application and communication status and activity.
 */
public abstract class GuiState {
	/**
	 * Numeric order is significant. isOnline, isInit, isUserSession and the language restore in
	 * set() compare ranges, so a new state must be placed by its value.
	 */
	public static final int UNKNOWN = 0;
	public static final int OFFLINE = 10;
	public static final int RESET = 20;
	public static final int INIT = 30;
	public static final int IDLE = 40;
	public static final int AUTHENTICATING = 60;
	public static final int SESSION_DIALOG = 65;
	public static final int IDC_REGISTRATION = 70;
	public static final int PENDING = 75;
	public static final int JOB_SELECTION = 80;
	public static final int PRINT_COPY = 100;
	public static final int LOGIN_FAILED = 120;
	public static final int LOGOUT_REQUESTED = 140;
	public static final int ACCOUNTING = 160;
	public static final int BUSY = 200;


	// counts the state transitions; a caller can store the value and
	// compare it later on to find out whether the state has been set since
	private static volatile int flag;
	/**
	 * Written and read only under Terminal.appLock.
	 */
	private static long transitionTime;
	private static volatile int state;

	private static final GuiSubject subject = new GuiSubject();


	public static int getFlag() {
		return flag;
	}

	public static int get() {
		return state;
	}

	public static boolean is( int s) {
		return s == get();
	}

	public static long getTransitionTime() {
		synchronized (Terminal.appLock) {
			return transitionTime;
		}
	}

	public static String getAsString() {
		return getAsString( get());
	}

	public static String getAsString( int state) {
		return toString( state);
	}

	public static String toString( int st) {
		switch (st) {
			case OFFLINE: return "OFFLINE";
			case RESET: return "RESET";
			case INIT: return "INIT";
			case IDLE: return "IDLE";
			case AUTHENTICATING: return "AUTHENTICATING";
			case SESSION_DIALOG: return "SESSION_DIALOG";
			case IDC_REGISTRATION: return "IDC_REGISTRATION";
			case PENDING: return "PENDING";
			case JOB_SELECTION: return "JOB_SELECTION";
			case PRINT_COPY: return "PRINT_COPY";
			case LOGIN_FAILED: return "LOGIN_FAILED";
			case LOGOUT_REQUESTED: return "LOGOUT_REQUESTED";
			case ACCOUNTING: return "ACCOUNTING";
			case BUSY: return "BUSY";
			default: return "UNKNOWN";
		}
	}

	/**
	 * Sets GUI state, see {@link #set(int, int, boolean)}.
	 * Also resets the <code>GuiSwitchReason</code> to zero.
	 */
	public static void set( int state) {
		set( state, 0, false);
	}

	/**
	 * Sets GUI state, see {@link #set(int, int, boolean)}.
	 */
	public static void set( int state, int reason) {
		set( state, reason, false);
	}

	/**
	 * Sets the GUI state to the requested value if the transition from the current state
	 * to the requested state is a valid one. Otherwise the terminal failure is reported
	 * and a <code>MyqException</code> is thrown.
	 */
	public static void set( int state, int reason, boolean byServer) {
		// State, reason, counter and time are all updated before the side effects. This way
		// reportState, the listeners and the woken threads all see the new state. Listeners run
		// under appLock on the calling thread.
		synchronized (Terminal.appLock) {
			Logger.info( "GUI state transition: "+
				getAsString()+" ("+GuiSwitchReason.get()+") -> "+toString(state)+" ("+reason+").");
			// check if the included transition is valid and fail in the case of invalid transition
			if (! GuiState.transfer( state, byServer, true)) {
				Terminal.getInstance().fail( "Invalid GUI state transition.");
				throw new MyqException( "Invalid GUI state transition.");
			}

			int oldState = GuiState.state;
			GuiState.state = state;
			GuiSwitchReason.set( reason);
			GuiState.flag++;
			GuiState.transitionTime = System.currentTimeMillis();
			// force the change of the target layout & reset the offline mode of the reader if the user has been logged in / out
			if ( isUserLoggedIn( oldState) != isUserLoggedIn( state)) {
				GuiTarget.set( 2000);
				IdcReader.getInstance().resetOfflineMode();
			}
			// restore the default language if we are back in the basic states OFFLINE, RESET, INIT or IDLE
			if ((IDLE < oldState) && (state <= IDLE)) {
				if (Logger.isDebug()) Logger.debug( "Setting GUI locale to the default language.");
				Language.getInstance().setLocale( PropManager.getInstance().getGuiLangId());
			}
			// report the new state to the server
			ServerLink.getInstance().reportState();

			// notify the subject that it should invoke event for all of its listeners
			subject.invokeEvent( oldState, state);

			// wake up the threads waiting for a state change
			Terminal.appLock.notifyAll();
		}

	}

	/**
	 * Sets the GUI state to the requested value if the transition from the current state to the requested one is a valid one.
	 * Returns false if the GUI is already in the requested state.
	 */
	public static boolean setIfValid( int newState) {
		synchronized (Terminal.appLock) {
			// Unlike the three-argument form, repeating the current state returns false without
			// touching the reason.
			if (state == newState) return false;
			return setIfValid( newState, 0x00, false);
		}
	}

	/**
	 * Sets the GUI state to the requested value if the transition from the current state
	 * to the requested one is a valid one.
	 * If already in the requested state, the function sets the requested reason if it is not the same as the current one.
	 */
	public static boolean setIfValid( int newState, int newReason) {
		return setIfValid( newState, newReason, false);
	}

	/**
	 * Sets the GUI state to the requested value if the transition from the current state
	 * to the requested one is a valid one.
	 * If already in the requested state, the function sets the requested reason if it is not the same as the current one.
	 */
	public static boolean setIfValid( int newState, int newReason, boolean byServer) {
		synchronized (Terminal.appLock) {
			// A same-state call only updates the reason. There is no flag increment, listener
			// call, server report or notifyAll.
			if (state == newState) {
				if (GuiSwitchReason.get() == newReason) return false;
				GuiSwitchReason.set( newReason);
				return true;
			}
			else {
				boolean result = isValidTransition( newState, byServer);
				if (result) GuiState.set( newState, newReason, byServer);
				return result;
			}
		}
	}


	/**
	 * Returns true if the transition to the requested state is valid from the current state.
	 * (Called by user's actions)
	 */
	public static boolean isValidTransition( int newState) {
		return isValidTransition( newState, false);
	}

	/**
	 * Returns true if the transition to the requested state is valid from the current state.
	 */
	public static boolean isValidTransition( int newState, boolean byServer) {
		return GuiState.transfer( newState, byServer, false);
	}


	/**
	 * Checks whether the transition from the current state to <code>newState</code> is valid.
	 */
	private static boolean transfer( int newState, boolean byServer, boolean doIt) {
		// Staying in the current state is always valid, even in application states 400 and 0.
		if ( is( newState)) return true;
		if (AppState.is( AppState.HALTED) || AppState.is( AppState.STOPPED)) {
			// in these application states only BUSY or UNKNOWN may be entered
			return byServer == false && (BUSY == newState || UNKNOWN == newState);
		}
		switch ( newState) {
			case OFFLINE:
			case RESET:
			case INIT:
			case UNKNOWN:
				// These are reachable from any state, but never by the server.
				return ! byServer;
			case AUTHENTICATING:
				return ! byServer && (is( IDLE) || is( SESSION_DIALOG));
			case SESSION_DIALOG:
				return (is( IDLE) || is(AUTHENTICATING));
			case IDC_REGISTRATION:
				return is( JOB_SELECTION) || byServer && is(AUTHENTICATING) || byServer && is(SESSION_DIALOG);
			case PENDING:
				return is(AUTHENTICATING) || is(SESSION_DIALOG) || isUserLoggedIn();
			case JOB_SELECTION: // it is not a global event, so the current state must be valid
			case PRINT_COPY:    // it is not a global event, so the current state must be valid
				return isUserLoggedIn() || is( AUTHENTICATING) || is(SESSION_DIALOG) || is( IDLE);
			case IDLE:
				// IDLE is reachable from every state except BUSY.
				return ! is( BUSY);
			case BUSY: // it is a global event - always possible
			case ACCOUNTING: // it is a global event - always possible
				return true;
			case LOGOUT_REQUESTED: // it is not a global event, so the current state must be valid
				return ! byServer && ( isUserLoggedIn() || is( SESSION_DIALOG));
			case LOGIN_FAILED: // it is not a global event, so the current state must be valid
				return is(AUTHENTICATING) || is(SESSION_DIALOG) || is( IDLE) ;
			default: return false;
		}
	}

	/**
	 * The condition holds as soon as the state differs from the given one, with appLock as the
	 * wait monitor.
	 */
	public static boolean waitChanged( final int from, int timeout) throws InterruptedException {
		Utils.Condition waitCondition = new Utils.Condition() {
			public boolean test() {
				return from != state;
			}
		};
		return Utils.eventWait( waitCondition, timeout, Terminal.appLock);
	}

	private static class GuiSubject extends Subject {
		private int src;
		private int dst;

		public GuiSubject() {
			super();
		}

		/**
		 * Synchronized so that the src and dst of concurrent calls cannot mix while the listeners
		 * run.
		 */
		public synchronized void invokeEvent( int src, int dst) {
			this.src = src;
			this.dst = dst;
			super.invokeEvent();
		}

		protected int invoke( Object listener) {
			GuiStateListenerBase target = (GuiStateListenerBase)listener;
			target.stateChanged( src, dst);
			// Listeners contribute no event bits.
			return 0;
		}
	}

	public abstract static class GuiStateListenerBase {
		public abstract void stateChanged( int src, int dst);
	}

	public static void addListener( GuiStateListenerBase listener) {
		subject.add( listener);
	}

	public static void removeListener( GuiStateListenerBase listener) {
		subject.remove( listener);
	}

	/**
	 * Cancels current user log in procedure (scanning or authentication)
	 * by setting the {@link #LOGIN_FAILED} state if possible,
	 * otherwise by requesting the logout and showing the login failure message.
	 */
	public static void abortLogin() {
		abortLogin( 0);
	}

	public static void abortLogin( int reason) {
		synchronized( Terminal.appLock) {
			// Acts only during a user session (60 to 160, AUTHENTICATING through ACCOUNTING).
			if (!GuiState.isUserSession()) return;
			// LOGIN_FAILED is preferred. From logged-in states, logout is requested instead and
			// the failure message is shown explicitly. From ACCOUNTING or LOGOUT_REQUESTED,
			// nothing changes.
			if (!GuiState.is( LOGIN_FAILED) && GuiState.isValidTransition( LOGIN_FAILED)) {
				GuiState.set( LOGIN_FAILED, reason);
			} else if (!GuiState.is( LOGOUT_REQUESTED) && GuiState.isValidTransition( LOGOUT_REQUESTED)) {
				GuiState.set( LOGOUT_REQUESTED, reason);
				Language.Msg msg = Language.getInstance().getMessage( LOGIN_FAILED, reason);
				GuiManager.getInstance().showMessage( msg);
			}
		}
	}


// State aggregation accessors.

	public static boolean isOnline() { return isOnline( get()); }
	public static boolean isOnline(int st) {
		// Covers 40 to 199, IDLE through ACCOUNTING, including LOGIN_FAILED and LOGOUT_REQUESTED.
		return IDLE <= st && st < BUSY;
	}

	public static boolean isInit() { return isInit( get()); }
	public static boolean isInit(int st) {
		// Covers 20 to 39, which is RESET and INIT but not OFFLINE.
		return RESET <= st && st < IDLE;
	}

	public static boolean isUserLoggedIn() { return isUserLoggedIn( get()); }
	/**
	 * SESSION_DIALOG and LOGOUT_REQUESTED do not count as logged in.
	 */
	public static boolean isUserLoggedIn( int st) {
		return GuiState.JOB_SELECTION == st
				|| GuiState.IDC_REGISTRATION == st
				|| GuiState.PENDING == st
				|| GuiState.PRINT_COPY == st
				;
	}

	public static boolean isUserSession() { return isUserSession( get()); }
	public static boolean isUserSession( int st) {
		return AUTHENTICATING <= st && st <= ACCOUNTING;
	}

	public static boolean isErrorScreen() {
		int st = get();
		int rs = GuiSwitchReason.get();
		// && binds tighter than ||, so the reason test for 140 or 141 applies only to RESET. BUSY,
		// LOGIN_FAILED and OFFLINE count whatever the reason.
		return GuiState.BUSY == st
				|| GuiState.LOGIN_FAILED == st
				|| GuiState.OFFLINE == st
				|| GuiState.RESET == st
					&& (rs == 140 || rs == 141)
				;
	}

	/**
	 * Returns whether the given state is shown as a status page.
	 */
	public static boolean hasStatusPage() { return hasStatusPage( get()); }
	public static boolean hasStatusPage(int st) {
		// IDLE has a status page only when keyboard login is disabled.
		return GuiState.OFFLINE == st
			|| GuiState.RESET == st
			|| GuiState.INIT == st
			|| GuiState.IDLE == st && !PropManager.getInstance().isKeyboardLoginEnabled()
			|| GuiState.AUTHENTICATING == st
			|| GuiState.LOGIN_FAILED == st
			|| GuiState.PENDING == st
			|| GuiState.LOGOUT_REQUESTED == st
			|| GuiState.ACCOUNTING == st
			|| GuiState.BUSY == st
		;
	}

}
