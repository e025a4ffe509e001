/*
 * Keeps an offline accounting log on local storage, sends it to the server, and holds
 * per-page-format click settings and a resettable sub-count. After start registers a session
 * listener, each ended offline session is saved as one JSON file in the active directory under
 * /accounting, and logCount tracks how many files are there. submitLog streams those files to the
 * server through AccountingLogWriter, and resetLog opens a fresh directory and then deletes the
 * older ones on a background task. logCount is shared between these paths; Terminal.appLock guards
 * directory selection and the click map, while accountingLock keeps submits and the deletion task
 * apart.
 */
package cz.obranix.embedded.core.session;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.device.HddStorage;
import cz.obranix.embedded.core.event.Event;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.net.DataStreamException;
import cz.obranix.embedded.core.net.DataStreamWriter;
import cz.obranix.embedded.core.net.serverlink.ServerApi;
import cz.obranix.embedded.core.session.job.Job;
import cz.obranix.embedded.core.session.job.PageFormat;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

/**
 * Subclasses provide the global counter, the active job and the default format; everything else
 * here builds on those three.
 */
public abstract class Accounting implements Module {

    /**
     * Once logCount reaches this value, isOfflineAccountingAvailable turns false, sessionEnded
     * stores nothing more and the status line reports a full log; the field is not final, so it
     * can be changed at runtime.
     */
    public static int LOG_RECORDS_MAX = 5000;
    private static final String ACCOUNTING_PATH = "/accounting";
    /**
     * CR LF bytes written after every record in the submitted stream; getDataLength adds their
     * length once per file.
     */
    private static final byte[] RECORDS_SEPARATOR = new byte[] { 13, 10 };
    /**
     * Held by both submitLog and the deletion task started by resetLog, so a submit and the
     * removal of old directories never run at the same time.
     */
    private static final Object accountingLock = new Object();
    /**
     * Number of records in the active directory: taken from a directory listing at start, raised
     * by one per stored record and set to zero by resetLog; volatile because
     * isOfflineAccountingAvailable reads it without a lock.
     */
    private volatile int logCount;
    private SessionListener sessionListener;
    /**
     * Counts failed submits; it drops back to zero only when it reaches 5 and the log is reset.
     */
    private int submitFailCount;
    private static Accounting instance;

    public static Accounting getInstance() {
        return instance;
    }

    /**
     * Any previous instance is unplugged before the swap, and plug is then called on impl, so impl
     * must not be null.
     */
    public static void setInstance(Accounting impl) {
        if (null != instance)
            instance.unplug();
        instance = impl;
        instance.plug();
    }

    @Override
    public void setInstance(Module inst) {
        // The cast throws ClassCastException when the module is not an Accounting.
        setInstance((Accounting) inst);
    }

    @Override
    public void plug() {
    }

    @Override
    public void unplug() {
    }

    @Override
    public void start() {
        // Steps run in this order: register the listener, apply the configured click map, then
        // count existing records, which also creates the log directories if they are missing.
        sessionListener = new SessionListener();
        SessionManager.getInstance().addSessionListener(sessionListener);
        setClicksMap(PropManager.getInstance().getDoubleClickMap());
        initLogCount();
    }

    @Override
    public void stop() {
        // Removes the listener only if start has run, and clears the field so a second stop does
        // nothing.
        if (null != sessionListener) {
            SessionManager.getInstance().removeSessionListener(sessionListener);
            sessionListener = null;
        }
    }

    @Override
    public void suspend() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void reconfigure(Properties last, Properties current) {
        // The map is applied again only when its value changed; a value of -1 is then ignored by
        // setClicksMap.
        if (last.doubleClickMap != current.doubleClickMap)
            setClicksMap(current.doubleClickMap);
    }

    @Override
    public void restart() {
    }

    /**
     * Sets logCount to the number of files in the active directory; on IOException logCount keeps
     * its old value and the terminal is told that initialization failed.
     */
    private void initLogCount() {
        try {
            String dir = getActiveAccountingDir();
            String[] list = HddStorage.getInstance().listDir(dir);
            logCount = list.length;
        } catch (IOException e) {
            Terminal.getInstance().fail("Offline accounting log initialization failed.", e);
        }
    }

