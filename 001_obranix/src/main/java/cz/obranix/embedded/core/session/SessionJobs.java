package cz.obranix.embedded.core.session;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.net.serverlink.ServerApi;
import cz.obranix.embedded.core.net.serverlink.ServerJobManager;
import cz.obranix.embedded.core.session.job.JobManager;
import cz.obranix.embedded.core.session.job.JobProperties;
import cz.obranix.embedded.core.session.job.JobView;
import cz.obranix.embedded.core.session.job.PrintJob;
import cz.obranix.embedded.core.session.job.PrintQueueManager;
import cz.obranix.embedded.core.spooler.LocalJobManager;
import cz.obranix.embedded.core.spooler.RemoteJobManager;
import cz.obranix.embedded.core.spooler.SiteJob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SessionJobs encapsulates the print jobs data and methods 
 * related to a user session.
 * 
 */
public class SessionJobs extends SessionMenu {
    
    /*
     * The maximum number of jobs held in the job lists.
     */
    public static int MAX_JOBS_LIST_LENGTH = 200;
    
    /**
     * The user's jobs data and methods.
     */
    public final Jobs jobs = new Jobs();
    
    /**
     * Server jobs statistics counters.
     */
    protected ServerJobsStats serverJobsStats;
    
    /**
     * Spooler jobs statistics counters.
     */
    protected LocalJobsStats spoolerJobsStats;
    
    /**
     * Remote client jobs statistics counters.
     */
    protected LocalJobsStats remoteJobsStats;
    
    /**
     * Creates the SessionJobs instance.
     * @param src
     * @throws org.json.JSONException
     */
    public SessionJobs(JSONObject src) 
    throws JSONException {
        super(src);
        // These run after super(src) because they read the inherited user, price and print
        // permissions. All three statistics objects must be set before any isPrintAll* or count
        // method is called, since those use them without null checks.
        serverJobsStats = new ServerJobsStats(src);
        updateLocalJobsStats();
        updateRemoteJobsStats();
    }
    
    /**
     * Update session variables from a JSON object.
     * @param src 
     * @param jobs
     * @param permissions
     * @param credit
     * @param roaming
     * @param menu 
     * @return GUI events bitmask
     */
    protected int updateFrom(JSONObject src, 
                             boolean jobs, 
                             boolean permissions, 
                             boolean credit, 
                             boolean roaming, 
                             boolean menu) {
        int event = super.updateFrom(src, jobs, permissions, credit, roaming, menu);
        // Sampled after super.updateFrom has run and before the three statistics objects are
        // replaced. Bit 4 is therefore set only when rebuilding the job statistics flips the Print
        // All resources state, not when it merely stays low.
        boolean printAllResLow = isPrintAllResourcesLow();
        if (jobs) {
            serverJobsStats = new ServerJobsStats(src);
            updateLocalJobsStats();
            updateRemoteJobsStats();
            event |= (printAllResLow == isPrintAllResourcesLow()) ? 
                      0 :
                      4;
                    
        }
        return event;
    }
    
    /**
     * Updates the job counters and flags the change
     * of the Print All resources state.
     * @return GUI events bitmask
     */
    public int updateCounters() {
        // Sampled before super.updateCounters so that any change the superclass makes to the
        // flag's inputs sets bit 4. If the state is unchanged, the event is returned as the
        // superclass built it.
        boolean printAllResLow = isPrintAllResourcesLow();
        int event = super.updateCounters();
        event |= (printAllResLow == isPrintAllResourcesLow()) ? 
                  0 :
                  4;
        return event;
    }
    
    /**
     * Are printouts to all local and server projects allowed?
     * @return 
     */
    public boolean isPrintAllProjectSet() {
        // All three sources must report projectSet for this to be true.
        synchronized (Terminal.appLock) {
            return 
                spoolerJobsStats.projectSet &&
                serverJobsStats.projectSet &&
                remoteJobsStats.projectSet;
        }
    }
    
