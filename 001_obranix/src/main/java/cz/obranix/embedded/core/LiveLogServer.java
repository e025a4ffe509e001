/*
 * Streams log events over TCP to any connected clients using two daemon threads that start
 * creates. The Server thread accepts connections on PORT_LIVE_LOG and hands each socket, wrapped
 * as a LiveLogListener, to the Dispatcher. dispatch queues a Logger.Event only while at least one
 * listener is registered. The Dispatcher takes queued events in order, turns each into UTF-8 text,
 * encrypts it with CiphV2 and writes it to every listener as an int length followed by the bytes.
 * A listener whose write fails is dropped. stop interrupts both threads, and a static instance can
 * be swapped with setInstance.
 */
package cz.obranix.embedded.core;

import cz.obranix.embedded.core.cipher.CiphV2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LiveLogServer implements Module {

    public static final int PORT_LIVE_LOG           = 10090;
    /**
     * Milliseconds the Server thread sleeps after a socket failure before trying to bind or accept
     * again.
     */
    public static final int LIVE_LOG_RETRY_INTERVAL = 5 * 1000;
    
    private static LiveLogServer instance;
    
    private Server server;
    private volatile Dispatcher dispatcher;
    
    /**
     * Unplugs the current instance before replacing it; passing null stores null and then throws
     * NullPointerException at plug().
     */
    public static void setInstance(LiveLogServer impl) {
        if (null != instance) instance.unplug();
        instance = impl;
        instance.plug();    
    }
    
    public static LiveLogServer getInstance() {
        return instance;
    }
    
    public void setInstance(Module inst) {
        setInstance((LiveLogServer) inst);
    }
    
    public void plug() {
    }
    
    public void unplug() {
    }
    
    /**
     * The dispatcher is started first so that sockets accepted by the server have somewhere to go;
     * without it, the server closes each new socket.
     */
    public void start() {
        dispatcher = new Dispatcher();
        dispatcher.setName("LiveLogDispatcher");
        dispatcher.setDaemon(true);
        dispatcher.start();
        server = getServer();
        server.setName("LiveLogServer");
        server.setDaemon(true);
        server.start();
    }
    
    /**
     * Interrupting the server also closes its ServerSocket to unblock accept. Interrupting the
     * dispatcher wakes it from wait, and its finally block closes every listener socket.
     */
    public void stop() {
        if (null != server) {
            server.interrupt();
            server = null;
        }
        if (null != dispatcher) {
            dispatcher.interrupt();
            dispatcher = null;
        }
    }
    
    public void suspend() {    
    }
    
    public void resume() {
    }
    
    public void reconfigure(Properties last, Properties current) {
    }
    
    public void restart() {
    }
    
    /**
     * Overridable factory, so a subclass can supply a Server with a different acceptSocket.
     */
    protected Server getServer() {
        return new Server();    
    }

    private class LiveLogListener {
        private final OutputStream os;
        private final Socket socket;
        public LiveLogListener(Socket socket) throws IOException {
            this.socket = socket;
            os = this.socket.getOutputStream();
        }
        /**
         * Each frame is the message length written by Utils.writeInt, then the bytes, then a
         * flush; the listener's lock keeps length and body of one frame together.
         */
        public synchronized void sendLog(byte[] msg) throws IOException {
            Utils.writeInt(os, msg.length);
            os.write(msg);
            os.flush();
        }
        public void interrupt() {
            Utils.close(socket);
        }
    }
    
    public void dispatch(Logger.Event event) {
        // Reads the volatile field once, so a concurrent stop that nulls it cannot cause a
        // NullPointerException between the check and the call.
        final Dispatcher dispatcher = this.dispatcher;
        if (dispatcher != null) {
            dispatcher.addToQueue(event);    
        }        
    }
    
    private class Dispatcher extends Thread {
        private final List messageQueue = new ArrayList();
        private final List liveListeners = new ArrayList();

        public void run() {
            try {
                Logger.info("LiveLog message queue started.");
                // The loop ends either when the interrupt flag is seen here or when getNextMsg's
                // wait throws InterruptedException; both paths reach the finally block.
                while (!interrupted()) {
                    byte[] msg = getNextMsg();
                    synchronized (liveListeners) {
                        for (final Iterator iterator = liveListeners.iterator(); iterator.hasNext();) {
                            final LiveLogListener liveListener = (LiveLogListener) iterator.next();
                            try {
                                liveListener.sendLog(msg);
                            } catch (IOException e) {
                                // Removing through the iterator is the only way to drop an entry
                                // during this loop without a ConcurrentModificationException; the
                                // failed listener's socket is then closed.
                                iterator.remove();
                                liveListener.interrupt();
                                Logger.info("Error sending msg to live log listener. "
                                        + "Listener removed from queue.");
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
            }finally {
                removeListeners();
                Logger.info("LiveLog message queue finished.");
            }
        }
        /**
         * Closes each listener's socket but leaves the entries in the list.
         */
        private void removeListeners() {
            synchronized (liveListeners) {
                for (int i = 0; i < liveListeners.size(); i++) {
                    final LiveLogListener liveListener = (LiveLogListener) liveListeners.get(i);
                    liveListener.interrupt();
                }
            }
        }
        public void addListener(LiveLogListener liveLogListener) {
            synchronized (liveListeners) {
                liveListeners.add(liveLogListener);
                liveListeners.notifyAll();
            }
        }
        /**
         * Locks the Dispatcher itself, the same monitor getNextMsg waits on, so notifyAll wakes
         * that wait. With no listeners registered, the event is discarded rather than queued.
         */
        public synchronized void addToQueue(Logger.Event event) {
            if (liveListeners.isEmpty()) return;
            messageQueue.add(event);
            notifyAll();            
        }
        // Encrypts outside the queue's lock: encrypting may log, and a logging thread holds the log lock
        // while it queues.
        private byte[] getNextMsg() throws InterruptedException {
            final Logger.Event event;
            synchronized (this) {
                while (messageQueue.isEmpty()) {
                    wait();
                }
                event = (Logger.Event) messageQueue.remove(0);
            }
            // Each frame's text has the form "message : context @ stack".
            final String msg = event.message + " : " + event.context + " @ " + event.stack;
            byte[] buff;
            try {
                buff = msg.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Falls back to the platform default charset if UTF-8 is reported unsupported.
                buff = msg.getBytes();                
            }
            buff = CiphV2.getInstance().encrypt(buff);
            return buff;
        }            
    }
    
    protected class Server extends Thread {
        private ServerSocket serverSocket;
        /**
         * The ServerSocket is created lazily and recreated after a failure, because the error path
         * below closes it and sets it to null.
         */
        protected Socket acceptSocket() throws IOException {
            if (null == serverSocket) {
                serverSocket = new ServerSocket(PORT_LIVE_LOG);
            }
            return serverSocket.accept();            
        }
        public void run() {
            Logger.info("Starting live log server");
            long lastSocketErrorTime = 0;
            try {
                while (!interrupted()) {
                    try {
                        Socket socket = acceptSocket();
                        // Disables Nagle's algorithm so small log frames are sent without
                        // coalescing delay.
                        socket.setTcpNoDelay(true);
                        try {
                            LiveLogListener listener = new LiveLogListener(socket);
                            final Dispatcher dispatcher = LiveLogServer.this.dispatcher;
                            if (null != dispatcher) {
                                dispatcher.addListener(listener);
                            } else {
                                listener.interrupt();
                            }
                        } catch (IOException e) {
                            Utils.close(socket);
                            Logger.error("Error adding livelog listener.", e);
                        }
                    } catch (IOException e) {
                        // After an accept or bind failure, the socket is closed and dropped so the
                        // next pass rebinds. Logger.mayRepeat limits how often the error is
                        // logged, and the sleep spaces out retries.
                        if (null != serverSocket) {
                            try {
                                serverSocket.close();
                            } catch (IOException e1) {
                                Logger.error("Error closing livelog socket.", e1);
                            }
                        }
                        serverSocket = null;
                        if (Logger.mayRepeat(lastSocketErrorTime)) {
                            Logger.error("Error starting livelog.", e);
                            lastSocketErrorTime = System.currentTimeMillis();                            
                        }
                        Thread.sleep(LIVE_LOG_RETRY_INTERVAL);
                    } 
                }
            } catch (InterruptedException e) {
            } finally {
                Logger.info("Live log server finished.");
            }
        }
        /**
         * Closing the socket makes a blocked accept throw IOException. The error path then calls
         * Thread.sleep with the interrupt flag set, which throws InterruptedException at once and
         * ends run.
         */
        public void interrupt() {
            super.interrupt();      
            if (null == serverSocket) return;
            try {
                serverSocket.close();
            } catch (IOException e) {
                Logger.error("Error closing live log.", e);
            }
        }
    }
    
}
