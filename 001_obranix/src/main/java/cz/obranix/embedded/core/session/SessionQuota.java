package cz.obranix.embedded.core.session;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.core.session.job.Job;
import cz.obranix.embedded.core.session.job.JobBase;
import cz.obranix.embedded.core.session.job.JobType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session data object extender that adds quota support.<br/>
 * Shared state is protected by Terminal.appLock.
 */
public abstract class SessionQuota extends SessionUser
{
	/**
	 * This object snapshots the printer state during the session
	 * creation and is used for getting the jobs current printer counter values.
	 */
	protected Counter startCount;

	/**
	 * This particular session's counter difference.
	 */
	protected Counter currentCount;

	/**
	 * This session's quota count, reflecting the current counter difference.
	 */
	protected QuotaCount currentQuotaCount;

	/**
	 * This session's prediction for the quota count, when all the temporary jobs
	 * will come clear off, so they will be counted at 100% value.
	 */
	protected QuotaCount predictedQuotaCount;

	/**
	 * Quota definition retrieved from the server.
	 */
	private Quota quota;

	/**
	 * Quota count matching the server's blocked print (quota) counter.
	 * The print part of the current count is subtracted from it in updateCounters().
	 */
	private QuotaCount predictedPrintQuotaCount;

	/**
	 * The quota rules are built before the counter snapshot, and the snapshot is taken last.
	 * updateCounters() refuses to run while startCount is still null.
	 */
	public SessionQuota(JSONObject src) throws JSONException
	{
		super(src);

		currentCount       = new Counter();
		currentQuotaCount  = new QuotaCount();
		predictedQuotaCount= new QuotaCount();

		this.quota         =  new Quota(src.optJSONArray("quotaRules"));

		readBlockedCounters(src);       // Sets this.predictedPrintQuotaCount.

		// Later counter readings are taken as differences from this snapshot, so pages counted
		// before the session began never reach the quota.
		this.startCount = Accounting.getInstance().getGlobalCount();
	} // SessionQuota(JSONObject)

	protected int updateFrom(JSONObject src, boolean jobs, boolean permissions, boolean credit, boolean roaming, boolean menu)
	{
		// Blocked counters are re-read only when the credit information was provided.
		int event= super.updateFrom(src, jobs, permissions, credit, roaming, menu);

		if (credit)
		{
			readBlockedCounters(src);
		}
		return event;
	} // updateFrom(JSONObject,jobs,permissions,credit,roaming,menu)

	public Quota getQuota()
	{
		return quota;
	} // getQuota()

	/**
	 * Returns counter values reflecting the current counter
	 * (difference) state of this session. The object is cloned.
	 * @return Session's current counter difference.
	 */
	public Counter getCurrentCount()
	{
		synchronized (Terminal.appLock)
		{
			return new Counter(this.currentCount);
		}
	} // getCurrentCount()

    /**
     * Returns counter values matching the current state of this session's quota.
     * The object is cloned.
     * @return Quota count matching the current state of this session's quota.
     */
    public QuotaCount getCurrentQuotaCount()
    {
        synchronized(Terminal.appLock)
        {
            return new QuotaCount(this.currentQuotaCount);
        }
    } // getCurrentQuotaCount()

	/**
	 * Return counter values matching the prediction of this session's quota state.
	 * The object is cloned.
	 * @return Session's predicted quota count.
	 */
	public QuotaCount getPredictedQuotaCount()
	{
		synchronized(Terminal.appLock)
		{
			return new QuotaCount(this.predictedQuotaCount);
		}
	} // getPredictedQuotaCount()


	/**
	 * Each call replaces predictedPrintQuotaCount with a new object, so a later server update
	 * discards the previous blocked values entirely.
	 */
	private void readBlockedCounters(JSONObject src)
	{
		JSONArray  jCnt = src.optJSONArray("blockedCounters");
		if (null != jCnt)
		{
			// The server reported the blocked counters - retrieve them and create the corresponding quota count.
			predictedPrintQuotaCount= new QuotaCount(new Counter().initPrintCount(jCnt,isCoverageCounting()));
		}
		else
		{
			// No blocked counters reported - use only the blocked credit.
			predictedPrintQuotaCount= new QuotaCount();
			// With neither source reported the blocked amount is zero, and the prediction then
			// equals the current count.
			predictedPrintQuotaCount.cost = src.optDouble("printBlockedCredit", 0);
		}
	} // readBlockedCounters()


