/*
 * Runs direct printing: logins of users who own direct-print jobs are queued without duplicates,
 * and a daemon DirectPrinter thread waits for a print check to be signalled. It then blocks the
 * printer, starts a direct print session for queued users, and feeds each session's allowed jobs
 * through JobSender.sendToSelf until none remain. Listeners for the server coming online, sessions
 * ending and failed job sending schedule further checks, and some of them first set a randomized
 * back-off that the thread sleeps out before acting. The queue, the pending flag, the pause flag
 * and the back-off window all share the printEvent monitor. start() must run before any check is
 * acted on, and stop() interrupts the thread.
 */
package cz.obranix.embedded.core.spooler;

import cz.obranix.embedded.core.AppState;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.WorkItem;
import cz.obranix.embedded.core.device.MfpState;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.net.serverlink.ServerLink;
import cz.obranix.embedded.core.session.LoginManager;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Manages direct printing.
 */
public class DirectPrintManager implements Module {

    /**
     * The thread sleeps this long (4000 ms) after a user's session start is refused, before it
     * tries the next queued user.
     */
    public static int LOGIN_FAILED_PAUSE = 1000 * 4;   //4 seconds

    /**
     * Base back-off after the server comes online; pausePrintCheck widens it by a quarter each
     * way, so Utils.randInt gets 12000 and 20000.
     */
    public static int SERVER_ONLINE_PAUSE = 1000 * 16;   //16 seconds

    /**
     * Base back-off after a failed session start or a failed job send; pausePrintCheck passes
     * 30000 and 50000 to Utils.randInt.
     */
    public static int PRINT_FAILED_PAUSE = 1000 * 40;   //40 seconds

     /**
     * Queue of users waiting for direct printing.
     */
    private final UserQueue userQueue = new UserQueue();

/**
     * Main thread.
     */
    private DirectPrinter printer;

    /**
     * True when paused from out source.
     */
    private boolean paused;

    /**
     * Set by schedulePrintCheck and cleared by the thread when it wakes, so several schedules
     * before one wake-up collapse into a single check.
     */
    private boolean printCheckPending;

    /**
     * Synchronization for user queue and timers.
     */
    private final Object printEvent = new Object();

    /**
     * Start of the current back-off window; the thread sleeps for whatever remains of suspendStart
     * + suspendTimeout. With both still zero the remainder is negative and no sleep happens.
     */
    private long suspendStart;

    private long suspendTimeout;

    /**
     * The listener references are kept so that stop() can unregister exactly the instances that
     * start() registered.
     */
    private ServerStateListener serverStateListener;

    private SessionListener sessionListener;

    private JobSendingFailedListener jobSendingFailedListener;

    protected static DirectPrintManager instance;

    public static DirectPrintManager getInstance() {
        return instance;
    }

    /**
     * impl must be non-null because plug() is called on it; the previous instance is unplugged
     * before being replaced.
     */
    public static void setInstance(DirectPrintManager impl) {
        if (null != instance) {
            instance.unplug();
        }
        instance = impl;
        instance.plug();
    }

    /**
     * Module-typed overload; any module that is not a DirectPrintManager fails the cast with
     * ClassCastException.
     */
    public void setInstance(Module inst) {
        setInstance((DirectPrintManager) inst);
    }


    /*
     * Module members.
     */


    /**
     * Attach to the framework.
     */
    public void plug() {
        //void yet.
    }


    /**
     * Detach from the framework.
     */
    public void unplug() {
        //void yet.
    }


    /**
     * Start processing.
     */
    public void start() {
        // Listeners are registered before the thread starts, and a check they schedule early only
        // sets printCheckPending, which the thread sees once it reaches its wait loop.
        this.paused = false;
        serverStateListener = new ServerStateListener();
        ServerLink.getInstance().addServerStateListener(serverStateListener);
        sessionListener = new SessionListener();
        SessionManager.getInstance().addSessionListener(sessionListener);
        jobSendingFailedListener = new JobSendingFailedListener();
        JobSender.getInstance().addJobSendingFailedListener(jobSendingFailedListener);

        printer = new DirectPrinter();
        printer.setName("DirectPrinter");
        // As a daemon, the thread does not keep the JVM alive on shutdown.
        printer.setDaemon(true);
        printer.start();
    }


    /**
     * Stop processing.
     */
    public void stop() {
        // Each null check lets stop() run before start() or twice without effect.
        if (null != serverStateListener) {
            ServerLink.getInstance().removeServerStateListener(serverStateListener);
            serverStateListener = null;
        }
        if (null != sessionListener) {
            SessionManager.getInstance().removeSessionListener(sessionListener);
            sessionListener = null;
        }
        if (null != jobSendingFailedListener) {
            JobSender.getInstance().removeJobSendingFailedListener(jobSendingFailedListener);
            jobSendingFailedListener = null;
        }
        if (null != printer) {
            // The interrupt wakes the thread from printEvent.wait() or Thread.sleep(), and the
            // resulting InterruptedException ends its run().
            printer.interrupt();
            printer = null;
        }
        userQueue.clear();
        printCheckPending = false;
        paused = false;
    }


