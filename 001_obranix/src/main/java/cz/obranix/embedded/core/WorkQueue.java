package cz.obranix.embedded.core;

/**
 * Simple worker queue.
 * <p>
 * The queue is serviced by a {@link ThreadPool}, either one given to {@link #start(ThreadPool, int, int)} and friends,
 * or a new one created by {@link #start(int, int, int)} and friends. A thread pool created by the queue is owned by it
 * and gets stopped by {@link #stop()}. The pool runs queue workers instantiated from {@link ThreadPool.ThreadWorker}.
 * These workers continuously run the queue items scheduled by {@link QueueWorkItem#schedule()} and friends.
 * </p><p>
 * The <code>minIdleThreads</code> parameter gives the count of workers that stay idle (ie. waiting for a
 * {@link QueueWorkItem}); workers over this count terminate once they find no item to process. The
 * <code>workQueueSize</code> parameter gives the maximum count of queued items. If no values are provided, the
 * defaults {@link #DEFAULT_MIN_IDLE_THREADS} and {@link #DEFAULT_QUEUE_SIZE} are used.
 * </p><p>
 * When the queue is full, scheduling either waits for a queued item to be taken for processing, or, when
 * force-scheduling, removes the oldest item in the queue and adds the one being scheduled instead.
 * </p><p>
 * Once a {@link QueueWorkItem} has been scheduled it runs asynchronously. Its completion can be waited for by
 * {@link QueueWorkItem#waitFinished()} methods.
 * </p><p>
 * The <code>WorkQueue</code> can be paused and resumed any time. Items added to a paused queue wait until the queue
 * is resumed, or get cancelled if the queue is stopped before that.
 * </p>
 */
public class WorkQueue {
	
	/**
	 * These are not final, so a change affects every queue started afterwards.
	 */
	public static int DEFAULT_MIN_IDLE_THREADS = 2;
	public static int DEFAULT_QUEUE_SIZE = 7;

	/** Workqueue name, used in log output */
	private String name;
	/** Minimum idle threads count */
	private int minIdleThreads;
	/** The work items circular queue */
	private CircularBuff workItems;
	
	/** Number of worker threads waiting for a new work item */
	private int idleWorkers;
	/** Number of worker threads waiting for a new work item, or in the middle of item processing */
	private int activeWorkers;

	/** Thread pool that services queue task threads */
	protected ThreadPool threadPool;
	/** Flag indicating that the thread pool was created for the work queue and has to be
	    terminated when the work queue gets terminated */
	private boolean threadPoolOwned;
	
	/** Paused indicator */
	private boolean paused;

	/**
	 * This lock guards workItems, paused, idleWorkers, activeWorkers and each worker's
	 * currentWorkItem.
	 */
	private final Object queueLock = new Object();
	
	/** Create a work queue with a default name */
	public WorkQueue() {
		this(Integer.toString(Utils.getUidTimestampAsUint(), 36));
	}

	/** Create a work queue with given name */
	public WorkQueue(String name) {
		this.name = name;
	}

	/** Logging assistant */
	protected LogWriter log = new LogWriter() {
		public String formatMsg(String msg) {
			return name + " WQ " + msg + ".";
		}
	};

	/**
	 * Next ID returned by {@link #getNextItemId()}
	 */
	private int nextItemId;
	
	/**
	 * Start the queue using a new thread pool.
	 */
	public void start() {
		start(-1);
	}

	/**
	 * Start the queue using a new thread pool and set maximum thread pool thread count.
	 */
	public void start(int maxWorkThreads) {
		start(maxWorkThreads, -1);
	}

	/**
	 * Start the queue using a new thread pool, set maximum thread pool thread count and
	 * worker threads minimum idle count.
	 */
	public void start(int maxWorkThreads, int minIdleThreads) {
		start(maxWorkThreads, minIdleThreads, -1);
	}

	/**
	 * Start the queue using a new thread pool, set maximum thread pool thread count,
	 * worker threads minimum idle count and queued items maximum count limit. 
	 */
	public void start(int maxWorkThreads, int minIdleThreads, int workQueueSize) {
		ThreadPool tp = new ThreadPool(name);
		tp.start(maxWorkThreads);
		start(tp, true, minIdleThreads, workQueueSize);
	}