    /**
     * Is all jobs printing being denied because of low resources
     * in any job source or because the credit does not allow it?
     * @return 
     */
    public boolean isPrintAllResourcesLow() {
        synchronized (Terminal.appLock) {
            // Any one source being low, or credit not allowing Print All, makes this true.
            return 
                spoolerJobsStats.resourcesLow ||
                serverJobsStats.resourcesLow ||
                remoteJobsStats.resourcesLow ||
                !getCredit().isPrintAllAllowed();
        }
    }
    
    /**
     * Gets the number of print jobs the user can print now
     * from all job sources.
     * <p>The server jobs are not counted while a server
     * Print All is pending.
     * @return number of jobs
     */
    public int getReadyJobsCount() {
        synchronized (Terminal.appLock) {
            // While a server Print All is pending, the server count contributes nothing. With 3
            // spooler, 5 server and 1 remote jobs the result is 9, or 4 while pending.
            return spoolerJobsStats.jobsCount + 
                   (PrintQueueManager.getInstance().isServerPrintAllPending() ? 
                    0 : 
                    serverJobsStats.jobsCount) + 
                   remoteJobsStats.jobsCount;
        }
    }
    
    /**
     * Are there more ready jobs to print?
     * See {@link #getReadyJobsCount()}.
     * @return 
     */
    public boolean isMoreReadyJobs() {
        synchronized (Terminal.appLock) {
            return spoolerJobsStats.jobsMore ||
                    serverJobsStats.jobsMore ||
                    remoteJobsStats.jobsMore;
        }
    }
    
    /**
     * Gets the estimated cost for all jobs scheduled for printing. 
     * Local, server and remote client jobs are mixed together.
     * @return all jobs price
     */
    public double getPrintAllCost() {
        synchronized (Terminal.appLock) {
            return spoolerJobsStats.cost + 
                   serverJobsStats.cost + 
                   remoteJobsStats.cost;
        }
    }
    
    /**
     * Updates the local jobs statistics.
     * @return 
     */
    protected int updateLocalJobsStats() {
        String login = user.login;
        boolean color = isPrintColorEnabled();
        boolean bigFormat = isPrintBigFormatEnabled();
        // True only when colour printing is permitted but Device.isColor() returns 0. The remote
        // statistics use the same rule.
        boolean colorAsMono = 
                color && 0 == Device.getInstance().isColor(); 
        spoolerJobsStats = LocalJobManager.getInstance().
                               getReadyJobsStats(login,
                                                 price,
                                                 color,
                                                 bigFormat,
                                                 colorAsMono);
        // The spooler's own stats never count as low on resources. Only a delegator's stats merged
        // below can turn this back on, because addStats ORs the flag.
        spoolerJobsStats.resourcesLow = false;
        List delegators = user.getDelegators();
        // Delegators may be null. Each delegator's ready jobs, pages and cost are added into the
        // user's spooler totals. Two delegators with 2 and 3 jobs on top of the user's 4 give
        // jobsCount 9.
        if (null != delegators) {
            for (int i=0; i<delegators.size(); i++) {
                User.Delegator delegator = (User.Delegator)delegators.get(i);
                LocalJobsStats stats =
                        LocalJobManager.getInstance().
                            getDelegateReadyJobsStats(delegator.login, 
                                                      price,
                                                      color,
                                                      bigFormat,
                                                      colorAsMono);
                spoolerJobsStats.addStats(stats);
            }
        }
        return 0;
    }
    
    /**
     * Updates the remote client jobs statistics.
     * @return 
     */
    protected int updateRemoteJobsStats() {
        String login = user.login;
        boolean color = isPrintColorEnabled();
        boolean bigFormat = isPrintBigFormatEnabled();
        boolean colorAsMono = 
                color && 0 == Device.getInstance().isColor(); 
        remoteJobsStats = RemoteJobManager.getInstance().
                               getReadyJobsStats(login,
                                                 price,
                                                 color,
                                                 bigFormat,
                                                 colorAsMono);
        remoteJobsStats.resourcesLow = false;
        return 0;
    }
    
    /**
     * Server jobs statistics counters.
     */
    public class ServerJobsStats {
        
        /**
         * Number of jobs that can be printed.
         */ 
        protected int jobsCount;
        
        /**
         * There is more ready jobs not included in the jobsCount?
         */
        protected boolean jobsMore;
        