    public boolean isOfflineAccountingAvailable() {
        return logCount < LOG_RECORDS_MAX;
    }

    /**
     * Saves one session as a JSON record containing counters (only if present), the direct-print
     * flag, printed job names, session id, start time, end time from the device clock and user
     * login. The file name comes from a UID timestamp. Any failure is logged rather than thrown,
     * and logCount rises only after the save succeeds.
     */
    private void storeAccountingRecord(Session session) {
        try {
            JSONObject record = new JSONObject();
            Counter counter = session.getCurrentCount();
            String loginName = session.getUser().getLogin();
            int sessionId = session.getSessionId();
            Date startTime = session.getStartTime();
            // Both times are formatted with millisecond precision using a formatter created for
            // this call only.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            if (counter != null)
                record.put("counters", counter.toJson());
            record.put("isDirectPrint", session.isDirectPrint());
            record.put("printedJobsNames", session.jobs.getPrintedLocalNamesJSON());
            record.put("sessionId", sessionId);
            record.put("startTime", dateFormat.format(startTime));
            record.put("endTime", dateFormat.format(Device.getInstance().getSystemTime()));
            record.put("user", loginName);
            String path = (new StringBuffer()).append(getActiveAccountingDir()).append("/")
                    .append(Utils.getUidTimestampAsAscii(true)).toString();
            Logger.finer((new StringBuffer())
                    .append("Offline accounting storing a new record for user '")
                    .append(session.getLogin()).append("' to file '")
                    .append(path).append("', ")
                    .append(record.toString()).append(".").toString());
            Utils.saveJson(record, path, true, false);
            logCount++;
            // The warning appears when this record fills the log; later records are then blocked
            // by the check in sessionEnded.
            if (LOG_RECORDS_MAX <= logCount)
                Logger.warning("Offline accounting log records limit reached, offline login blocked.");
            else
                Logger.finer((new StringBuffer())
                        .append("Offline accounting log record stored, log count ")
                        .append(logCount).append(" records.").toString());
        } catch (Exception e) {
            Logger.severe("Error while storing the offline accounting log record.", e);
        }
    }

    private class SessionListener extends SessionManager.SessionListenerBase {

        @Override
        public void sessionEnded(Session print, Session scan) {
            boolean result;
            result = PropManager.getInstance().isOfflineLoginActive() && 
                null == SessionManager.getInstance().getGui() && 
                null == SessionManager.getInstance().getScan() &&
                (GuiState.is(GuiState.LOGOUT_REQUESTED) || GuiState.is(GuiState.ACCOUNTING));
            if (result) {
                GuiState.set(GuiState.IDLE);
                Event.getInstance().invoke(1);
            }
            if (!isOfflineAccountingAvailable())
                return;
            boolean offline = PropManager.getInstance().isOfflineLoginActive();
            if (print != null && (offline || print.isOfflineSession()))
                storeAccountingRecord(print);
            if (scan != null && scan != print && (offline || scan.isOfflineSession()))
                storeAccountingRecord(scan);
        }
            
    }

    /**
     * Creates /accounting if it is missing. If the folder holds no subdirectories, it makes one
     * named by a UID timestamp. It returns the full path of the subdirectory with the greatest
     * name.
     */
    private String getActiveAccountingDir() throws IOException {
        synchronized (Terminal.appLock) {
            HddStorage hdd = HddStorage.getInstance();
            if (!hdd.exists(ACCOUNTING_PATH)) {
                Logger.finer("Offline accounting creating the log root directory.");
                hdd.mkDir(ACCOUNTING_PATH);
            }
            String dir = "";
            String[] list = hdd.listDir(ACCOUNTING_PATH);
            if (0 == list.length) {
                dir = Utils.getUidTimestampAsAscii(true);
                Logger.finer((new StringBuffer())
                        .append("Offline accounting creating a new log directory '")
                        .append(dir)
                        .append("'.").toString());
                hdd.mkDir((new StringBuffer()).append(ACCOUNTING_PATH).append("/").append(dir).toString());
            }
            // the newest (lexicographically greatest) directory is the active one
            for (int i = 0; i < list.length; i++)
                if (dir.compareTo(list[i]) < 0)
                    dir = list[i];
            return (new StringBuffer()).append(ACCOUNTING_PATH).append("/").append(dir).toString();
        }
    }

