/*
 * Holds the per-session state built from a session JSON object: identifiers, start time,
 * print-related flags and a lifecycle code that moves from init to started, released and finished.
 * The constructor also merges device capability flags from the same JSON into the shared stored
 * properties, and reloads them only when something changed. Equality and hashing use the session
 * id alone, so the role checks compare this object with the GUI, print and scan sessions held by
 * SessionManager by id.
 */
package cz.obranix.embedded.core.session;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.Device;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SessionState {

	private Date startTime; 
	private int sessionId;
	private int userId;
	private boolean directPrint;
	
	private boolean printerBusy;
	private boolean roamingInProgress;
	/**
	 * Volatile because the is* checks read it without a lock while start, release and finish write
	 * it.
	 */
	private volatile int state;
	private double cardDispensePrice;
	
	/**
	 * The codes are ordered, and isReleasedOrFinished and the guards in start, release and finish
	 * compare them with < and <=, so new codes must keep this order.
	 */
	protected static final int SS_INIT = 0;
	protected static final int SS_STARTED = 10;
	protected static final int SS_RELEASED = 20;
	protected static final int SS_FINISHED = 30;

	protected SessionState(JSONObject src) throws JSONException {
		startTime = Device.getInstance().getSystemTime();
		
		// A missing id falls back to the negated result of Utils.getIntUid(); isOfflineSession
		// treats any negative id as offline.
		sessionId = src.optInt("userSessionId", -Utils.getIntUid());
		userId = src.optInt("userId", -Utils.getIntUid());
		directPrint = Utils.optBool(src, "directPrint", false);
		cardDispensePrice = src.optDouble("cardDispensePrice", 0);
		// Device properties are stored before the busy and roaming flags are read, and both steps
		// finish before any subclass constructor body runs.
		storeProperties(src);
		updateFrom(src);		
	}
	
	// returns 0 when the printer busy state is unchanged, 2 otherwise
	protected int updateFrom(JSONObject src, boolean jobs, boolean permissions, boolean credit, boolean roaming, boolean menu) {
		// Snapshot taken before the refresh; for example, printBusy going from false to true
		// returns 2. The jobs, credit and menu flags alone cause no refresh here.
		boolean printerBusy = this.printerBusy;		

		if(permissions || roaming) {
			updateFrom(src);
		}
		
		return printerBusy == this.printerBusy ? 0 : 2;
	}	

	private void updateFrom(JSONObject src) {
		// The current values are the defaults, so keys absent from src leave the flags unchanged.
		printerBusy = Utils.optBool(src, "printBusy", printerBusy);
		roamingInProgress = Utils.optBool(src, "discoveringRoamingJobs", roamingInProgress);
	}	

	private void storeProperties(JSONObject src) {
		final PropManager propMgr = PropManager.getInstance();
		// Read, compare and write happen under propStoreLock so concurrent updates to the stored
		// properties cannot interleave.
		synchronized(PropManager.propStoreLock) {
			Properties p = propMgr.getStoredProperties();
		
			int val;
			boolean update = false;
			
			// 134217728 is the fax-present configuration flag
			val = Utils.optBool(src, "faxPresent", p.isCFSet(134217728)) ? 134217728 : 0;
			// The first check assigns rather than ORs, because it is the first thing that can set
			// update.
			update = p.setCF(134217728, 0 != val);
			
			val = Utils.optIntBool(src, "largeFormatPrinter");
			// -1 is skipped as "not given", so an absent key never overwrites the stored value.
			if(-1 != val && val != p.bigFormatDevice) {
				p.bigFormatDevice = val;
				update = true;
			}
			
			val = Utils.optIntBool(src, "colorPrinter");
			if(-1 != val && val != p.colorDevice) {
				p.colorDevice = val;
				update = true;
			}
			
			if(update) {
				propMgr.setProperties(p);				
			}
			else {
				// Returning here skips the reload when nothing differs from what is stored.
				return;
			}
		}
		
		// The reload runs after the lock is released.
		propMgr.reloadProperties();
	}	
	
	public int hashCode() {
		return sessionId;
	}
	
	/**
	 * Any two SessionState instances with the same session id are equal, whatever their subclass.
	 */
	public boolean equals(Object obj) {
		if(null != obj && obj instanceof SessionState) {
			final SessionState s = (SessionState) obj;
			return sessionId == s.getSessionId();
		}
		else {
			return false;
		}
	}

	public Date getStartTime() {
		return startTime;
	}
	protected void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	
	public double getCardDispensePrice() {
		return cardDispensePrice;
	}
	
	public int getSessionId() {
		return sessionId;
	}
	protected void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}
	
	public boolean isOfflineSession() {
		return sessionId < 0;
	}	
	
	public int getUserId() {
		return userId;
	}
	protected void setUserId(int userId) {
		this.userId = userId;
	}

	public boolean isDirectPrint() {
		return directPrint;
	}
	protected void setDirectPrint(boolean directPrint) {
		this.directPrint = directPrint;
	}
	
	public boolean isPrinterBusy() {
		return printerBusy;
	}
	protected void setPrinterBusy(boolean printerBusy) {
		this.printerBusy = printerBusy;
	}

	public boolean isRoamingInProgress() {
		return roamingInProgress;
	}
	
	public boolean isStarted() {
		return SS_STARTED == this.state; 
	}
	
	public boolean isReleased() {
		return SS_RELEASED == this.state;
	}
	
	public boolean isReleasedOrFinished() {
		return SS_RELEASED <= this.state;
	}
	
	public boolean isFinished() {
		return SS_FINISHED == this.state;
	}	
	
	void start() {
		// A finished session stays finished, but a released one can be moved back to started.
		if(state < SS_FINISHED) {
			state = SS_STARTED;
		}
	}
	
	void release() {
		if(state < SS_FINISHED) {
			state = SS_RELEASED;
		}
	}
	
	/**
	 * Finishing always succeeds; skipping the release step only logs a warning.
	 */
	void finish() {
		if(state < SS_RELEASED) {
			Logger.warning("Session ID "+sessionId+" is being finished without being released first.");		
		}
		state = SS_FINISHED;
	}
	
	/**
	 * Compares by session id through equals, so a null GUI session gives false.
	 */
	public boolean isGui() {
		return equals(SessionManager.getInstance().getGui());
	}
	
	public boolean isPrint() {
		return equals(SessionManager.getInstance().getPrint());
	}
	
	public boolean isScan() {
		return equals(SessionManager.getInstance().getScan());
	}	
	
	public boolean isPrintColorEnabled() {
		// Colour printing is open if the device reports colour (non-zero) or the colour filter is
		// off.
		return 0 != Device.getInstance().isColor() || !PropManager.getInstance().isColorFilterEnabled();
	}
	
	public boolean isPrintBigFormatEnabled() {
		return 0 != Device.getInstance().isBigFormat() || !PropManager.getInstance().isBigFormatFilterEnabled();
	}
}
