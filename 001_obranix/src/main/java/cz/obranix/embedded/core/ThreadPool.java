package cz.obranix.embedded.core;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Thread pool class provides straightforward way to create bounded fixed number of threads
 * and use them for distributing work load.
 */
public class ThreadPool {

    /// default work threads count (when start called with non-positive count)
    public static int DEFAULT_MAX_WORK_THREADS = 6;

    /*
     * SYNCHRONIZATION:
     * synchronized on semaphore
     */

    /// pool name (used as threads name prefix)
    protected String name;
    /// worker's thread semaphore (if set the pool is started)
    protected volatile Semaphore semaphore;
    /// set of all active workers
    protected volatile HashSet workers;
    /// stats field - total workers count from the pool start
    protected int totalThreadsCount;

    /**
     * Create parent pool with a generated name.
     */
    public ThreadPool() {
        this(Integer.toString(Utils.getUidTimestampAsUint(), 36));
    }

    /**
     * Create parent pool with defined name.
     * @param name the parent pool name
     */
    public ThreadPool(String name) {
        this.name = name;
    }

    /**
     * The logger instance for the parent pool.
     */
    protected LogWriter log = new LogWriter() {
        public String formatMsg(String msg) {
            return new StringBuffer().append(name).append(" TP ").append(msg).append('.').toString();
        }
    };

    /**
     * Start the parent pool with the DEFAULT_MAX_WORK_THREADS threads.
     */
    public void start() {
        start(-1);
    }

    /**
     * Start the parent pool with the defined number of threads.
     * @param maxWorkThreads maximum simultaneously working threads
     */
    public void start(int maxWorkThreads) {
        // Zero or any negative count selects DEFAULT_MAX_WORK_THREADS. That field is public and
        // non-final, so changing it affects later starts.
        if (maxWorkThreads <= 0) {
            maxWorkThreads = DEFAULT_MAX_WORK_THREADS;
        }
        this.start(new Semaphore(maxWorkThreads));
    }

    /**
     * Start the parent pool with the defined semaphore.
     * @param semaphore the semaphore used to account worker threads
     */
    public void start(Semaphore semaphore) {
        this.semaphore = semaphore;
        // Each start creates a new set and replaces any earlier semaphore. Workers started before
        // keep the references they copied.
        this.workers = new HashSet();
    }

    /**
     * Stop the parent pool. Stops also all still active workers.
     */
    public void stop() {
        if (null != this.semaphore) {
            log.verbose("obtaining semaphore lock");
            // stopAllWorkers() re-enters this same monitor. Workers are only interrupted, not
            // joined, so some may still be running after the set is dropped.
            synchronized(this.semaphore) {
                this.stopAllWorkers();
                this.semaphore = null;
                this.workers = null;
            }
        }
    }

    /**
     * Return whether the parent pool is stopped.
     * @return pool stopped
     */
    public boolean isStopped() {
        return null == this.semaphore;
    }

    /**
     * Stop pending workers by calling their cancel() method.
     */
    public void stopAllWorkers() {
        log.verbose("obtaining semaphore lock");
        synchronized(this.semaphore) {
            log.debug("stopping all workers");
            Iterator it = workers.iterator();
            while (it.hasNext()) {
                Worker w = (Worker)it.next();
                w.cancel();
            }
        }
    }

    /**
     * Get the parent pool name.
     * @return pool name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Set the parent pool name.
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the semaphore used to account worker threads.
     * @return semaphore used
     */
    protected Semaphore getSemaphore() {
        return this.semaphore;
    }

    /**
     * Get the maximum worker threads set up for the pool.
     * @return max work threads
     */
    public int getMaxWorkThreads() {
    	// Returns 0 while the pool is stopped.
    	return null == this.semaphore ? 0 : this.semaphore.capacity();
    }

