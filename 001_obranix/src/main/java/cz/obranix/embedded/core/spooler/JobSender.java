package cz.obranix.embedded.core.spooler;

import cz.obranix.embedded.core.AppState;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.ThreadPool;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.WorkItem;
import cz.obranix.embedded.core.WorkQueue;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.device.MfpState;
import cz.obranix.embedded.core.event.Subject;
import cz.obranix.embedded.core.net.NetUtils;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionManager;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Sends local jobs to print devices over raw TCP connections.
 */

public class JobSender extends WorkQueue implements Module {
	
    /**
     * Default TCP port for raw non Job Definition Format job transfer.
     */     
    public static int RAW_PORT = 9100;
	
    /**
     * Default time to wait before querying MFP state for printing start.
     */         
    public static long PRINT_START_DELAY = 1000;
	
    /**
     * Default time to wait to detect start of printing.
     */         
    public static long PRINT_START_TIMEOUT = 3000;
    
    /**
     * How many threads will be always present in the sender thread pool.
     */    
    public static int MIN_SENDER_THREADS = 2;
    
    /**
     * Size of the send queue.
     */    
    public static int SEND_QUEUE_SIZE = 31;
    
	/**
	 * Address used for sending to self.
	 */
	protected static final InetAddress SELF_ADDR = NetUtils.ZERO_ADDR;
	
	/**
	 * Internal key representing all the jobs sent to self.
	 */
	protected static final String SELF_KEY = getKey(NetUtils.ZERO_ADDR, 
                                                    RAW_PORT);

    /**
     * HashMap of active send work items holding the list of jobs to send.
     * "host:port" key -> JobSender.SendWorkItem
     */    
    private final HashMap sendWorkItems = new HashMap();

    /**
     * Synchronization lock for accessing sendWorkItems.
     */        
    protected final Object sendLock = new Object();
    
    /**
     * Work item sending a list of jobs to one host and port.
     */    
    protected class SendWorkItem extends WorkQueue.QueueWorkItem {
        
        private final ArrayList jobs = new ArrayList();
		
        /**
         * Constructor for "one go" printing to specified host & port.
         */     
        protected SendWorkItem(List jobs, InetAddress dst, int port, 
                               String key) {        
            super();
			log.info("SendWorkItem super class called");
            this.dst = dst;
            this.port = port;
            this.key = key;
            this.jobs.addAll(jobs);
        }
		
        private final InetAddress dst;
        private final int port;
        private final String key;
        public String getKey() { return key; }
        
        /** 
		 * Do not use outside of itemLock synchronized code.
         * Socket for sending.
         */     
        private Socket socket;

        /** 
		 * Do not use outside of itemLock synchronized code.
         * Holds the success result of send.
         */     
        private boolean success;
        
        /** 
		 * Do not use outside of itemLock synchronized code.
         * Count of jobs printed.
         */     
        private int sentJobsCount;
                                            
        public Object getLock() { return itemLock; }

        /**
         * Method determining if we are sending to self.
         */     
        public boolean isSendingToSelf() { return key.equals(SELF_KEY); }
		
        /**
         * Get count of jobs the item sent out.
         */		     					
        public int getSentJobsCount() { 
            synchronized(itemLock) { return sentJobsCount; } 
        }  
		
		
		/**
		 * Closes the sending socket if it is open.
		 */									
		protected void closeSocket() {
			// This can run from both cancel() and cleanup(), so a socket that is already closed is
			// left alone.
			if(null != socket && !socket.isClosed()) {
				log.finer("closing the socket");
				Utils.close(socket);
			}
		}
        
        /**
         * Returns the jobs still in work item queue.
         */    
        public LocalJob[] getUnsentJobs() {
			log.verbose("obtaining item lock");
            synchronized(itemLock) {
                // The copy still contains the job being printed, because it is removed only after
                // a successful print.
                return (LocalJob[])jobs.toArray(new LocalJob[jobs.size()]);
            }
        }
				