        /**
         * Are prints allowed in all server projects?
         */
        protected boolean projectSet = true;
        
        /**
         * Are print jobs denied because of low credit?
         */
        protected boolean resourcesLow;
        
        /**
         * The estimated cost for all jobs that can be printed
         * in user's server jobs view.
         */ 
        protected double cost;
        
        /**
         * Gets the server jobs statistics counters.
         * @param src 
         */
        protected ServerJobsStats(JSONObject src) {
            // Each ServerJobsStats is a new object, so the defaults here are the field
            // initialisers. A missing key gives 0, false or 0.0, and projectSet defaults to true.
            // Math.max turns a negative count into 0.
            jobsCount = Math.max(0, src.optInt("readyJobsCount", 
                                               jobsCount));
            jobsMore = Utils.optBool(src, "readyJobsMore", 
                                     jobsMore);
            projectSet = Utils.optBool(src, "printAllProjectSelected", 
                                       projectSet);
            resourcesLow = Utils.optBool(src, "printAllCreditLow", 
                                         resourcesLow);
            cost = src.optDouble("printAllPrice", 
                                           cost);
        }
    }
    
    /**
     * Local jobs statistics counters.
     */
    public static class LocalJobsStats {
        
        /**
         * Number of jobs that can be printed.
         */ 
        public int jobsCount;
        
        /**
         * There is more ready jobs not included in the jobsCount?
         */
        public boolean jobsMore;
        
        /**
         * total pages in all jobs presented in jobsCount.
         */
        public int totalPages;

        /**
         * color pages in all jobs presented in jobsCount.
         */
        public int colorPages;

        /**
         * Are Print All prints allowed in all projects?
         */
        public boolean projectSet = true;
        
        /**
         * Are print jobs denied because of low resources?
         */
        protected boolean resourcesLow;
        
        /**
         * The estimated cost for all jobs that can be printed
         * in user's local jobs view.
         */ 
        public double cost;
        
        /**
         * Adds job statistics counters
         * to this counters.
         * @param stats to be added
         */
        public void addStats(LocalJobsStats stats) {
            // Counts, pages and cost are summed without overflow checks. jobsMore and resourcesLow
            // are OR-merged.
            this.jobsCount += stats.jobsCount;
            this.jobsMore = this.jobsMore || stats.jobsMore;
            this.totalPages += stats.totalPages;
            this.colorPages += stats.colorPages;
            // projectSet is merged with AND, so the merged value is true only if both sides are true.
            // isPrintAllProjectSet likewise requires every source to be true.
            this.projectSet = this.projectSet && stats.projectSet;
            this.resourcesLow = this.resourcesLow || stats.resourcesLow;
            this.cost += stats.cost;
        }
    }
    
    
    /**
     * Handles user's jobs and project list,
     * and provides methods. 
     */
    public class Jobs {

        /**
         * Maps uids to jobs, allows to check the uid in O(1) time  
         * and keeps the insertion order.
         */
        private final LinkedHashMap jobsMap = new LinkedHashMap();

        /**
         * User's projects that allow at least partial printing.
         */
        private ArrayList projects = new ArrayList();

        /**
         * Current view.
         */
        private volatile int viewId;
        
        /**
         * Clears data related to jobs and projects view.
         */
        public void clear() {
            // Also clears the server manager's cache, while still holding appLock.
            synchronized (Terminal.appLock) {
                jobsMap.clear();
                projects.clear();
                viewId = 0;
                ServerJobManager.getInstance().clear();
            }
        }

        /**
         * Selects the jobs view, refreshes the jobs
         * and rebuilds the jobs map.
         * 
         * @param viewId
         * @param reload jobs cache?
         * @throws Exception 
         */
        public void selectView(final int viewId, boolean reload) 
        throws Exception {
            // The view switch and the clear happen under appLock. The refresh runs without the
            // lock and the rebuild takes it again, so the map is empty until buildJobsMap finishes.
            synchronized (Terminal.appLock) {
                this.viewId = viewId;
                jobsMap.clear();
            }
            refreshJobs(reload);
            synchronized (Terminal.appLock) {
                buildJobsMap();
            }
        }