    /**
     * Get the worker by inner ID.
     * @param id the worker's ID
     * @return the worker instance or null if not found
     */
    public Worker getWorker(int id) {
        Worker result = null;
        synchronized(this.semaphore) {
	        Iterator it = workers.iterator();
	        while (it.hasNext()) {
	        	Worker w = (Worker) it.next();
        		if (id == w.getId()) {
        			result = w;
        			break;
        		}
	        } 
	        return result;
        }
    }

    /**
     * Return all pending workers.
     * @return all pending workers
     */
    public Worker[] getAllWorkers() {
        Worker[] result = null;
        synchronized(this.semaphore) {
            // A copy taken under the lock. Later changes to the set do not show in it.
            result = (Worker[])this.workers.toArray(new Worker[this.workers.size()]);
        }
        return result;
    }

    /// next worker thread inner ID
    private int nextWorkerId;

    /**
     * Get unique ID for a next worker thread.
     * @return the unique (within the parent pool) ID
     */
    protected synchronized int getNextWorkerId() {
        // IDs start at 0 and are unique only within this pool. This method locks on the pool
        // object, not the semaphore.
        return this.nextWorkerId++;
    }

    /**
     * Generic worker interface describes mandatory worker thread
     * methods available in all thread pool implementations.
     */
    public interface Worker {

        /**
         * Get this worker's ID.
         * @return instance inner ID
         */
        public int getId();

        /**
         * Cancel or reject the work and stop thread if already started.
         */
        public void cancel();

        /**
         * Return whether the worker is started.
         * @return is started (payload started)
         */
        public boolean isStarted();

        /**
         * Wait until the worker thread is stopped.
         * @throws InterruptedException
         */
        public void waitFinished() throws InterruptedException;

        /**
         * Wait until the worker thread is stopped or max waiting time elapsed.
         * @param timeout the max waiting time or 0 (infinity)
         * @throws InterruptedException
         */
        public void waitFinished(int timeout) throws InterruptedException;
    }

    /**
     * Thread based implementation of the worker in the parent pool.
     */
    public abstract class ThreadWorker implements Worker, Runnable {

        /// the worker's inner ID
        private final int id;
        /*
         * SYNCHRONIZATION: synchronized on pool's semaphore
         */
        /// pool's semaphore
        private Semaphore semaphore;
        /// pool's workers set
        private HashSet workers;
        /// the worker's thread (null = still not started)
        private Thread thread;

        /**
         * Create worker with a unique inner ID.
         */
        public ThreadWorker() {
            // The ID is drawn from the enclosing pool, so IDs are unique per pool.
            this(getNextWorkerId());
        }

        /**
         * Create worker with a defined inner ID.
         * @param id the inner worker's ID
         */
        public ThreadWorker(int id) {
            this.id = id;
        }

        /**
         * The worker's logger.
         */
        protected LogWriter log = new LogWriter() {
            public String formatMsg(String msg) {
                return new StringBuffer().append(name).append(" TP.").append(id).append(' ').append(msg).append('.').toString();
            }
        };

        /**
         * Additional work initialization. Is called from the start() method as a part of separate thread start up.
         * @throws Exception.
         */
        protected void init() throws Exception {
            // nothing by default
        }

        /**
         * The worker's work main payload. Is called from the run() method in a separate thread.
         * @throws Exception
         */
        protected abstract void payload() throws Exception;

        /**
         * Additional work clean up, free resources.
         */
        protected void cleanup() {
            // nothing by default
        }

        public int getId() {
            return this.id;
        }

        public void start() throws Exception {
            this.start(0);
        }

