/*
 * Counting semaphore built on the object monitor: acquire blocks while the count has reached the
 * maximum, and release lowers it and wakes all waiters. The constructor raises the maximum to at
 * least 1 and the start count to at least 0; a start count above the maximum makes acquire block
 * until enough releases happen.
 */
package cz.obranix.embedded.core;

public class Semaphore {
	
	private volatile int maximum;
	
	private volatile int current;
	
	public Semaphore() { this(1); }
	
	public Semaphore(final int maxCount) { this(maxCount, 0); }
	
	public Semaphore(final int maxCount, final int initCount) {
		this.maximum = 0 >= maxCount ? 1 : maxCount;
		this.current = 0 > initCount ? 0 : initCount; 
	}
	
	public synchronized void acquire() throws InterruptedException {	
		while(maximum <= current) {
			wait();
		}
		current++;
	}
	
	public synchronized void release() {
		// A release at zero is ignored.
		if(0 < current) {
			current--;
		}		
		notifyAll();
	}
	
	public synchronized boolean tryAcquire() {
		if(maximum <= current) {
			return false;
		} else {
			// The lock is held and the count is below the maximum, so acquire does not wait.
			try {
				acquire();
				return true;
			} catch (InterruptedException e) {
				Logger.severe("Semaphore acquisition failed due to code logic error, semaphore internal state unknown.", e);
				return false;
			}
		}
	}
	
	public synchronized boolean tryAcquire(final long timeout) throws InterruptedException {
		// A zero timeout waits without limit and a negative one returns false at once. Example:
		// with timeout 500, a waiter woken after 200 ms waits up to 300 more.
		if(0 == timeout) {
			acquire();
			return true;
		}		
		final long waitStart = System.currentTimeMillis();
		long  now = waitStart;
		while(now - waitStart < timeout) {
			if(tryAcquire()) {
				return true;
			} else {
				wait(timeout - now + waitStart);
			}
			now = System.currentTimeMillis();
		}
		return false;	
	}
	
	public synchronized int capacity() {
		return maximum;
	}
	
	public synchronized int current() {
		return current;
	}
	
	public synchronized int available() {
		return maximum - current;
	}	
	
}