    /**
     * The new directory is created and logCount set to zero under appLock before anything is
     * deleted. If mkDir fails, the method returns with the count and the old directories
     * unchanged. After that, a background task removes every directory whose name is not dir; dir
     * is final because the task captures it.
     */
    public void resetLog() {
        Logger.info("Offline accounting starting log reset.");
        final String dir = Utils.getUidTimestampAsAscii(true);
        synchronized (Terminal.appLock) {
            Logger.finer((new StringBuffer())
                    .append("Offline accounting creating a new log directory '")
                    .append(dir).append("'.").toString());
            try {
                HddStorage.getInstance().mkDir((new StringBuffer()).append(ACCOUNTING_PATH).append("/").append(dir).toString());
            } catch (IOException e) {
                Logger.severe("Error during offline accounting log reset, aborting.", e);
                return;
            }
            logCount = 0;
        }
        new Utils.AsyncTask() {

            @Override
            protected void payload() throws Exception {
                synchronized (Accounting.accountingLock) {
                    String[] list = HddStorage.getInstance().listDir(ACCOUNTING_PATH);
                    for (int i = 0; i < list.length; i++)
                        if (!list[i].equals(dir)) {
                            Logger.finer((new StringBuffer())
                                    .append("Offline accounting deleting the old log directory '")
                                    .append(list[i]).append("'.").toString());
                            HddStorage.getInstance().delete(
                                    (new StringBuffer()).append(ACCOUNTING_PATH).append("/").append(list[i]).toString());
                        }
                }
            }          
        }.start();
    }

    /**
     * ServerApi pulls the data through an AccountingLogWriter while accountingLock is held. Any
     * exception is reported at level 50 and counted, and on the fifth counted failure the whole
     * log is reset. This method does not change logCount itself when a submit succeeds.
     */
    public void submitLog() {
        synchronized (accountingLock) {
            try {
                Logger.info((new StringBuffer())
                        .append("Offline accounting starting submit of ").append(logCount)
                        .append(" log records to server.").toString());
                ServerApi.getInstance().submitOfflineLog(new AccountingLogWriter());
            } catch (Exception e) {
                Logger.serverMsg("Offline accounting log reading failed.", 50, e);
                submitFailCount++;
                if (5 <= submitFailCount) {
                    Logger.serverMsg("Offline accounting log reading fail treshold reached, removing the offline accounting log to recover.", 
                            60);
                    submitFailCount = 0;
                    resetLog();
                }
            }
        }
    }

    /**
     * True while at least one record has been stored since start or the last reset.
     */
    public boolean isLogSubmitPending() {
        synchronized (Terminal.appLock) {
            return 0 < logCount;
        }
    }