	/**
	 * Start the queue using the given thread pool.
	 */
	public void start(ThreadPool threadPool) {
		start(threadPool, -1);
	}

	/**
	 * Start the queue using the given thread pool and set worker threads minimum idle count.
	 */
	public void start(ThreadPool threadPool, int minIdleThreads) {
		start(threadPool, minIdleThreads, -1);
	}

	/**
	 * Start the queue using the given thread pool, set worker threads minimum idle count
	 * and queued items maximum count limit.
	 */
	public void start(ThreadPool threadPool, int minIdleThreads, int workQueueSize) {
		start(threadPool, false, minIdleThreads, workQueueSize);
	}
	
	/**
	 * Used by all {@link #start} public methods to actual {@link WorkQueue} startup.
	 * 
	 * @param threadPool Thread pool that will service threads for this queue
	 * @param threadPoolOwned Flag indicating that the thread pool is owned by the queue
	 * @param minIdleThreads Minimum count of idle worker threads, after which the idle threads over the count will terminate
	 * @param workQueueSize Queued work items maximum count limit
	 */
	protected void start(ThreadPool threadPool, boolean threadPoolOwned, int minIdleThreads, int workQueueSize) {
		// Only a negative count gets the default, so 0 idle workers is allowed. A queue size of 0
		// or less is replaced. For example, start(-1, -1, -1) gives 2 idle workers and 7 slots.
		if(minIdleThreads < 0) { minIdleThreads = DEFAULT_MIN_IDLE_THREADS; }
		if(workQueueSize <= 0)  { workQueueSize = DEFAULT_QUEUE_SIZE; }
		this.threadPool = threadPool;
		this.threadPoolOwned = threadPoolOwned;
		this.minIdleThreads = minIdleThreads;
		// The buffer must exist before workers are created, because each QueueWorker copies this
		// reference in its constructor. A worker that got null aborts in init().
		workItems = new CircularBuff(workQueueSize);
		log.verbose("obtaining queue lock");
		// A worker is not added once the pool limit is reached, so fewer than minIdleThreads
		// workers may start.
		for(int i = 0; i < this.minIdleThreads; i++) { addQueueWorker(); }
	}

	/**	
	 * Stops and removes all queued work items and shuts down the queue.
	 * Has no effect if the queue has not been started before.
	 */
	public void stop() {
		// Items are discarded first. Nulling the buffer and notifying makes blocked schedulers
		// return false before the workers are cancelled.
		if(null != workItems) {
			discardItems(true);
		}
		if(null != threadPool) {
			discardWorkers();
			threadPool = null;
		}
	}
	
	private void discardItems(boolean stop) {
		QueueWorkItem[] items;
		log.verbose("obtaining queue lock");
		synchronized(queueLock) { 
			if(null == workItems) { return; }
			// Items are moved out under the lock, but their cancel() and cleanup() run after it is
			// released.
			items = new QueueWorkItem[workItems.size()];
			workItems.move(items);
			if(stop) { workItems = null; }
			queueLock.notifyAll();
		}
		for(int i = 0; i < items.length; i++) {
			QueueWorkItem item = items[i];
			// An item still active is cancelled first. Every item is then finished here, with
			// cleanup() between the two state switches.
			if(item.isActive()) {
				if(Logger.isVerbose()) log.verbose("calling work item " + item.getId() + " cancel method");
				item.cancel();
			}
			item.setState(QueueWorkItem.ST_FINISHING);
			if(Logger.isVerbose()) log.verbose("calling work item " + item.getId() + " cleanup method");
			item.cleanup();
			item.setState(QueueWorkItem.ST_FINISHED);
		}
	}
	
	private void discardWorkers() {
		// An owned pool is stopped whole. In a shared pool only the workers serving this queue are
		// cancelled.
		if(threadPoolOwned) {
			threadPool.stop();
			return;
		}
		ThreadPool.Worker[] workers = threadPool.getAllWorkers();
		for(int i = 0; i < workers.length; i++) {
			ThreadPool.Worker w = workers[i];
			if(w instanceof QueueWorker) {
				WorkQueue q = ((QueueWorker)w).getQueue();
				if(this.equals(q)) {
					w.cancel();
				}
			}
		}
	}