	/**
	 * Updates quota state of the session's QuotaRules. These states are used later
	 * to check the access permissions.
	 *
	 * @return Quota event, if any occured.
	 * @throws MyqException
	 *             The session counters have not been activated.
	 */
	public int updateCounters() {
		// All of the following runs under Terminal.appLock, so the current count, the predicted
		// count and the rule states change together for readers holding the same lock.
		synchronized (Terminal.appLock) {
			if (null == this.startCount) {
				throw new MyqException("The session info counters have not been activated.");
			}

			Counter global = Accounting.getInstance().getGlobalCount();
			// Scan is refreshed only for scan sessions, and print and copy only for print
			// sessions. The other fields keep their previous values, which stay zero if they were
			// never set.
			if (isScan()) {
				this.currentCount.scan = global.scan - this.startCount.scan;
			}
			if (isPrint()) {
				this.currentCount.print.copyFrom(global.print);
				this.currentCount.print.sub(this.startCount.print);
				this.currentCount.copy.copyFrom(global.copy);
				this.currentCount.copy.sub(this.startCount.copy);
			}

			// Per field the prediction becomes max(blocked, printed) + copied + scanned. On cost,
			// blocked 10, print 4 and copy 3 give (10 - 4) + 7 = 13. With print 12 instead, max(10
			// - 12, 0) + 15 = 15, so printing beyond the blocked amount is never counted twice.
			this.currentQuotaCount = new QuotaCount(this.currentCount);
			this.predictedQuotaCount = new QuotaCount(this.predictedPrintQuotaCount);
			// The subtraction clamps each value at zero.
			this.predictedQuotaCount.sub(new QuotaCount(this.currentCount, true));

			this.predictedQuotaCount.add(this.currentQuotaCount);

			if (Logger.isDebug()) {
				StringBuffer sb = new StringBuffer(512);
				sb.append("User ").append(this.user.login).append(", session ID ").append(getSessionId());
				sb.append(" current qouta count ");
				this.currentQuotaCount.appendToLog(sb);
				sb.append(" <- current count ");
				this.currentCount.appendToLog(sb);
				sb.append(" -> predicted quota count ");
				this.predictedQuotaCount.appendToLog(sb);
				sb.append(" <- predicted print quota count ");
				this.predictedPrintQuotaCount.appendToLog(sb);
				sb.append(".");
				Logger.debug(sb.toString());
			}

			// Rule states are evaluated only after predictedQuotaCount has been rebuilt, because
			// QuotaRule.updateState() reads it.
			return this.quota.updateState();
		} // synchronized (Terminal.appLock)
	} // updateCounters()


	/**
	 * Tests whether the provided job is allowed to start at this moment.
	 * The test consults the session's quota.
	 *
	 * @param job
	 *        Instance to be tested.
	 *
	 * @return True, if the job is allowed to start.
	 */
	public boolean isAllowed(Job job)
	{
		// The inherited check runs first and short-circuits, so the quota rules are consulted only
		// when the inherited permissions already allow the job.
		return super.isAllowed(job) && this.quota.isAllowed(job);
	} // isAllowed(Job)


	public boolean isAllowed(Job job, boolean log)
	{
		return super.isAllowed(job, log) && this.quota.isAllowed(job, log);
	} // isAllowed(Job,boolean)


    /**
     * Each capability check below grants access only when both the inherited permission and the
     * quota allow it. The quota side tests a shared sample job from JobStartTest.
     */
    public boolean isHostPrintAllowed()
    {
        return super.isHostPrintAllowed() && this.quota.isHostPrintAllowed();
    } // isHostPrintAllowed()

    public boolean isHostPrintColorAllowed()
    {
        return super.isHostPrintColorAllowed() && this.quota.isHostPrintColorAllowed();
    } // isHostPrintColorAllowed()

    public boolean isBoxPrintAllowed()
    {
        return super.isBoxPrintAllowed() && this.quota.isBoxPrintAllowed();
    } // isBoxPrintAllowed()

    public boolean isBoxPrintColorAllowed()
    {
        return super.isBoxPrintColorAllowed() && this.quota.isBoxPrintColorAllowed();
    } // isBoxPrintColorAllowed()

    public boolean isCopyAllowed()
    {
        return super.isCopyAllowed() && this.quota.isCopyAllowed();
    } // isCopyAllowed()

    public boolean isCopyColorAllowed()
    {
        return super.isCopyColorAllowed() && this.quota.isCopyColorAllowed();
    } // isCopyColorAllowed()

    public boolean isCopySingleColorAllowed()
    {
        return super.isCopySingleColorAllowed() && this.quota.isCopySingleColorAllowed();
    } // isCopySingleColorAllowed()

    public boolean isScanAllowed()
    {
        return super.isScanAllowed() && this.quota.isScanAllowed();
    } // isScanAllowed()

    public boolean isFaxTxAllowed()
    {
        return super.isFaxTxAllowed() && this.quota.isFaxTxAllowed();
    } // isFaxTxAllowed()