        public boolean start(int timeout) throws Exception {
            log.debug("thread pool worker starting..");
            // The pool's semaphore and set are copied into the worker here. run() releases and
            // deregisters through these copies, so the worker still finishes cleanly after stop()
            // has cleared the pool's own fields.
            this.semaphore = ThreadPool.this.semaphore;
            this.workers = ThreadPool.this.workers;
            // cleanup() runs here even though init() was never called, so cleanup() must cope with
            // a worker that was never initialised.
            if ((null == this.semaphore) || (null == this.workers)) {
                log.debug("parent pool stopped, aborting");
                log.verbose("calling cleanup");
                this.cleanup();
                return false;
            }
            log.verbose("obtaining semaphore lock");
            synchronized(this.semaphore) {
                // A worker starts at most once. The thread reference is never cleared, so a second
                // start() throws even after the first run has ended.
                if (null != this.thread) {
                    throw new IllegalStateException(log.formatMsg("already started"));
                }
                // acquired records whether a permit must be given back. started tells the finally
                // block to keep the registration and skip cleanup.
                boolean acquired = false;
                boolean started = false;
                try {
                    log.verbose("adding itself to the workers set");
                    // The worker is registered before init() and acquire. The finally block undoes
                    // the registration whenever the thread did not start, including when init()
                    // throws or no permit is obtained.
                    this.workers.add(this);
                    log.verbose("calling init");
                    this.init();
                    log.verbose("acquiring semaphore");
                    if (this.semaphore.tryAcquire(timeout)) {
                        acquired = true;
                        log.verbose("starting thread");
                        this.thread = new Thread(this);
                        this.thread.setName(new StringBuffer().append(name).append(".T").append(this.id).toString());
                        // Daemon worker threads do not keep the JVM running on their own.
                        this.thread.setDaemon(true);
                        this.thread.start();
                        started = true;
                        // Counted only after Thread.start() returned. This count is never
                        // decremented, so it totals all workers since start.
                        totalThreadsCount++;
                        return true;
                    }
                    return false;
                } finally {
                    if (!started) {
                        log.verbose("removing itself from the workers set");
                        this.workers.remove(this);
                        if (acquired) {
                            log.verbose("releasing semaphore");
                            this.semaphore.release();
                        }
                        log.verbose("calling cleanup");
                        this.cleanup();
                    }
                }
            }
        }

        public boolean isStarted() {
            if (null == this.semaphore) {
                return false;
            }
            synchronized(this.semaphore) {
                return (null != this.thread) && this.thread.isAlive();
            }
        }

        public void cancel() {
            if (null == this.semaphore) {
                return;
            }
            synchronized(this.semaphore) {
                if (null != this.thread) {
                    // Only interrupts, so the payload stops only if it reacts to interruption. A
                    // worker that has not started is left untouched.
                    this.thread.interrupt();
                }
            }
        }

        public void waitFinished() throws InterruptedException {
            this.waitFinished(0);
        }

        public void waitFinished(int ms) throws InterruptedException {
            if (null == this.semaphore) {
                return;
            }
            Thread thr = null;
            synchronized(this.semaphore) {
                thr = this.thread;
            }
            // The lock is released before join. run() must take the same lock to finish, so
            // joining while holding it would block both threads. join(0) waits without a limit.
            if (null != thr) {
                thr.join(ms);
            }
        }

        public void run() {
            // wait until the application lock is free
            synchronized (Terminal.appLock) {
            }
            log.info(new StringBuffer().append("thread pool worker started. ").append(totalThreadsCount).append(" workers since start, ").append(workers.size()).append(" now active").toString());
            try {
                log.verbose("calling payload");
                this.payload();
            } catch (InterruptedException ex) {
                // ignore
            } catch (Exception ex) {
                log.severe("unhandled exception in the worker payload, aborting", ex);
            } finally {
                log.verbose("obtaining semaphore lock");
                // The finally block returns the permit on every exit, including Errors thrown by
                // the payload. Release, removal and cleanup share one lock so observers
                // see them together.
                synchronized(this.semaphore) {
                    log.verbose("releasing semaphore");
                    this.semaphore.release();
                    log.verbose("removing itself from the workers set");
                    this.workers.remove(this);
                    log.verbose("calling cleanup");
                    this.cleanup();
                    log.info(new StringBuffer().append("thread pool worker terminated. ").append(totalThreadsCount).append(" workers since start, ").append(workers.size()).append(" now active").toString());
                }
            }
            // The semaphore is kept: cancel(), isStarted() and waitFinished() lock on it, and a
            // queue may still cancel this worker from a copy of the workers set taken before it ended.
            this.workers = null;
        }
    }
}
