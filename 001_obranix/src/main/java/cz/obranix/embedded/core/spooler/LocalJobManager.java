package cz.obranix.embedded.core.spooler;

import cz.obranix.embedded.core.AppState;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.WorkItem;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.device.HddStorageSpool;
import cz.obranix.embedded.core.event.Event;
import cz.obranix.embedded.core.session.LoginManager;
import cz.obranix.embedded.core.session.Price;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionJobs;
import cz.obranix.embedded.core.session.SessionManager;
import cz.obranix.embedded.core.session.User;
import cz.obranix.embedded.core.session.job.JobManager;
import cz.obranix.embedded.core.session.job.PrintQueueManager;

import java.io.IOException;
import java.net.InetAddress;
import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Local jobs manager.
 */
public class LocalJobManager
    extends JobManagerBase
    implements Module, JobManager
{

    /** Maximum number of tracked jobs in the local storage. */
    public static int MAX_JOBS = 3000;

    /** Maximum number of jobs returned when listing local pages. */
    public static int MAX_JOBS_LIST_LENGTH = 200;

    /** Maximum job size threshold. */
    public static int MAX_JOB_SIZE = 2100000000;

    /**
     * Disk space which should be maintained free, in
     * {@link HddStorageSpool} units.
     */
    public static long JOB_STORAGE_RESERVED_SPACE = 100 * 1000 * 1000;

    /**
     * Disk space to start watching at, in {@link HddStorageSpool} units.
     */
    public static long JOB_STORAGE_CRITICAL_FREE_SPACE = 200 * 1000 * 1000;

    /** Times to repeat the failed jobs initialization. */
    public static int MAX_INIT_RETRIES = 3;

    /** True when the job manager initialization finished. */
    private volatile boolean initialized;

    /** Watcher thread instance. */
    private JobWatcher jobWatcher;

    /** Job initializer thread instance. */
    private JobInitializer jobInitializer;

    /** Stored jobs by their owner, locked by the job lock. */
    private final HashMap jobsByUser = new HashMap();

    /** Stored jobs by their id, locked by the job lock. */
    private final HashMap jobsById = new HashMap();

    /** Format for user readable date display for the browse page. */
    private DateFormat dateFormat;

    /** General lock for the locked jobs list collections. */
    public final Object jobLock = new Object();

    /** Local jobs manager singleton instance. */
    protected static LocalJobManager instance;

    /** Listener for a successful complete print. */
    private JobSentListener jobSentListener;

    /** Listener for a failed print. */
    private JobSendingFailedListener jobSendingFailedListener;

    /** Listener for the end of a print. */
    private JobSendingFinishedListener jobSendingFinishedListener;

    /**
     * Total amount of bytes taken by the jobs in the job storage.
     * This serves both to keep an used storage overview, and as a
     * limited pool of storage. It is updated whenever a job allocates
     * or frees storage space.
     */
    private long takenStorageSize;

    /** Lazily updated info about the job storage available free space. */
    private long freeStorageSize;

    /** Free storage info last reported to the log. */
    private long lastReportedFree;

    /** The last time the low storage server log record was stored. */
    private long lastServerLogTime;


    /**
     * Getter of the singleton instance.
     *
     * @return the singleton implementation.
     */
    public static LocalJobManager getInstance()
    {
        return instance;
    }

    /**
     * Setter of the singleton instance.
     *
     * @param impl the implementation to use
     */
    public static void setInstance(LocalJobManager impl)
    {
        // The old instance is unplugged before it is replaced. impl must not be null, because plug
        // is called on it.
        if (null != instance) instance.unplug();
        instance = impl;
        instance.plug();
    }

    /** {@inheritDoc} */
    public void setInstance(Module inst)
    {
        // A module that isn't a LocalJobManager fails here with a ClassCastException.
        setInstance((LocalJobManager) inst);
    }

    /**
     * The instance plug actions.
     */
    public void plug() { }

    /**
     * The instance removal actions.
     */
    public void unplug() { }

    /** {@inheritDoc} */
    public void start()
    {
        // Both threads start before the send listeners are registered. Each thread first waits for
        // Terminal.appLock.
        jobInitializer = new JobInitializer();
        jobInitializer.setName("JobInitializer");
        jobInitializer.setDaemon(true);
        jobInitializer.start();

        jobWatcher = new JobWatcher();
        jobWatcher.setName("JobWatcher");
        jobWatcher.setDaemon(true);
        jobWatcher.start();

        jobSentListener = new JobSentListener();
        JobSender.getInstance().addJobSentListener(jobSentListener);

        jobSendingFailedListener = new JobSendingFailedListener();
        JobSender.getInstance().
            addJobSendingFailedListener(jobSendingFailedListener);

        jobSendingFinishedListener = new JobSendingFinishedListener();
        JobSender.getInstance().
            addJobSendingFinishedListener(jobSendingFinishedListener);
    }

    /** {@inheritDoc} */
    public void stop()
    {
        if (null != jobInitializer)
        {
            jobInitializer.interrupt();
            jobInitializer = null;
        }

        if (null != jobWatcher)
        {
            jobWatcher.interrupt();
            jobWatcher = null;
        }

        if (null != jobSentListener)
        {
            JobSender.getInstance().removeJobSentListener(jobSentListener);
            jobSentListener = null;
        }

        if (null != jobSendingFailedListener)
        {
            JobSender.getInstance().
                removeJobSendingFailedListener(jobSendingFailedListener);
            jobSendingFailedListener = null;
        }

        if (null != jobSendingFinishedListener)
        {
            JobSender.getInstance().
                removeJobSendingFinishedListener(jobSendingFinishedListener);
            jobSendingFinishedListener = null;
        }

        // The lists are cleared and the flag is reset under jobLock. notifyAll wakes any
        // waitInitialized callers so they re-test the flag, which is now false.
        synchronized (jobLock)
        {
            removeAllJobs();
            initialized = false;
            jobLock.notifyAll();
        }
    }

    /** {@inheritDoc} */
    public void suspend() { }

    /** {@inheritDoc} */
    public void resume() { }

    /** {@inheritDoc} */
    public void reconfigure(Properties last, Properties current) { }

    /** {@inheritDoc} */
    public void restart() { }


    /**
     * Waits for the local job manager to complete initialization of job lists.
     *
     * @throws InterruptedException if interrupted prematurely
     */
    public void waitInitialized()
        throws InterruptedException
    {
        // This blocks until the initialized flag is true. The initializer thread and stop both
        // notify on jobLock.
        Utils.eventWait(new Utils.Condition()
        {
            public boolean test()
            {
                return initialized;
            }
        }, jobLock);
    }

    /**
     * Tells whether the manager is fully initialized and ready to use.
     *
     * @return true if the job manager is initialized
     */
    public boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Check wrapper for the method executions which should be skipped
     * in case the initialization is still running.
     *
     * @return true if the manager is initialized
     */
    private boolean checkInitialized()
    {
        if (!initialized)
        {
            if (Logger.isDebug())
                Logger.debug("Local spooling initialization not " +
                             "completed, aborting.");

            return false;
        }

        return true;
    }

    /**
     * Adds job to all the locked jobs lists.
     * Destination lists are selected by the job owner data.
     *
     * @param job   job to add
     * @param force always add a job (used to shortly activate a job to delete)
     * @return true on success
     */
    boolean addJob(LocalJob job, boolean force)
    {
        synchronized (jobLock)
        {
            // Adding the same object again is allowed; that is how deleteJobData and the send
            // listeners bring a job back. A different object with the same ID is treated as fatal:
            // the terminal is failed and an exception is thrown.
            if (jobsById.containsKey(job.getId()))
            {
                LocalJob old = (LocalJob) jobsById.get(job.getId());
                if (old != job)
                {


                    Terminal.getInstance().fail("Device spooler error; ");

                    throw new MyqException(job.toString() +
                                           " duplicate job ID detected in " +
                                           "the local job list.");
                }
            }

            // Forced adds skip the limit, so jobs being retried for deletion or returned from a
            // failed send are never refused. The check is strict: with exactly MAX_JOBS (3000)
            // jobs tracked, one more is still accepted. Refusal starts at 3001.
            if (!force && MAX_JOBS < jobsById.size())
            {
                Logger.error("Maximum number of locally spooled jobs " +
                             "reached, job ID " + job.getId() + " refused.");
                return false;
            }

            if (Logger.isDebug())
            {
                Logger.debug(job.toString() +
                             " is being added to the local job list.");
            }

            jobsById.put(job.getId(), job);

            //map by user
            ArrayList list = (ArrayList) jobsByUser.get(job.getOwnerLogin());
            if (null == list)
            {
                list = new ArrayList();
                jobsByUser.put(job.getOwnerLogin(), list);
            }

            // The contains test keeps a re-added job from appearing twice in its owner's list. The
            // put into jobsById above simply replaces the entry with the same object.
            if (!list.contains(job)) list.add(job);

            return true;
        }
    }

    /**
     * Utility method deletes internally tracked job immediately. Please note
     * that this doesn't mean that all the data are cleared out and released,
     * as the job data cleanup is delayed while the job is locked.
     * Routine uses {@link #removeJob(LocalJob)} to interrupt further
     * processing.
     *
     * @param job job to delete.
     */
    private void deleteJob(LocalJob job)
    {
        // The job is taken off the lists first so lookups stop finding it. deleteJobData may then
        // put it back if it is still locked.
        removeJob(job);
        deleteJobData(job);
    }

    /**
     * General internal job filtering method. The caller is responsible
     * for locking the list. If the job list reference is null, no operation
     * is performed, and the destination list is returned. If the job filter
     * reference is null, all the jobs from the source list match the
     * selector.
     *
     * @param list   job list search
     * @param filter job selection criteria
     * @param dst target list to store a found jobs, or null
     * @param remove true to remove found jobs from the source list
     * @return a list of jobs matching the search query.
     */
    private List filterJobs(List list,
                            JobFilter filter,
                            List dst,
                            boolean remove)
    {
        //check references
        if (null == dst) dst = new ArrayList();
        // A missing source list leaves dst as it is. With a null filter, every job is copied, and
        // removal empties the source list.
        if (null == list) return dst;

        //handle null selector
        if (null == filter)
        {
            dst.addAll(list);
            if (remove) list.clear();

            return dst;
        }

        int size = list.size();
        for (int i = 0; i < size; ++i)
        {
            LocalJob job = (LocalJob) list.get(i);
            if (filter.check(job))
            {
                dst.add(job);
                if (remove)
                {
                    // Stepping the index back and shrinking the bound lets the element that slid
                    // into slot i be tested on the next pass. Without it, the job right after a
                    // removed one would be skipped.
                    list.remove(i--);
                    size--;
                }
            }
        }

        return dst;
    }

    /**
     * General internal job filtering method. Method locks internally
     * managed job lists to perform a thread safe operation. If the manager
     * isn't initialized, no operation is performed,
     * and a new empty list is returned. If the job filter reference is null,
     * all the user jobs match the selector.
     *
     * @param user   job list search by user
     * @param filter job selection criteria
     * @param dst destination list to add jobs to, or null
     * @param remove true to remove found jobs from the source list
     * @return a list of jobs matching the search query.
     */
    private List filterJobs(String user,
                            JobFilter filter,
                            List dst,
                            boolean remove)
    {
        synchronized (jobLock)
        {
            if (!initialized) return new ArrayList();

            //find user jobs
            ArrayList list = (ArrayList) jobsByUser.get(user);

            List result = filterJobs(list, filter, dst, remove);
            //remove from the id mapped collection
            if (remove)
                for (int i = 0; i < result.size(); ++i)
                {
                    LocalJob job = (LocalJob) result.get(i);
                    // A job removed from its owner's list is also removed from jobsById, so the
                    // two maps keep the same job set.
                    jobsById.remove(job.getId());
                }

            return result;
        }
    }

    /**
     * General internal job filtering method. Method locks internally
     * managed job lists to perform a thread safe operation. If the job
     * filter reference is null, all user jobs match the selector.
     *
     * @param selector job selection criteria
     * @param dst destination list to add jobs to, or null
     * @param remove true to remove found jobs from the source list
     * @return a list of jobs matching the search query.
     */
    private List filterJobs(JobFilter selector,
                            List dst,
                            boolean remove)
    {
        synchronized (jobLock)
        {
            if (null == dst) dst = new ArrayList();
            if (!initialized) return dst;

            int startCnt = dst.size();

            if (Logger.isDebug()) Logger.debug("Local jobs list filtered " +
                                               "search started.");

            for (Iterator it = jobsByUser.keySet().iterator(); it.hasNext();)
            {
                String user = (String) it.next();
                // dst is passed along from user to user, so the matches accumulate in a single
                // list.
                dst = filterJobs(user, selector, dst, remove);

                if (remove)
                {
                    ArrayList list = (ArrayList) jobsByUser.get(user);
                    // Only the iterator may remove the user key here; the nested filterJobs call
                    // reads jobsByUser but never changes its keys. jobLock is re-entrant, so the
                    // nested synchronized calls don't block.
                    if (list.isEmpty()) it.remove();
                }
            }

            if (Logger.isDebug()) Logger.debug("Local jobs list filtered " +
                                               "search finished, found " +
                                               (dst.size() - startCnt) +
                                               " items.");

            return dst;
        }
    }

    /**
     * Returns all locally spooled jobs.
     *
     * @param dst    destination list to add jobs to, or null
     * @param remove true to remove jobs from the locked jobs list
     * @return list of jobs, may be an empty list.
     */
    private List getAllJobs(List dst, boolean remove)
    {
        return filterJobs(null, dst, remove);
    }

    /**
     * Returns pending direct jobs for the specified user
     *
     * @param user   job owner
     * @param dst    destination list to add jobs to, or null
     * @param remove true to remove jobs from the locked jobs list
     * @return list of matching jobs
     */
    List getDirectJobs(String user, List dst, boolean remove)
    {
        JobFilter filter = new JobFilter()
        {
            public boolean check(SiteJob job)
            {
                return job.isPrintable() && job.isOnDirectQueue();
            }
        };

        return filterJobs(user, filter, dst, remove);
    }

    /**
     * Locates job among stored jobs by id. When found and requested,
     * the job is removed from the jobs lists.
     *
     * @param id     job id
     * @param remove true to remove the job from the jobs list
     * @return job found, or null if the job id doesn't fit any job
     */
    private LocalJob getJob(long id, boolean remove)
    {
        synchronized (jobLock)
        {
            if (!initialized) return null;

            Long key = new Long(id);
            LocalJob result = (LocalJob) jobsById.get(key);

            if (null == result)
                if (Logger.isDebug())
                    Logger.debug("Job ID " + id + " not found in " +
                                 "the local jobs list.");

            // removeJob does nothing for a null result, so a missing ID with remove set is
            // harmless.
            if (remove) removeJob(result);

            return result;
        }
    }

    /**
     * Finds jobs for processing based on the specified owner and job ids.
     * If the user or the job ids are not provided (null), an empty list is
     * returned. All jobs matched during the search are temporarily flagged
     * with the tag bit.
     *
     * @param user   job owner
     * @param jobIds job IDs to search for
     * @param remove true to remove the found jobs
     * @return list of matching jobs
     */
    private List getJobs(String user, List jobIds, boolean remove)
    {
        synchronized (jobLock)
        {
            // A null user or null ID list gives an empty result. The IDs must be Long values
            // matching the job ID keys of jobsById; IDs that aren't found are skipped.
            if (!initialized || null == user || null == jobIds)
                return new ArrayList();

            //pick matched jobs with their original order
            //to handle modified page order
            List orderedJobs = new ArrayList();

            for (int i = 0, size = jobIds.size(); i < size; ++i)
            {
                LocalJob job = (LocalJob) jobsById.get(jobIds.get(i));
                if (null == job)
                {
                    if (Logger.isVerbose()) Logger.verbose("Unable to find " +
                                                           "job ID " +
                                                           jobIds.get(i) + ".");
                }
                else
                {
                    job.setTagged(true);
                    orderedJobs.add(job);
                }
            }

            // Every job in orderedJobs was just tagged, so the tagged filter passes them all, in
            // the order the IDs were given. The tags are cleared again before returning.
            List result = filterJobs(orderedJobs, new TaggedJobFilter(),
                                     null, remove);

            //turn off tag marks
            for (int i = 0, size = result.size(); i < size; ++i)
            {
                LocalJob job = (LocalJob) result.get(i);
                job.setTagged(false);
                if (remove) removeJob(job);
            }

            return result;
        }
    }

    /**
     * Utility method to change the job ownership. It is called when the
     * changed login is detected, which is when an authenticated user isn't
     * the same as the one used during spooling.
     *
     * @param srcUser old job owner
     * @param dstUser new job ownership
     */
    public void changeJobsOwner(String srcUser, String dstUser)
    {
        synchronized (jobLock)
        {
            if (Utils.isNullOrEmpty(srcUser) || Utils.isNullOrEmpty(dstUser))
                return;

            //detach the source user list
            List srcList = (List) jobsByUser.remove(srcUser);
            // An empty source list stays removed, and nothing is added for the destination.
            if (null == srcList || 0 == srcList.size()) return;

            Logger.info("Changing owner for " + srcList.size() +
                        " stored jobs from user '" + srcUser + "' to " +
                        "user '" + dstUser + "'.");

            //modify existing destination list
            List dstList = (List) jobsByUser.get(dstUser);
            if (null == dstList)
            {
                dstList = new ArrayList();
                jobsByUser.put(dstUser, dstList);
            }

            //change user for the source list jobs
            for (int i = 0, size = srcList.size(); i < size; ++i)
            {
                LocalJob job = (LocalJob) srcList.get(i);
                job.setOwnerLogin(dstUser);
            }

            dstList.addAll(srcList);
        }
    }

    /**
     * Removes job from its managed job lists. This method does not affect
     * the job data on the drive in any way, it just makes sure that the
     * job is excluded from the job lists during the next enumeration,
     * and not reported.
     *
     * @param job job to remove
     */
    private void removeJob(LocalJob job)
    {
        synchronized (jobLock)
        {
            // Before initialization, nothing is removed from the lists.
            if (!initialized || null == job) return;

            List list = filterJobs(job.getOwnerLogin(),
                                   new EqJobFilter(job.getId()), null, true);

            if (!list.isEmpty() && Logger.isDebug())
            {
                Logger.debug("Job ID " + job.getId() + " removed from the " +
                             "local jobs list.");
            }
        }
    }

    /**
     * Erases all jobs from the locked list of jobs, to quickly remove
     * the whole job set from the memory.
     */
    private void removeAllJobs()
    {
        synchronized (jobLock)
        {
            jobsByUser.clear();
            jobsById.clear();

            Logger.finer("Local job lists cleared.");
        }
    }

    /**
     * Deletes all locally spooled jobs data. Ensures that no jobs are
     * currently printing first to prevent data removal during the print.
     *
     * @throws IOException        on IO error
     * @throws InterruptedException if interrupted
     */
    public void deleteAlljobs()
        throws IOException, InterruptedException
    {
        synchronized (jobLock)
        {

            try
            {
                if (!checkInitialized()) return;

                Logger.info("Deleting all locally spooled jobs...");

                //pause the components temporarily so we can make
                //sure no jobs are sending currently
                DirectPrintManager.getInstance().setPaused(true);
                JobSender.getInstance().setPaused(true);

                //cancel sending
                JobSender.getInstance().cancelAll();

                // The condition never holds, so this waits for up to 5000 ms on jobLock. That
                // gives the cancelled sends time to wind down before their data is removed.
                Utils.eventWait(Utils.falseCondition, 5000, jobLock);

                // The jobs are copied into an array before the lists are cleared, because
                // deleteJobData may put a locked job back with addJob(job, true). Clearing first
                // means such a re-added job stays listed for a later retry and isn't wiped out by
                // removeAllJobs.
                LocalJob[] jobs = (LocalJob[])
                                  jobsById.values()
                                          .toArray(new LocalJob[jobsById.size()]);
                removeAllJobs();

                if (Logger.isFiner())
                    Logger.info("Deleting " + jobs.length +
                                " jobs from the local jobs list.");

                for (int i = 0; i < jobs.length; ++i)
                {
                    LocalJob job = jobs[i];
                    deleteJobData(job);
                }

                Logger.info("All locally spooled jobs deleted, spooler empty.");
            }
            finally
            {
                //resume
                JobSender.getInstance().setPaused(false);
                DirectPrintManager.getInstance().setPaused(false);
            }
        }
    }

    /**
     * Performs all actions needed to get rid of the unneeded job. The job
     * files are removed from the local storage, and the job object is
     * {@link LocalJob#invalidate() invalidated} to prevent further data
     * processing.
     * <p/>
     * To prevent a termination race condition, when the job status
     * (invalidated flag) is updated but some threads don't see the update
     * and use the outdated status, the job data removal shall be delayed
     * if the job is locked. This is marked by scheduling the same
     * job object to removal again, which will give other threads a chance
     * to see the deleted status and not use the job.
     *
     * @param job job for deletion
     */
    void deleteJobData(LocalJob job)
    {
        try
        {
            // Invalidation comes before the lock test, so a thread that still holds the job can
            // see the deleted status. A locked job is put back on the lists (forced, so the
            // MAX_JOBS limit can't refuse it), and the watcher's next pass calls this method on it
            // again. The files are wiped only once the job is no longer locked.
            job.invalidate();

            if (job.isLocked())
            {
                //still in use, retry during the next jobs check
                job.log.debug("locked, scheduling for removal during " +
                              "the next jobs check");
                addJob(job, true);

                return;
            }

            if (Logger.isDebug())
                Logger.debug(job.toString() +
                             " is being deleted from the local storage.");

            job.wipeFromStorage();
        }
        //schedule a retry
        catch (IOException e)
        {
            Logger.error(job.toString() +
                         " delete failed, scheduling for removal during " +
                         "the next jobs check.", e);
            addJob(job, true);
        }
    }

    /**
     * Applies a job action on a list of items. Handy when you need to do
     * something with the collected job list. The list of jobs
     * is presumed to be thread safe and not modified by the action.
     * No operation if the list or the action is null.
     *
     * @param jobs   list of jobs to proceed
     * @param action action to execute for each item from the list
     */
    private void applyJobAction(List jobs, JobAction action)
    {
        synchronized (jobLock)
        {
            if (!initialized || null == jobs || null == action) return;

            for (int i = 0, size = jobs.size(); i < size; ++i)
            {
                LocalJob job = (LocalJob) jobs.get(i);
                action.apply(job);
            }
        }
    }

    /**
     * Applies a job action on a list of items. No operation if the action
     * is null.
     *
     * @param user   job owner
     * @param action action to execute for each item from the list
     */
    private void applyJobAction(String user, JobAction action)
    {
        synchronized (jobLock)
        {
            if (!initialized) return;

            List jobs = (List) jobsByUser.get(user);

            applyJobAction(jobs, action);
        }
    }

    /**
     * Applies a job action for list of job IDs. No operation if
     * the action is null.
     *
     * @param user   job owner
     * @param ids    list of job IDs
     * @param action action to execute for each item from the list
     */
    private void applyJobAction(String user, List ids, JobAction action)
    {
        synchronized (jobLock)
        {
            if (!initialized) return;

            List jobs = getJobs(user, ids, false);
            applyJobAction(jobs, action);
        }
    }

    /**
     * Loads information about remaining space on the local job storage.
     *
     * @throws IOException on IO error
     */
    private void updateFreeStorageInfo()
        throws IOException
    {
        // The disk query runs outside jobLock; only the update of the cached field is locked.
        long free = HddStorageSpool.getInstance().getFreeSpace();
        // The reserve is taken off before any accounting. For example, 350,000,000 free gives
        // 250,000,000 usable. Anything at or below the 100,000,000 reserve gives 0, never a
        // negative value.
        free = Math.max(free - JOB_STORAGE_RESERVED_SPACE, 0);

        synchronized (jobLock)
        {
            //log the info but manage stable space not to
            //be constantly printing the same byte count
            //due to filesystem sync
            String prev = Utils.formatByteCount(freeStorageSize, true);
            String next = Utils.formatByteCount(free, true);

            // The stored value changes only when its formatted form changes, so small drifts below
            // the formatting precision are ignored. The freeStorageSize kept by alloc and free
            // stays in place until a visible change occurs.
            if (!prev.equals(next))
            {
                Logger.finer("Job manager updating free storage info from " +
                             prev + " to " + next + ".");

                freeStorageSize = free;
            }
        }
    }

    /**
     * Checks and reports storage action to the log.
     */
    private void logStorageAction()
    {
        long delta = Math.abs(freeStorageSize - lastReportedFree);
        // A log record needs a change of at least 2,000,000 since the last report at debug level,
        // and at least 20,000,000 otherwise. lastReportedFree moves only when a record is written,
        // so small steps add up until they cross the threshold.
        if (2 * 1000 * 1000 <= delta &&
            (Logger.isDebug() || 20 * 1000 * 1000 <= delta))
        {
            boolean shrinks = freeStorageSize < lastReportedFree;
            lastReportedFree = freeStorageSize;

            String stats = Utils.formatByteCount(takenStorageSize, true) +
                           " used " +
                           Utils.formatByteCount(freeStorageSize, true) +
                           " free.";

            // The server message goes out only while free space is shrinking below
            // JOB_STORAGE_CRITICAL_FREE_SPACE (200,000,000). It is throttled through
            // Logger.mayRepeat and lastServerLogTime; every other reportable change goes to the
            // local log.
            if (shrinks && (freeStorageSize < JOB_STORAGE_CRITICAL_FREE_SPACE))
            {
                if (Logger.mayRepeat(lastServerLogTime))
                {
                    lastServerLogTime = System.currentTimeMillis();

                    Logger.serverMsg("Local jobs storage space is getting " +
                                     "low. " +
                                     stats,
                                     40);
                }
            }
            else
            {
                Logger.info("Local jobs storage " + stats);
            }
        }
    }

    /**
     * Allocates storage space for local job data. Allocation fails if
     * there isn't enough free space present on the storage device.
     * <p/>
     * A negative amount releases the storage of its magnitude instead,
     * see {@link #free(long)}. Method returns the actually allocated
     * (or released) storage size.
     *
     * @param amount required storage size.
     * @return storage size allocated.
     * @throws IOException if no more space is available
     */
    long alloc(long amount)
        throws IOException
    {
        //use the magnitude decrease otherwise
        if (amount < 0) return free(-amount);

        synchronized (jobLock)
        {
            // freeStorageSize is already net of the reserve, so an allocation may use all of it
            // but never overdraw it. On failure both counters stay unchanged.
            if (freeStorageSize < amount)
                throw new IOException("Job storage space exhausted.");

            takenStorageSize += amount;
            freeStorageSize -= amount;
            logStorageAction();
        }

        return amount;
    }

    /**
     * Frees unused storage by the jobs stored on the device. This is
     * typically used to release storage when a job is deleted, or when
     * a job data were shortened during its processing, so the storage
     * usage shall be lowered. Method returns actually released storage
     * size, as the requested value is limited by the actually allocated
     * space.
     *
     * @param amount number of bytes to return.
     * @return bytes actually returned back
     * @throws InvalidParameterException if negative amount is deallocated
     */
    long free(long amount)
    {
        // alloc(Long.MIN_VALUE) reaches this point with an amount that is still negative, because
        // negating it overflows. That case is rejected here as well.
        if (amount < 0)
            throw new InvalidParameterException("Freed storage size can't " +
                                                "be negative.");

        synchronized (jobLock)
        {
            // The release is clamped to what is actually allocated. For example, with 500 taken,
            // free(800) releases and returns 500.
            amount = Math.min(amount, takenStorageSize);

            takenStorageSize -= amount;
            freeStorageSize += amount;

            if (Logger.isDebug())
                Logger.debug("Local jobs storage freed " +
                             Utils.formatByteCount(amount, true) + ".");

            logStorageAction();

            return amount;
        }
    }

    /**
     * Returns the total disk space allocated by the all stored jobs.
     * <p/>
     * The job size reported via this method is thread safe.
     *
     * @return job storage allocator size.
     */
    public long getTotalJobsSize()
    {
        synchronized (jobLock)
        {
            return takenStorageSize;
        }
    }

    /**
     * Notifies the GUI devices that the local follow jobs list was updated,
     * and should be listed again soon. This is done by modifying status of
     * the logged in session, and dispatching update event to devices.
     */
    private void signalFollowJobsUpdated()
    {
        //only the local Gui session is notified
        Session session = SessionManager.getInstance().getGui();

        // Only the GUI session is marked for update, and only when printing is enabled for it.
        if (null != session && session.isPrintEnabled())
        {
            SessionManager.getInstance().
                markGuiSessionForUpdate(false, true, false,
                                        false, false, false, false);

            //generate update event
            Event.getInstance().invoke(4);
        }
    }

    /**
     * Checks whether the specified user is allowed to print the
     * specified job.
     *
     * @param job job to check user privileges for
     * @param user job user to check privileges for
     * @return true if the job can be printed
     */
    private boolean isAllowed(LocalJob job, User user)
    {
        //check whether the user is allowed to print at all
        if (!user.canPrint())
        {
            Logger.error(job.toString() +
                         " prohibited by user policy 'print disabled', " +
                         "discarding.");

            return false;
        }

        //user has no policy privileges for colored printing
        //or the color job filter refuses the job
        boolean result = !job.isColor() ||
                         (user.canPrintColor() && job.isOnFollowQueue()) ||
                         (user.canPrintColor() &&
                          (!job.isOnFollowQueue() &&
                           Device.getInstance().isColor() != 0)) ||
                         (!job.isOnFollowQueue() &&
                          Device.getInstance().isColor() == 0 &&
                          !PropManager.getInstance().isColorFilterEnabled());

        // A color job passes when the user may print color and the job is on the follow queue. It
        // also passes when the user may print color and the device is color. A non-follow job on a
        // mono device passes when the color filter is disabled. Every non-color job passes.
        if (!result)
        {
            Logger.error(job.toString() +
                         " prohibited by user policy 'color print " +
                         "disabled' or by a job filter 'color job on BW " +
                         "device disabled', discarding.");
            return false;
        }

        //the big format job filter refuses the job
        result = !job.isBigFormat() ||
                 job.isOnFollowQueue() ||
                 Device.getInstance().isBigFormat() != 0 ||
                 !PropManager.getInstance().isBigFormatFilterEnabled();

        // Follow-queue jobs always pass the big format filter. Other big format jobs pass only on
        // a big format device, or when that filter is disabled.
        if (!result)
        {
            Logger.error(job.toString() +
                         " prohibited by a job filter 'big format job on " +
                         "small device disabled', " +
                         "discarding.");
            return false;
        }

        return result;
    }

    /**
     * Callback to complete job processing after the job was received.
     * <p/>
     * The job user is looked for and verified upon enabled privileges.
     * The job is then either stored in the follow or hold queue, or
     * passed to the direct print.
     *
     * @param job job to proceed
     * @throws IOException        on disk IO error
     * @throws InterruptedException if interrupted
     */
    void jobReceivedCallback(LocalJob job)
        throws IOException, InterruptedException
    {
        //discard the job if the manager isn't initialized
        if (!checkInitialized())
        {
            // Jobs received before initialization finishes are discarded together with their data.
            deleteJobData(job);
            return;
        }

        //validate the job user
        User user = LoginManager.getInstance().getUser(job.getOwnerLogin());
        if (null == user)
        {
            Logger.error(job.toString() + " user unknown, discarding.");
            deleteJobData(job);

            return;
        }

        job.setOwnerName(user.getName());

        if (!isAllowed(job, user))
        {
            deleteJobData(job);
            return;
        }

        //may need to update all the user jobs if the job login
        //differs from the found user login
        if (!user.getLogin().equals(job.getOwnerLogin()))
        {
            // The jobs already stored are moved to the resolved login before this job gets it. The
            // job itself isn't listed yet, so addJob below files it under the new login.
            changeJobsOwner(job.getOwnerLogin(), user.getLogin());
            job.setOwnerLogin(user.getLogin());
        }

        // addJob may refuse the job at the MAX_JOBS limit; its data is then removed right away.
        if (!addJob(job, false))
        {
            deleteJobData(job);
            return;
        }

        // The job is saved only once it has been accepted into the lists.
        job.save();
        job.log.finer("added to the local jobs list");

        if (job.isOnFollowOrHoldQueue())
        {
            //only if the job owner is logged in the Gui session
            Session session = SessionManager.getInstance().getGui();
            // The GUI is signalled only when the job owner is the one logged into the GUI session.
            if (null != session &&
                session.getLogin().equals(job.getOwnerLogin()))
            {
                signalFollowJobsUpdated();
            }
        }
        else if (job.isOnDirectQueue())
        {
            DirectPrintManager.getInstance().processJob(job);
        }
        else
        {
            Logger.error(job.toString() + " invalid, discarding.");
            deleteJobData(job);
        }
    }

    /** {@inheritDoc} */
    public String getUidHead()
    {
        return "LSP";
    }

    private interface JobAction
    {

        /**
         * Applies job action for the job.
         *
         * @param job job to process
         */
        void apply(LocalJob job);
    }

    /**
     * Action to calculate job statistics. Result is an initialized stats object.
     */
    private class JobStatsAction
        implements JobAction
    {
        /** Devices price list. */
        public final Price price;

        /** Job filter to use. */
        public final JobFilter filter;

        /** Result of an operation. */
        public final SessionJobs.LocalJobsStats result;

        /** Jobs colored as mono indicator. */
        private boolean colorAsMono;

        /**
         * Creates an instance.
         * @param price price list
         * @param filter job filter
         * @param colorAsMono true to count color jobs by their gray scale
         *                    value.
         */
        public JobStatsAction(Price price, JobFilter filter, boolean colorAsMono)
        {
            // A null price counts every job at Price.ZERO; a null filter counts every job.
            this.price = (null == price) ? Price.ZERO : price;
            this.filter = (null == filter) ? new PassAllJobFilter() : filter;
            this.colorAsMono = colorAsMono;

            result = new SessionJobs.LocalJobsStats();
        }

        /** {@inheritDoc} */
        public void apply(LocalJob job)
        {
            if (!filter.check(job)) return;

            ++result.jobsCount;
            // With colorAsMono, color pages aren't counted separately but still add to totalPages,
            // and the price is taken with the same flag.
            if (!colorAsMono) result.colorPages += job.getColorPages();
            result.totalPages += job.getColorPages() + job.getMonoPages();
            result.cost += price.get(job, colorAsMono);
            // projectSet stays true only while every counted job has a project other than -1.
            result.projectSet = result.projectSet && -1 != job.getProject();
        }
    }

    /**
     * Calculates statistics of the user jobs using the specified action.
     *
     * @param user   job owner
     * @param action statistics action
     * @return job statistics
     */
    private SessionJobs.LocalJobsStats getReadyJobsStats(String user,
                                                         JobStatsAction action)
    {
        if (!checkInitialized()) return new SessionJobs.LocalJobsStats();

        // An owner with no job list leaves the stats as created, with nothing counted.
        applyJobAction(user, action);

        return action.result;
    }

    /** {@inheritDoc} */
    public SessionJobs.LocalJobsStats getReadyJobsStats(String user,
                                                        Price price,
                                                        boolean includeColor,
                                                        boolean includeBigFormat,
                                                        boolean colorAsMono)
    {
        return getReadyJobsStats(user,
                                 new JobStatsAction(price,
                                                    new ReadyJobFilter(includeColor,
                                                                       includeBigFormat),
                                                    colorAsMono));
    }

    /** {@inheritDoc} */
    public SessionJobs.LocalJobsStats getDelegateReadyJobsStats(String user,
                                                                Price price,
                                                                boolean includeColor,
                                                                boolean includeBigFormat,
                                                                boolean colorAsMono)
    {
        return getReadyJobsStats(user,
                                 new JobStatsAction(price,
                                                    new DelegateJobFilter(
                                                        new ReadyJobFilter(includeColor,
                                                                           includeBigFormat)),
                                                    colorAsMono));
    }

    /**
     * General job filter implementation. Used for local job filtering.
     */
    private class ViewJobFilter
        implements JobFilter
    {

        /** True to enable color jobs processing. */
        public final boolean color;

        /** True to enable big format jobs processing. */
        public final boolean bigFormat;

        /** Creates new instance. */
        public ViewJobFilter(boolean color, boolean bigFormat)
        {
            this.color = color;
            this.bigFormat = bigFormat;
        }

        /** {@inheritDoc} */
        public boolean check(SiteJob job)
        {
            return (color || !job.isColor()) &&
                   (bigFormat || !job.isBigFormat());
        }
    }

    /**
     * General job filter used to test for ready jobs only. This is
     * a printable job which is not printed, nor sent directly, and which
     * isn't in print processing anywhere in the system.
     *
     * @see ViewJobFilter
     */
    private class ReadyJobFilter
        extends ViewJobFilter
    {

        /** Creates new instance. */
        public ReadyJobFilter(boolean color, boolean bigFormat)
        {
            super(color, bigFormat);
        }

        /** {@inheritDoc} */
        public boolean check(SiteJob job)
        {
            // A ready job must also not be in print processing anywhere; PrintQueueManager is
            // asked about each job ID.
            return super.check(job) &&
                   job.isPrintable() &&
                   !job.isPrinted() &&
                   !job.isOnDirectQueue() &&
                   !PrintQueueManager.getInstance().isPrinting(job.getId());
        }
    }

    /**
     * General job filter used to test for printed jobs only.
     *
     * @see ViewJobFilter
     */
    private class PrintedJobFilter
        extends ViewJobFilter
    {

        /** Creates new instance. */
        public PrintedJobFilter(boolean color, boolean bigFormat)
        {
            super(color, bigFormat);
        }

        /** {@inheritDoc} */
        public boolean check(SiteJob job)
        {
            return super.check(job) &&
                   job.isPrintable() &&
                   job.isPrinted() &&
                   !job.isOnDirectQueue();
        }
    }

    /**
     * Follow job filter. It is typically used when printing all jobs.
     * This filter accepts printable jobs on the follow queue.
     *
     * @see ViewJobFilter
     */
    private class LocalFollowJobFilter
        extends ViewJobFilter
    {

        /** Creates new instance. */
        public LocalFollowJobFilter(boolean color, boolean bigFormat)
        {
            super(color, bigFormat);
        }

        /** {@inheritDoc} */
        public boolean check(SiteJob job)
        {
            return super.check(job) &&
                   job.isPrintable() &&
                   job.isOnFollowQueue();
        }
    }

    /**
     * Returns job filter to use along with specified view mode.
     *
     * @param viewId view mode
     * @param color true to include color jobs
     * @param bigFormat true to include big format jobs
     * @return job collection filter, passing no jobs for unknown view modes
     */
    private JobFilter getJobViewFilter(int viewId, boolean color, boolean bigFormat)
    {
        // Any other view ID yields a filter that passes nothing, so the listing is empty.
        switch (viewId)
        {
            //ready jobs view
            case 0:
                return new ReadyJobFilter(color, bigFormat);

            //printed jobs view
            case 2:
                return new PrintedJobFilter(color, bigFormat);

            //follow print view
            case 4:
                return new LocalFollowJobFilter(color, bigFormat);

            default:
                return new PassNoneJobFilter();
        }
    }

    /** {@inheritDoc} */
    public void refreshJobs(String user, int viewId, boolean reload) { }

    /** {@inheritDoc} */
    public List getJobs(String user, int viewId, boolean color,
                        boolean bigFormat, List jobs, List projects)
    {
        return getJobs(user, jobs, getJobViewFilter(viewId, color, bigFormat));
    }

    /** {@inheritDoc} */
    public List getDelegateJobs(List delegators, int viewId, boolean color,
                                boolean bigFormat, List jobs, List projects)
    {
        // A null delegator list returns jobs as given. Otherwise every delegator's matches are
        // appended to the same list.
        if (null == delegators) return jobs;

        for (int i = 0; i < delegators.size(); ++i)
        {
            User.Delegator delegator = (User.Delegator) delegators.get(i);
            getDelegateJobs(delegator.login, viewId, color, bigFormat, jobs,
                            projects);
        }

        return jobs;
    }

    /** {@inheritDoc} */
    public List getDelegateJobs(String user, int viewId, boolean color,
                                boolean bigFormat, List jobs, List projects)
    {
        DelegateJobFilter filter =
            new DelegateJobFilter(getJobViewFilter(viewId, color, bigFormat));

        return getJobs(user, jobs, filter);
    }

    /**
     * Filter accepting delegate queue jobs matching the wrapped view filter.
     */
    class DelegateJobFilter
        implements JobFilter
    {

        /** Wrapped view filter. */
        private final JobFilter viewFilter;

        /** Creates new instance. */
        public DelegateJobFilter(JobFilter viewFilter)
        {
            this.viewFilter = viewFilter;
        }

        /** {@inheritDoc} */
        public boolean check(SiteJob job)
        {
            return viewFilter.check(job) && job.isOnDelegateQueue();
        }
    }

    /**
     * Collects the user jobs matching the filter, newest first, up to
     * the maximum list length.
     *
     * @param user   job owner
     * @param jobs   destination list to add jobs to, or null
     * @param filter job selection criteria
     * @return list of matching jobs
     */
    private List getJobs(String user, List jobs, JobFilter filter)
    {
        synchronized (jobLock)
        {
            if (null == jobs) jobs = new ArrayList();
            // Without initialization, or with a null filter, the passed list comes back unchanged
            // (or new and empty).
            if (!checkInitialized() || null == filter) return jobs;

            List list = (List) jobsByUser.get(user);
            if (null == list) return jobs;

            // Walking from the end returns the last added jobs first. Entries already in jobs
            // count toward SessionJobs.MAX_JOBS_LIST_LENGTH, so a nearly full list takes only a
            // few more.
            for (int i = list.size() - 1;
                 0 <= i && jobs.size() < SessionJobs.MAX_JOBS_LIST_LENGTH;
                 --i)
            {
                LocalJob job = (LocalJob) list.get(i);
                if (filter.check(job)) jobs.add(job);
            }

            return jobs;
        }
    }

    /** {@inheritDoc} */
    public WorkItem print(String user, int viewId, List ids,
                          boolean changeProject)
        throws Exception
    {
        if (!checkInitialized()) return null;

        // The jobs are taken off the lists before sending. A failed send brings them back through
        // JobSendingFailedListener.
        List jobs = getJobs(user, ids, true);
        WorkItem result = JobSender.getInstance().sendToSelf(jobs);

        SessionManager.getInstance().
            markGuiSessionForUpdate(false, true, false,
                                    false, true, false, false);

        return result;
    }

    /**
     * Prints the specified user jobs to the specified destination.
     *
     * @param user job owner
     * @param ids  job IDs to print
     * @param dst  destination address
     * @param port destination port
     * @return sending work item, or null if not initialized
     * @throws Exception on error
     */
    public WorkItem print(String user, List ids, InetAddress dst, int port)
        throws Exception
    {
        if (!checkInitialized()) return null;

        List jobs = getJobs(user, ids, true);

        return JobSender.getInstance().send(jobs, dst, port);
    }

    /** {@inheritDoc} */
    public WorkItem printAllReady(String user, boolean color, boolean bigFormat)
        throws Exception
    {
        if (!checkInitialized()) return null;

        List jobs = filterJobs(user, new ReadyJobFilter(color, bigFormat),
                               null, true);

        if (Logger.isFiner())
            Logger.finer("Print All request starting print of " +
                         jobs.size() + " local jobs to self.");

        return JobSender.getInstance().sendToSelf(jobs);
    }

    /**
     * Prints all the user follow jobs to the specified destination.
     *
     * @param user      job owner
     * @param color     true to include color jobs
     * @param bigFormat true to include big format jobs
     * @param dst       destination address
     * @param port      destination port
     * @return sending work item, or null if not initialized
     * @throws Exception on error
     */
    public WorkItem printAll(String user, boolean color, boolean bigFormat,
                             InetAddress dst, int port)
        throws Exception
    {
        if (!checkInitialized()) return null;

        List jobs = filterJobs(user, new LocalFollowJobFilter(color, bigFormat),
                               null, true);

        if (Logger.isFiner())
            Logger.finer("Print All request starting print of " +
                         jobs.size() + " local jobs to " +
                         dst.getHostAddress() + ".");

        return JobSender.getInstance().send(jobs, dst, port);
    }

    /** {@inheritDoc} */
    public void setFavorite(String user, int viewId, List ids, boolean favorite) { }

    /** {@inheritDoc} */
    public void delete(String user, int viewId, List ids)
        throws Exception
    {
        synchronized (jobLock)
        {
            if (!checkInitialized()) return;

            // Matching jobs are taken off the lists and deleted under jobLock. Locked ones go back
            // onto the lists until a later retry.
            List jobs = getJobs(user, ids, true);

            if (Logger.isFiner())
                Logger.info("Deleting " + jobs.size() +
                            " jobs from the local jobs list.");

            for (int i = 0, size = jobs.size(); i < size; ++i)
            {
                LocalJob job = (LocalJob) jobs.get(i);
                deleteJobData(job);
            }
        }

        //ready jobs view
        if (viewId == 0)
        {
            SessionManager.getInstance().
                markGuiSessionForUpdate(false, true, false,
                                        false, false, false, false);
        }
    }

    /** {@inheritDoc} */
    public void download(String user, int viewId, List ids) { }

    /** {@inheritDoc} */
    public void cancelDownload(String user, int viewId, List ids) { }

    /**
     * Lazily creates the date format in the device local time zone.
     */
    private void initDateFormat()
    {
        // The format is created once and then reused.
        if (null != dateFormat) return;

        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        dateFormat.setTimeZone(Device.getInstance().getLocalTimeZone());
    }

    /**
     * Returns the job date for display; the print time for printed jobs,
     * the job ID time stamp otherwise.
     *
     * @param job job to format the date for
     * @return formatted date, or an empty string if not initialized
     */
    public synchronized String getJobDate(SiteJob job)
    {
        if (!checkInitialized()) return "";

        // SimpleDateFormat keeps internal state, so it is used only inside this synchronized
        // method. The time zone is fixed when the format is first created.
        initDateFormat();

        // The job ID is formatted as a millisecond time stamp when the job hasn't been printed.
        long time = job.isPrinted() ? job.getPrintedTime() : job.getTimestamp();
        String result = dateFormat.format(time);

        return result;
    }

    /**
     * Instance of this class loads the locally stored jobs when the
     * manager starts.
     */
    private class JobInitializer
        extends Thread
    {

        /**
         * Looks for orphan jobs data and removes them if any exists.
         * Orphan data is a file in the directory without a loaded job.
         *
         * @param dir path to process
         * @return number of deleted files
         * @throws IOException on file system error
         */
        private int deleteOrphanJobs(String dir)
            throws IOException
        {
            int deleted = 0;
            String[] fns = HddStorageSpool.getInstance().listDir(dir);
            for (int i = 0; i < fns.length; ++i)
            {
                String fn = fns[i];
                Long id = LocalJob.fnToId(fn);

                // Each file name is mapped to a job ID; files with no tracked job of that ID are
                // deleted.
                if (!jobsById.containsKey(id))
                {
                    Logger.info("Job ID " +
                                fn + " detected through orphan job " +
                                "data, deleting.");
                    HddStorageSpool.getInstance().delete(dir + "/" + fn);
                    ++deleted;
                }
            }

            return deleted;
        }

        /**
         * Initializes and loads jobs from the storage.
         * The operation is going to be interrupted if the AppState is no
         * longer running.
         *
         * @throws IOException        on file system error
         * @throws InterruptedException if interrupted prematurely
         */
        private void loadJobs()
            throws IOException, InterruptedException
        {
            // The lists are cleared at the start of each load, so a retry after a partial failure
            // doesn't hit the duplicate-ID check with freshly loaded job objects.
            removeAllJobs();
            int read = 0;
            int deleted = 0;
            JobFilter filter = new JobCheckFilter();

            HddStorageSpool hdd = HddStorageSpool.getInstance();

            //clean up the work directory
            String[] ids = hdd.listDir(LocalJob.WORK_PATH);
            // Everything left in the work directory is deleted unconditionally on startup.
            for (int i = 0; i < ids.length; ++i)
            {
                hdd.delete(LocalJob.WORK_PATH + "/" + ids[i]);
            }

            //load job list
            ids = hdd.listDir(LocalJob.INFO_PATH);
            read = ids.length;

            for (int i = 0; i < ids.length; ++i)
            {
                if (interrupted() || !AppState.isRunning())
                    throw new InterruptedException();

                LocalJob job = LocalJob.tryLoad(ids[i]);
                //try to clean up the job info
                if (null == job)
                {
                    Logger.info("Job ID " + ids[i] + " info can't be " +
                                "loaded, deleting the job data.");
                    hdd.delete(LocalJob.INFO_PATH + '/' + ids[i]);
                    ++deleted;
                }
                //clean up expired and invalid jobs
                else if (!job.isValid(true, true))
                {
                    job.wipeFromStorage();
                    ++deleted;
                }
                else if (filter.check(job))
                {
                    job.log.debug("expired, deleting");
                    job.wipeFromStorage();
                    ++deleted;
                }
                else
                {
                    // If the limit refuses the job here, it is not tracked. Its info and store
                    // files are then not in jobsById, so the orphan pass below deletes them.
                    boolean added = addJob(job, false);

                    // Direct-queue jobs that survive the load are handed to direct print again
                    // right away.
                    if (added && job.isOnDirectQueue())
                        DirectPrintManager.getInstance().processJob(job);
                }
            }

            //remove job data without a loaded job
            int unfinished = 0;
            // Store files with no loaded job had no info file, so the first count missed them.
            // They are added to both the read and the deleted totals. Orphans in the info
            // directory are only added to deleted.
            unfinished += deleteOrphanJobs(LocalJob.STORE_PATH);
            deleted += deleteOrphanJobs(LocalJob.INFO_PATH);
            deleted += unfinished;
            read += unfinished;

            Logger.info("Spool job manager " +
                        read + " jobs found on local storage, " +
                        jobsById.size() + " jobs (" +
                        Utils.formatByteCount(getTotalJobsSize(), true) +
                        ") added, " +
                        deleted + " expired or invalid jobs deleted.");
        }

        /**
         * Creates all the folders needed at the mass storage level.
         * Method uses the information about the job folders
         * as defined in the {@link LocalJob} class.
         *
         * @throws IOException on file system error
         */
        private void createJobFolders()
            throws IOException
        {
            HddStorageSpool hdd = HddStorageSpool.getInstance();

            if (!hdd.exists(LocalJob.INFO_PATH))
            {
                Logger.finer("Creating local jobs info directory.");
                hdd.mkDir(LocalJob.INFO_PATH);
            }

            if (!hdd.exists(LocalJob.STORE_PATH))
            {
                Logger.finer("Creating local jobs storage directory.");
                hdd.mkDir(LocalJob.STORE_PATH);
            }

            if (!hdd.exists(LocalJob.WORK_PATH))
            {
                Logger.finer("Creating local jobs work directory.");
                hdd.mkDir(LocalJob.WORK_PATH);
            }
        }

        /**
         * Thread body.
         */
        public void run()
        {
            try
            {
                //wait for the application lock to be released
                synchronized (Terminal.appLock)
                {
                }

                Logger.info("Local Jobs Storage Initializer thread has started.");

                int attempt = 0;
                long start = System.currentTimeMillis();
                long lastErrTime = 0;
                while (!interrupted() && AppState.isRunning())
                {
                    try
                    {
                        //update free storage and create disk folders
                        updateFreeStorageInfo();
                        createJobFolders();
                        loadJobs();

                        Logger.info("Local jobs initialization completed in " +
                                    Utils.format((System.currentTimeMillis() -// SUPPRESS CHECKSTYLE: inline
                                                  start) / 1000.0,
                                                 3) + " seconds.");

                        // The flag is set and notifyAll is called under jobLock, so threads
                        // blocked in waitInitialized wake up and re-test the flag.
                        synchronized (jobLock)
                        {
                            initialized = true;
                            jobLock.notifyAll();
                        }

                        signalFollowJobsUpdated();

                        break;
                    }
                    catch (IOException e)
                    {
                        //if the HDD is not ready, keep waiting
                        //for it indefinitely
                        if (!HddStorageSpool.getInstance().isReady())
                        {
                            if (Logger.mayRepeat(lastErrTime))
                            {
                                Logger.finer("HDD storage not ready, local " +
                                             "jobs initialization pending.");
                                lastErrTime = System.currentTimeMillis();
                            }

                            Thread.sleep(Utils.randInt(3000,
                                                       7000)); //SUPPRESS CHECKSTYLE: magic numbers

                            continue;
                        }

                        //exception -> retry
                        if (MAX_INIT_RETRIES == attempt++)
                            throw e;

                        Logger.finer("Exception during local jobs " +
                                     "initialization, retry scheduled in " +
                                     "30 seconds.",
                                     e);

                        Thread.sleep(Utils.randInt(27000, //SUPPRESS CHECKSTYLE: inline
                                                   33000));
                    }
                }
            }
            catch (InterruptedException e)
            {
                Logger.info("Local jobs initialization thread interrupted.", e);
            }
            catch (Exception e)
            {
                Terminal.getInstance().
                    fail("Uncaught exception in the Local Jobs Storage " +
                         "Initializer thread.",
                         e);
            }
            finally
            {
                Logger.info("The Local Jobs Storage Initializer thread is " +
                            "terminating.");
            }
        }

    }

    /**
     * Instance of this class is used to periodically cleanup all the
     * expired and invalid jobs from the jobs list.
     */
    private class JobWatcher
        extends Thread
    {
        /**
         * Scans through the jobs of every user, removes the jobs matching
         * the job check filter from the job lists, and deletes their data.
         *
         * @return number of deleted jobs
         * @throws InterruptedException if interrupted
         * @throws IOException        on file system error
         */
        private int checkJobs()
            throws InterruptedException, IOException
        {
            String[] users;

            // The owner logins are copied under the lock, so the loop can run unlocked; each
            // filterJobs call locks again on its own. Lists emptied by this removal stay mapped to
            // their login.
            synchronized (jobLock)
            {
                //take a snapshot of the job owners
                users = (String[]) jobsByUser.keySet()
                                             .toArray(new String[jobsByUser.size()]);
            }

            ArrayList jobs = new ArrayList();

            for (int i = 0; i < users.length; ++i)
            {
                String user = users[i];

                JobFilter selector = new JobCheckFilter(user);
                //this also removes the matching items from the jobs lists
                filterJobs(user, selector, jobs, true);
            }

            int size = jobs.size();
            if (Logger.isDebug())
                Logger.debug(size + " jobs shall be deleted.");

            for (int i = 0; i < size; ++i)
            {
                // Interruption is checked between deletions. Jobs already taken off the lists but
                // not yet deleted keep their files on disk.
                if (interrupted() || !AppState.isRunning())
                {
                    Logger.finer("Local jobs check interrupted.");
                    throw new InterruptedException();
                }

                LocalJob job = (LocalJob) jobs.get(i);
                deleteJobData(job);
            }

            return size;
        }

        public void run()
        {
            try
            {
                //wait for the application lock to be released
                synchronized (Terminal.appLock)
                {
                }

                Logger.info("Local Jobs Watcher thread has started.");

                int cnt;
                while (!interrupted() && AppState.isRunning())
                {
                    //check every 17-23min to detect expired jobs
                    sleep(Utils.randInt(1020000,//SUPPRESS CHECKSTYLE: inline
                                        1380000));

                    //skip cleanup if not initialized
                    if (!isInitialized()) continue;

                    //skip if HDD is not ready, logged unless in
                    //the pre-shutdown state
                    if (!HddStorageSpool.getInstance().isReady())
                    {
                        if (!AppState.is(AppState.SUSPENDED))
                        {
                            Logger.finer("Storage not ready, skipping the " +
                                         "local jobs check.");
                        }

                        continue;
                    }

                    try
                    {
                        long start = System.currentTimeMillis();
                        if (Logger.isDebug())
                            Logger.debug("Local jobs check started.");

                        cnt = checkJobs();
                        updateFreeStorageInfo();

                        Logger.info("Local jobs watcher deleted " + cnt + " " +
                                    "expired or invalid jobs; check duration " +
                                    Utils.format((System.currentTimeMillis() -// SUPPRESS CHECKSTYLE: inline
                                                  start) / 1000.0,
                                                 3) +
                                    " seconds, next check in 20 minutes.");
                    }
                    catch (IOException e)
                    {
                        Logger.error("Error during the local jobs check, " +
                                     "next check in ~20 minutes.", e);
                    }
                }
            }
            catch (InterruptedException e)
            {
            }
            catch (Exception e)
            {
                Terminal.getInstance().
                    fail("Uncaught exception in the Local Jobs Watcher thread.",
                         e);
            }
            finally
            {
                Logger.info("The Local Jobs Watcher thread is terminating.");
            }
        }
    }

    /**
     * This listener is called by the {@link JobSender} to notify
     * about the job successful print to the device. The job is either
     * kept for the printed jobs storage, or deleted from the local storage.
     */
    private class JobSentListener
        extends JobSender.JobSentListenerBase
    {
        /**
         * Deletes the job data unless the job is on the follow or hold
         * queue and the printed jobs storage time is positive.
         */
        public void jobSent(InetAddress dst, int port, LocalJob job)
        {
            Logger.info(job.toString() +
                        " printed to " + dst.getHostAddress() + ":" + port + ".");

            // A printed job is kept only when it is on the follow or hold queue and the printed
            // job store timeout is positive. Otherwise its data is deleted at once.
            if (!(job.isOnFollowQueue() || job.isOnHoldQueue()) ||
                0 >= PropManager.getInstance().getPrintedJobStoreTimeout())
            {
                deleteJobData(job);
            }
            else
            {
                //keep the printed job in the local jobs list
                addJob(job, true);
                job.trySave();
            }
        }
    }

    /**
     * Listener logging the failed prints and returning the unsent jobs
     * back to the local jobs list.
     */
    private class JobSendingFailedListener
        extends JobSender.JobSendingFailedListenerBase
    {
        /**
         * Returns the unsent jobs back to the local jobs list.
         */
        public void jobSendingFailed(InetAddress dst, int port, LocalJob[] unsent)
        {
            Logger.error("Printing to " + dst.getHostAddress() + ":" + port +
                         " failed, " + unsent.length + " jobs not sent.");

            //return the jobs back
            for (int i = 0; i < unsent.length; ++i)
            {
                LocalJob job = unsent[i];
                // The returned jobs bypass the MAX_JOBS limit, so an unsent job is never dropped
                // from tracking.
                addJob(job, true);
                job.trySave();
            }
        }
    }

    /**
     * Another printing end event. The dummy implementation is here to
     * make the printing finishing possible handling obvious and clear.
     */
    private class JobSendingFinishedListener
        extends JobSender.JobSendingFinishedListenerBase
    {

        /** {@inheritDoc} */
        public void jobSendingFinished(InetAddress dst, int port) { }
    }

}