        /**
         * Cleanup for this item.
         */     
        protected void cleanup() {

			// The parent cleanup runs first. The jobs snapshot, the map entry removal and the
			// events follow.
			super.cleanup();
			
			LocalJob[] unsent = null;
			log.verbose("obtaining item lock");
			// Jobs appended by send() before the item turned inactive are either printed by
			// payload() or end up in this snapshot and are reported as unsent.
			synchronized(itemLock) {
				unsent = (LocalJob[])jobs.toArray(new LocalJob[jobs.size()]);
				jobs.clear();
				closeSocket();
			}
	
			// Cleanup the state for this work item
			log.verbose("obtaining send lock");
			// sendLock is taken only after itemLock was released. send() nests itemLock inside
			// sendLock, and taking them in the opposite nested order could deadlock.
			synchronized(sendLock) {
				SendWorkItem item = (SendWorkItem)sendWorkItems.get(key);
				if(equals(item)) {	// in case the item was replaced before the cleanup
										// old items should not delete the new ones.
					sendWorkItems.remove(key);
				}
			}

			// Notify listeners about result of the jobs send transaction.
			if(0 != unsent.length) {
				jobSendingFailedSubject.invokeEvent(dst, port, unsent);
			}
			else { 
				jobSendingFinishedSubject.invokeEvent(dst, port);
			}
        }

		/**
		 * Does the cancelling this work item.
		 */									
		public void cancel() {
			super.cancel();
			synchronized(itemLock) {
				closeSocket();
			}
		}
		
        /**
         * Prints the JDF or non-JDF job.
         * @return true if the job was sent.
         */
        protected boolean print(LocalJob job) throws Exception {
            if(Logger.isFiner()) 
                Logger.finer(job.toString() + " starting network print.");
			
            // connect
            log.verbose("obtaining item lock");
            synchronized(itemLock) {
                // The socket is stored so that cancel() and cleanup() can close it from another
                // thread. Closing it makes a blocked write in job.print() throw, which ends the
                // loop through the catch below.
                if(!isActive()) return false;
                socket = new Socket(dst, port);
            }
            
            // Data is written outside itemLock, so getUnsentJobs(), send() and cleanup() are not
            // blocked for the length of the transfer.
            OutputStream os = socket.getOutputStream();
            
            // print
            job.print(os);
            
            // close
            log.verbose("obtaining item lock");
            synchronized(itemLock) {
                socket.close();
            }
						                      										
            return true;   // The job was not cancelled
        }

        protected boolean isFinishPending() {
            // sending to self finishes early while a started GUI session does direct print
	    if(!jobs.isEmpty() && (!Thread.interrupted() && AppState.isRunning())) {
                // A host other than self keeps going while jobs remain.
                if(!isSendingToSelf()) return false;
                Session gui = SessionManager.getInstance().getGui();
                Session print = SessionManager.getInstance().getPrint();
                // When sending to self, the item finishes even with jobs left while a started GUI
                // session does direct print. cleanup() then reports the remaining jobs as unsent.
                return null != gui && gui.isStarted() && 
                        null != print && print.isDirectPrint();
            }
            else {
                return true;
            }
        }
                                                                
        /**
         * Payload of the thread that executes the waiting items.
         */     
        public void payload() throws InterruptedException {
			log.finer("sending jobs to " + key + "..");
            
            long start = System.currentTimeMillis();
            int cnt = 0;
            long size = 0;
			LocalJob job = null;
            try {
                while(true) {

                    log.verbose("obtaining item lock");
                    synchronized (itemLock) {
                        
                        if(isFinishPending()) {
                            setState(30); // cancelling; exit the loop
                        }
                        
                        if(!isActive()) {
                            break;
                        }
                        
                        // Obtain the first job, skip it if it is not printable
                        job = (LocalJob)jobs.get(0);
                        // A skipped job gets no sent event, is not counted and does not appear in
                        // the unsent list.
                        if(!job.isPrintable()) { // not allowed? continue -> try next job
                            if(Logger.isDebug())
                                log.debug(job.toString() +" not printable, skipping.");
                            jobs.remove(0);
                            continue;
                        }
                    } // synchronized (itemLock)

                    // The size is read before printing and added only after the job has been
                    // removed as printed.
                    long sz = job.getDataSize();
                    
                    // Print the job; a false result aborts the send transaction.
                    boolean result = print(job);
                    
                    // Manage jobs list
					log.verbose("obtaining item lock");
                    synchronized (itemLock) {
                        // check result of print
                        if(!result) {
							log.info("printing aborted");
                            setState(30); // cancelling; exit the loop
                            break;
                        }
                        // Printed well, remove this one
                        jobs.remove(0);

                        // Account the job
                        size += sz;
                        ++cnt;
                    } // synchronized (itemLock)

                    // Notify listeners about the job that was sent.    
                    jobSentSubject.invokeEvent(dst, port, job);
                }
            }
            catch (Exception ex) {
                // Any exception ends the whole transaction, not just the current job.
                log.error("exception while sending jobs to " + key, ex);
                Session gui = SessionManager.getInstance().getGui();
                Logger.serverMsg("There was an exception when trying to print the local job,  JobID: " 
                                    + job.getId() + 
                                    " JobSize: " + Utils.formatByteCount(job.getDataSize(),  true) +
                                    " User: " +  (null != gui ? gui.getUser().getName() : null));

            }
				
            // Skipped unprintable jobs are in neither figure. For example, 3 sent and 2 still
            // queued logs "sent 3 ... out of 5 total".
            log.info("jobs sending to " + key + " completed, sent " + cnt + 
                        " (" + Utils.formatByteCount(size, true) + ") out of " + 
			(cnt+jobs.size()) + " total in " + 
			Utils.format((System.currentTimeMillis()-start) / 1000.0, 2) + 
			" seconds");
					
        }
        
    } // SendWorkItem
        