	/**	
	 * Clear all queued items.
	 */
	public void clear() {
		discardItems(false);
	}

	/**
	 * Get queue paused state.
	 */
	public boolean isPaused() { 
		synchronized(queueLock) {
			return paused;
		}
	}
	
	/**
	 * Set queue paused state.
	 */
	public void setPaused(boolean paused) {
		int pendingWorkers = 0;
		synchronized(queueLock) { 
			// If the state is unchanged, nothing is logged, no one is notified and no worker is
			// added.
			if(paused == this.paused) { return; }
			log.info(paused ? "pausing work items processing" : "resuming work items processing");
			this.paused = paused;
			queueLock.notifyAll();
			if(paused) {
				return;
			}
			// This counts queued items that no idle worker is there to take. For example, 5 items
			// and 2 idle workers give up to 3 new workers.
			pendingWorkers = (null == workItems) ? 0 : workItems.size() - idleWorkers;
		}
		while(0 < pendingWorkers--) {
			synchronized(queueLock) { 
				// The count is rechecked on each pass, since workers started meanwhile may already
				// be idle. addQueueWorker() is called outside queueLock, so the semaphore lock is
				// never taken while holding it.
				if(workItems.size() <= idleWorkers) { break; }
			}
			if(!addQueueWorker()) { break; }
		}
	}

	/**
	 * Get the work queue name.
	 */
	public String getName() { return name; }

	/**
	 * Set the work queue name.
	 */
	public void setName(String name) { this.name = name; }

	/**
	 * Get the minimum idle threads  property.
	 */
	public int getMinIdleThreads() { return minIdleThreads; }

	/**
	 * Create a new worker thread and add it to the thread pool.
	 * This method does not actually care if the work queue already has enough idle threads.
	 */
	private boolean addQueueWorker() { 
		// Without a semaphore, no worker is added.
		Semaphore semaphore = threadPool.getSemaphore(); 
		if(null == semaphore) { return false; }
		log.verbose("obtaining semaphore lock");
		synchronized(semaphore) {
			// Double-check the ThreadPool state as it could have been stopped by now
			if(threadPool.isStopped()) { return false; }
			// Test that we are below the thread pool limit
			if(0 >= semaphore.available()) {
				log.debug("maximum worker threads count reached");
				return false;
			}
			log.finer("adding a new worker thread");
			QueueWorker w = new QueueWorker();
			try {
				w.start();
				return true;
			} catch(Exception e) {
				log.severe("unable to add a new worker thread, the queue may get stalled", e);
				return false;
			}
		}
	}

