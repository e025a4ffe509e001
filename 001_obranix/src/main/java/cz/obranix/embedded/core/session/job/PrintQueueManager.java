package cz.obranix.embedded.core.session.job;

import cz.obranix.embedded.core.AppState;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.WorkItem;
import cz.obranix.embedded.core.device.MfpState;
import cz.obranix.embedded.core.event.Event;
import cz.obranix.embedded.core.net.serverlink.ServerJobManager;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs queued print tasks one at a time on a single daemon thread. taskQueue and printingJobs are
 * guarded by queueLock, and the thread waits on that lock while the queue is empty.
 */
public class PrintQueueManager implements Module {
    /**
     * Time in milliseconds how long the PrintQueueManager will wait for job to start printing. 
     */
    public static long PRINT_START_TIMEOUT = 4000L;
    
    
    /**
     * FIFO of JobTask. Producers append under queueLock, and the printer thread takes tasks from
     * the front.
     */
    private LinkedList taskQueue = new LinkedList();
    /**
     * Ids of jobs queued or being printed. The printer thread clears the set each time it finds
     * the queue empty, so isPrinting turns false once everything has drained.
     */
    private HashSet printingJobs = new HashSet();
    private PrinterThread printer;
    private final Object queueLock = new Object();

    //
    // Module interface implementation
    //
    
    private static PrintQueueManager instance;
    
    public static PrintQueueManager getInstance() {
        return instance;
    }
    
    /**
     * The argument must be non-null, since plug is called on it. The previous instance is
     * unplugged first.
     */
    public static void setInstance(final PrintQueueManager instance) {
        if(null != PrintQueueManager.instance) {
            PrintQueueManager.instance.unplug();
        }
        PrintQueueManager.instance = instance;
        PrintQueueManager.instance.plug();
    }
    
    /**
     * Throws ClassCastException for a module of another type.
     */
    public void setInstance(Module inst) {
        setInstance((PrintQueueManager)inst);
    }
    
    public void start() {
        // Each start creates a new thread. Daemon status keeps it from holding the JVM open.
        printer = new PrinterThread();
        printer.setName("PrintQueueManager");
        printer.setDaemon(true);
        printer.start();
    }
    
    public void stop() {
        if(null != printer) {
            // The interrupt wakes the thread from queueLock.wait, and run then ends through
            // InterruptedException.
            printer.interrupt();
            printer = null;
        }
    }
    
    public void suspend() {
    }
    
    public void resume() {
    }

    public void plug() {
    }

    public void unplug() {
    }

    public void reconfigure(Properties last, Properties current) {
    }

    public void restart() {
    }
    
    //
    // End of implementation of Module interface
    //
    
