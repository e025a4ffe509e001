/*
 * Checks two shutdown races of the thread pool and work queue: cancelling a worker that has
 * already ended, and clearing a queue while its only worker is busy. Each test starts its own pool
 * or queue and stops it at the end.
 */
package cz.obranix.embedded.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Stopping a queue on the spooler's shared pool (the terminal's stop): the queue cancels its workers from a copy
 * of the pool's set, and an idle worker may end between the copy and its cancel().
 */
class ThreadPoolTest {
    @Test
    void aWorkerThatHasEndedCanStillBeCancelled() throws Exception {
        TestDevice.install();
        ThreadPool pool = new ThreadPool("test");
        pool.start(2);
        ThreadPool.ThreadWorker worker = pool.new ThreadWorker() {
            protected void payload() {
            }
        };
        assertTrue(worker.start(1000));
        // After the empty payload returns, the worker has ended before cancel() is called, which
        // is the race the test reproduces.
        worker.waitFinished(5000);
        assertFalse(worker.isStarted(), "the worker ends");
        worker.cancel();
        // Cancelling the ended worker must leave no worker in the pool and must not throw.
        assertEquals(0, pool.getAllWorkers().length);
        pool.stop();
    }

    @Test
    void anItemClearedFromTheQueueWhileTheWorkerIsBusyStillFinishes() throws Exception {
        TestDevice.install();
        // Put back to STOPPED in the finally block so later tests do not see a started
        // application.
        AppState.set(AppState.STARTED);
        final CountDownLatch busy = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        WorkQueue queue = new WorkQueue("test");
        queue.start(1, 1, -1);
        try {
            // Blocks on release until the finally block, holding the queue's worker for the whole
            // test.
            queue.new QueueWorkItem() {
                protected void payload() throws Exception {
                    busy.countDown();
                    release.await();
                }
            }.schedule();
            // Waiting until the first payload runs makes sure the second item is queued rather
            // than running when clear() is called.
            assertTrue(busy.await(5, TimeUnit.SECONDS), "the only worker is busy");
            WorkQueue.QueueWorkItem queued = queue.new QueueWorkItem() {
                protected void payload() {
                }
            };
            queued.schedule();
            queue.clear();
            queued.waitFinished(5000);
            assertTrue(queued.isFinished(), "the cleared item finishes, state " + queued.stateToString());
        } finally {
            // Released before stop() so the blocked payload can return and the queue can stop.
            release.countDown();
            queue.stop();
            AppState.set(AppState.STOPPED);
        }
    }
}