        /**
         * Tells all the managers to update locally cached jobs.
         * 
         * @param reload jobs cache?
         * @throws Exception 
         */
        private void refreshJobs(boolean reload) 
        throws Exception {
            // viewId is read once so that all three managers refresh the same view, even if
            // selectView changes it concurrently.
            int view = viewId;
            Logger.finer("Refreshing " + JobView.toString(view) + 
                           " job lists for user " + 
                           user.login + ".");
            LocalJobManager.getInstance().
                    refreshJobs(user.login, view, reload);
            RemoteJobManager.getInstance().
                    refreshJobs(user.login, view, reload);
            ServerJobManager.getInstance().
                    refreshJobs(user.login, view, reload);
        }

        /**
         * Sorts site print jobs list depending on the current jobs view.
         * @param jobs list to sort
         */
        private void sortSiteJobs(List jobs) {
            // View 2 sorts by printed time, newest first. It compares instead of subtracting, so
            // large long values cannot overflow the sign. Any other view passes a null comparator,
            // so Collections.sort uses the jobs' natural ordering and every SiteJob must be
            // Comparable. The sort is stable, so equal times keep manager order.
            Comparator comparator = (2 == viewId) ?
                     new Comparator() {
                         @Override
                         public int compare(Object o1, Object o2) {
                             SiteJob j1 = (SiteJob)o1;
                             SiteJob j2 = (SiteJob)o2;
                             long t1 = j1.getPrintedTime();
                             long t2 = j2.getPrintedTime();
                             return t2 < t1 ?
                                     -1 :
                                     (t1 < t2 ? 1 : 0);
                         }
                     } :
                     null;
            Collections.sort(jobs,
                             comparator);
        }
        
        /**
         * Logs information about result of {@link #buildJobsMap}.
         * @param currentlyPrinting currently printing jobs left out of the map
         */
        private void logJobsMapBuilt(ArrayList currentlyPrinting) {
            Logger.finer(
                JobView.toString(viewId) +
                            " jobs map" +
                            " for user " + 
                            user.login +
                            " built, " +
                            jobsMap.size() +
                            " jobs included the map, " +
                            currentlyPrinting.size() +
                            " currently printing jobs left out.");
            if (!Logger.isDebug()) {
                return;
            }
            StringBuffer sb = new StringBuffer();
            if (jobsMap.isEmpty()) {
                Logger.debug("Jobs in the map []."); 
            }
            else {
                sb.append("Jobs in the map [");
                Iterator iterator = jobsMap.values().iterator();
                while (iterator.hasNext()) {
                    PrintJob job = (PrintJob)iterator.next();
                    sb.append(job.getUid()).append(' ');
                }
                // Replaces the trailing space after the last uid with the closing bracket. The
                // isEmpty branch above guarantees at least one uid was appended.
                sb.setCharAt(sb.length() - 1, ']');
                sb.append('.');
                Logger.debug(sb.toString());
            }
            if (0 == currentlyPrinting.size()) {
                return;
            }
            sb.setLength(0);
            sb.append("Jobs left out [");
            for (int i=0, size=currentlyPrinting.size(); i<size; i++) {
                PrintJob job = (PrintJob)currentlyPrinting.get(i);
                sb.append(job.getUid()).append(' ');
            }
            sb.setCharAt(sb.length() - 1, ']');
            sb.append('.');
            Logger.debug(sb.toString());
        }
        