	/**
	 * Accumulated page counts and cost, used as quota sources. Fields are guarded by the object's
	 * own monitor, and updateCounters() builds new instances rather than changing the ones readers
	 * may hold.
	 */
	public class QuotaCount
	{
		/** Number of color pages printed. */
		public int      color;
		/** Total number of pages printed. */
		public int      total;
		/** Number of pages scanned. */
		public int      scan;
		/** Total cost. */
		public double   cost;


		public QuotaCount()
		{
			super();
		} // QuotaCount()


		/**
		 * The copy is made under the source's monitor, so all four fields come from one consistent
		 * state.
		 */
		public QuotaCount(QuotaCount src)
		{
			super();
			synchronized (src)
			{
				this.color  = src.color;
				this.total  = src.total;
				this.scan   = src.scan;
				this.cost   = src.cost;
			}
		} // QuotaCount(QuotaCount)


		public QuotaCount(Counter src)
		{
			this(src, false);
		} // QuotaCount(Counter)


		/**
		 * With printOnly set, only the print part is taken: copy pages, scans and their cost are
		 * left out, and scan stays zero.
		 */
		public QuotaCount(Counter src, boolean printOnly)
		{
			super();
			synchronized (src)
			{
				this.color  = src.print.getColor();
				this.total  = src.print.getTotal();
				this.cost   = SessionQuota.this.price.get(src.print);
				if (printOnly)
				{
					return;
				}

				this.color += src.copy.getColor();
				this.total += src.copy.getTotal();
				this.cost += SessionQuota.this.price.get(src.copy);
				this.scan   = src.scan;
				this.cost  += SessionQuota.this.price.scan * src.scan;
			}
		} // QuotaCount(Counter, boolean)


		public synchronized void add(QuotaCount cnt)
		{
			this.color += cnt.color;
			this.total += cnt.total;
			this.scan  += cnt.scan;
			this.cost  += cnt.cost;

		} // add(QuotaCount)


		/**
		 * Each field is clamped at zero independently, so subtracting more than is held yields
		 * zero rather than a negative remainder. A sub followed by an add is therefore not a plain
		 * difference.
		 */
		public synchronized void sub(QuotaCount cnt)
		{
			this.color -= cnt.color;
			if (0 > this.color)
				this.color = 0;

			this.total -= cnt.total;
			if (0 > this.total)
				this.total = 0;

			this.scan  -= cnt.scan;
			if (0 > this.scan)
				this.scan = 0;

			this.cost  -= cnt.cost;
			if (0 > this.cost)
				this.cost = 0;
		} // sub(QuotaCount)


		public synchronized void reset()
		{
			this.color  = 0;
			this.total  = 0;
			this.scan   = 0;
			this.cost   = 0;
		} // reset()


		/**
		 * Ids outside TOTAL..COST, including QuotaSource.NONE, yield 0.
		 */
		public synchronized double get(int id)
		{
			switch (id)
			{
				case QuotaSource.TOTAL:
					return this.total;
				case QuotaSource.COLOR:
					return this.color;
				case QuotaSource.SCAN:
					return this.scan;
				case QuotaSource.COST:
					return this.cost;
			}
			return 0;
		} // get(int)


		public synchronized StringBuffer appendToLog(StringBuffer dst)
		{
			return dst.append("{PT ").append(this.total).append(" PC ").append(this.color)
					  .append(" S ").append(this.scan).append(" C ").append(Utils.dblToString(this.cost)).append("}");
		} // appendToLog(StringBuffer)
	} // QuotaCount


	/** QuotaRule state. */
	public abstract static class QuotaState
	{
		/** Free - lower limit not reached. */
		public static final int FREE      = 1;
		/** Warning state. */
		public static final int WARNING   = 2;
		/** The limit is reached. */
		public static final int SPENT     = 4;

		/**
		 * The states are distinct bits so that masks such as ALL can select rules in
		 * Quota.getRules(). toString() names single states only and returns UNKNOWN for a combined
		 * mask.
		 */
		public static final int ALL     = FREE | WARNING | SPENT;

		public static String toString(int src)
		{
			switch (src)
			{
				case FREE  :
					return "FREE";
				case WARNING  :
					return "WARNING";
				case SPENT  :
					return "SPENT";
			}
			return "UNKNOWN";
		} // toString(int)
	} // QuotaState


	/** QuotaRule information source. */
	public abstract static class QuotaSource
	{
		/** Not provided. */
		public static final int NONE   = 0;
		/** Total page count. */
		public static final int TOTAL  = 1;
		/** Color page count. */
		public static final int COLOR  = 2;
		/** Number of pages scanned. */
		public static final int SCAN   = 3;
		/** Total cost. */
		public static final int COST   = 4;