    /**
     * A singleton instance.
     */
    private static JobSender instance;
		
	/**
	 * Returns the singleton.
	 * @return The Module of the core job spooler.
	 */
	public static JobSender getInstance() { return instance; }
	
	/**
	 * Sets a new implementation of this module, unplugging the previous one.
	 * @param impl of JobSender module.
	 */
	public static void setInstance(JobSender impl) { 
		// The previous module is unplugged before the new one is stored and plugged. impl must not
		// be null, or plug() throws after the old one was already unplugged.
		if(null != instance) instance.unplug();
		instance = impl; 
		instance.plug();
	}
						    
	/**
	 * Sets a new implementation of this module.
	 * @param impl of JobSender module.
	 */
	public void setInstance(Module impl) { setInstance((JobSender)impl); }
	
	/**
	 * Plugs this instance into where it belongs.
	 */
	public void plug() { }
	
    /**
     * Unplugs this instance from where it was plugged to().
     */
    public void unplug() { }
    
    /**
     * core start() method is overriden since needs to pass thread pool reference.
     */
    public void start() {
        setName("JobSender");
        // Sender threads come from the spooler's pool, so the spooler must be started first.
        // Otherwise startup fails and the queue is not started.
        ThreadPool tp = Spooler.getInstance().getThreadPool();
        if(null == tp) { 
            Terminal.getInstance().fail("Spooler thread pool not initialized."); 
            return;
        }
        
        // Keeps at least MIN_SENDER_THREADS threads with a queue of SEND_QUEUE_SIZE items.
        super.start(tp, MIN_SENDER_THREADS, SEND_QUEUE_SIZE); 
    }
    
    public void stop() { super.stop(); }
    
    public void suspend() { }
    
    public void resume() { }
    
    public void reconfigure(Properties last, Properties current) { }
    
    public void restart() { }
    
	/**
	 * Internal method for getting map keys out of IP address + port pair.
	 * @param inet host address to print to
	 * @param port
	 */
    private static String getKey(InetAddress inet, int port) { 
        return new StringBuffer().append(inet.getHostAddress()).
                                        append(":").append(port).toString();
    }

	/**
	 * Sends the jobs to self.
	 * @param jobs jobs to send
	 * @return the SendWorkItem instance.
	 * @throws InterruptedException When the blocked thread is interrupted.
	 */
    public WorkItem sendToSelf(List jobs) throws InterruptedException {
        // The item may be an existing active self item that the jobs were appended to.
        SendWorkItem workItem = send(jobs, SELF_ADDR, RAW_PORT);
        
        // nothing to wait for when no jobs were added
        if(0 == jobs.size()) return workItem;

        // wait until the item is active, then for printing to start
		workItem.waitState(20);
        // Gives the device time to pick up the data before the MFP state is polled for printing.
        Thread.sleep(PRINT_START_DELAY);
        boolean result = MfpState.getInstance().waitForPrinting(
                                                        PRINT_START_TIMEOUT);
        // No warning is logged when the item already finished without sending anything, since no
        // printing was expected then.
        if(!result) 
            if(!workItem.isFinished() || 0 != workItem.getSentJobsCount())
                Logger.warning("Printing to self didn't start in a timely " + 
                    "manner, false PRINT_IDLE state possible.");
            
        return workItem;
    }