        /**
         * Builds jobsMap from the current lists of all managers involved,
         * leaving out the currently printing jobs.
         */
        public void buildJobsMap() {
            Logger.
                finer("Building " + JobView.toString(viewId) +
                             " jobs map" +
                             " for user " + 
                             user.login +
                             ".");
            ArrayList jobs = new ArrayList();
            // projects is cleared and refilled by each manager in turn. A caller of getJobs
            // receives the projects from this last build.
            projects.clear();
            LocalJobManager.getInstance().
                getJobs(user.login, 
                        viewId, 
                        true, 
                        true, 
                        jobs, 
                        projects);
            LocalJobManager.getInstance().
                getDelegateJobs(user.getDelegators(),
                                viewId, 
                                true, 
                                true, 
                                jobs, 
                                projects);
            RemoteJobManager.getInstance().
                getJobs(user.login, 
                        viewId, 
                        true, 
                        true, 
                        jobs, 
                        projects);
            
            /*
             * Sort site jobs now, then add the server jobs at the end.
             */
            sortSiteJobs(jobs);
            
            ServerJobManager.getInstance().
                getJobs(user.login, 
                        viewId, 
                        true, 
                        true, 
                        jobs, 
                        projects);
            // The map is rebuilt from scratch, so jobs dropped by a manager also disappear from
            // the map.
            jobsMap.clear();
            ArrayList printing = new ArrayList();
            Logger.debug("Filtering printing jobs.");
            // A job whose check returns true goes only to the printing list and never into the
            // map. put on a uid already present keeps that uid's first position in iteration order
            // but stores the later job. So a duplicate uid from a later manager replaces the
            // earlier job in place.
            for (int i=0, size=jobs.size(); i<size; i++) {
                 PrintJob job = (PrintJob)jobs.get(i);
                 if (printingJobFilterCondition.check(job, null)) {
                     printing.add(job);
                 }
                 else {
                     jobsMap.put(job.getUid(), job);
                 }
            }
            logJobsMapBuilt(printing);
        }
        
        /**
         * Condition used in {@link #buildJobsMap}.
         */
        private PrintingJobFilterCondition printingJobFilterCondition = 
                new PrintingJobFilterCondition();
        
        /**
         * Defines the condition for filtering out currently printing jobs
         * in the buildJobsMap().
         * Job is not included in the job map if printing.
         */
        private class PrintingJobFilterCondition {

            /**
             * The default implementation of the condition.
             * @param job to check
             * @param log optional log buffer
             * @return true if the job is to be left out as printing
             */
            boolean check(PrintJob job, 
                                     StringBuffer log) {
                boolean printing = 
                        PrintQueueManager.getInstance().
                        isPrinting(job.getId());
                if (log != null) {
                    log.append("job: ").
                            append(job.getId()).
                            append(":").
                            append(printing).
                            append(", ");
                }
                // In view 0 every job reported as printing is left out. In any other view only
                // site jobs are left out, so a printing server job stays listed. The log buffer is
                // filled before either test, so it records every checked job.
                if (0 == viewId &&
                    printing) {
                    return true;
                }
                if (job instanceof SiteJob &&
                    printing) {
                    return true;
                }
                return false;
            }
        }

        /**
         * Refreshes the jobs view and returns the jobs
         * of the current view together with the found projects.
         * 
         * @param jobs optional, jobs will be added and returned list
         * @param projects all found printable projects that allow at least partial printing
         * @return jobs
         */
        public List getJobs(
        List jobs, 
        List projects) 
        throws Exception {
            // The refresh runs outside appLock, and the rebuild and copy run inside it, so the
            // returned lists come from one consistent build. projects must not be null; jobs may
            // be, in which case a new list is returned.
            refreshJobs(false);
            synchronized (Terminal.appLock) {
                buildJobsMap();
                if (null == jobs) {
                    jobs = new ArrayList();
                }
                jobs.addAll(jobsMap.values());
                projects.addAll(this.projects);
            }
            return jobs;
        }

        /**
         * Logs information about Print All command.
         * @param siteJobs 
         */
        private void logPrintAllReady(ArrayList siteJobs) {
            Logger.finer("User " +
                             user.login +
                             " scheduling " +
                             siteJobs.size() +
                             " site jobs and all server jobs for printing.");
            if (!Logger.isDebug()) {
                return;
            }
            StringBuffer sb = new StringBuffer();
            sb.append("Site jobs scheduled for printing [");
            for (int i=0, size=siteJobs.size(); i<size; i++) {
                PrintJob job = (PrintJob)siteJobs.get(i);
                sb.append(job.getUid()).append(' ');
            }
            // Here no emptiness check precedes setCharAt. With no site jobs the replaced character
            // is the opening bracket, giving "printing ]."
            sb.setCharAt(sb.length() - 1, ']');
            sb.append('.');
            Logger.debug(sb.toString());
        }
        
