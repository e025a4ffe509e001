package cz.obranix.embedded.core.spooler;

import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.ThreadPool;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.session.LoginManager;

/**
 * Handles HDD spooling of incomming jobs.
 * <P>
 * The Spooler sets up and controls all the receivers, managing 
 * their lifetime and the thread pool that receivers utilize.
 *  
 */
public class Spooler implements Module {

    /**
     * Port number where a non-follow-me jobs are received. 
     */
    public static int RAW_DIRECT_PORT = 10010;
    
    /**
     * Port number where follow-me jobs are received. 
     */
    public static int RAW_HOLD_PORT = 10011;
    
    /**
     * Port number where internal follow-me jobs are received. 
     */
    public static int RAW_FOLLOW_PORT = 10012;
    
    /**
     * Port number where delegated follow-me jobs are received. 
     */
    public static int RAW_DELEGATE_PORT = 10013;
    
    /**
     * Port number where LPR jobs are received. 
     */
    public static int LPR_PORT = 10020;
    
    /**
     * Size of the thread pool handled by this spooler
     */
    public static int MAX_SPOOLER_THREADS = 12;

    /**
     * The number of threads used to receive non-follow-me jobs 
     */
    public static int MIN_DIRECT_THREADS = 1;

    /**
     * The number of threads used to receive follow-me jobs 
     */
    public static int MIN_HOLD_THREADS = 1;

    /**
     * The number of threads used to receive internal follow-me jobs 
     */
    public static int MIN_FOLLOW_THREADS = 2;
    
    /**
     * The number of threads per receiver available to receive jobs.
     * <P>
     * Unfinished jobs are served by this number of threads, additional capacity
     * is configured by {@link #MIN_HOLD_THREADS}, {@link #MIN_DIRECT_THREADS}
     * and {@link #MIN_FOLLOW_THREADS}
     */
    public static int REC_QUEUE_SIZE = 7;
    
    /**
     * The number of socket-level available connection slots 
     */
    public static int BACKLOG = 60;
    
    /** thread pool */
    protected ThreadPool threadPool;
    
    /** receiver of non-follow-me jobs */
    protected RawJobReceiver directReceiver;
    
    /** receiver of follow-me jobs */
    protected RawJobReceiver holdReceiver;

    /** receiver of internal follow-me jobs */
    protected RawJobReceiver followReceiver;

    /** receiver of delegated follow-me jobs */
    protected RawJobReceiver delegateReceiver;
    
    /** receiver of LPR jobs */
    protected LprJobReceiver lprReceiver;

    /* ==================== Module Implementation =========================== */
    
    /** singleton instance */
    protected static Spooler instance;

    /**
     * Gets the singleton instance of Spooler module.
     * 
     * @return the instance
     */
    static public Spooler getInstance() {
        return instance;
    }

    /**
     * Replaces the singleton instance, unplugging the previous one and
     * plugging the new one.
     * 
     * @param impl new Spooler instance
     */
    public static void setInstance(Spooler impl) {
        // The previous instance is unplugged before the field is replaced, so two instances are
        // never plugged at the same time.
        if (null != instance) {
            instance.unplug();
        }
        instance = impl;
        // The new instance is plugged only after it has become the one getInstance() returns.
        instance.plug();
    }

    /**
     * For clients implementing Module interface use this one
     * to assign the custom implementation to the singletonInstance.
     * 
     * @param inst custom Module instance
     */
    public void setInstance(Module inst) {
        // inst must be a Spooler; any other Module fails this cast with a ClassCastException.
        setInstance((Spooler)inst);
    }

    /*
     * (non-Javadoc)
     * 
     * @see cz.obranix.embedded.core.Module#plug()
     */
    public void plug() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see cz.obranix.embedded.core.Module#unplug()
     */
    public void unplug() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see cz.obranix.embedded.core.Module#start()
     */
    public void start() {
        // Receivers must exist before init(), because its background task uses them without null
        // checks.
        makeReceivers();
        init();
    }