	/**
	 * Sends the locally generated job directly to this device raw print port.
	 */
    public void sendRawToSelf(byte[] data) throws Exception {
		// The data goes straight to the raw port on the calling thread. It is not queued or
		// tracked in sendWorkItems, so cancel() and cancelAll() do not reach it.
		Socket socket = null;
		try {
			InetAddress dst = Device.getInstance().getThisHostAddress(false);
			Logger.finer(new StringBuffer().append("Sending out of band " + 
                         "raw print data to self at ").
                         append(getKey(dst, RAW_PORT)).append(".").toString());
			socket = new Socket(Device.getInstance().getThisHostAddress(false),
								RAW_PORT);
			OutputStream os = socket.getOutputStream();
			os.write(data);
		}
		finally { Utils.close(socket); }
    }

    /**
     * This method sends the job to the raw port of the destination host.
     * Sending takes place asynchronously in a separate thread,
     * method send() returns immediatelly.
     *
     * @param job Job to send.
     * @param dst Destination IP address.
	 * @return work item representing the send request
	 * @throws InterruptedException When the blocked thread is interrupted.
     */    
    public SendWorkItem send(LocalJob job, InetAddress dst) 
                                                throws InterruptedException {
    	return send(job, dst, RAW_PORT);
    }
    
    /**
     * This method sends the job to the specified port of the destination host.
     * Sending takes place asynchronously in a separate thread,
     * method send() returns immediatelly.
     *
     * @param job Job to send.
     * @param dst Destination IP address.
     * @param port where to send
	 * @return work item representing the send request
	 * @throws InterruptedException When the blocked thread is interrupted.
     */    
    public SendWorkItem send(LocalJob job, InetAddress dst, int port) 
                                                throws InterruptedException {
        ArrayList list = new ArrayList();
        list.add(job);
        
        return send(list, dst, port);
    }
	    
    /**
     * This method sends the jobs to the raw port of the destination host.
     * Sending takes place asynchronously in a separate thread,
     * method send() returns immediatelly.
     *
     * @param jobs Jobs to send.
     * @param dst Destination IP address.
	 * @return work item representing the send request
	 * @throws InterruptedException When the blocked thread is interrupted.
     */    
    public SendWorkItem send(List jobs, InetAddress dst) 
                                                throws InterruptedException {
    	return send(jobs, dst, RAW_PORT);
    }
    
    /**
     * This method sends the jobs to the specified port of the destination host.
     * Sending takes place asynchronously in a separate thread,
     * method send() returns immediatelly.
     *
     * @param jobs Jobs to send.
     * @param dst Destination IP address.
     * @param port where to send
	 * @return work item representing the send request
	 * @throws InterruptedException When the blocked thread is interrupted.
     */    
    public SendWorkItem send(List jobs, InetAddress dst, int port) 
                                                throws InterruptedException {	
		// The key is built before a self address is swapped for this host's address, so self items
		// keep SELF_KEY and isSendingToSelf() still matches. SELF_KEY was fixed from RAW_PORT when
		// the class loaded, so self items match it only while RAW_PORT keeps that value.
		String key = getKey(dst, port);
		if(SELF_ADDR.equals(dst))
			dst = Device.getInstance().getThisHostAddress(false);

		// Locked to avoid creating duplicate items for the same key.
		SendWorkItem item = null;
		log.verbose("obtaining send lock");
		// This lock is held across the lookup and the put, so two callers for the same key cannot
		// both create an item.
		synchronized(sendLock) {
			
			// first search for existing active item
			item = (SendWorkItem)sendWorkItems.get(key);
			if(null!=item) {
				log.verbose("obtaining item lock");
                synchronized (item.getLock()) {
                    // Only an active item takes new jobs. An inactive one may already be running
                    // cleanup() and would drop them.
                    if(item.isActive()) {
                        if(Logger.isDebug()) 
							log.debug(new StringBuffer().
								append("adding ").append(jobs.size()).
								append(" jobs to existing work item ").append(key).toString());
						// Appending happens under the item lock, and payload() checks
						// isFinishPending() under the same lock. The new jobs are therefore either
						// seen by the running loop or the item is already inactive, and a fresh
						// item is made below.
						item.jobs.addAll(jobs);
						return item;
					}
				}
			}
			
			// there is no such item or it exists but is inactive -> create a new item
			if(Logger.isDebug()) 
				log.debug(new StringBuffer().
					append("creating new work item for sending ").
					append(jobs.size()).append(" jobs to ").
					append(key).toString());
			item = makeWorkItem(jobs, dst, port, key);
			// The new item replaces an inactive one under the same key. The old item's cleanup()
			// checks identity and leaves this entry in place.
			sendWorkItems.put(key, item);
			
		} // synchronized(sendLock)
		
        // Only a newly created work item reaches this point and has to be scheduled.
		item.schedule();

		return item;
    }
	