        /**
         * Prints all ready jobs.
         * <br>The allowed ready jobs of the site managers
         * (spooler, remote) and all the server jobs
         * are included for printing.
         *  
         * @throws Exception
         */
        public void printAllReady() 
        throws Exception {
            Logger.debug("Starting a PrintAll command.");
            // Only the local and remote caches are refreshed, and always for view 0. Server jobs
            // are not refreshed here.
            LocalJobManager.getInstance().
                refreshJobs(user.login, 0, false);
            RemoteJobManager.getInstance().
                refreshJobs(user.login, 0, false);
            ArrayList siteJobs;
            siteJobs = new ArrayList();
            synchronized (Terminal.appLock) {
                // Forces view 0 so that the map and the printing filter use the same view the site
                // caches were just refreshed for. The selected view is not restored afterwards.
                viewId = 0;
                buildJobsMap();
                ServerJobManager srvMgr = ServerJobManager.getInstance();
                ArrayList list = new ArrayList(jobsMap.values());
                // Walks the map from its last entry to its first, so siteJobs holds the allowed
                // site jobs in reverse map order. With map order A, B, C the list becomes C, B, A.
                // Server jobs are skipped here because they are queued as a whole by
                // addServerPrintAllTask.
                ListIterator iterator = list.listIterator(list.size());
                while (iterator.hasPrevious()) {
                    PrintJob job = (PrintJob)iterator.previous();
                    if (!srvMgr.equals(job.getManager()) &&
                        isAllowed(job, true)) {
                            siteJobs.add(job);
                    }
                }
            }
            logPrintAllReady(siteJobs);
            
            Logger.debug("Blocking the print subsystem on the " +
                         "server by sending an empty performJobTasks command.");
            // Sent before either task is queued; the log line calls this blocking the print
            // subsystem on the server. Keep it ahead of addSiteJobsTask and addServerPrintAllTask.
            ServerApi.getInstance().
                performPrintJobTasks(new JSONObject());
            
            PrintQueueManager.getInstance().
                addSiteJobsTask(
                    siteJobs,
                    getLogin(),
                    getUserId(),
                    viewId,
                    false);
            PrintQueueManager.getInstance().
                addServerPrintAllTask(user.login, true, true);
            SessionManager.getInstance().
                markGuiSessionForUpdate(true, true, true, false, true, false, false);
        }

        /**
         * Logs information about Print selected (from incomplete selection)
         * command.
         * 
         * @param siteJobs
         * @param srvJobs 
         */
        private void logPrint(ArrayList siteJobs,
                              ArrayList srvJobs) {
            Logger.finer("User " +
                             user.login +
                             " scheduling " +
                             (siteJobs.size() + srvJobs.size()) +
                             " jobs for printing.");
            if (!Logger.isDebug()) {
                return;
            }
            StringBuffer sb = new StringBuffer();
            sb.append("Jobs scheduled for printing [");
            for (int i=0, size=siteJobs.size(); i<size; i++) {
                PrintJob job = (PrintJob)siteJobs.get(i);
                sb.append(job.getUid()).append(' ');
            }
            for (int i=0, size=srvJobs.size(); i<size; i++) {
                PrintJob job = (PrintJob)srvJobs.get(i);
                sb.append(job.getUid()).append(' ');
            }
            sb.setCharAt(sb.length() - 1, ']');
            sb.append('.');
            Logger.debug(sb.toString());
        }
        
        /**
         * Prints selected or all jobs if {@code uids} is {@code null}
         * or empty.
         *
         * @param uids selected print jobs or null for all jobs
         * @param changeProject 
         * @throws Exception 
         */
        public void print(List uids, 
                          boolean changeProject)
        throws Exception {
            print(uids, changeProject, null);
        }
        