	/**
	 * Add an item to the work queue.
	 */
	protected boolean addWorkItem(QueueWorkItem item, int timeout, boolean force) throws InterruptedException {
		QueueWorkItem forgotten = null;
		boolean workerNeeded;
		log.verbose("obtaining queue lock");
		synchronized(queueLock) {
			// A queue that was never started or has been stopped accepts nothing.
			if(null == workItems) { return false; }
			if(workItems.isFull()) {
				// A timeout of 0 means waiting without a limit, or, when forcing, dropping the
				// oldest item at once without waiting.
				if(0 == timeout) {
					if(!force) {
						log.finer("queue full, waiting for a work item processing to finish");
						while(workItems.isFull()) {
							queueLock.wait();
							// If the queue was stopped during the wait, the item is not added.
							if(null == workItems) { return false; }
						}
					} else {
						log.finer("queue full, force-removing the oldest item");
						forgotten = (QueueWorkItem) workItems.pop();
					}
				} else {
					// This waits only for the remaining time. For example, with a timeout of 500
					// and 200 ms already spent, the next wait is 300 ms. A negative timeout gives
					// no wait at all.
					long waitStart = System.currentTimeMillis();
					long now = waitStart;
					log.finer("queue full, waiting " + timeout 
							+ " ms for a work item processing to finish");
					while(workItems.isFull() && now - waitStart < timeout) {
						queueLock.wait(timeout - now + waitStart);
						// If the queue was stopped during the wait, the item is not added.
						if(null == workItems) { return false; }
						now = System.currentTimeMillis();
					}
					if(workItems.isFull()) {
						if(!force) {
							log.finer("queue full after timeout, work item scheduling failed");
							return false;
						} else {
							log.finer("queue full, force-removing the oldest item");
							forgotten = (QueueWorkItem) workItems.pop();
						}
					}
				}
			}
			workItems.push(item); 
			// A worker is needed when queued items outnumber idle workers. For example, 2 idle
			// workers and 3 items adds one worker.
			workerNeeded = idleWorkers < workItems.size();
			log.finer("work item " + item.getId() + " added to the queue");
			// The state is set while queueLock is still held, so no worker can pop the item before
			// it is ST_SCHEDULED. A worker that saw it still ST_CREATED would skip it as inactive.
			item.setState(QueueWorkItem.ST_SCHEDULED);
			queueLock.notifyAll();
		}
		// The result is ignored. At the pool limit the item waits for an existing worker.
		if(workerNeeded) { addQueueWorker(); }
		// The dropped item never ran, so it only gets cleanup(), outside the lock.
		if(null != forgotten) {
			forgotten.setState(QueueWorkItem.ST_FINISHING);
			log.verbose("calling the removed item cleanup method");
			forgotten.cleanup();
			forgotten.setState(QueueWorkItem.ST_FINISHED);
		}
		return true;
	}
	
	/**
	 * Get a unique work item ID from this queue.
	 */
	protected synchronized int getNextItemId() { return nextItemId++; }
	
	/**
	 * An abstract work item run asynchronously by the work queue.
	 * <p>
	 * Item states only switch in ascending order: ST_CREATED, ST_SCHEDULED, ST_PROCESSING, ST_FINISHING and ST_FINISHED.
	 * A new item is ST_CREATED, scheduling switches it to ST_SCHEDULED. A {@link QueueWorker} switches it to
	 * ST_PROCESSING before calling {@link #init()} and {@link #payload()}, then to ST_FINISHING, calls {@link #cleanup()}
	 * and finally switches it to ST_FINISHED. {@link #cancel()} switches the item to ST_FINISHING; a cancelled item
	 * that has not been processed yet is skipped, its {@link #cleanup()} is still called.
	 * </p><p>
	 * Since {@link #cancel()} may be called asynchronously, classes extending <code>QueueWorkItem</code> may call
	 * {@link #isActive()} to check their running state at a convenient time.
	 * </p>
	 * <pre>
	 * class MyWorkItem extends QueueWorkItem {
	 *   protected void init() throws Exception {
	 *     if(!isActive()) { return; }
	 *     super.init();
	 *     ... more initialization tasks
	 *   }
	 * }
	 * </pre>
	 */
	public abstract class QueueWorkItem implements WorkItem {
		
		/** Item has just been created and wasn't scheduled yet */
		public static final int ST_CREATED = 0;
		/** Item has been scheduled to a work queue */
		public static final int ST_SCHEDULED = 10;
		/** Item is being processed */
		public static final int ST_PROCESSING = 20;
		/** Item processing has finished or the item has been cancelled, clean-up follows */
		public static final int ST_FINISHING = 30;
		/** Item clean-up has finished */
		public static final int ST_FINISHED = 40;
		
		/** Work item unique ID */
		private final int id;
		
		public String stateToString() { return stateToString(state); }
		
		public String stateToString(int state) {
			switch(state) {
			case ST_CREATED:
				return "CREATED";
			case ST_SCHEDULED:
				return "SCHEDULED";
			case ST_PROCESSING:
				return "PROCESSING";
			case ST_FINISHING:
				return "FINISHING";
			case ST_FINISHED:
				return "FINISHED";
			default:
				return "UNKNOWN";
			}
		}
		
		/** Current work item state. State switches only from lower number to higher. */
		private int state;
		/** Work item lock object */
		protected final Object itemLock = new Object();