    /**
     * Suspend this from externally.
     */
    public void suspend() {
        //void yet.
    }


    /**
     * Resume this from externally.
     */
    public void resume() {
        //void yet.
    }


    /**
     * Reconfigure.
     *
     * @param last last properties
     * @param current current properties
     */
    public void reconfigure(Properties last, Properties current) {
        // A property change only triggers a check; the thread rereads settings such as local
        // spooling on its next pass.
        schedulePrintCheck();
    }


    /**
     * Restart.
     */
    public void restart() {
        schedulePrintCheck();
    }


    /**
     * If this module is paused from external source.
     *
     * @return true when paused
     */
    public boolean isPaused() {
        synchronized (printEvent) {
            return paused;
        }
    }


    /**
     * Set paused state from external source.
     *
     * @param paused true to pause
     */
    public void setPaused(boolean paused) {
        synchronized (printEvent) {
            Logger.finer(paused ? "Pausing the direct print." : "Resuming the direct print.");
            this.paused = paused;
            // Only resuming wakes the thread; while paused is true its wait loop keeps waiting
            // even after a notify.
            if (! paused) {
                schedulePrintCheck();
            }
        }
    }


    /*
     * Implementation.
     */

    private void schedulePrintCheck() {
        // notifyAll wakes the DirectPrinter waiting on printEvent; the flag keeps the request if
        // the thread is busy and not yet waiting.
        synchronized (printEvent) {
            printCheckPending = true;
            printEvent.notifyAll();
        }
    }

    /**
     * Sets the back-off window without waking or stopping the thread; a later call overwrites the
     * earlier window rather than adding to it.
     */
    private void pausePrintCheck(String msg, int timeout) {
        synchronized (printEvent) {
            this.suspendStart = System.currentTimeMillis();
            // Randomize the pause by +/- a quarter of the timeout
            int delta = timeout / 4;
            this.suspendTimeout = Utils.randInt(timeout - delta, timeout + delta);
            Logger.finer(msg + ", suspending for " + (suspendTimeout / 1000) + " seconds.");
        }
    }


     /*
     * Nested classes.
     */


    /**
     * Pauses and schedules a print check on server online event.
     */
    private class ServerStateListener extends ServerLink.ServerStateListenerBase {

        /**
         * Going offline is ignored; coming online first sets a back-off and then schedules the
         * check, so the check runs after the pause.
         */
        public void stateChanged(boolean online) {
            if (! online) {
                // Jsme offline!
                return;
            }
            pausePrintCheck("Direct print processing paused on server online", SERVER_ONLINE_PAUSE);
            schedulePrintCheck();
        }
    }


    /**
     * Queues the owner of a newly arrived direct job and requests a check; a repeated owner stays
     * queued only once.
     */
    void processJob(LocalJob job) {
        userQueue.add(job.getOwnerLogin());
        schedulePrintCheck();
    }



    /**
     * List of users with jobs that scheduled for direct print.
     * To prevent useless sessions there are no duplicities in the queue.
     */
    private class UserQueue {

        /**
         * Queue of logins (set of Strings).
         */
        protected final LinkedHashSet queue = new LinkedHashSet();


        /**
         * Add an item to the queue.
         *
         * @param login login to add
         */
        public void add(String login) {
            // Locking the outer printEvent puts queue changes on the same monitor the thread waits
            // on, so the empty-queue test in run() stays consistent with them.
            synchronized (printEvent) {
                // A duplicate login keeps its original position in insertion order and produces no
                // log line.
                if (queue.contains(login)) {
                    return;
                }
                queue.add(login);
                Logger.finer("User '" + login + "' added to the direct print queue, the queue now contains " +
                        queue.size() + " users.");
            }
        }


        /**
         * Remove an item from the queue.
         *
         * @param login login to remove
         */
        public void remove(String login) {
            synchronized (printEvent) {
                // Removing an absent login is a silent no-op.
                if (! queue.remove(login)) {
                    return;
                }
                Logger.finer("User '" + login + "' removed from the direct print queue, the queue now contains " +
                        queue.size() + " users.");
            }
        }


        /**
         * Clear.
         */
        public void clear() {
            synchronized (printEvent) {
                queue.clear();
            }
        }