		public static String toString(int src)
		{
		    switch (src)
		    {
		        case NONE  :
		            return "NONE";
		        case TOTAL  :
		            return "TOTAL";
		        case COLOR  :
		            return "COLOR";
		        case SCAN  :
		            return "SCAN";
		        case COST  :
		            return "COST";
		    }
			return "UNKNOWN";
		} // toString(int)
	} // QuotaSource


	/** QuotaRule target subject. */
	public abstract static class QuotaTarget
	{
		/** Restricts no action. */
		public static final int NONE   = 0;
		/** Restricts printing actions. */
		public static final int PRINT  = 1;
		/** Restricts copying actions. */
		public static final int COPY   = 2;
		/** Restricts scanning actions. */
		public static final int SCAN   = 4;
		/** Restricts color printing. */
		public static final int COLOR  = 8;
		/** All targets. */
		public static final int MASK   = PRINT | COPY | SCAN | COLOR;

		/**
		 * Lists the set bits joined by dashes, so 9 gives "PRINT-COLOR". Bits outside MASK are
		 * ignored.
		 */
		public static String toString(int src)
		{
		    if (0 == (src & MASK))
		    {
		        return "NONE";
		    }

		    StringBuffer    result = new StringBuffer(32);

		    if (0 != (PRINT & src))
		    {
		        result.append("PRINT-");
		    }
		    if (0 != (COPY & src))
		    {
		        result.append("COPY-");
		    }
		    if (0 != (SCAN & src))
		    {
		        result.append("SCAN-");
		    }
		    if (0 != (COLOR & src))
		    {
		        result.append("COLOR-");
		    }
		    // At least one MASK bit is set here, so the buffer always ends with a dash to drop.
		    result.deleteCharAt(result.length() - 1);
		    return result.toString();
		} // toString(int)
	} // QuotaTarget


	/** QuotaRule precision, determining when the rule denies access. */
	protected abstract static class QuotaTrigger
	{
		/** Checked per page. */
		public static final int PAGE     = 1;
		/** Checked per job. */
		public static final int JOB      = 2;
		/** Checked per session. */
		public static final int SESSION  = 3;

		public static String toString(int src)
		{
		    switch (src)
		    {
		        case PAGE  :
		            return "PAGE";
		        case JOB  :
		            return "JOB";
		        case SESSION  :
		            return "SESSION";
		    }
			return "UNKNOWN";
		} // toString(int)
	} // QuotaTrigger


	/**
	 * Quota restriction unit, limiting the counter for the requested
	 * target to the configured counter limit.
	 */
	public class QuotaRule
	{
		/** Quota definition name. */
		public final  String name;
		/** Definition is valid from this moment. */
		public final  String validFrom;
		/** Definition is valid till this moment. */
		public final  String validTill;

		/**
		 * Specifies, which job action this rule applies to.
		 *
		 * @see QuotaTarget
		 */
		public final  int      target;

		/**
		 * Defines, which counter is the controlled one.
		 *
		 * @see QuotaSource
		 */
		public final  int      source;

		/**
		 * Specifies, when the controlled quota takes effect.
		 *
		 * @see QuotaTrigger
		 */
		public final  int      trigger;

		/**
		 * Level to be attained at the corresponding source counter
		 * in order to turn this rule into the warning state.
		 */
		public final  double   warning;

		/** Level at which the quota turns to spent. */
		public final  double   limit;

		/** Value that the counter had attained in the moment of this rule's receiving. */
		public final  double   start;

		/** True, if the limit was already reached when the rule was received. */
		public final  boolean  spentOnStart;


		// These are updated, so they must be protected by the rule's monitor.

		/** This rule's quota state.
		 * @see QuotaState
		 */
		protected int           state;
		/** Set to true, when the state changes, so the user can evoke the state change processing and then reset the value to false. */
		protected boolean       stateChanged;


		/**
		 * Missing keys fall back to defaults: trigger PAGE, start and limit zero, and warning at
		 * 90% of the limit. A missing counter gives source NONE, which isValid() rejects, so Quota
		 * drops such a rule.
		 */
		protected QuotaRule(JSONObject src)
		{
			super();

			this.state     = QuotaState.FREE; // Set the initial state.

			this.name      = src.optString("name");
			this.validFrom = src.optString("validFrom");
			this.validTill = src.optString("validTill");
			this.source    = src.optInt("counter");
			this.target    = src.optInt("denyAccess");
			this.trigger   = src.optInt("denyPrecision", QuotaTrigger.PAGE);
			this.start     = src.optDouble("counterValue", 0);
			// The boost extends the limit, and the warning level scales the boosted limit. A limit
			// of 100 with boost 20 and level 0.9 gives a limit of 120 and a warning of 108.
			this.limit     = src.optDouble("counterLimit", 0) + src.optDouble("totalBoost", 0);
			this.warning   = src.optDouble("warningLevel", 0.9) * this.limit;
			// Only rules already spent on arrival can deny with the SESSION trigger; see
			// mayProhibit().
			this.spentOnStart= (this.limit <= this.start);
		} // QuotaRule(JSONObject)