		/**
		 * Create a new work item. 
		 */
		public QueueWorkItem() {
			// The ID comes from the enclosing queue's counter, so it is unique within that queue
			// only.
			this(getNextItemId());
		}

		/**
		 * Create a new work item with given ID.
		 */
		public QueueWorkItem(int id) {
			this.id = id;
		}

		/** Item logging assistant */
		protected LogWriter log = new LogWriter() {
			public String formatMsg(String msg) {
				return name
					+ " WQ." + id
					+ " " + msg
					+ ".";
			}
		};

		/**
		 * Do initialization procedure.
		 * This method is called by {@link QueueWorker} (of the {@link WorkQueue} this work item has been queued
		 * in) immediately before {@link #payload()} method gets called.
		 */
		protected void init() throws Exception { }

		/**
		 * Process the task.
		 * This method is called by {@link QueueWorker} (of the {@link WorkQueue} this work item has been queued
		 * in) after {@link #init()}.
		 */
		protected abstract void payload() throws Exception;

		/**
		 * Do clean-up stuff.
		 * This method is called by {@link QueueWorker} (of the {@link WorkQueue} this work item has been queued in)
		 * after the {@link QueueWorkItem#payload()} execution, or when the item is removed from the queue.
		 */
		protected void cleanup() {
		}

		/**
		 * Get work item unique ID.
		 */
		public int getId() { return id; }

		/**
		 * Get work item state.
		 */
		public int getState() {
			log.verbose("obtaining item lock");
			synchronized(itemLock) { 
				return state;
			}
		}
		
		/**
		 * Set work item state.
		 * A state lower than the current state is ignored.
		 */
		protected void setState(int state) {
			log.verbose("obtaining item lock");
			synchronized(itemLock) { 
				// States only move up. A setState(ST_PROCESSING) that comes after cancel() leaves
				// the item at 30 instead of dropping it back to 20.
				if(state < this.state) { return; }
				if(state > this.state) {
					this.state = state;
					log.debug("set state " + stateToString());
				}
				// Waiters are notified even when the state is unchanged; they re-test their
				// condition.
				itemLock.notifyAll();
			}
		}

		public void waitState(final int state) throws InterruptedException	{
			log.verbose("obtaining item lock");
			synchronized(itemLock) {
				Utils.Condition condition = new Utils.Condition() {
						public boolean test() {
							// The wait ends at the given state or any later one, so a wait for
							// ST_FINISHING also returns on ST_FINISHED.
							return state <= QueueWorkItem.this.state;
						}
					};
				if(Logger.isVerbose()) { log.verbose("waiting for state " + stateToString(state) + ".."); }
				Utils.eventWait(condition, 0, itemLock);
				if(Logger.isVerbose()) { log.verbose("wait for state " + stateToString(state) + " finished"); }
			}
		}

		public boolean waitState(final int state, int timeout) throws InterruptedException {
			log.verbose("obtaining item lock");
			synchronized(itemLock) {
				Utils.Condition condition = new Utils.Condition() {
						public boolean test() {
							return state <= QueueWorkItem.this.state;
						}
					};
				if(Logger.isVerbose()) { log.verbose("waiting for state " + stateToString(state) + ".."); }
				Utils.eventWait(condition, timeout, itemLock);
				// The condition is re-tested under itemLock. false means the state was not reached
				// in time.
				boolean result = condition.test();
				if(Logger.isVerbose()) { log.verbose("wait for state " + stateToString(state) + " finished, result " + result); }
				return result;
			}
		}
		
		/**
		 * Test if the item has been scheduled to the queue and is not finishing yet.
		 */
		public boolean isActive() {
			log.verbose("obtaining item lock");
			synchronized(itemLock) { 
				return ST_SCHEDULED <= state && state < ST_FINISHING; 
			}
		}
		
		/**
		 * Test if the item has finished its execution.
		 */
		public boolean isFinished() {
			log.verbose("obtaining item lock");
			synchronized(itemLock) { 
				return ST_FINISHED <= state; 
			}
		}
		
