/*
 * Keeps, per logged-in user, a pool of print jobs held on other hosts and exposes them through the
 * JobManager interface. When a print session is assigned and local follow-me is active, the
 * session listener creates a RemoteJobsPool thread that asks DeviceLink for the user's remote jobs
 * every 30 seconds. Job batches arrive through receiveJobs, replace that host's list and are
 * indexed by id. Listing, printing, deleting and statistics look up the user's pool by login under
 * Terminal.appLock; when there is no pool they return empty results or do nothing. start must run
 * before any pool can appear, and sessionEnded removes and interrupts the pool.
 */
package cz.obranix.embedded.core.spooler;

import cz.obranix.embedded.core.AppState;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.WorkItem;
import cz.obranix.embedded.core.devicelink.DeviceLink;
import cz.obranix.embedded.core.event.Event;
import cz.obranix.embedded.core.session.Price;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionJobs;
import cz.obranix.embedded.core.session.SessionManager;
import cz.obranix.embedded.core.session.job.JobManager;
import cz.obranix.embedded.core.session.job.PrintQueueManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteJobManager extends JobManagerBase implements Module, JobManager {

    /**
     * Maps a login to that user's RemoteJobsPool. Every read and write holds Terminal.appLock, and
     * an entry exists only from subsystemAssigned to sessionEnded for that login.
     */
    private final HashMap userJobPools = new HashMap();
    /**
     * The single module instance, which setInstance replaces.
     */
    private static RemoteJobManager instance;
    private SessionListener sessionListener;

    // interface Module:

    public static RemoteJobManager getInstance() {
        return instance;
    }

    /**
     * Unplugs any previous instance before storing and plugging the new one. impl must not be null
     * because plug is called on it.
     */
    public static void setInstance(RemoteJobManager impl) {
        if (null != instance) {
            instance.unplug();
        }
        instance = impl;
        instance.plug();
    }

    /**
     * The Module entry point. The argument must be a RemoteJobManager, or the cast throws
     * ClassCastException.
     */
    public void setInstance(Module inst) {
        setInstance((RemoteJobManager) inst);
    }

    public void plug() {
    }

    public void unplug() {
    }

    /**
     * Registers the listener that creates and ends per-user pools. Until this runs no pool exists,
     * and every lookup by login returns null.
     */
    public void start() {
        sessionListener = new SessionListener();
        SessionManager.getInstance().addSessionListener(sessionListener);
    }

    /**
     * The null check lets stop run without a prior start, or run twice. Clearing the field makes a
     * later start register a fresh listener.
     */
    public void stop() {
        if (null != sessionListener) {
            SessionManager.getInstance().removeSessionListener(sessionListener);
            sessionListener = null;
        }
    }

    public void suspend() {
    }

    public void resume() {
    }

    public void reconfigure(Properties last, Properties current) {
    }

    public void restart() {
    }

    /**
     * This is read on every call rather than cached, so switching local follow-me changes listings
     * and stats at once. Pools that are already running are not touched here.
     */
    private boolean isActive() {
        return PropManager.getInstance().isLocalFollowMeActive();
    }

    /**
     * Hands one host's job batch to the user's pool. A batch for a login without a pool is dropped
     * silently.
     */
    public void receiveJobs(String user, String host, JSONArray jsonArray) {
        RemoteJobsPool jobsPool = getRemotePool(user);
        if (null == jobsPool) {
            return;
        }
        jobsPool.receiveJobs(host, jsonArray);
    }

    // interface JobManager:

    public String getUidHead() {
        return "REM";
    }

    public void refreshJobs(String login, int view, boolean includePrinted) {
    }

    /**
     * View 2 selects printed jobs, view 0 selects ready jobs, and any other view gets a
     * PassNoneJobFilter. Matching jobs are appended to the caller's list, or to a new one when
     * list is null. The list comes back unchanged when follow-me is off or the user has no pool.
     */
    public List getJobs(String login, int view, boolean fromClient, boolean forceRefresh, List list, List filter) {
        if (null == list) {
            list = new ArrayList();
        }
        if (!isActive()) {
            Logger.debug("Local follow me not active, no jobs added to the list.");
            return list;
        }
        JobFilter jobFilter;
        if (view == 2) {
            jobFilter = new PrintedJobFilter(fromClient, forceRefresh);
        } else if (view == 0) {
            jobFilter = new ReadyJobFilter(fromClient, forceRefresh);
        } else {
            jobFilter = new PassNoneJobFilter();
        }
        RemoteJobsPool jobsPool = getRemotePool(login);
        if (null == jobsPool) {
            return list;
        }
        return jobsPool.getJobs(jobFilter, list);
    }

    /**
     * Resolves ids to jobs the pool still indexes, skipping unknown ones, and sends each job to
     * DeviceLink. Errors are logged, not thrown, and the first failure stops the remaining jobs.
     * The result is null in every case.
     */
    public WorkItem print(final String login, final int view, final List ids, final boolean delete) throws Exception {
        Logger.debug("Printing Remote Jobs " + ids + ".");
        RemoteJobsPool jobsPool = getRemotePool(login);
        if (null == jobsPool) {
            return null;
        }
        List list = jobsPool.getJobsByIds(ids, new ArrayList());

        try {
            for (int i = 0; i < list.size(); i++) {
                RemoteJob job = (RemoteJob) list.get(i);
                if (job != null) {
                    DeviceLink.getInstance().invokePrintJob(login, view, job, delete);
                } else {
                    Logger.debug("Job " + ids.get(i) + " could not be printed, it is not available anymore.");
                }

            }
        } catch (Exception ex) {
            Logger.error("Error printing remote jobs.", ex);
        }

        return null;
    }

    public WorkItem printAllReady(final String login, boolean fromClient, boolean forceRefresh) throws Exception {
        // not implemented
        return null;
    }

    public void setFavorite(String login, int view, List ids, boolean favorite) throws Exception {
        // not implemented
    }

    public void delete(String login, int view, List ids) throws Exception {
        Logger.debug("Deleting remote jobs " + ids + ".");
        RemoteJobsPool jobsPool = getRemotePool(login);
        if (null == jobsPool) {
            return;
        }
        jobsPool.delete(login, view, ids);
    }

    public void download(String login, int view, List ids) throws Exception {
        // nothing to do
    }

    public void cancelDownload(String login, int view, List ids) throws Exception {
        // nothing to do
    }

    /**
     * Sums the ready jobs (view 0) in the user's pool. Example: two jobs with 3 and 5 total pages
     * give jobsCount 2 and totalPages 8. With monocopy, colorPages stays untouched and price.get
     * is asked for the monocopy cost. price must not be null once any job is listed.
     */
    public SessionJobs.LocalJobsStats getReadyJobsStats(String user, Price price, boolean fromClient, boolean forceRefresh, boolean monocopy) {
        if (!isActive()) {
            Logger.debug("Local follow me not active, returning default stats.");
            return new SessionJobs.LocalJobsStats();
        }
        SessionJobs.LocalJobsStats stats = new SessionJobs.LocalJobsStats();
        List list = getJobs(user, 0, fromClient, forceRefresh, null, null);
        for (int i = 0; i < list.size(); i++) {
            RemoteJob job = (RemoteJob) list.get(i);
            stats.jobsCount++;
            if (!monocopy) {
                stats.colorPages += job.getColorPages();
            }
            stats.cost += price.get(job, monocopy);
            stats.totalPages += job.getTotalPages();
            // projectSet keeps its LocalJobsStats default only while every job's project differs
            // from -1; one job with project -1 makes it false for good.
            stats.projectSet = stats.projectSet && job.getProject() != -1;
        }
        return stats;
    }

    /**
     * Passes jobs that the base Filter accepts and that have a printed time.
     */
    private class PrintedJobFilter extends Filter {

        public PrintedJobFilter(boolean fromClient, boolean forceRefreshJobs) {
            super(fromClient, forceRefreshJobs);
        }

        public boolean check(SiteJob job) {
            return super.check(job) && job.isPrinted();
        }
    }

    /**
     * Passes jobs that the base Filter accepts, that are not printed, and whose id
     * PrintQueueManager does not report as printing.
     */
    private class ReadyJobFilter extends Filter {

        public ReadyJobFilter(boolean fromClient, boolean forceRefreshJobs) {
            super(fromClient, forceRefreshJobs);
        }

        public boolean check(SiteJob job) {

            return super.check(job) && !job.isPrinted() && !PrintQueueManager.getInstance().isPrinting(job.getId());
        }
    }

    /**
     * Returns null when the login has no pool: no session has been assigned yet, follow-me was off
     * or the session was direct print at assignment, or the session has already ended.
     */
    public RemoteJobsPool getRemotePool(String login) {
        RemoteJobsPool pool = null;
        // Lookups and the session listener's writes to the map hold Terminal.appLock.
        synchronized (Terminal.appLock) {
            pool = (RemoteJobsPool) userJobPools.get(login);
        }
        return pool;
    }

    /**
     * A bounded index of jobs by id, ordered by LongsComparator and capped at MAX_JOBS entries.
     * Each method holds this map's own monitor, which is separate from the pool's jobLock.
     */
    private static class RemoteJobsMap {

        public static final int MAX_JOBS = 1000;
        private final TreeMap map;

        public RemoteJobsMap() {
            map = new TreeMap(new LongsComparator());
        }

        /**
         * Returns true when the job is rejected, meaning the map is full and the job compares at
         * or after the current last entry. Otherwise the job is stored, and if the map was already
         * full the last entry is evicted so the size stays at MAX_JOBS. Example: with 1000
         * entries, a job comparing before the last one is inserted and the former last one is
         * dropped.
         */
        public synchronized boolean put(Object key, RemoteJob job) {
            int size = map.size();
            if (size >= MAX_JOBS && getLast().compareTo(job) <= 0) {
                return true;
            }
            map.put(key, job);
            if (size >= MAX_JOBS) {
                map.remove(map.lastKey());
            }
            return false;
        }

        /**
         * lastKey throws on an empty map, but put calls this only once the size has reached
         * MAX_JOBS.
         */
        synchronized RemoteJob getLast() {
            return (RemoteJob) map.get(map.lastKey());
        }

        public synchronized void clear() {
            map.clear();
        }

        public synchronized RemoteJob get(Object key) {
            return (RemoteJob) map.get(key);
        }
    }

    /**
     * A per-session polling thread plus its job store. jobsByHost, hostById and removedJobs are
     * changed under jobLock. jobsById also locks itself, which is why getJobsByIds reads it
     * without jobLock.
     */
    protected static class RemoteJobsPool extends Thread {

        /**
         * Holds ids deleted on this terminal. These ids are hidden from listings and skipped in
         * later batches, and nothing in this class removes them.
         */
        private final HashSet removedJobs = new HashSet();
        /**
         * Maps a host name to the list of RemoteJob from that host's latest batch.
         */
        private final HashMap jobsByHost = new HashMap();
        /**
         * Maps a job id to the host it came from, filled as jobs are accepted.
         */
        private final HashMap hostById = new HashMap();
        private final RemoteJobsMap jobsById = new RemoteJobsMap();
        private final Session session;
        private final Object jobLock = new Object();

        public RemoteJobsPool(Session session) {
            this.session = session;
        }

        /**
         * Polls DeviceLink for the session's remote jobs every 30 seconds until the thread is
         * interrupted, the session finishes or the application stops. An interrupt during sleep
         * ends the loop through InterruptedException without an error. Any other exception is
         * reported through Terminal.fail.
         */
        @Override
        public void run() {

            try {

                Logger.debug("Remote job pool thread for user '"
                        + session.getName() + "' has started.");
                while (!interrupted() && !session.isFinished() && AppState.isRunning()) {
                    DeviceLink.getInstance().invokeGetRemoteJobs(session);
                    Thread.sleep(30000);
                }
            } catch (InterruptedException ex) {
            } catch (Exception ex) {
                Terminal.getInstance().fail("Error in job pool." , ex);
            } finally {
                Logger.debug("Remote job pool thread for user '"
                        + session.getName() + "' terminating.");
            }
        }

        /**
         * Replaces the host's job list with the new batch under jobLock. jobsById and hostById are
         * not cleared first, so jobs from earlier batches stay findable by id after the host stops
         * listing them. A JSONException on one entry is logged and the loop moves on. The GUI
         * update and the event fire after the lock is released.
         */
        private void receiveJobs(String host, JSONArray jobs) {
            synchronized (jobLock) {
                jobsByHost.remove(host);
                ArrayList arr = new ArrayList();
                for (int i = 0; i < jobs.length(); i++) {
                    JSONObject json = jobs.optJSONObject(i);
                    try {
                        RemoteJob job = new RemoteJob(host, json);
                        // Copies the print queue's current state into the freshly parsed job.
                        if (PrintQueueManager.getInstance().isPrinting(job.getId())) {
                            job.setPrinting();
                        }

                        // A job that was deleted locally is skipped. The first job that the full
                        // map rejects ends the batch, and jobs after it are not listed for this host.
                        if (removedJobs.contains(job.getId())) {
                            continue;
                        }
                        if (jobsById.put(job.getId(), job)) {
                            break;
                        }
                        arr.add(job);
                        hostById.put(job.getId(), host);
                    } catch (JSONException ex) {
                        Logger.error("Error parsing jobs." , ex);
                    }
                }
                Logger.debug("Received " + arr.size()
                        + " jobs from host: " + host + ", jobIds: " + arr);

                // The list is stored even when empty, so a host that reports no jobs clears its
                // earlier list.
                jobsByHost.put(host, arr);
            }
            SessionManager.getInstance().markGuiSessionForUpdate(true, false, false, false, false, false, false);
            Event.getInstance().invoke(4);
        }

        /**
         * Appends jobs from all hosts that were not deleted locally and that pass the filter.
         * Hosts come in HashMap order, and each host's jobs in batch order.
         */
        private List getJobs(JobFilter filter, List list) {
            synchronized (jobLock) {
                Iterator iter = jobsByHost.keySet().iterator();
                while (iter.hasNext()) {
                    String host = (String) iter.next();
                    ArrayList hostJobs = (ArrayList) jobsByHost.get(host);
                    for (int i = 0; i < hostJobs.size(); i++) {
                        RemoteJob job = (RemoteJob) hostJobs.get(i);
                        if (!removedJobs.contains(job.getId()) && filter.check(job)) {
                            list.add(job);
                        }
                    }
                }
            }
            return list;
        }

        /**
         * Groups the known ids by host, drops them from the host lists and records them in
         * removedJobs, then sends one delete request per host. The GUI is marked for update even
         * when nothing was deleted.
         */
        private void delete(String login, int view, List jobIds) {
            synchronized (jobLock) {
                try {
                    // perform delete
                    HashMap jobsToDelete = new HashMap(); // host -> job IDs
                    // Ids unknown to jobsById are skipped. Any other exception is caught below
                    // and ends the loop. Delete requests are then sent to no host.
                    for (int i = 0; i < jobIds.size(); i++) {
                        RemoteJob job = jobsById.get(jobIds.get(i));
                        if (job == null) {
                            continue;
                        }
                        ArrayList arr = (ArrayList) jobsToDelete.get(job.getHost());
                        if (arr == null) {
                            arr = new ArrayList();
                            jobsToDelete.put(job.getHost(), arr);
                        }
                        arr.add(job.getId());
                        ArrayList arr2 = (ArrayList) jobsByHost.get(job.getHost());
                        arr2.remove(job.getId());
                        // Recording the id keeps it out of listings and later batches even if a
                        // host still reports it.
                        removedJobs.add(job.getId());
                    }
                    Iterator iter = jobsToDelete.keySet().iterator();
                    while (iter.hasNext()) {
                        String host = (String) iter.next();
                        ArrayList arr = (ArrayList) jobsToDelete.get(host);
                        DeviceLink.getInstance().invokeDeleteJob(login, view, arr, host);
                    }
                } catch (Exception ex) {
                    Logger.error("Error Printing Remote Jobs.", ex);
                }
            }
            SessionManager.getInstance().markGuiSessionForUpdate(true, false, false, false, false, false, false);
        }

        /**
         * Each id must be a Long, or the cast throws ClassCastException. Ids missing from jobsById
         * are skipped, so the result can be shorter than ids.
         */
        public List getJobsByIds(final List ids, ArrayList jobs) {
            if (null == jobs) {
                jobs = new ArrayList();
            }
            for (int i = 0; i < ids.size(); i++) {
                Long id = (Long) ids.get(i);
                RemoteJob job = jobsById.get(id);
                if (null != job) {
                    jobs.add(job);
                }
            }
            return jobs;
        }
    }

    /**
     * Starts a pool when a print session is assigned and stops it when the session ends.
     */
    private class SessionListener extends SessionManager.SessionListenerBase {

        /**
         * No pool is made for a missing print session, inactive follow-me or a direct-print
         * session. The pool is stored before start, so lookups find it from its first batch on. As
         * a daemon thread it does not keep the JVM alive.
         */
        public void subsystemAssigned(Session print, Session scan) {
            if (null == print || !isActive() || print.isDirectPrint()) {
                return;
            }
            RemoteJobsPool pool = new RemoteJobsPool(print);
            synchronized (Terminal.appLock) {
                userJobPools.put(print.getLogin(), pool);
            }
            pool.setDaemon(true);
            pool.setName("RemoteJobPool." + print.getLogin());
            pool.start();
        }

        /**
         * Removes the pool under Terminal.appLock and interrupts it, which ends the loop in run.
         * When no pool is found, only the log line is written.
         */
        public void sessionEnded(Session print, Session scan) {
            if (null == print) {
                return;
            }
            String login = print.getLogin();
            RemoteJobsPool pool;
            synchronized (Terminal.appLock) {
                pool = (RemoteJobsPool) userJobPools.remove(login);
            }
            Logger.debug("Session ended for login '" + login
                    + "' interrupting pool: " + pool + ".");
            if (null != pool) {
                pool.interrupt();
            }
        }
    }
}
