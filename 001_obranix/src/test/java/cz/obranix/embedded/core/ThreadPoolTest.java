package cz.obranix.embedded.core;

import static org.junit.jupiter.api.Assertions.*;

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
        worker.waitFinished(5000);
        assertFalse(worker.isStarted(), "the worker ends");
        worker.cancel();
        assertEquals(0, pool.getAllWorkers().length);
        pool.stop();
    }
}