		/**
		 * Checks, whether the structure of this rule is valid - initialized by
		 * admitted values.
		 *
		 * @return True, if all the parameters have admitted values.
		 */
		public boolean isValid()
		{
		    // The target accepts any combination of the four target bits, including none. A rule
		    // with target zero is kept but guards no action.
		    return ((QuotaSource.NONE  < this.source)    && (this.source <= QuotaSource.COST))    &&
		           ((QuotaTarget.NONE  <= this.target)   && (this.target <= QuotaTarget.MASK))  &&
		           ((QuotaTrigger.PAGE <= this.trigger)   && (this.trigger <= QuotaTrigger.SESSION))  &&
		           (0.0 <= this.start)    &&
		           (0.0 <= this.warning) &&
		           (0.0 <= this.limit);
		} // isValid()


		public synchronized int getState()
		{
			return this.state;
		} // getState


		/**
		 * Recalculates the quota rule state from the predicted quota count.
		 * A state change sets the stateChanged flag and is logged.
		 *
		 * @return True, if the state has changed.
		 */
		protected synchronized boolean updateState()
		{
			int oldState   = this.state;
			// Uses the predicted count, so blocked print jobs already count towards the state
			// before they come out.
			double    spent= this.start + SessionQuota.this.predictedQuotaCount.get(this.source);
			if (spent < this.limit)
			{
				this.state = (spent < this.warning) ? QuotaState.FREE : QuotaState.WARNING;
			}
			else
			{
				if (QuotaState.SPENT != this.state)
				{
					this.state = QuotaState.SPENT;
				}
			}

			// In debug mode the flag is set and the line is logged on every call, even with no
			// change. The return value still reports only a real change.
			if (oldState != this.state || Logger.isDebug())
			{
				this.stateChanged = true;
				Logger.info(new StringBuffer()
					.append("Quota rule '").append(this.name)
					.append("' count ").append(Utils.dblToString(spent, 2)).append("/").append(Utils.dblToString(this.limit, 2))
					.append(" state ").append(QuotaState.toString(this.state))
					.append(" <- ").append(QuotaState.toString(oldState))
					.append(" target ").append(QuotaTarget.toString(this.target))
					.append(".").toString());
			}

			return (oldState != this.state);
		} // updateState()


		public boolean isPrintGuard()
		{
			return (0 != (QuotaTarget.PRINT & this.target));
		}

		public boolean isCopyGuard()
		{
			return (0 != (QuotaTarget.COPY & this.target));
		}

		public boolean isScanGuard()
		{
			return (0 != (QuotaTarget.SCAN & this.target));
		}

		public boolean isColorGuard()
		{
			return (0 != (QuotaTarget.COLOR & this.target));
		}

		/**
		 * This procedure tests whether this particular server side rule handles the selected Job.
		 * It only tests whether its action fits the target and trigger, making no conclusion whether
		 * the job is really prohibited. This conclusion is made later by isProhibited().
		 *
		 * @param job
		 * 	      The Job to be tested.
		 *
		 * @return True, if this quota rule is potentially applicable for this job. Further
		 * 		   conditions must be tested in the isProhibited(Job) that follows.
		 */
		protected synchronized boolean mayProhibit(Job job)
		{
			// Never prohibits SESSION rules not spent at start, reserved jobs, or running jobs
			// other than print or copy jobs under a PAGE rule; only PAGE rules can stop a running
			// job. Otherwise the target must match: scan guards also cover fax transmission, and
			// the color guard applies only to color print or copy jobs on a color device.
			if ((!this.spentOnStart && QuotaTrigger.SESSION == this.trigger) || job.isReserved() ||
					(job.isRunning() && (job.isScan() || job.isFaxTx() || QuotaTrigger.PAGE != this.trigger)))
			{
				return false;
			}
			else
			return (isPrintGuard() && job.isPrint() || isCopyGuard() && job.isCopy() || isScanGuard() && (job.isScan() || job.isFaxTx()) ||
					isColorGuard() && job.isPrintCopy() && job.isColor() && 0 != Device.getInstance().isColor());
		} // mayProhibit(Job)