    private class AccountingLogWriter 
            implements DataStreamWriter {

        /**
         * Writes the active directory's records in sorted file-name order, each one as UTF-8 JSON
         * followed by CR LF. A file that cannot be loaded is deleted and skipped, and counted in
         * failCnt for the summary message. A failure to list the directory or delete a file
         * becomes a DataStreamException. The returned length adds up only the character counts of
         * the records, not the separators.
         */
        @Override
        public int writeData(OutputStream os) throws IOException {
            HddStorage hdd = HddStorage.getInstance();
            String dir;
            String[] files;
            try {
                dir = getActiveAccountingDir();
                files = hdd.listDir(dir);
            } catch (IOException e) {
                Logger.error("Offline accounting log access failed, " +
                        "rethrowing a DataStreamException.", e);
                throw new DataStreamException(e);
            }
            Arrays.sort(files);
            int length = 0;
            int failCnt = 0;
            for (int i = 0; i < files.length; i++) {
                String file = (new StringBuffer()).append(dir).append("/").append(files[i]).toString();
                JSONObject jsonObject;
                try {
                    jsonObject = Utils.loadJson(file, true, false);
                } catch (Exception e) {
                    try {
                        Logger.error((new StringBuffer())
                            .append("Error accessing the offline accounting log record '")
                            .append(file).append("', deleting.").toString());
                        hdd.delete(file);
                        failCnt++;
                        continue;
                    } catch (Exception ex) {
                        Logger.error("Offline accounting log access failed, " +
                                "rethrowing a DataStreamException.", e);
                        throw new DataStreamException(ex);
                    }
                }
                String record = jsonObject.toString();
                os.write(record.getBytes("UTF-8"));
                os.write(RECORDS_SEPARATOR);
                length += record.length();
            }
            Logger.serverMsg((new StringBuffer())
                .append("Offline accounting sent ").append(files.length - failCnt)
                .append(" of ").append(files.length).append(" log records, ")
                .append(failCnt).append(" invalid or corrupted records deleted.").toString());
                    
            return length;
        }
            
        @Override
        public int getDataLength() {
            int result = 0;
            try {
                HddStorage hdd = HddStorage.getInstance();
                String dir = getActiveAccountingDir();
                String[] files = hdd.listDir(dir);
                Arrays.sort(files);
                for (int i = 0; i < files.length; i++) {
                    String file = (new StringBuffer()).append(dir).append("/").append(files[i]).toString();
                    long len = hdd.getFileLen(file) - 43L + RECORDS_SEPARATOR.length;
                    if (len <= 0L) {
                        Logger.error((new StringBuffer())
                                .append("Invalid record length in file ").append(files[i])
                                .append(", deleting.").toString());
                        hdd.delete(file);
                        continue;
                    }
                    result += len;
                }
            } catch (Exception e) {
                Logger.error("accounting offline log length computation failed, " +
                        "rethrowing a DataStreamException.", e);
                throw new DataStreamException(e);
            }
            return result;
        }

    }

    /**
     * Baseline snapshot: getSubCount returns the global count minus this baseline.
     */
    private Counter subCountStart = new Counter();

    /**
     * The global count is read and reduced by the baseline under appLock, so resetSubCount cannot
     * change the baseline halfway through.
     */
    public Counter getSubCount() {
        Counter result;
        synchronized (Terminal.appLock) {
            result = getGlobalCount();
            result.sub(subCountStart);
        }
        return result;
    }

    public void resetSubCount() {
        resetSubCount(true, true, true);
    }

    /**
     * Moves the baseline to the current global count, but only for the chosen categories; for
     * example, resetSubCount(false, true, false) resets only copy. Print and copy are copied into
     * the existing baseline objects, while scan is assigned directly.
     */
    public void resetSubCount(boolean prn, boolean cpy, boolean scn) {
        synchronized (Terminal.appLock) {
            Counter global = getGlobalCount();
            if (prn)
                subCountStart.print.copyFrom(global.print);
            if (cpy)
                subCountStart.copy.copyFrom(global.copy);
            if (scn)
                subCountStart.scan = global.scan;
        }
    }

    abstract public Counter getGlobalCount();

    /**
     * Clicks per page for each format index; 0 means unset, and getClicksPerPage then supplies a
     * fallback.
     */
    protected final int clicksMap[] = new int[12];

    /**
     * Bit i of the server value gives the clicks for server index i: 0b101 sets 2 clicks for
     * indices 0 and 2 and 1 click for the rest. All 32 bits are walked, and setClicksPerPage drops
     * invalid formats and rejects illegal counts.
     */
    public void setClicksMap(int doubleClickMap) {
        if (-1 == doubleClickMap)
            return;
        // each bit selects 1 (unset) or 2 (set) clicks for the format at that server index
        for (int i = 0; i < 32; i++) {
            int clicks = ((0 == (doubleClickMap & 1))) ? 1 : 2;
            setClicksPerPage(PageFormat.fromServerIndex(i), clicks);
            doubleClickMap = doubleClickMap >> 1;
        }
    }