        /**
         * Get all users.
         *
         * @return array of users
         */
        public String[] getUsers() {
            synchronized (printEvent) {
                // Returns a snapshot in insertion order, so callers can iterate without holding
                // the lock while the queue changes.
                return (String[]) queue.toArray(new String[queue.size()]);
            }
        }


        /**
         * Empty?
         *
         * @return true when no users in queue
         */
        public boolean isEmpty() {
            synchronized (printEvent) {
                return queue.isEmpty();
            }
        }
    }


    /**
     * Periodic check of all spooled jobs and direct printing.
     */
    private class DirectPrinter extends Thread {

        /**
         * Start direct print session for the next user in queue.
         *
         * @throws InterruptedException if interrupted
         */
        private void startDirectSession()
                throws InterruptedException {
            // Works on a snapshot; logins added during this pass wait for the next check.
            String[] users = userQueue.getUsers();

            for (int i = 0; i < users.length; i++) {
                if (interrupted() || ! AppState.isRunning()) {
                    return;
                }

                // Only one print session exists at a time, so an existing one ends the pass.
                if (null != SessionManager.getInstance().getPrint()) {
                    return;
                }

                // A zero result ends the pass. Codes 100, 122 and 123 are treated as a refusal for
                // this user: the login is dropped, their direct jobs are deleted, and after a
                // pause the next user is tried. Any other code backs off and reschedules.
                switch (LoginManager.getInstance().startDirectPrintSession(users[i])) {
                case 0:
                    return;
                case 100:
                case 122:
                case 123:
                    userQueue.remove(users[i]);
                    Logger.info("Direct print session start prohibited for user '" + users[i] + "', deleting jobs.");
                    List jobs = LocalJobManager.getInstance().getDirectJobs(users[i], null, true);
                    for (int j = 0, size = jobs.size(); j < size; j++) {
                        LocalJob job = (LocalJob) jobs.get(j);
                        LocalJobManager.getInstance().deleteJobData(job);
                    }
                    // An interrupt during this sleep propagates out of run()'s loop and ends the
                    // thread.
                    Thread.sleep(DirectPrintManager.LOGIN_FAILED_PAUSE);
                    continue;
                default:
                    pausePrintCheck("Direct print session start failed", PRINT_FAILED_PAUSE);
                    // Rescheduling after setting the pause makes the next pass sleep out the
                    // window and then retry.
                    schedulePrintCheck();
                    return;
                }
            }
        }


        /**
         * Get the current active direct print session.
         *
         * @return current session
         */
        private Session getActiveDirectSession() {
            // Reads the print session under Terminal.appLock and returns it only if it is a
            // started direct print session, otherwise null.
            synchronized (Terminal.appLock) {
                Session session = SessionManager.getInstance().getPrint();
                if (null == session || ! session.isDirectPrint() || ! session.isStarted()) {
                    return null;
                }
                return session;
            }
        }


        /**
         * Add all jobs for the current active session to it and start them printing.
         *
         * @return work item sending the jobs, or null when there is no session or no job
         */
        private WorkItem addJobsToCurrentSession()
                throws InterruptedException {
            Session session = getActiveDirectSession();
            if (null == session) {
                return null;
            }
            // The login is dequeued because the active session now takes over all of that user's
            // direct jobs.
            userQueue.remove(session.getLogin());
            List jobs = LocalJobManager.getInstance().getDirectJobs(session.getLogin(), null, true);

            // Jobs the session does not allow are deleted from storage and dropped from the list
            // through the iterator, so the list can be changed while it is iterated.
            for (Iterator it = jobs.iterator(); it.hasNext();) {
                LocalJob job = (LocalJob) it.next();
                if (session.isAllowed(job, true)) {
                    continue;
                }
                LocalJobManager.getInstance().deleteJobData(job);
                it.remove();
            }
            // If every job was filtered out, null ends the feeding loop in run().
            if (0 == jobs.size()) {
                return null;
            }

            return JobSender.getInstance().sendToSelf(jobs);
        }


        /**
         * The printer counts as available only when no GUI session is running (none, or finished)
         * and any print session is a started direct one. For example, a GUI session still in use
         * makes blockPrinter fail.
         */
        private Utils.Condition printerAvailableCondition = new Utils.Condition() {

            public boolean test() {
                Session gui = SessionManager.getInstance().getGui();
                Session print = SessionManager.getInstance().getPrint();
                boolean result =
                        (null == gui || gui.isFinished()) &&
                        (null == print || print.isDirectPrint() && print.isStarted());
                if (! result && Logger.isDebug()) {
                    Logger.debug("Printer not available for direct print, aborting.");
                }
                return result;
            }
        };