		/**
		 * Tests, whether this particular rule prohibits the procedure.
		 * The procedure mayProhibit() is consulted first, in order to ensure
		 * that the rule is suitable for this job's operation.
		 *
		 * @param job
		 *        Job to be tested.
		 *
		 * @return True, if and only if this quota rule prohibits the job.
		 */
		protected synchronized boolean isProhibited(Job job)
		{
			if (!mayProhibit(job))
			{
				return false;
			}
			// Remote jobs are checked against the current count, local ones against the prediction.
			QuotaCount cnt       = (job.isRemote()) ? SessionQuota.this.currentQuotaCount : SessionQuota.this.predictedQuotaCount;
			// A job is prohibited once the count is within 0.001 of the limit, which absorbs
			// rounding in costs. A limit of 10 with a count of 9.9995 already denies.
			double     current   = this.start + cnt.get(this.source);
			return (this.limit < current + 0.001);
		} // isProhibited(Job)


		/**
		 * Calculates this QuotaRule's current available quota space,
		 * cut to zero when negative.
		 *
		 * @return Quantity of this rule's source available
		 *         for the QuotaTarget activities.
		 * @see getFree(boolean)
		 */
		public synchronized double getFree()
		{
			return getFree(true);
		} // getFree()


		/**
		 * Calculates this QuotaRule's current available quota space
		 * from the predicted quota count.
		 *
		 * @param cutBelowZero
		 *          Determines, whether negative values of the free quota are to be cut
		 *          to zero, or returned as they are.
		 *
		 * @return Quantity of this rule's source available
		 *         for the QuotaTarget activities.
		 */
		public synchronized double getFree(boolean cutBelowZero)
		{
			// Free space is limit - start - predicted, so a limit of 100, start 30 and 50
			// predicted pages leave 20. An unknown source subtracts nothing.
			double total = this.limit - this.start;
			switch (this.source)
			{
				case QuotaSource.TOTAL:
					total  -= SessionQuota.this.predictedQuotaCount.total;
					break;
				case QuotaSource.COLOR:
					total  -= SessionQuota.this.predictedQuotaCount.color;
					break;
				case QuotaSource.SCAN:
					total  -= SessionQuota.this.predictedQuotaCount.scan;
					break;
				case QuotaSource.COST:
					total  -= SessionQuota.this.predictedQuotaCount.cost;
			}
			return cutBelowZero ? Math.max(total, 0.) : total;
		} // getFree(boolean)


		public synchronized double getSpent()
		{
			return this.start + SessionQuota.this.predictedQuotaCount.get(this.source);
		} // getSpent()


		public synchronized int getSpentPercents()
		{
		    // A zero limit counts as fully spent, which avoids the division. Otherwise this is the
		    // used share rounded to the nearest percent: a limit of 120 with 30 free gives 75.
		    // Over the limit the result exceeds 100.
		    return (0. == this.limit) ? 100 : (int)((this.limit - getFree(false)) / this.limit * 100 + 0.5);
		} // getSpentPercents()


        public StringBuffer appendToLog(StringBuffer dst)
        {
            dst.append("rule '").append(this.name).append("' source ").append(QuotaSource.toString(this.source))
               .append(" target ").append(QuotaTarget.toString(this.target))
               .append(" trigger ").append(QuotaTrigger.toString(this.trigger))
               .append(" spent ").append(getSpentPercents()).append("%");
            return dst;
        } // appendToLog(StringBuffer)


		public StringBuffer appendToJS(StringBuffer dst, boolean guiSanitized)
		{
			// Keys are written unquoted, so the result is a JavaScript object literal rather than
			// strict JSON. The free value is clamped at zero.
			dst.append("{")
				.append("name:")      .append(JSONObject.quote((guiSanitized) ? GuiManager.getInstance().sanitize(this.name) : this.name))
				.append(",validFrom:").append(JSONObject.quote((guiSanitized) ? GuiManager.getInstance().sanitize(this.validFrom) : this.validFrom))
				.append(",validTill:").append(JSONObject.quote((guiSanitized) ? GuiManager.getInstance().sanitize(this.validTill) : this.validTill))
				.append(",source:")   .append(this.source)
				.append(",startCount:").append(this.start)
				.append(",warningCount:").append(this.warning)
				.append(",limitCount:").append(this.limit)
				.append(",target:")   .append(this.target)
				.append(",trigger:")  .append(this.trigger)
				.append(",free:")     .append(getFree())
				.append(",percents:") .append(getSpentPercents())
				.append("}");
			return dst;
		} // appendToJS(StringBuffer, boolean)
	} // QuotaRule


	/** This class incorporates the Job interface to be utilized in the job tests. */
    protected static class JobStartTest extends JobBase
    {
        private int  jobType;
        private boolean remote;