		/**
		 * Wait for the work item to finish execution.
		 */
		public void waitFinished() throws InterruptedException {
			waitState(ST_FINISHED);
		}
		
		/**
		 * Wait for the work item to finish execution.
		 * Only given amount of time is spent waiting.
		 */
		public void waitFinished(int timeout) throws InterruptedException { 
			// The timed result is dropped, so callers check isFinished() afterwards.
			waitState(ST_FINISHED, timeout);
		}
		
		/**
		 * Cancel the item by switching it to the finishing state.
		 */
		public void cancel() {
			// This does not interrupt a running payload(), which has to poll isActive().
			setState(ST_FINISHING);
		}
		
		/**
		 * Schedule the item to its work queue.
		 * The call blocks if the queue is full until a queued item has been taken for processing.
		 */
		public void schedule() throws InterruptedException { 
			// On a stopped or unstarted queue this returns normally without adding the item.
			addWorkItem(this, 0, false); 
		}
		
		/**
		 * Schedule the item to its work queue.
		 * This call blocks until a free item space in queue has been obtained. If the specified amount of 
		 * time elapsed and no space has been freed, the item is not scheduled and false is returned.
		 */
		public boolean schedule(int timeout) throws InterruptedException { 
			return addWorkItem(this, timeout, false); 
		}
		
		/**
		 * Force schedule the item to its work queue.
		 * If no free item space in queue is available, the oldest {@link QueueWorkItem} in the queue is removed
		 * and this item is added instead.
		 */
		public void forceSchedule() throws InterruptedException { 
			addWorkItem(this, 0, true);
		}
		
		/**
		 * Force schedule the item to its work queue.
		 * This call waits until a free item space in queue has been obtained. However if the specified amount of 
		 * time elapsed and no space has been freed, the oldest item in the queue is removed and this item
		 * is added instead.
		 */
		public void forceSchedule(int timeout) throws InterruptedException { 
			addWorkItem(this, timeout, true);
		}		
		
	}

	/**
	 * A specific worker thread.
	 * A queue runs these worker instances to do a continuous processing of the queue items.
	 * @see WorkQueue
	 * @see WorkQueue.QueueWorkItem
	 */
	private class QueueWorker extends ThreadPool.ThreadWorker {
		
		/** Thread pool instance */
		private ThreadPool threadPool;
		/** Work queue instance */
		private CircularBuff workItems;
		/** Current work item */
		private QueueWorkItem currentWorkItem;
		/** Flag indicating that this worker has been initialized */
		private boolean initialized;
	
		/**
		 * Create a new work queue worker.
		 */
		public QueueWorker() {
			// ThreadWorker is an inner class of ThreadPool, so it needs the pool as its outer
			// instance.
			WorkQueue.this.threadPool.super();
			threadPool = WorkQueue.this.threadPool;
			workItems = WorkQueue.this.workItems;
		}
	
		/** Work item assistant */
		protected LogWriter log = new LogWriter() {
				public String formatMsg(String msg) {
					return name + " WQ " + threadPool.getName() + " TP." + getId() + " " + msg  + ".";
				}
			};
		
		/**
		 * Returns work queue statistics.
		 */
		private String getStats() {
			return "queue workers " + activeWorkers + " total, " + idleWorkers + " idle";
		}		
		
		/**
		 * Initialize this worker.
		 */
		protected void init() throws Exception {
			if(null == threadPool || null == workItems) {
				log.info("queue not started, aborting");
				return;
			}			
			super.init();
			log.verbose("obtaining queue lock");
			synchronized(queueLock) {
				// The flag keeps each worker counted only once, and cleanup() undoes this only
				// once.
				if(initialized) { return; }
				idleWorkers++;
				activeWorkers++;
				initialized = true;
				log.info("initialized, " + getStats());
			}
		}
	
		/**
		 * Do clean-up.
		 */
		protected void cleanup() {
			super.cleanup();
			log.verbose("obtaining queue lock");
			synchronized(queueLock) {
				if(!initialized) { return; }
				// Dropping idleWorkers here assumes the worker is counted as idle. That holds
				// outside item processing, because payload() restores the count in its finally
				// block.
				idleWorkers--;
				activeWorkers--;
				initialized = false;
				log.info("terminated, " + getStats());
			}
		}
	