	/**
	 * Construction of work items; for subclassing.
	 * @param jobs to send
	 * @param dst Destination IP address.
	 * @param port
	 * @param key map key of the item
	 * @return job sender work item instance
	 */
	protected SendWorkItem makeWorkItem(List jobs, InetAddress dst, int port, 
																String key) {
		return new SendWorkItem(jobs, dst, port, key);
	}

    /**
     * Returns the work item to which the jobs have already been put for sending.
     * Note that the method might return an item that has just decided to finish.
     * 
     * @param dst Destination IP address.
     * @return work item or null if there is no work pending to this IP address.
     */
    SendWorkItem getWorkItem(InetAddress dst) { return getWorkItem(dst, RAW_PORT); }

    /**
     * Returns the work item to which the jobs have already been put for sending.
     * Note that the method might return an item that has just decided to finish,
     * so use isActive() or obtain the item lock before relying on its state.
     * 
     * @param dst Destination IP address.
     * @param port
     * @return work item or null if there is no work pending to this IP address.
     */      
    SendWorkItem getWorkItem(InetAddress dst, int port) { 
        String key = getKey(dst, port);
		log.verbose("obtaining send lock");
        synchronized (sendLock) {
            return (SendWorkItem)sendWorkItems.get(key);
        }
    }

    /**
     * Return if there is transaction for sending jobs to 
     * specified host currently pending
     */
    public boolean isSending(InetAddress dst) { return isSending(dst, RAW_PORT); }

    /**
     * Return if there is transaction for sending jobs to 
     * specified host currently pending
     */
    public boolean isSending(InetAddress dst, int port) {
        WorkItem item = getWorkItem(dst, port);
        // A finished item can still be in the map until its cleanup removes it, so its activity is
        // checked as well.
        return null != item && item.isActive();
    }
    
    /**
     * Cancels the pending print job transaction.
     */
    public void cancel(InetAddress dst) { cancel(dst, RAW_PORT); }
    
    /**
     * Cancels the pending print job transaction.
     */
    public void cancel(InetAddress dst, int port) {
        // The item found may already be finishing, as noted on getWorkItem().
        SendWorkItem item = getWorkItem(dst, port);
        if(null == item) {
            if(Logger.isDebug())
                log.debug(new StringBuffer().append("no active transaction " + 
                        "to ").append(getKey(dst, port)).
                        append(" found, job transaction cancel request " + 
                        "ignored").toString());
        }
        else {
			log.info("cancelling job transaction to " + getKey(dst, port));
            item.cancel();
        }	
    }
	
	/**
	 * Cancels all the pending job sends.
	 */
	public void cancelAll() {
		log.info("cancelling all job transactions");
		SendWorkItem[] items = null;
		log.verbose("obtaining send lock");
		// The map is emptied under the lock, but cancel() runs outside it. Items being cleaned up
		// then find no entry for their key and remove nothing.
		synchronized(sendLock) {
			Collection vals = sendWorkItems.values();
			items = (SendWorkItem[])vals.
							toArray(new SendWorkItem[vals.size()]);
			sendWorkItems.clear();
		}
		for(int i=0; i<items.length; i++) items[i].cancel();
	}
		
    /**
     * Subject notifying listeners about a job that was sent out.
     **/    
    private class JobSentSubject extends Subject {

        private InetAddress dst; // destination address
        private int port; // event source port
        private LocalJob job; // job that was sent out