    /**
     * Returns a copy of the map in which entries 0 and 6 are replaced by getClicksPerPage, so they
     * show the fallback of 2 when unset; other unset entries stay 0.
     */
    public int[] getClicksMap() {
        synchronized (Terminal.appLock) {
            int[] result = (int[]) clicksMap.clone();
            result[0] = getClicksPerPage(0);
            result[6] = getClicksPerPage(6);
            return result;
        }
    }

    /**
     * An invalid format gives 1, and a format with a stored value returns that value. An unset
     * format falls back to 2 for formats 0 and 6 and to 1 for all others.
     */
    public int getClicksPerPage(int format) {
        synchronized (Terminal.appLock) {
            if (!PageFormat.isValid(format))
                return 1;
            int result = clicksMap[format];
            if (0 != result)
                return result;
            result = ((0 == format) || 
                    (6 == format)) ? 2 : 1;
            if (Logger.isDebug())
                Logger.debug((new StringBuffer())
                        .append("Clicks per page mapping for '")
                        .append(PageFormat.toString(format))
                        .append("' is not set, using a fallback value '")
                        .append(result).append("'.").toString());
            return result;
        }
    }

    /**
     * The value 1 is accepted for every valid format, and 2 only where PageFormat.isBig holds;
     * anything else is reported at level 40 and ignored. Setting 1 click on format 0 or 6 is
     * stored but logs a warning.
     */
    public void setClicksPerPage(int format, int clicks) {
        if (!PageFormat.isValid(format))
            return;
        synchronized (Terminal.appLock) {
            if ((1 != clicks) && ((2 != clicks) || !PageFormat.isBig(format))) {
                Logger.serverMsg((new StringBuffer())
                        .append("Illegal clicks per page setting '")
                        .append(PageFormat.toString(format)).append(" -> ")
                        .append(clicks).append(" click', ignoring.").toString(), 40);
                return;
            }
            if ((1 == clicks) && ((0 == format) || (6 == format)))
                Logger.warning((new StringBuffer())
                        .append("Setting 1 click per page for '")
                        .append(PageFormat.toString(format)).append("'.").toString());
            clicksMap[format] = clicks;
        }
    }

    /**
     * A full log gives the combined full-log and no-offline-login text at level 3. Otherwise the
     * active job's type picks the text: 20 copy, 30 scan, 10 print, and 40 or 50 fax. The
     * sanitized name of the session matched by job type is added in parentheses, and level 1 is
     * set only when the text is not empty. With no active job, an empty message is returned.
     */
    public Language.Msg getStatusLine() {
        Language.Msg result = new Language.Msg();
        if (!isOfflineAccountingAvailable()) {
            result.text = (new StringBuffer())
                    .append(Language.SL_OFFLINE_LOG_FULL).append(" ")
                    .append(Language.SL_OFFLINE_LOGIN_NOT_AVAILABLE).toString();
            result.level = 3;
        } else {
            Job job = getActiveJob();
            if (null == job)
                return result;
            Session session = SessionManager.getInstance().getByJobType(job.getType());
            String userName = (null == session) ? "" :
                (new StringBuffer()).append(" (")
                    .append(GuiManager.getInstance().sanitize(session.getName()))
                    .append(")").toString();
            int type = job.getType();
            result.text = (20 == type) ? (new StringBuffer())
                    .append(Language.SL_PENDING_COPY).append(userName).toString() :
                (30 == type) ? (new StringBuffer())
                    .append(Language.SL_PENDING_SCAN).append(userName).toString() :
                (10 == type) ? (new StringBuffer())
                    .append(Language.SL_PENDING_PRINT).append(userName).toString() :
                (40 == type || 50 == type) ? (new StringBuffer())
                    .append(Language.SL_PENDING_FAX).append(userName).toString() :
                "";
            if (0 < result.text.length())
                result.level = 1;
        }
        return result;
    }

    /**
     * Supplies the job whose type drives getStatusLine; returning null leaves the status line
     * empty.
     */
    abstract public Job getActiveJob();   

    abstract public int getDefaultFormat();
}
