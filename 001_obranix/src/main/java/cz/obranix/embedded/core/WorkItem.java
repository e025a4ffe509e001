package cz.obranix.embedded.core;

/**
 * Generic work item describes mandatory work item methods, available in all thread pool implementations.
 * @see ThreadPool
 */
public interface WorkItem {

    /**
     * Get this item's ID.
     * @return instance inner ID
     */
    public int getId();

    /**
     * Get whether the worker is started or scheduled.
     * The method isFinished() returns false until the work is stopped by cancel() or finishes its work.
     * @return whether work is active (started or scheduled)
     */
    public boolean isActive();

    /**
     * Return whether the worker has finished work.
     * @return false until work is finished by cancel or real work
     */
    public boolean isFinished();

    /**
     * Cancel or reject the work and stop thread if already started.
     */
    public void cancel();

    /**
     * Wait until the worker thread finishes work.
     * @throws InterruptedException
     */
    public void waitFinished() throws InterruptedException;

    /**
     * Wait until the worker thread finishes work or max waiting time elapsed.
     * @param timeout the max waiting time or 0 (infinity)
     * @throws InterruptedException
     */
    public void waitFinished(int timeout) throws InterruptedException;
}