        public void run() {
            try {
                //Await application init.
                synchronized (Terminal.appLock) {
                    // Void yet.
                }

                Logger.finer("Direct Printer starting, waiting for system init.");
                //Await job storage init.
                LocalJobManager.getInstance().waitInitialized();
                //Await Login Manager init.
                LoginManager.getInstance().waitInitialized();

                // Waits under the application lock until the GUI state has passed RESET and then
                // INIT before entering the main loop.
                synchronized (Terminal.appLock) {
                    GuiState.waitChanged(GuiState.RESET, 0);
                    GuiState.waitChanged(GuiState.INIT, 0);
                }

                Logger.info("Direct Printer thread has started.");

                while (! interrupted() && AppState.isRunning()) {

                    long timeout;
                    synchronized (printEvent) {
                        //Await print trigger.
                        while (paused || ! printCheckPending) {
                            // The wait sits in a loop, so a spurious wake-up or a notify while
                            // paused goes back to waiting.
                            printEvent.wait();
                        }
                        // The flag is consumed before the work starts, so a schedule that arrives
                        // during this pass triggers another pass.
                        printCheckPending = false;
                        // An empty queue, for example after stop() cleared it, goes straight back
                        // to waiting.
                        if (userQueue.isEmpty()) {
                            // Simultaneous queue clear case.
                            continue;
                        }
                        // Remaining back-off, e.g. suspendStart 1000, suspendTimeout 30000 and now
                        // 11000 give 20000 ms.
                        timeout = suspendStart + suspendTimeout - System.currentTimeMillis();
                    }

                    // With local spooling disabled the check is dropped, but queued logins stay
                    // until a later check.
                    if (! PropManager.getInstance().isLocalSpoolingEnabled()) {
                        // Printing disabled.
                        continue;
                    }

                    if (0 < timeout) {
                        if (Logger.isDebug()) {
                            Logger.debug("Direct print suspending for " + timeout + " ms.");
                        }
                        // The sleep happens outside printEvent, so listeners can still queue users
                        // and schedule checks meanwhile.
                        Thread.sleep(timeout);
                    }

                    // If the printer cannot be blocked the pass is skipped; a later event such as
                    // a session ending schedules another.
                    if (! MfpState.getInstance().blockPrinter(printerAvailableCondition)) {
                        // Printer not available.
                        continue;
                    }
                    try {
                        startDirectSession();

                        WorkItem workItem;
                        // Jobs that arrive while a batch is sent are picked up by the next
                        // iteration; the loop ends once there is no active session or no job left.
                        while (true) {
                            workItem = addJobsToCurrentSession();
                            if (null == workItem) {
                                break;
                            }
                            Logger.finer("Waiting for the direct printer to send all jobs to print.");
                            workItem.waitFinished();
                        }
                        Logger.finer("Direct print check finished.");
                    } finally {
                        // The printer is unblocked even when starting the session or sending jobs
                        // throws.
                        MfpState.getInstance().unblockPrinter();
                    }

                }
            } catch (InterruptedException ex) {
                //Nothing here yet.
            } catch (Exception ex) {
                // An interrupt ends the thread quietly, while any other exception is reported to
                // the terminal as a failure.
                Terminal.getInstance().fail("Uncaught exception in the Direct Printer thread.", ex);
            } finally {
                Logger.info("The Direct Printer thread is terminating.");
            }
        }
    }


    /**
     * Schedules a print check when a session ends.
     */
    private class SessionListener extends SessionManager.SessionListenerBase {

        /**
         * A finished session may free the printer, so users who are still queued get another
         * check.
         */
        public void sessionEnded(Session printSession, Session scanSession) {
            schedulePrintCheck();
        }
    }

    private class JobSendingFailedListener extends JobSender.JobSendingFailedListenerBase {

        /**
         * Keeps only jobs on the direct queue. If the GUI is not started it sets a back-off, then
         * queues only the owner of the first such job and schedules a check.
         */
        public void jobSendingFailed(InetAddress dst, int port, LocalJob[] unsent) {
            ArrayList jobs = new ArrayList();
            for (int i = 0; i < unsent.length; i++) {
                LocalJob job = unsent[i];
                if (! job.isOnDirectQueue()) {
                    // Not for this printer.
                    continue;
                }
                jobs.add(job);
            }
            int count = jobs.size();
            if (0 == count) {
                // No direct jobs here.
                return;
            }
            if (! SessionManager.getInstance().isGuiStarted()) {
                // Deferring direct print on spool failure.
                pausePrintCheck("Direct print jobs sending failed", PRINT_FAILED_PAUSE);
            }

            LocalJob job = (LocalJob) jobs.get(0);
            // Invoke direct print for the owner of the first failed job.
            userQueue.add(job.getOwnerLogin());
            schedulePrintCheck();
        }
    }

}