    /*
     * (non-Javadoc)
     * 
     * @see cz.obranix.embedded.core.Module#stop()
     */
    public void stop() {
        // Receivers are stopped before the thread pool they run on. Fields are nulled so the next
        // start() builds fresh receivers and getThreadPool() a fresh pool.
        if( null != directReceiver ) {
            directReceiver.stop();
            directReceiver = null;
        }
        if( null != holdReceiver ) {
            holdReceiver.stop();
            holdReceiver = null;
        }
        if( null != followReceiver ) {
            followReceiver.stop();
            followReceiver = null;
        }
        if( null != delegateReceiver ) {
            delegateReceiver.stop();
            delegateReceiver = null;
        }
        if( null != lprReceiver ) {
            lprReceiver.stop();
            lprReceiver = null;
        }
        if( null != threadPool ) {
            threadPool.stop();
            threadPool = null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see cz.obranix.embedded.core.Module#suspend()
     */
    public void suspend() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see cz.obranix.embedded.core.Module#resume()
     */
    public void resume() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see cz.obranix.embedded.core.Module#reconfigure()
     */
    public void reconfigure( Properties last, Properties current ) {
        // init() only starts receivers that are not yet running, so calling it again on a running
        // spooler is harmless. It also stops them all if spooling has been switched off.
        init();
    }

    /*
     * (non-Javadoc)
     * 
     * @see cz.obranix.embedded.core.Module#restart()
     */
    public void restart() {
        init();
    }

    /* ==================== class implementation ============================ */
    
    /**
     * Instantiates all receivers and sets their name.
     */
    protected void makeReceivers() {
        directReceiver = new RawJobReceiver(1);
        directReceiver.setName("DirectJobReceiver");
        holdReceiver = new RawJobReceiver(3);
        holdReceiver.setName("HoldJobReceiver");
        followReceiver = new RawJobReceiver(2);
        followReceiver.setName("FollowJobReceiver");
        delegateReceiver = new RawJobReceiver(4);
        delegateReceiver.setName("DelegateJobReceiver");
        lprReceiver = new LprJobReceiver();
    }
    
    /**
     * Answers the question whether local spooling is enabled and setups 
     * receivers accordingly.
     * <P>
     * In detail, if local spooling is enabled, all receivers are started (the
     * follow-me receiver only while local follow-me is active). Otherwise,
     * all receivers are stopped.
     */
    protected void init() {
        // When spooling is disabled the receivers are stopped but kept, and the thread pool keeps
        // running, so a later init() restarts the same objects.
        if( !PropManager.getInstance().isLocalSpoolingEnabled() ) {
            if( directReceiver != null ) directReceiver.stop();
            if( holdReceiver != null ) holdReceiver.stop();
            if( delegateReceiver != null ) delegateReceiver.stop();
            if( lprReceiver != null ) lprReceiver.stop();
            if( followReceiver != null ) followReceiver.stop();
            return;
        }

        // Runs in the background so the caller is not blocked while the managers below finish
        // initializing.
        new Utils.AsyncTask() {

            @Override
            protected void payload() throws Exception {
                // No port is opened until the job and login managers are ready to handle what
                // arrives on it.
                LocalJobManager.getInstance().waitInitialized();
                LoginManager.getInstance().waitInitialized();
                
                // Holding appLock makes each isStarted check and its start one step, so
                // overlapping init() runs cannot start a receiver twice.
                synchronized (Terminal.appLock) {
                    // Nothing to start if the module was stopped while waiting.
                    if (null == directReceiver) {
                        return;
                    }
                    ThreadPool tp = getThreadPool();

                    if (!directReceiver.isStarted()) {
                        directReceiver.start(RAW_DIRECT_PORT, tp, MIN_DIRECT_THREADS, REC_QUEUE_SIZE, BACKLOG);
                    }

                    if (!holdReceiver.isStarted()) {
                        holdReceiver.start(RAW_HOLD_PORT, tp, MIN_HOLD_THREADS, REC_QUEUE_SIZE, BACKLOG);
                    }

                    if (!delegateReceiver.isStarted()) {
                        // The delegate and LPR receivers also take their minimum thread count from
                        // MIN_HOLD_THREADS.
                        delegateReceiver.start(RAW_DELEGATE_PORT, tp, MIN_HOLD_THREADS, REC_QUEUE_SIZE, BACKLOG);
                    }

                    if (!lprReceiver.isStarted()) {
                        lprReceiver.start(LPR_PORT, tp, MIN_HOLD_THREADS, REC_QUEUE_SIZE, BACKLOG);
                    }

                    // The follow receiver is stopped here while spooling stays on, so a
                    // reconfigure can turn local follow-me off on its own.
                    if( !PropManager.getInstance().isLocalFollowMeActive() ) {
                        followReceiver.stop();
                    }
                    else
                    {
                        /* sets up local follow-me */
                        if (!followReceiver.isStarted()) {
                            followReceiver.start(RAW_FOLLOW_PORT, tp, MIN_FOLLOW_THREADS, REC_QUEUE_SIZE, BACKLOG);
                        }
                    }
                }
            }        
        }.start();
    }
    
    /**
     * Thread pool Machinery.
     * <P>
     * Multiple receivers use same thread pool for maximum efficiency.
     * 
     * @return thread pool
     */
    ThreadPool getThreadPool() {
        
        // The pool is created lazily under appLock so all receivers share one pool. Their minimums
        // add up to 6 (1+1+1+1+2) against MAX_SPOOLER_THREADS of 12.
        synchronized (Terminal.appLock) {
            if (null == threadPool) {
                threadPool = new ThreadPool("Spooler");
                threadPool.start(MAX_SPOOLER_THREADS);
            }
            return threadPool;
        }
    }
    
    /**
     * Obtains the primary analyzer for the job.
     *  
     * @param  job
     *            job description
     * @return primary parser module
     */
    protected Parser getPrimaryParser(LocalJob job) {
        // PJL is tried first. Subclasses may override this to pick a parser per job.
        return getPjlParser(job);
    }
    
    /**
     * Obtains the fallback analyzer for the job.
     * 
     * @param  job
     *            job description
     * @return fallback parser module
     */
    protected Parser getFallbackParser(LocalJob job) {
        return getPSParser(job);
    }
    
    /**
     * Obtains an instance of PJL parser.
     * @param job downloaded job
     * @return PJL parser for given job
     */
    protected Parser getPjlParser(LocalJob job) {
        // A new parser is returned for every job, because a parser keeps per-file state (stream,
        // buffer, line).
        return new PjlParser();
    }
    
    /**
     * Obtains an instance of PS parser.
     * @param job downloaded job
     * @return PS parser for given job
     */
    protected Parser getPSParser(LocalJob job) {
        return new PSParser();
    }
}