        protected JobStartTest(int jobType)
        {
            super(JobType.toString(jobType));
            this.jobType= jobType;
        } // JobStartTest(int)


        @Override
        public int getType()
        {
            return this.jobType;
        } // getType()


        @Override
        public int getState()
        {
            return 65540;
        } // getState()


        @Override
        public boolean isRemote()
        {
            return this.remote;
        } // isRemote()

        public void setRemote(boolean remote)
        {
            this.remote= remote;
        }

        /**
         * These samples are static and shared by all sessions. Their flags are fixed once in the
         * static block, so any later change would affect every session's checks.
         */
        public final static JobStartTest hostPrint     = new JobStartTest(10);
        public final static JobStartTest hostPrintColor= new JobStartTest(10);

        public final static JobStartTest boxPrint      = new JobStartTest(10);
        public final static JobStartTest boxPrintColor = new JobStartTest(10);
        public final static JobStartTest copy          = new JobStartTest(20);
        public final static JobStartTest copyColor     = new JobStartTest(20);
        public final static JobStartTest copySingleColor= new JobStartTest(20);
        public final static JobStartTest scan          = new JobStartTest(30);
        public final static JobStartTest faxTx         = new JobStartTest(40);

        static // JobStartTest.<static_ctor>
        {
            // Host print samples are remote, so rules test them against the current count. Box
            // print samples are local and are tested against the prediction, which includes
            // blocked jobs.
            hostPrint.setRemote(true);
            hostPrintColor.setRemote(true);

            boxPrintColor.setColor(true);
            hostPrintColor.setColor(true);
            copyColor.setColor(true);
            copySingleColor.setSingleColor(true);
        }
    } // JobStartTest


    public class Quota
    {

        /** Quota rule list. */
        private final QuotaRule[] rules;
        /** The highest of the rule states. */
        private int state;
        public volatile boolean stateChanged;

        /**
         * A null array yields a quota with no rules, which isEnabled() reports as disabled and
         * which allows every job. Rules failing isValid() are dropped silently, and an element
         * that is not an object throws JSONException.
         */
        public Quota(JSONArray src) throws JSONException
        {
            super();
            this.state = QuotaState.FREE;

            if (null == src)
            {
                src = new JSONArray();
            }
            int                     ind  = 0;
            ArrayList <QuotaRule>   lst  = new ArrayList <QuotaRule>(src.length());
            for (JSONObject itm ; ind < src.length(); ind++)
            {
                itm = src.getJSONObject(ind);
                QuotaRule   rule = new QuotaRule(itm);
                if (rule.isValid())
                {
                    lst.add(rule);
                }
            }
            this.rules = (QuotaRule []) lst.toArray(new QuotaRule [lst.size()]);
        } // Quota(JSONArray)


        /**
         * Checks, if the quota functionality is enabled.
         * @return True, if any valid quota rule was received.
         */
        public boolean isEnabled()
        {
            return 0 < this.rules.length;
        } // isEnabled()


        /**
         * Returns the state of this quota.
         *
         * @return Quota state constant.
         * @see QuotaState
         */
        public int getState()
        {
           synchronized (Terminal.appLock)
           {
               return this.state;
           }
        }


        /**
         * Returns only rules matching the selected state(s).
         *
         * @param states
         *          State mask of the requested rules.
         * @param changedOnly
         *          Determines whether only rules reporting a changed state set should be
         *          reported. The flag of the reported rules is cleared.
         *
         * @return Array of requested rules. May be provided as an empty array.
         */
        public QuotaRule [] getRules(int states, boolean changedOnly)
        {
            ArrayList <QuotaRule> result = new ArrayList <QuotaRule>();
            synchronized(Terminal.appLock)
            {
               for (int ind = 0; ind < this.rules.length; ind++)
               {
                   // With changedOnly the flag is consumed: a rule is reported once per state
                   // change, and a later call without a new change skips it.
                   if (0 != (this.rules[ind].getState() & states))
                   {
                       if (changedOnly)
                       {
                           if (this.rules[ind].stateChanged)
                           {
                               this.rules[ind].stateChanged= false;
                           }
                           else continue;
                       }
                       result.add(this.rules[ind]);
                   }
               }
            }
            return result.toArray(new QuotaRule[result.size()]);
        } // getRules(int, boolean)


        /**
         * Recalculates the state of this quota from the quota rules.
         * The event is returned when the state of any of the QuotaRules has changed.
         *
         * @return
         *        Event value.
         */
        protected int updateState()
        {
            synchronized(Terminal.appLock)
            {
                int             event = 0;
                // FREE < WARNING < SPENT numerically, so the maximum is the most severe rule
                // state. With no rules the quota stays FREE.
                this.state = QuotaState.FREE;
                for (int ind = 0; ind < this.rules.length; ind++)
                {
                    if (this.rules[ind].updateState())
                    {
                        this.stateChanged= true;
                        // The same event bit is set however many rules changed.
                        event |= 0x100;
                    }
                    this.state = Math.max(this.state, this.rules[ind].getState());
                }
                return event;
            }
        } // updateState()