		/**
		 * Get work queue instance.
		 */
		public WorkQueue getQueue() {
			return WorkQueue.this;
		}
		
		/**
		 * Interrupt processing.
		 */
		public void cancel() {
			// The item is read under queueLock because the worker thread sets it.
			super.cancel();
			WorkItem item = null;
			synchronized(queueLock) { 
				item = currentWorkItem;
			}
			if(null != item) { item.cancel(); }
		}
		
		/**
		 * Work items processing. The worker takes the queued items in turn and processes them. It blocks while
		 * the queue is empty or paused, and terminates when there are more idle workers than the minimum.
		 */
		protected void payload() throws Exception {
			log.verbose("obtaining queue lock");
			synchronized(queueLock) {
				if(!initialized) { 
					log.info("did not finish initialization, aborting");
					return;
				}
			}
			// The loop ends when the thread is interrupted or the application stops running.
			while(!Thread.interrupted() && AppState.isRunning()) {
				log.verbose("obtaining queue lock");
				synchronized(queueLock) {
					// Wait until an item is scheduled
					if(null == workItems) { break; }
					while(0 == workItems.size() || isPaused()) {
						// The worker terminates only when idle workers exceed the minimum. With
						// minIdleThreads 2 and 3 idle, this worker exits and leaves 2. The
						// initialized flag makes any later cleanup() call a no-op.
						if(minIdleThreads < idleWorkers) {
							log.debug("idle workers upper treshold reached, terminating");
							cleanup();
							return;
						}
						log.debug("waiting for the next work item");
						// Woken by addWorkItem(), setPaused() and discardItems().
						queueLock.wait();
						if(null == workItems) { return; }
					}
					// This is tested before the pop because only a full queue can have schedulers
					// waiting for space.
					boolean full = workItems.isFull(); 
					log.verbose("obtaining the next work item");
					currentWorkItem = (QueueWorkItem) workItems.pop();
					// Wake up schedulers waiting for a free space in the queue
					if(full) { queueLock.notifyAll(); }
				}
				try {
					log.verbose("obtaining queue lock");
					synchronized(queueLock) {
						// From here the worker counts as busy. The finally block adds it back as
						// idle on every path, including the continue for a cancelled item.
						idleWorkers--;
						if(Logger.isFiner()) { log.finer("starting processing of work item " 
							+ currentWorkItem.getId() + ", " + getStats()); }
					}
					// A skipped item still goes through the finally block, so it gets
					// ST_FINISHING, cleanup() and ST_FINISHED.
					if(!currentWorkItem.isActive()) { 
						if(Logger.isFiner()) { log.finer("work item " + currentWorkItem.getId() 
							+ " has been cancelled, skipping"); }
						continue;
					}
					currentWorkItem.setState(QueueWorkItem.ST_PROCESSING);
					currentWorkItem.init();
					currentWorkItem.payload();
				} catch(InterruptedException e) {
					// An interrupt is treated as cancellation of this worker and its current item.
					cancel();
				} catch(Exception e) {
					// Other exceptions are logged, cleanup still runs, and the worker goes on to
					// the next item.
					log.severe("unhandled exception in the work item " + currentWorkItem.getId(),  e);
				} finally {
					log.verbose("obtaining queue lock");
					synchronized(queueLock) {
						idleWorkers++;
						if(Logger.isFiner()) { log.finer("work item " + currentWorkItem.getId() 
								+ " processed, " + getStats()); }							
					}
					// ST_FINISHED is set only after cleanup(), so waitFinished() returns once
					// cleanup is done.
					currentWorkItem.setState(QueueWorkItem.ST_FINISHING);
					if(Logger.isVerbose()) { log.verbose("calling work item " + currentWorkItem.getId() + " cleanup method"); }
					currentWorkItem.cleanup();
					currentWorkItem.setState(QueueWorkItem.ST_FINISHED);
					// Cleared so a later cancel() does not reach an item that is already finished.
					currentWorkItem = null;
				}
			}
		}
		
	}

}
