/*
 * Runs each HTTP request on one long-lived worker thread while the calling thread waits with a
 * timeout, all coordinated on the httpLock monitor. A caller waits until the worker is free, hands
 * it a Transaction and marks it busy. The worker wakes, performs the blocking request outside the
 * lock, records a response or error, and notifies. The caller then frees the worker for the next
 * caller. If the request is still running after the timeout, the caller abandons that thread so
 * the next call starts a fresh one. Callers are serialized: each waits until the previous caller
 * has released the worker.
 */
package cz.obranix.embedded.ricoh.core;

import com.sun.net.ssl.HttpsURLConnection;

import cz.obranix.embedded.core.AppState;
import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.net.serverlink.HttpLink;
import cz.obranix.embedded.core.net.serverlink.ServerLink;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public class RicohHttpLink extends HttpLink {

    /**
     * Guards instance, state and transaction for both the callers and the worker. It is also the
     * wait/notify channel in both directions.
     */
    public static final Object httpLock = new Object();

    public static class Connection extends Thread {

        /**
         * FREE means the worker waits for work and BUSY means a transaction is in progress.
         * FINISHED and ERROR hold a result until the caller reads it and sets FREE.
         */
        private static final int ST_FREE = 0x0000;
        private static final int ST_BUSY = 0x000A;
        private static final int ST_FINISHED = 0x0014;
        private static final int ST_ERROR = 0x001E;

        /**
         * Counter for thread names, incremented for each new worker.
         */
        private static int id = 0;

        private static Connection instance = null;
        private int state;

        private Transaction transaction;
        private boolean terminated;

        public static String execute(Transaction transaction) throws Exception {	
            String resp;
            synchronized (httpLock) {

                // A second caller blocks here until the first caller's finally block sets FREE or
                // drops the worker.
                while (null != instance && ST_FREE != instance.state) {
                    httpLock.wait();
                }
                Logger.debug("Ricoh HttpLink entering execute");

                if (null == instance) {
                    terminate();
                    instance = new Connection();
                    instance.setName("HttpClient" + id++);
                    instance.setDaemon(true);
                    instance.start();
                }
                try {

                    instance.transaction = transaction;
                    instance.state = ST_BUSY;

                    // start transaction
                    httpLock.notifyAll();
                    // Waits in steps of one second, and is also woken by the worker's notify. It
                    // stops once the state leaves BUSY or HTTP_TIMEOUT milliseconds have passed,
                    // so the timeout can be overshot by up to about a second.
                    long startTime = System.currentTimeMillis();

                    while (ST_BUSY == instance.state && (System.currentTimeMillis() - startTime) < HTTP_TIMEOUT) {
                        httpLock.wait(1000);
                    }

                    // Both ERROR and a timeout that leaves the state BUSY end in MyqException; the
                    // underlying error is only logged.
                    if (ST_FINISHED != instance.state) {
                        Logger.error("Http connection resulting state: " + instance.state + ".", instance.transaction.error);
                        throw new MyqException("Http connection has failed (HttpClient" + id + ") name: " + instance.getName() + ".");
                    }

                    resp = instance.transaction.resp;
                } finally {

                    // A worker still BUSY is abandoned rather than reused. terminate clears
                    // instance so the next call builds a new thread, and the stuck thread leaves
                    // its loop once its request returns.
                    if (ST_BUSY == instance.state) {
                        Logger.error("Http connection frozen, aborting.");
                        terminate();
                    } else {
                        instance.transaction = null;
                        instance.state = ST_FREE;
                    }
                    Logger.debug("Ricoh HttpLink exiting execute notifying");

                    httpLock.notifyAll();
                }
            }
            return resp;
        }

        /**
         * Marks and interrupts the worker. The interrupt wakes it from httpLock.wait with an
         * InterruptedException, which ends run without logging.
         */
        public static void terminate() {
            synchronized (httpLock) {
                if (null != instance) {
                    instance.terminated = true;
                    instance.interrupt();
                    instance = null;
                }
            }
        }

        public void run() {
            try {
                // wait until the starting thread has released the application lock
                synchronized (Terminal.appLock){}

                Logger.finer("A new HTTP Connection thread has started.");
                // The loop also ends when the application stops, but only after the next wake-up,
                // because the check happens between transactions.
                while (AppState.isRunning() && !terminated) {
                    HttpURLConnection conn;
                    synchronized (httpLock) {
                        while (ST_BUSY != state) {
                            httpLock.wait();
                        }
                        conn = null;
                    }
                    // The request runs without holding httpLock, so the waiting caller can still
                    // wake and apply its timeout.
                    try {
                        Logger.info("Opening connection to: " + transaction.dst);
                        conn = transaction.openConnection(transaction.dst);
                        transaction.resp = (null == transaction.input)
                                ? connectBlocking(transaction.dst, transaction.param, conn)
                                : connectBlocking(transaction.dst, transaction.param, transaction.input, transaction.dataLen,
                                        transaction.dataType, transaction.fileName, conn);
                        // State is written outside the lock; the synchronized notify below
                        // publishes it to the waiting caller.
                        state = ST_FINISHED;
                    } catch (SSLException e) {
                        transaction.error = e;
                        transaction.errorMsg = Language.MSG_LOGIN_CERTIFICATE_INVALID;
                        state = ST_ERROR;
                    } catch (UnknownHostException e) {
                        transaction.error = e;
                        // An unknown host is reported with the certificate message on an HTTPS
                        // connection and with the page-load message otherwise. In both cases the
                        // host detail is appended.
                        transaction.errorMsg = createErrorMsg((conn instanceof HttpsURLConnection) ? Language.MSG_LOGIN_CERTIFICATE_INVALID : Language.MSG_PAGE_LOAD_ERROR,
                                "Unknown host: " + e.getMessage());
                        state = ST_ERROR;
                    } catch (Exception e) {
                        transaction.error = e;
                        state = ST_ERROR;
                    }
                    synchronized (httpLock) {
                        Logger.debug("Ricoh HttpLink Run Notify");
                        httpLock.notifyAll();
                    }
                }
            } catch (InterruptedException e) {
            } catch (Exception e) {
                Terminal.getInstance().fail("Uncaught exception in the Server Link Listener thread.", e);
            } finally {
                Logger.finer("HTTP connection thread is terminating.");
                synchronized (httpLock) {
                    // Clears instance only if it still points here, so a replacement worker
                    // created after this one was abandoned is kept.
                    if (instance == this) instance = null;
                }
            }
        }
    }

    private static String createErrorMsg(String msg, String details) {
        // Details are appended after two line breaks and passed through Utils.truncate with limit
        // 48. Empty or null details leave msg unchanged. Example: details "Unknown host: x" give
        // msg + "<br /><br />Unknown host: x".
        return msg + (Utils.isNullOrEmpty(details) ? "" : "<br /><br />" + Utils.truncate(details, 48));
    }

    @Override
    public void stop() {
        Connection.terminate();
    }

    @Override
    protected String connect(URI dst, byte[] param) throws Exception {
        return Connection.execute(makeTransacion(dst, param, null, 0, null, null));
    }

    @Override
    protected String connect(URI dst, byte[] param, Object dataProvider, int dataLen, String dataType, String fileName) throws Exception {  
        return Connection.execute(makeTransacion(dst, param, dataProvider, dataLen, dataType, fileName));
    }

    Transaction makeTransacion(URI dst, byte[] params, Object dataProvider, int dataLen, String dataType, String fileName) {
        return new Transaction(dst, params, dataProvider, dataLen, dataType, fileName);
    }

    /**
     * One request and its outcome. The final fields are set by the caller; resp, error and
     * errorMsg are set by the worker. A null input selects the plain connectBlocking, and any
     * other input selects the upload overload.
     */
    protected static class Transaction {
        public final URI dst;
        public final byte[] param;
        public final Object input;
        public final int dataLen;
        public final String dataType;
        public final String fileName;
        public String resp;
        public Exception error;
        public String errorMsg;
        
        public Transaction(URI dst, byte[] param, Object dataSource, int dataLen, String dataType, String fileName) {
            this.dst = dst;
            this.param = param;
            this.input = dataSource;
            this.dataLen = dataLen;
            this.dataType = dataType;
            this.fileName = fileName;
        }
        
        public HttpURLConnection openConnection(URI dst) throws IOException {
            
            // The trust setting is read from the server link for every connection, so a change
            // applies from the next request on.
            boolean srvValidCert = ServerLink.getInstance().srvValidCertificate();
            Logger.info("Opening new connection to "+dst+" with validCert: "+ srvValidCert);
            
            final boolean trustAll = !srvValidCert;
            final HttpURLConnection conn = (HttpURLConnection) dst.toURL().openConnection();
            if (conn instanceof HttpsURLConnection) {
                // context 2 trusts all certificates, context 1 validates them
                int context = trustAll ? 2 : 1;
                ((RicohSSL) RicohSSL.getInstance()).setSSLContext((HttpsURLConnection) conn, context);
            }
            return conn;
        }
    }
}