        /**
         * Synchronized so that events raised by different items do not overwrite each other's
         * fields while listeners are being called.
         */
        public synchronized void invokeEvent(InetAddress dst, int port, 
                                                            LocalJob job) {
            this.dst = dst;
            this.port = port;
            this.job = job;
            invokeEvent(); // will invoke invoke(listener)
        }

        protected int invoke(Object listener) {
            JobSentListenerBase target = (JobSentListenerBase) listener;
            target.jobSent(dst, port, job);
            return 0;
        }
    }

    /**
     * Event listener adapter class that avoids necessity to implement the Java
     * interface which is prone to change as the development goes on, only use
     * the methods executed on event invocation.
     **/
    public static abstract class JobSentListenerBase {

        /**
         * Called when the job was sent out.
         */
        public abstract void jobSent(InetAddress dst, int port, LocalJob job);
    }

    private JobSentSubject jobSentSubject;

    public void addJobSentListener(JobSentListenerBase listener) { 
	jobSentSubject.add(listener); 
    }

    public void removeJobSentListener(JobSentListenerBase listener) { 
        jobSentSubject.remove(listener); 
    }

    /**
     * Subject notifying listeners about jobs that were not sent out.
     **/
    private class JobSendingFailedSubject extends Subject {

        private InetAddress dst; // destination address
        private int port; // event source port
        private LocalJob[] unsent; // jobs that weren't sent out

        public synchronized void invokeEvent(InetAddress dst, int port, 
                                                    LocalJob[] unsent) {
            this.dst = dst;
            this.port = port;
            this.unsent = unsent;
            invokeEvent(); // will invoke invoke(listener)
        }

        protected int invoke(Object listener) {
            JobSendingFailedListenerBase target = (JobSendingFailedListenerBase) listener;
            target.jobSendingFailed(dst, port, unsent);
            return 0;
        }
    }

    /**
     * Event listener adapter class that avoids necessity to implement the Java
     * interface which is prone to change as the development goes on, only use
     * the methods executed on event invocation.
     **/
    public static abstract class JobSendingFailedListenerBase {

        /**
         * Called if the sending transaction failed 
         */
        public abstract void jobSendingFailed(InetAddress dst, int port, 
                                                            LocalJob[] unsent);
    }

    private JobSendingFailedSubject jobSendingFailedSubject;

    public void addJobSendingFailedListener(JobSendingFailedListenerBase listener) {
        jobSendingFailedSubject.add(listener);
    }

    public void removeJobSendingFailedListener(JobSendingFailedListenerBase listener) {
        jobSendingFailedSubject.remove(listener);
    }



    /**
     * Subject notifying listeners about a finished sending transaction.
     **/
    private class JobSendingFinishedSubject extends Subject {

        private InetAddress dst; // destination address
        private int port; // event source port

        public synchronized void invokeEvent(InetAddress dst, int port) {
            this.dst = dst;
            this.port = port;
            invokeEvent(); // will invoke invoke(listener)
        }

        protected int invoke(Object listener) {
            JobSendingFinishedListenerBase target = (JobSendingFinishedListenerBase) listener;
            target.jobSendingFinished(dst, port);
            return 0;
        }
    }

    /**
     * Event listener adapter class that avoids necessity to implement the Java
     * interface which is prone to change as the development goes on, only use
     * the methods executed on event invocation.
     **/
    public static abstract class JobSendingFinishedListenerBase {

        /**
         * Called when the sending transaction for the specified pair is finished
         */
        public abstract void jobSendingFinished(InetAddress dst, int port);
    }

    private JobSendingFinishedSubject jobSendingFinishedSubject;

    public void addJobSendingFinishedListener(JobSendingFinishedListenerBase listener) {
        jobSendingFinishedSubject.add(listener);
    }

    public void removeJobSendingFinishedListener(JobSendingFinishedListenerBase listener) {
        jobSendingFinishedSubject.remove(listener);
    }

	{
        // The instance initializer runs before any constructor body, so the subjects exist before
        // listeners are added or items created.
        jobSentSubject = new JobSentSubject();
        jobSendingFailedSubject = new JobSendingFailedSubject();
        jobSendingFinishedSubject = new JobSendingFinishedSubject();
    }
}
