package cz.obranix.embedded.core.event;

import cz.obranix.embedded.core.AppState;
import cz.obranix.embedded.core.Logger;

import java.util.ArrayList;

/**
 * Designed to represent a subject of event observing using the listener pattern.
 * Listeners can be added using the <code> add()</code>
 * method and removed using the <code> remove()</code>
 * method. When the event occurs, the added objects will be notified using
 * the <code> invoke()</code> method.<p>
 * The <code> invoke()</code> method should perform processing for a specific listener
 * related to its context.
 */
public abstract class Subject {
	/**
	 * Duplicates are kept out by add(), which compares with equals().
	 */
	private final ArrayList listeners = new ArrayList();

	public Subject() { }

	/**
	 * Inserts <code> listener</code> to the listener list.
	 * Duplicate entries are not allowed. Logs a warning and ignores <code> add()</code> request of already present object.
	 */
	public synchronized void add( Object listener) {
		// Warnings are suppressed once the application is no longer running, for example when
		// listeners unregister during shutdown.
		if (listeners.contains( listener)) {
			if (AppState.isRunning()) Logger.warning("Specified listener already present, add request ignored.");
		}
		else listeners.add( listener);
	}

	/**
	 * Removes <code> listener</code> from the listener list.<br>
	 * Logs a warning and ignores <code> remove()</code> request of not present object.
	 */
	public synchronized void remove( Object listener) {
		if (!listeners.remove( listener)) {
			if (AppState.isRunning()) Logger.warning("Specified listener not present, remove request ignored.");
		}
	}

	/**
	 * Removes all listeners from the listener list.
	 */
	public synchronized void removeAll() {
		listeners.clear();
	}

	/**
	 * Implements the call of event notification.<br>
	 * Invokes the protected <code> invoke()</code> method for every listener.
	 * @return returns zero (<code> Event.NONE</code>) or an event mask.
	 */
	public synchronized int invokeEvent() {
		// The result is the startInvoke mask ORed with every listener's mask, then passed through
		// endInvoke, which may replace it.
		int result = startInvoke();
		// The snapshot lets a listener add or remove listeners during its callback without
		// breaking the iteration, because the monitor is reentrant. Such changes take effect on
		// the next invocation.
		Object[] lsts = listeners.toArray( new Object[listeners.size()]);
		for (int i=0; i < lsts.length; i++) {
			result |= invoke( lsts[i]);
		}
		result = endInvoke( result);
		return result;
	}

	/**
	 * Called before the process of event invoking starts.
	 * @return returns zero (<code> Event.NONE</code>) or an event mask.
	 */
	protected int startInvoke() { return 0; }

	/**
	 * Called after all listeners are notified.
	 * @param result is the combined result of the <code> invoke()</code> calls.
	 * @return returns zero (<code> Event.NONE</code>) or an event mask.
	 */
	protected int endInvoke( int result) { return result; }

	/**
	 * Invokes the notification of a listener.
	 * To be implemented in descendants.
	 * @param listener is the event listener for which the notification is concerned.
	 * @return returns zero (<code> Event.NONE</code>) or an event mask.
	 */
	protected abstract int invoke( Object listener);

}