        public void print(List uids,
                          boolean changeProject,
                          JobProperties properties) 
        throws Exception {
            Logger.debug("Starting a PrintSelected command.");
            ArrayList siteJobs;
            ArrayList srvJobs;
            siteJobs = new ArrayList();
            srvJobs = new ArrayList();
            synchronized (Terminal.appLock) {
                // A null or empty selection means every job currently in the map, in map order.
                if (uids == null || uids.isEmpty()) {
                    uids = new ArrayList(jobsMap.keySet());
                }
                ServerJobManager srvMgr = ServerJobManager.getInstance();
                for (int i = 0,
                    size = uids.size(); i < size; i++) {
                    PrintJob job =
                            (PrintJob)jobsMap.get(uids.get(i));
                    // Uids missing from the map are skipped without notice. A non-null properties
                    // argument bypasses isAllowed, so any listed job is queued when properties are
                    // given.
                    if (null != job &&
                        (isAllowed(job, true) ||
                         null != properties)) {
                        if (srvMgr.equals(job.getManager())) {
                            srvJobs.add(job);
                        }
                        else {
                            siteJobs.add(job);
                        }
                    }
                }
            }
            logPrint(siteJobs, srvJobs);
            
            // The empty performPrintJobTasks is sent only when local spooling is enabled and no
            // server job was selected. When server jobs are present, addServerJobsTask is queued
            // without it.
            if (PropManager.getInstance().isLocalSpoolingEnabled() &&
                srvJobs.isEmpty()) {
                Logger.debug("Blocking the print subsystem on the " +
                             "server by sending an empty performJobTasks command.");
                ServerApi.getInstance().
                    performPrintJobTasks(new JSONObject());
            }
            
            // Both tasks are queued even when their lists are empty, and the GUI update is
            // requested in every case.
            PrintQueueManager.getInstance().
                addSiteJobsTask(
                                    siteJobs,
                                    getLogin(),
                                    getUserId(),
                                    viewId,
                                    changeProject);
            PrintQueueManager.getInstance().
                addServerJobsTask(
                                    srvJobs,
                                    getLogin(),
                                    getUserId(),
                                    viewId,
                                    changeProject,
                                    properties);
            SessionManager.getInstance().
                markGuiSessionForUpdate(true, true, true, false, true, false, false);
        }

        /**
         * Gets a PrintJob by its identifier.
         * 
         * @param id of job 
         * @return found job or null
         */
        public PrintJob getJobById(String id) {
            // The map is keyed by uid (job.getUid()), so the argument must be a uid rather than
            // job.getId().
            return (PrintJob)jobsMap.get(id);
        }
        
        /**
         * Lists all jobs whatever their status.
         * 
         * @param srvIds
         * @param lclIds
         * @param remIds 
         */
        private void getAllIds(List srvIds,
                               List lclIds,
                               List remIds) {
            ServerJobManager srvMgr = ServerJobManager.getInstance();
            LocalJobManager lclMgr = LocalJobManager.getInstance();
            RemoteJobManager remMgr = RemoteJobManager.getInstance();
            for (Iterator it = jobsMap.values().iterator(); it.hasNext();) {
                PrintJob job = (PrintJob)it.next();
                JobManager mgr = job.getManager();
                if (mgr.equals(srvMgr)) {
                    srvIds.add(job.getId());
                }
                else if (mgr.equals(lclMgr)) {
                    lclIds.add(job.getId());
                }
                else if (mgr.equals(remMgr)) {
                    remIds.add(job.getId());
                }
            }
        }

        /**
         * Lists the ids of the selected jobs or of all jobs
         * if none is given, split by their managers.
         * 
         * @param uids 
         * @param srvIds
         * @param lclIds
         * @param remIds 
         */
        private void getIds(List uids,
                            List srvIds,
                            List lclIds,
                            List remIds) {
            // Only null selects all jobs. An empty list yields no ids here, which differs from
            // print, where empty also means all.
            if (null == uids) {
                getAllIds(srvIds, lclIds, remIds);
                return;
            }
            ServerJobManager srvMgr = ServerJobManager.getInstance();
            LocalJobManager lclMgr = LocalJobManager.getInstance();
            RemoteJobManager remMgr = RemoteJobManager.getInstance();
            for (int i = 0,
                 size = uids.size(); i < size; i++) {
                PrintJob job =
                        (PrintJob)jobsMap.get(uids.get(i));
                if (null == job) {
                    continue;
                }
                JobManager mgr = job.getManager();
                // Jobs whose manager is none of the three singletons are dropped. getManager()
                // must not return null, since equals is called on it.
                if (mgr.equals(srvMgr)) {
                    srvIds.add(job.getId());
                }
                else if (mgr.equals(lclMgr)) {
                    lclIds.add(job.getId());
                }
                else if (mgr.equals(remMgr)) {
                    remIds.add(job.getId());
                }
            }
        }

