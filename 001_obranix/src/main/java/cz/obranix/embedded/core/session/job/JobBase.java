/*
 * Abstract base that keeps a fixed id plus colour, single-colour and format summaries, and derives
 * every state and type predicate from the subclass's getState and getType. Equality and hashing
 * use only the id, so any two Job objects with equal ids compare equal. Pages passed to
 * processPage raise the summaries, while the setters keep colour and single colour from both being
 * on. For storage, subclasses call toJson and parseJson; parseJson stores values unchecked and
 * normalize brings them back into range.
 */
package cz.obranix.embedded.core.session.job;

import cz.obranix.embedded.core.Utils;

import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JobBase implements Job {

	/**
	 * Never null: both constructors pass it through the null check, so equals and hashCode can
	 * call it without checks.
	 */
	protected final Object id;
	/**
	 * Starts at UNKNOWN (-1), so isColorParsed stays false until a setter, a page or parseJson
	 * gives a value.
	 */
	protected int color = UNKNOWN;
	protected int singleColor;
	protected int format = UNKNOWN;
	
	public JobBase() {
		// The default id is a timestamp-based uid from Utils, boxed as a Long.
		this(new Long(Utils.getUidTimestamp()));
	}

	public JobBase(Object id) {
		super();
		if(null == id)
			throw new InvalidParameterException("Object ID may not be null.");
		this.id = id;
	}

	public Object getId() {
		return id;
	}
	
	public boolean equals(Object obj) {
		if(null != obj && (obj instanceof Job)) {
			Job job = (Job)obj;
			return id.equals(job.getId());
		}
		return false;
	}
	
	public int hashCode() {
		return id.hashCode();
	}

	public boolean isColorParsed() {
		return UNKNOWN != color;
	}
	
	public int getColor() {
		return color;
	}
	
	public boolean isColor() {
		return 0 < color;
	}
	
	/**
	 * Turning colour on clears single colour. The call into setSingleColor(false) cannot recurse,
	 * because a false single colour never calls setColor.
	 */
	public void setColor(int color) {
		this.color = Utils.normalizeIntbool(color);
		if(isColor())
			setSingleColor(false);
	}

	public void setColor(boolean color) {
		setColor(color ? 1 : 0);
	}

	public int getSingleColor() {
		return singleColor;
	}

	public boolean isSingleColor() {
		return 0 < singleColor;
	}

	/**
	 * Mirror of setColor: turning single colour on clears colour.
	 */
	public void setSingleColor(int singleColor) {
		this.singleColor = Utils.normalizeIntbool(singleColor);
		if(isSingleColor())
			setColor(false);
	}
	
	public void setSingleColor(boolean singleColor) {
		setSingleColor(singleColor ? 1 : 0);
	}
	
	public int getFormat() {
		return format;
	}
	
	public void setFormat(int format) {
		this.format = format;
	}
	
	public boolean isBigFormat() {
		return PageFormat.isBig(format);
	}
	
	public String getFormatAsString() {
		return PageFormat.toString(format);
	}

	/**
	 * Colour only rises from pages and is never cleared here; single colour is taken only while
	 * the job is not colour. Format follows the page unless the job is already big and the page is
	 * not. Example: a job at A4 given an A3 page becomes A3, while a job at A3 given an A4 page
	 * stays A3, so a big format sticks once reached.
	 */
	public void processPage(Page page) {
		if(page.isColor())
			setColor(1);
		if(!isColor() && page.isSingleColor())
			setSingleColor(1);
		if(!isBigFormat() || page.isBigFormat())
			setFormat(page.getFormat());
	}

	public boolean isStarting() {
		return JobState.STARTING == getState();
	}

	public boolean isRunning() {
		return JobState.RUNNING == getState();
	}

	public boolean isPaused() {
		return JobState.PAUSED == getState();
	}

	public boolean isTerminating() {
		return JobState.TERMINATING == getState();
	}

	public boolean isTerminated() {
		return JobState.TERMINATED == getState();
	}

	public boolean isPrint() {
		return JobType.PRINT == getType();
	}

	public boolean isCopy() {
		return JobType.COPY == getType();
	}
	
	public boolean isPrintCopy() {
		int type = getType();
		return JobType.PRINT == type || JobType.COPY == type;
	}

	public boolean isScan() {
		return JobType.SCAN == getType();
	}

	public boolean isFaxTx() {
		return JobType.FAX_TX == getType();
	}

	public boolean isFaxRx() {
		return JobType.FAX_RX == getType();
	}

	public boolean isReport() {
		return JobType.REPORT == getType();
	}

	public boolean isReserved() {
		int jobType = getType();
		// Fax receptions and reports both count as reserved.
		return JobType.FAX_RX == jobType || JobType.REPORT  == jobType; 
	}
	
	public String toString() {
		return new StringBuffer().
				append("Job ").append(id).append(" type ").append(JobType.toString(getType())).
			toString();
	}

	protected void toJson(JSONObject dst) throws JSONException {
		dst.put("id", id);
		dst.put("color", color);
		dst.put("singleColor", singleColor);
		dst.put("format", format);
	}
	
	protected void parseJson(JSONObject src) throws JSONException {
		color = src.optInt("color", UNKNOWN);
		// A missing key gives UNKNOWN here, although the field otherwise starts at 0.
		singleColor = src.optInt("singleColor", UNKNOWN);
		format = src.optInt("format", UNKNOWN);
	}

	/**
	 * Accepts exactly -1, 0 and 1.
	 */
	protected boolean isValidIntbool(int val) {
		return UNKNOWN == val || 0 == val || 1 == val;
	}
	
	/**
	 * If both flags arrive set, colour wins and single colour is cleared. A format outside -1 to
	 * FORMATS_END-1 is reset; for example, 12 becomes UNKNOWN.
	 */
	protected void normalize() {
		color = Utils.normalizeIntbool(color);
		singleColor = Utils.normalizeIntbool(singleColor);
		if(isColor())
			setSingleColor(false);
		else if(isSingleColor())
			setColor(false);
		if(format < UNKNOWN || PageFormat.FORMATS_END <= format)
			format = UNKNOWN;
	}
}