    public boolean isServerPrintAllPending() {
        // True only while the task is still queued. Once the printer thread has taken it, this
        // returns false even while it runs.
        synchronized (queueLock) {
            for (int i = 0; i < taskQueue.size(); i++) {
                JobTask task = (JobTask) taskQueue.get(i);
                if(task instanceof ServerPrintAllTask){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Forwarding call to {@link #addSiteJobsTask(List, String, int, int, boolean, boolean)}.
     */
    public void addSiteJobsTask(final List jobs, final String user, final int userId, final int viewId, final boolean changeProject) {
        addSiteJobsTask(jobs, user, userId, viewId, changeProject, true);
    }
    
    /**
     * Creates new PrintTask with the given job and places it in the queue.
     * If notifyQueue parameter is set to false, the queue will not be notified by this call
     * @param jobs site MFP jobs
     * @param user user who owns the print job.
     * @param userId numeric ID of the user who owns the print job.
     * @param viewId ID of the view in user interface from which the job is printed.
     * @param changeProject whether job's project can be changed during printing this job.
     * @param notifyQueue whether the queue should be notified. Set this to true when all the jobs are added. If there is other addJob coming, set it to false.
     */
    public void addSiteJobsTask(final List jobs, final String user, final int userId, final int viewId, final boolean changeProject, final boolean notifyQueue) {
        Logger.debug(new StringBuffer().append("Adding local jobs: ").append(jobs).append(" to PrintQueueManager.").toString());
        // An empty list returns before taking the lock, so nothing is queued and no waiter is
        // woken, even when notifyQueue is true.
        if(jobs.isEmpty()) return; // ignore empty jobs
        
        synchronized(queueLock) {
            PrintTask jobTask = null;
            
            // Consecutive jobs sharing a manager go into one PrintTask, and a change of manager
            // closes the current task. Managers A, A, B, A give three tasks: [A, A], [B], [A].
            for(int i=0; i<jobs.size(); i++) {
                PrintJob job = (PrintJob)jobs.get(i);
                
                if(null == jobTask) {
                    jobTask = new PrintTask(user, userId, viewId, job, changeProject);
                }
                else if(jobTask.manager == job.getManager()) {
                    jobTask.addJob(job);
                }
                else {
                    taskQueue.add(jobTask);
                    jobTask = new PrintTask(user, userId, viewId, job, changeProject);
                }
                
                printingJobs.add(job.getId());
            }
            
            // The last open task is queued here. It is never null because the list was checked to
            // be non-empty.
            taskQueue.add(jobTask);
            
            // Without the notify, a printer thread waiting on an empty queue stays asleep until a
            // later call notifies.
            if(notifyQueue) queueLock.notifyAll();
        }
    }
    
    public boolean isPrinting(Object id) {
        synchronized(queueLock) {
            return printingJobs.contains(id);
        }
    }
    
    
    /**
     * Creates new ServerPrintTask with the given jobs and places it in the queue.
     * @param jobs server MFP jobs collected into a list. 
     * @param user user who owns the print job.
     * @param userId numeric ID of the user who owns the print job.
     * @param viewId ID of the view in user interface from which the job is printed.
     * @param changeProject whether job's project can be changed during printing this job.
     * @param properties job properties passed to the server print.
     */
    public void addServerJobsTask(final List jobs, final String user, final int userId,
            final int viewId, final boolean changeProject, final JobProperties properties)
    {
        synchronized(queueLock) {
            // All server jobs go into one task, unlike site jobs, which are split by manager.
            taskQueue.add(new ServerPrintTask(user, userId, viewId, jobs, changeProject, properties));
            
            for (int i = 0, size = jobs.size(); i < size; i++) {
                PrintJob job = (PrintJob)jobs.get(i);
                printingJobs.add(job.getId());
            }
            
            queueLock.notifyAll();
        }
    }

    /**
     * No ids are added to printingJobs, so isPrinting does not report these jobs.
     */
    public void addServerPrintAllTask(final String user, final boolean color, final boolean bigformat){
        synchronized(queueLock) {
            taskQueue.add(new ServerPrintAllTask(user, color, bigformat));
            
            queueLock.notifyAll();
        }
    }
    
    /**
     * @return true if there is at least one UI job in JobTask queue
     */
    public boolean jobQueueContainsLocalJobs() {
        synchronized(queueLock) {
            for(int i=0; i<taskQueue.size(); i++) {
                if(taskQueue.get(i) instanceof PrintTask) return true;
            }
        }
        
        return false;
    }
    
    
    /**
     * Returning false makes the printer thread discard every remaining queued task.
     */
    interface JobTask {
        public boolean execute();
    }
    
    
    class ServerPrintTask implements JobTask {
        private final String user;
        private final int userId;
        private final int viewId;
        /**
         * Only ids are kept, copied at construction, so later changes to the caller's list have no
         * effect.
         */
        private final List jobIds;
        private final boolean changeProject;
        private JobProperties properties;
        
        public ServerPrintTask(final String user, final int userId, final int viewId,
                final List jobs, final boolean changeProject, final JobProperties properties)
        {
            this.user = user;
            this.userId = userId;
            this.viewId = viewId;
            this.changeProject = changeProject;
            this.properties = properties;
            jobIds = new ArrayList();
            for (int i = 0; i < jobs.size(); i++) {
                final PrintJob job = (PrintJob)jobs.get(i);
                jobIds.add(job.getId());
            }
        }
        
        /**
         * A missing session or a refusal returns false, which drops the rest of the queue.
         * Exceptions are logged and still return true, so later tasks run.
         */
        public boolean execute() {
            final Session session = SessionManager.getInstance().getByUserId(userId);
            
            if(null == session) {
                Logger.error(new StringBuffer().append("No session found for user ").append(user).append(", aborting all print tasks.").toString());
                return false;
            }

            if(! session.isHostPrintAllowed()) {
                Logger.info(new StringBuffer().append("User ").append(user).append(" not allowed to print, aborting all print tasks.").toString());
                return false;
            }
            
            if(Logger.isDebug()) {
                Logger.debug(new StringBuffer().append("Executing ").append(JobView.toString(viewId)).append(" server jobs print task for user ").append(user).append(".").toString());
            }
            
            try {
                WorkItem workItem = ServerJobManager.getInstance().print(user, viewId, jobIds, changeProject, properties);
                
                if(null != workItem) {
                    Logger.debug("Waiting for the server print task to finish.");
                    // Blocks the printer thread until the server work finishes, so the next task
                    // starts only after this one.
                    workItem.waitFinished();
                }
                
                Logger.info("Removing server jobs from printing list.");
                // Ids are removed only when print returns normally. After an exception they stay
                // until the thread next finds the queue empty and clears the set.
                synchronized(queueLock) {
                    for(Iterator iterator = jobIds.iterator(); iterator.hasNext();){
                        Object jobId = iterator.next();
                        printingJobs.remove(jobId);
                    }
                }
            }
            catch(Exception e) {
                Logger.error("Error printing server jobs.", e);
            }
            
            return true;
        }
    }
    
    
    class PrintTask implements JobTask {
        private final boolean changeProject;
        private final String user;
        private final int userId;
        private final int viewId;
        /**
         * Every job added through addJob is expected to share this manager. addSiteJobsTask starts
         * a new task when the manager differs.
         */
        public JobManager manager; // service to process this job list
        private final ArrayList list = new ArrayList();
        
        public PrintTask(final String user, final int userId, final int viewId, final PrintJob job, final boolean changeProject) {
            this.changeProject = changeProject;
            this.user = user;
            this.userId = userId;
            this.viewId = viewId;
            
            manager = job.getManager();
            list.add(job.getId());
        }
        
        public void addJob(final PrintJob job) {
            list.add(job.getId());
        }
        
        /**
         * Same contract as ServerPrintTask: false only for a missing session or a refusal, and
         * true after a logged exception.
         */
        public boolean execute() {
            final Session session = SessionManager.getInstance().getByUserId(userId);
            
            if(null == session) {
                Logger.error(new StringBuffer().append("No session found for user ").append(user).append(", aborting print.").toString());
                return false;
            }

            if(! session.isHostPrintAllowed()) {
                Logger.info(new StringBuffer().append("Printing not allowed for user ").append(user).append(", aborting.").toString());
                return false;
            }
            
            Logger.debug(new StringBuffer().append("Executing print task for user ").append(user).append(".").toString());
                
            try {
                WorkItem workItem = manager.print(user, viewId, list, changeProject);
                
                if(null != workItem) {
                    Logger.debug("Waiting until SiteJob is finished");
                    workItem.waitFinished();
                }
            }
            catch(Exception e) {
                Logger.error(new StringBuffer().append("Error executing print task for user ").append(user).append(".").toString(), e);
            }
            return true;
        }
    }
    
    
    private class PrinterThread extends Thread
    {
        /**
         * Returns null once the queue is empty. The lock is held only for the removal, so
         * producers can add tasks while one runs.
         */
        private JobTask getNextTask() {
            synchronized(queueLock) {
                if(! taskQueue.isEmpty()) {
                    return (JobTask)taskQueue.removeFirst();
                }
            }
            
            return null;
        }
        
        private boolean isTaskQueueEmpty() {
            synchronized(queueLock) {
                return taskQueue.isEmpty();
            }
        }
        
        
        private void clearTaskQueue() {
            synchronized(queueLock) {
                Logger.finer("Clearing print task queue.");
                taskQueue.clear();
            }
        }
        
        private boolean blockPrinter() throws InterruptedException {
            final boolean result = MfpState.getInstance().blockPrinter(new Utils.Condition() {
                    public boolean test() { return SessionManager.getInstance().isPrintStarted(); }
                });
            
            // A failed block drops all queued tasks, and the outer loop goes back to waiting for
            // new ones.
            if(! result) {
                Logger.info("Printer blocking unsuccessful, printing cancelled.");
                clearTaskQueue();
            }
            
            return result;
        }
        
        public void run()
        {
            // to ensure that application is started before main loop is activated
            try {
                // Entering and leaving the empty block makes this thread wait until
                // Terminal.appLock is free.
                synchronized(Terminal.appLock) {
                }

                Logger.info("Print queue manager thread has started.");
                
                while ( !this.isInterrupted() && AppState.isRunning() ) {
                    synchronized (queueLock) {
                        // The loop guards against spurious wakeups. printingJobs is cleared every
                        // time the queue is found empty.
                        while (taskQueue.isEmpty()) {
                            printingJobs.clear();
                            queueLock.wait();
                        }
                    }

                    // The queue was cleared on failure, so the loop goes back to waiting.
                    if (!blockPrinter())
                        continue;
                    
                    try {
                        // Drains every task, including ones added meanwhile, under a single
                        // printer block.
                        for(;;) {
                            JobTask task = getNextTask();
                            
                            if(null == task) break;
                            
                            Logger.finer(new StringBuffer().append("Executing print task ").append(task).append(".").toString());
                            
                            /* if print task fails, discard all remaining tasks. This
                             * should allow to proceed with printing even if there is
                             * something wrong in the queue.
                             */
                            if(! task.execute()) {
                                clearTaskQueue();
                                break;
                            }
                        }
                        
                        // mark the session for GUI update immediately after all pending tasks are processed
                        SessionManager.getInstance().markGuiSessionForUpdate(
                                true,
                                true,
                                true,
                                false,
                                true,
                                false,
                                false
                                );
                        
                        Event.getInstance().invoke(4);
                        
                        /* Wait for printing to start. The printing can be so fast that the Printer remains in printing state for very short time
                         * and the MfpState module may not have caught the printing.
                         */
                        MfpState.getInstance().waitForPrinting(PRINT_START_TIMEOUT);
                    }
                    catch(Exception e) {
                        Logger.error("Error printing jobs.", e);
                    }
                    finally {
                        // Unblocking in finally means neither an exception nor an aborted task
                        // leaves the printer blocked.
                        MfpState.getInstance().unblockPrinter();
                    }
                }
            }
            catch(InterruptedException interruptedEx) {
                // terminating
            }
            catch(Exception e) {
                // Any exception other than an interrupt is reported through Terminal.fail, and the
                // thread then ends.
                Terminal.getInstance().fail("Uncaught exception in the Print queue manager thread.", e);
            }
            finally {
                Logger.info("Print queue manager thread is terminating.");
            }
        }
    }

    /**
     * No session check is made. Errors are only logged, so this task never aborts the queue.
     */
    private class ServerPrintAllTask implements JobTask{
        private final String user;
        private final boolean color;
        private final boolean bigformat;
        
        public ServerPrintAllTask(final String user, final boolean color, final boolean bigformat){
            this.user = user;
            this.color = color;
            this.bigformat = bigformat;
        }
        
        public boolean execute() {
            try{
                ServerJobManager.getInstance().printAllReady(user, color, bigformat);
            } catch (Exception e) {
                Logger.error("Error printing all server jobs.", e);
            }
            return true;
        }
    }
}
