/*
 * Base for spooler jobs whose id is a Long creation timestamp. It adds owner login, printed time,
 * queue, encryption flag and stored size to PrintJobBase. The id doubles as the timestamp and is
 * shown as 16 hex digits in toString and log messages. JSON round trips go through toJson and
 * parseJson: parseJson checks the major version, reads the fields, and then normalize brings them
 * into range. Accessors synchronize on the job, a reference count tracks locks, and subclasses
 * supply the manager and whether the job is remote.
 */
package cz.obranix.embedded.core.spooler;

import cz.obranix.embedded.core.LogWriter;
import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.session.Price;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionManager;
import cz.obranix.embedded.core.session.job.JobManager;
import cz.obranix.embedded.core.session.job.PrintJobBase;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SiteJob extends PrintJobBase {

    public static String INFO_PATH = "/spooler/info";

    /**
     * Valid queues are 1 to 4, so QUEUE_UNKNOWN and QUEUE_END fall outside the range.
     * QUEUE_DELEGATE counts as both a follow and a hold queue in the predicates below.
     */
    public static final int QUEUE_UNKNOWN = 0;
    public static final int QUEUE_DIRECT = 1;
    public static final int QUEUE_FOLLOW = 2;
    public static final int QUEUE_HOLD = 3;
    public static final int QUEUE_DELEGATE = 4;
    public static final int QUEUE_END = 5;

    /**
     * The top byte is the major version, and parseJson rejects stored data whose top byte differs.
     * Example: 0x01000005 passes, 0x02000000 is rejected.
     */
    public static final int VER_MAYOR = 0x01000000;
    public static final int VER_MINOR = 0x00000000;

    protected int version = VER_MAYOR | VER_MINOR;
    protected String ownerLogin = "";
    protected long printedTime;
    protected int queue;
    protected boolean encrypted;

    protected long storedSize;

    protected boolean tagged;
    protected int lockCount;

    /**
     * The default constructor, generates the ID from a timestamp.
     */
    public SiteJob() {
        this(Utils.getUidTimestamp());
    }

    /**
     * Use the job ID string from external source.
     * @param uid hexadecimal job ID
     */
    public SiteJob(String uid) {
        // Parses hexadecimal, e.g. "1a" gives 26. Invalid text throws NumberFormatException, and
        // so does a value above Long.MAX_VALUE such as sixteen f digits.
        this(Long.parseLong(uid, 16));
    }

    public SiteJob(long timestamp) {
        super(new Long(timestamp));
        encrypted = false;
    }

    /**
     * Turns a hexadecimal file name into a job id, with the same parsing rules as the String
     * constructor.
     */
    public static Long fnToId(String fn) {
        return new Long(Long.parseLong(fn, 16));
    }

    /**
     * Throws ClassCastException if id is not a Long.
     */
    public long getTimestamp() {
        return ((Long) id).longValue();
    }

    abstract public JobManager getManager();

    /**
     * Left-pads the hex timestamp to 16 digits, e.g. 255 gives 00000000000000ff. A negative
     * timestamp already has 16 hex digits and gets no padding.
     */
    protected StringBuffer appendJobId(StringBuffer sb) {
        String tmp = Long.toHexString(getTimestamp());
        for (int i = 16 - tmp.length(); 0 < i; --i) {
            sb.append('0');
        }
        sb.append(tmp);
        return sb;
    }

    // -------------------------------------------------------------------------

    protected LogWriter log = new LogWriter() {
        // Prefixes each message with this job's toString and adds a trailing period.
        public String formatMsg(String msg) {
            return new StringBuffer()
                    .append(SiteJob.this.toString())
                    .append(" ").append(msg).append(".")
                    .toString();
        }
    };

    // -------------------------------------------------------------------------

    public boolean isValid() {
        return isValid(false);
    }

    /**
     * Checks id, name, owner, queue and stored size in that order and returns false at the first
     * failure. The flag only decides whether the reason is logged. A zero or negative timestamp
     * counts as an invalid id.
     */
    public boolean isValid(boolean log) {
        if (id instanceof Long && 0 < getTimestamp()) {
            if (Utils.isNullOrEmpty(name)) {
                if (log) {
                    this.log.error("invalid - empty job name");
                }
                return false;
            }
            if (Utils.isNullOrEmpty(ownerLogin)) {
                if (log) {
                    this.log.error("invalid - empty user name");
                }
                return false;
            }
            if (!isQueueValid()) {
                if (log) {
                    this.log.error(new StringBuffer()
                            .append("invalid queue ID ").append(queue).toString());
                }
                return false;
            }
            if (0 > storedSize) {
                if (log) {
                    this.log.error("invalid - stored data size negative");
                }
                return false;
            }
        } else {
            if (log) {
                this.log.error("invalid - invalid ID");
            }
            return false;
        }

        return true;
    }

    /**
     * Setting QUEUE_UNKNOWN makes isValid, and with it isPrintable, return false.
     */
    public synchronized void invalidate() {
        queue = QUEUE_UNKNOWN;
    }

    // -------------------------------------------------------------------------
    // JSON externalization

    public JSONObject toJson() {
        // A JSONException is swallowed, so the result may hold only the keys written before it.
        JSONObject res = new JSONObject();
        try {
            toJson(res);
        } catch (JSONException x) {
            // suppress
        }
        return res;
    }

    /**
     * Writes the base fields first, then this class's keys.
     */
    synchronized protected void toJson(JSONObject dst) throws JSONException {
        super.toJson(dst);

        dst.put("version", version);
        dst.put("user", ownerLogin);
        dst.put("printedTime", printedTime);
        dst.put("queue", queue);
        dst.put("encrypted", encrypted);
        dst.put("storedSize", storedSize);
    }

    /**
     * The version is read and checked before anything else, so a bad version throws MyqException
     * with the job unchanged. Only user is optional. The other keys throw JSONException when
     * absent, possibly after earlier fields were already assigned.
     */
    synchronized protected void parseJson(JSONObject src) throws JSONException {
        version = src.getInt("version");
        if (VER_MAYOR != (version & 0xFF000000)) {
            throw new MyqException("Bad stored data version.");
        }
        super.parseJson(src);

        ownerLogin = src.optString("user");
        printedTime = src.getLong("printedTime");
        queue = src.getInt("queue");
        encrypted = src.getBoolean("encrypted");
        storedSize = src.getLong("storedSize");

        normalize();
    }

    /**
     * Resets the version to the current one and turns a printed time earlier than creation into 0,
     * meaning not printed. It also sets an out-of-range queue to QUEUE_UNKNOWN and a negative size
     * to 0. Example: timestamp 1000 with printedTime 500 gives printedTime 0.
     */
    synchronized protected void normalize() {
        super.normalize();

        version = VER_MAYOR | VER_MINOR;
        ownerLogin = Utils.trim(ownerLogin);
        if (printedTime < getTimestamp()) {
            printedTime = 0;
        }
        if (!isQueueValid()) {
            queue = QUEUE_UNKNOWN;
        }
        if (0 > storedSize) {
            storedSize = 0;
        }
    }

    // -------------------------------------------------------------------------

    synchronized public int lock() {
        // Returns the incremented count. isLocked stays true while the count is above zero.
        return ++lockCount;
    }

    /**
     * At zero the count stays at zero and an error is logged instead of going negative.
     */
    synchronized public int unlock() {
        if (0 == lockCount) {
            log.error("request to unlock when the lock ref count is zero");
            return 0;
        }
        return --lockCount;
    }

    synchronized public boolean isLocked() {
        return 0 < lockCount;
    }

    public int getProject() {
        return 0;
    }

    synchronized public int getVersion() {
        return version;
    }

    synchronized protected void setVersion(int version) {
        this.version = version;
    }

    public int getState() {
        return 0;
    }

    synchronized public String getOwnerLogin() {
        return ownerLogin;
    }

    synchronized public void setOwnerLogin(String user) {
        this.ownerLogin = Utils.trim(user);
    }

    /**
     * Any nonzero printed time counts as printed, whether it was set by markPrinted or parsed.
     */
    synchronized public boolean isPrinted() {
        return 0 != printedTime;
    }

    synchronized public long getPrintedTime() {
        return printedTime;
    }

    synchronized protected void setPrintedTime(long time) {
        this.printedTime = time;
    }

    synchronized public void markPrinted() {
        setPrintedTime(System.currentTimeMillis());
    }

    synchronized public int getQueue() {
        return queue;
    }

    synchronized protected void setQueue(int queue) {
        this.queue = queue;
    }

    synchronized public String getQueueName() {
        return queueName(queue);
    }

    /**
     * True only for 1 to 4.
     */
    static public boolean isQueueValid(int queue) {
        return 0 < queue && queue < QUEUE_END;
    }

    synchronized public boolean isQueueValid() {
        return isQueueValid(queue);
    }

    synchronized public boolean isOnDirectQueue() {
        return QUEUE_DIRECT == queue;
    }

    synchronized public boolean isOnFollowQueue() {
        return QUEUE_FOLLOW == queue || QUEUE_DELEGATE == queue;
    }

    synchronized public boolean isOnHoldQueue() {
        return QUEUE_HOLD == queue || QUEUE_DELEGATE == queue;
    }

    synchronized public boolean isOnFollowOrHoldQueue() {
        return QUEUE_FOLLOW == queue || QUEUE_HOLD == queue
                || QUEUE_DELEGATE == queue;
    }

    synchronized public boolean isOnDelegateQueue() {
        return QUEUE_DELEGATE == queue;
    }

    synchronized public boolean isEncrypted() {
        return encrypted;
    }

    synchronized protected void setEncrypted(boolean enc) {
        this.encrypted = enc;
    }

    synchronized public boolean isStored() {
        return 0 < storedSize;
    }

    synchronized public long getStoredSize() {
        return storedSize;
    }

    synchronized protected void setStoredSize(long size) {
        storedSize = size;
    }

    /**
     * Reports the stored size, so a job with nothing stored has data size 0.
     */
    synchronized public long getDataSize() {
        return storedSize;
    }

    /**
     * Prices the job with the current print session's Price, or returns 0.0 when there is no print
     * session.
     */
    public double getCost(boolean monochrome) {
        Session session = SessionManager.getInstance().getPrint();
        if (null == session) {
            return 0.0;
        }
        Price price = session.getPrice();
        return price.get(this, monochrome);
    }

    protected boolean isTagged() {
        return tagged;
    }

    protected void setTagged(boolean tagged) {
        this.tagged = tagged;
    }

    public boolean isPrintable() {
        return isValid();
    }

    public boolean isDeletable() {
        return true;
    }

    public int getType() {
        return 10;
    }

    abstract public boolean isRemote();

    synchronized public String getDate() {
       return LocalJobManager.getInstance().getJobDate(this);
    }

    protected Long getTimeStamp() {
        return (Long) id;
    }

    /**
     * Any value outside 1 to 4 maps to Unknown.
     */
    static public String queueName(int queue) {
        String res;
        switch (queue) {
            case QUEUE_DIRECT:
                res = "Direct";
                break;
            case QUEUE_FOLLOW:
                res = "Follow";
                break;
            case QUEUE_HOLD:
                res = "Hold";
                break;
            case QUEUE_DELEGATE:
                res = "Delegate";
                break;
            default:
                res = "Unknown";
        }
        return res;
    }

    /**
     * The queue part is always appended because queueName never returns an empty name. Example:
     * timestamp 255, owner login u1 and queue 2 give Site Job ID 00000000000000ff owner login 'u1'
     * queue Follow.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(32);
        sb.append("Site Job ID ");
        appendJobId(sb);
        if (!Utils.isNullOrEmpty(this.ownerLogin)) {
            sb.append(" owner login '").append(this.ownerLogin).append("'");
        }
        if (!Utils.isNullOrEmpty(this.ownerName)) {
            sb.append(" owner name '").append(this.ownerName).append("'");
        }
        String queueName = getQueueName();
        if (!Utils.isNullOrEmpty(queueName)) {
            sb.append(" queue ").append(queueName);
        }
        return sb.toString();
    }

    /**
     * An exact, case-sensitive comparison with the stored login, which setOwnerLogin trims.
     */
    public boolean isOwnedBy(String owner) {
        return ownerLogin.equals(owner);
    }

}