        /**
         * Gets local names of currently printed jobs.
         * <br>Always returns an empty array.
         * @return printed jobs local names
         */
        public JSONArray getPrintedLocalNamesJSON() {
            return new JSONArray();
        }
        
        /**
         * Makes favorite or releases
         * one or more selected jobs.
         * 
         * @param uids selection
         * @param favorite sign
         * @throws Exception 
         */
        public void setFavorite(List uids,
                                boolean favorite)
        throws Exception {
            ArrayList srv = new ArrayList();
            ArrayList spl = new ArrayList();
            ArrayList rem = new ArrayList();
            int viewId;
            // The ids and the view are copied under appLock. The manager calls that follow run
            // without holding it and use these copies even if the view changes meanwhile.
            synchronized (Terminal.appLock) {
                getIds(uids, srv, spl, rem);
                viewId = this.viewId;
            }
            ServerJobManager.getInstance().
                setFavorite(user.login, viewId, srv, favorite);
            LocalJobManager.getInstance().
                setFavorite(user.login, viewId, spl, favorite);
            RemoteJobManager.getInstance().
                setFavorite(user.login, viewId, rem, favorite);
        }

        /**
         * Deletes one or more selected jobs.
         * 
         * @param uids selection
         * @throws Exception 
         */
        public void delete(List uids)
        throws Exception {
            ArrayList srv = new ArrayList();
            ArrayList spl = new ArrayList();
            ArrayList rem = new ArrayList();
            int viewId;
            synchronized (Terminal.appLock) {
                getIds(uids, srv, spl, rem);
                viewId = this.viewId;
            }
            ServerJobManager.getInstance().
                delete(user.login, viewId, srv);
            LocalJobManager.getInstance().
                delete(user.login, viewId, spl);
            RemoteJobManager.getInstance().
                delete(user.login, viewId, rem);
        }
        
        /**
         * Sends download request
         * for one or more selected jobs.
         * 
         * @param uids selection
         * @throws Exception 
         */
        public void download(List uids)
        throws Exception {
            ArrayList srv = new ArrayList();
            ArrayList spl = new ArrayList();
            ArrayList rem = new ArrayList();
            int viewId;
            synchronized (Terminal.appLock) {
                getIds(uids, srv, spl, rem);
                viewId = this.viewId;
            }
            ServerJobManager.getInstance().
                download(user.login, viewId, srv);
            LocalJobManager.getInstance().
                download(user.login, viewId, spl);
        }

        /**
         * Sends download cancel request
         * for one or more selected jobs.
         * 
         * @param uids selection
         * @throws Exception 
         */
        public void cancelDownload(List uids)
        throws Exception {
            ArrayList srv = new ArrayList();
            ArrayList spl = new ArrayList();
            ArrayList rem = new ArrayList();
            int viewId;
            synchronized (Terminal.appLock) {
                getIds(uids, srv, spl, rem);
                viewId = this.viewId;
            }
            ServerJobManager.getInstance().
                cancelDownload(user.login, viewId, srv);
            LocalJobManager.getInstance().
                cancelDownload(user.login, viewId, spl);
        }
        
        private class JobLogger {
            StringBuffer buffer;
            String delimeter = "";
            
            public JobLogger(String start) {
                buffer = new StringBuffer(start);
                buffer.append("[");
            }
            
            void addJob(PrintJob job) {
                // The first job gets no separator. Each later job is preceded by a comma and a
                // space, and each entry is the manager's uid head followed by the job id.
                buffer.append(delimeter);
                delimeter = ", ";
                buffer.append(job.getManager().getUidHead()).
                       append(job.getId());
            }
            
            @Override
            public String toString() {
                // The closing bracket is appended to the buffer itself, so every call to toString
                // adds another one.
                buffer.append("]");
                return buffer.toString();
            }
            
        }
    }
    
}