        /**
         * Tests the safety indicator of all quota rules for the provided job.
         * If any of the rules shows unsafe result, the job disallows to execute.
         * So does this procedure, when returning false.
         * The denial of access is not logged.
         *
         * @param job
         *        Instance to be tested.
         *
         * @return True, if the job is allowed to start.
         */
        public boolean isAllowed(Job job)
        {
            return isAllowed(job, false);
        } // isAllowed(Job)


        /**
         * Tests the safety indicator of all quota rules for the provided job.
         * If any of the rules shows unsafe result, the job disallows to execute.
         * So does this procedure, when returning false.
         *
         * @param job
         *        Instance to be tested.
         *
         *
         * @param log
         *        Determines whether the fact that job is prohibited must be logged.
         *
         * @return True, if the job is allowed to start.
         */
        public boolean isAllowed(Job job, boolean log)
        {
            // Without rules the check skips the lock entirely.
            if (!isEnabled())
            {
                return true;
            }

            synchronized(Terminal.appLock)
            {
                for (int ind = 0; ind < this.rules.length; ind ++)
                {
                    // The first prohibiting rule decides. Later rules are not evaluated, and only
                    // that rule's name is logged.
                    if (this.rules[ind].isProhibited(job))
                    {
                        if (log)
                        Logger.info(new StringBuffer()
                            .append("Job ").append(job.getId().toString())
                            .append(" prohibited by quota rule '").append(this.rules[ind].name).append("'.").toString());
                        return false;
                    }
                }
            }
            return true;
        } // isAllowed(Job, boolean)


        public boolean isHostPrintAllowed()
        {
            return isAllowed(JobStartTest.hostPrint);
        }

        public boolean isHostPrintColorAllowed()
        {
            return isAllowed(JobStartTest.hostPrintColor);
        }

        public boolean isBoxPrintAllowed()
        {
            return isAllowed(JobStartTest.boxPrint);
        } // isBoxPrintAllowed()

        public boolean isBoxPrintColorAllowed()
        {
            return isAllowed(JobStartTest.boxPrintColor);
        } // isBoxPrintColorAllowed()

        public boolean isCopyAllowed()
        {
            return isAllowed(JobStartTest.copy);
        } // isCopyAllowed()

        public boolean isCopyColorAllowed()
        {
            return isAllowed(JobStartTest.copyColor);
        } // isCopyColorAllowed()

        public boolean isCopySingleColorAllowed()
        {
            return isAllowed(JobStartTest.copySingleColor);
        } // isCopySingleColorAllowed()

        public boolean isScanAllowed()
        {
            return isAllowed(JobStartTest.scan);
        } // isScanAllowed()

        public boolean isFaxTxAllowed()
        {
            return isAllowed(JobStartTest.faxTx);
        } // isFaxTxAllowed()


        public StringBuffer logStatus(StringBuffer dst)
        {
            if (!isEnabled())
                return dst.append("disabled");

            dst.append("Quota count ");
            SessionQuota.this.predictedQuotaCount.appendToLog(dst).append(", rule ");
            for (int ind = 0; ind < this.rules.length; ind++)
            {
                dst.append("'").append(this.rules[ind].name).append("' ")
                   .append(this.rules[ind].getSpentPercents()).append("% ");
            }
            // Drops the space left after the last percentage.
            return dst.deleteCharAt(dst.length() - 1);
        } // logStatus(StringBuffer)


        public StringBuffer appendToLog(StringBuffer dst)
        {
            if (!isEnabled())
            {
                return dst.append("disabled");
            }
            for (int ind = 0; ind < this.rules.length; ind++)
            {
                this.rules[ind].appendToLog(dst).append(", ");
            }
            // Removes the trailing ", ". StringBuffer.delete treats an end past the length as the
            // length.
            return dst.delete(dst.length() - 2, 1000000);
        } // appendToLog(StringBuffer)


        public StringBuffer appendToJS(StringBuffer dst, boolean guiSanitized)
        {
            // With no rules this writes "quota:[]".
            dst.append("quota:[");
            for (int ind = 0; ind < this.rules.length; ind++)
            {
                if (0 < ind)
                {
                    dst.append(",");
                }
                this.rules[ind].appendToJS(dst, guiSanitized);
            }
            return dst.append("]");
        } // appendToJS(StringBuffer, boolean)
    } // SessionQuota.Quota
} // SessionQuota
