/*
 * Chooses which server cluster node the terminal talks to and keeps that choice under
 * Terminal.appLock. switchServer releases the current node, takes the link offline and starts a
 * Resolver thread. The Resolver registers a Receiver with UdpSrvDispatcher and runs a Sender that
 * probes the candidate nodes over UDP. It then waits for their state replies and tries ready nodes
 * one by one, restarting UdpSrvLink each time, until ServerLink connects. checkServers runs a
 * CheckResolver in the background that only probes and, on finding a ready node, hands over to
 * switchServer; init interrupts both kinds of thread and clears the node.
 */
package cz.obranix.embedded.core.net.serverlink;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.event.Event;
import cz.obranix.embedded.core.gui.GuiState;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Server node resolver.
 */
public class ServerResolver implements Module {

    /**
     * Milliseconds: DISCOVERY_TIMEOUT bounds the wait for probe replies, INIT_TIMEOUT the wait for
     * a connection after switching nodes, and RECONNECT_TIMEOUT the outer wait in
     * waitServerConnected for resolution to end.
     */
    public static int DISCOVERY_TIMEOUT = 6000;
    public static int INIT_TIMEOUT = 20000;
    public static int RECONNECT_TIMEOUT = 60000;

    /**
     * The node in use, or null when there is none; primaryNodeSet tells whether it is cluster
     * address 0. Both are read and written under Terminal.appLock.
     */
    private InetAddress currentNode;
    private boolean primaryNodeSet;
    /**
     * Foreground and background resolution threads; each field is non-null only while its thread
     * holds the slot, which is what isResolving reports.
     */
    private Resolver resolver;
    private Resolver checkResolver;

    // === Module interface

    protected static ServerResolver instance;

    public static ServerResolver getInstance() {
        return instance;
    }

    /**
     * Unplugs the previous instance, if any, before plugging the new one.
     */
    public static void setInstance(ServerResolver impl) {
        if (null != instance)
            instance.unplug();

        instance = impl;
        instance.plug();
    }

    public void setInstance(Module inst) {
        setInstance((ServerResolver) inst);
    }

    public void plug() {}
    public void unplug() {}

    public void start() {
    }

    /**
     * Stopping, restarting and a change of serverName all reset through init, dropping the chosen
     * node and interrupting any running resolution.
     */
    public void stop() {
        init();
    }

    public void suspend() {
    }

    public void resume() {
    }

    /**
     * Only a change of serverName resets; other property changes keep the current node.
     */
    public void reconfigure(Properties last, Properties current) {
        if (!Utils.compare(last.serverName, current.serverName))
            init();
    }

    public void restart() {
        init();
    }

    /**
     * The slots are cleared here, so unless a new thread has taken a slot meanwhile, the
     * interrupted thread's finish() sees it empty and still does its cleanup instead of returning
     * early.
     */
    private void init() {
        synchronized (Terminal.appLock) {
            if (null != resolver) {
                resolver.interrupt();
                this.resolver = null;
            }

            if (null != checkResolver) {
                checkResolver.interrupt();
                this.checkResolver = null;
            }

            this.currentNode = null;
            this.primaryNodeSet = false;
        }
    }

    public InetAddress getCurrentNode() {
        synchronized (Terminal.appLock) {
            return this.currentNode;
        }
    }

    public void setCurrentNode(InetAddress node, boolean primary) {
        synchronized (Terminal.appLock) {
            this.currentNode = node;
            this.primaryNodeSet = primary;
        }
    }

    public boolean isResolving() {
        synchronized (Terminal.appLock) {
            return null != resolver || null != checkResolver;
        }
    }

    public boolean isCurrentNodeSet() {
        synchronized (Terminal.appLock) {
            return null != currentNode;
        }
    }

    public boolean isPrimaryServerSet() {
        synchronized (Terminal.appLock) {
            return this.primaryNodeSet;
        }
    }

    /**
     * One probed node: sid is a random id sent with the probe and matched against replies. state
     * stays -1 until a reply arrives, 0 means ready and any positive value busy; for example, a
     * reply of 3 makes the node online and busy. It is volatile because the Receiver writes it
     * while the resolver and sender read it.
     */
    private class NodeInfo {
        public final int sid;
        public final InetAddress addr;
        public volatile int state = -1;

        public NodeInfo(int sid, InetAddress addr) {
            this.sid = sid;
            this.addr = addr;
        }

        public boolean isOnline() {
            return 0 <= this.state;
        }

        public boolean isReady() {
            return 0 == this.state;
        }

        public boolean isBusy() {
            return 0 < this.state;
        }
    }

    /**
     * Waits up to RECONNECT_TIMEOUT until neither resolution thread is running, then reports
     * whether ServerLink ended up connected; a timeout and a failed resolution give the same
     * false.
     */
    protected boolean waitServerConnected()
            throws InterruptedException {

        Utils.Condition condition = new Utils.Condition() {
            public boolean test() {
                return !ServerResolver.this.isResolving();
            }
        };

        Utils.eventWait(condition, RECONNECT_TIMEOUT, Terminal.appLock);
        return ServerLink.getInstance().isConnected();
    }

    /**
     * Builds fresh probe entries from the configured cluster addresses, skipping excluded, each
     * with a new random sid. With cluster [A, B, C], excluding B gives [A, C]; with primaryOnly
     * only address 0 is kept, so excluding A then gives an empty array.
     */
    private NodeInfo[] getNodes(InetAddress excluded, boolean primaryOnly) {
        InetAddress addrs[] =
                PropManager.getInstance().getSrvClusterAddresses();

        if (primaryOnly)
            addrs = new InetAddress[] { addrs[0] };

        ArrayList lst = new ArrayList();
        for (int i = 0; i < addrs.length; i++) {
            if (addrs[i].equals(excluded))
                continue;

            int sid = Utils.randInt();
            NodeInfo node = new NodeInfo(sid, addrs[i]);
            lst.add(node);
        }

        NodeInfo[] result =
                (NodeInfo[]) lst.toArray(new NodeInfo[lst.size()]);

        return result;
    }

    /**
     * A non-null from is honored only while it is still the current node, so a late request about
     * an abandoned node is ignored; null forces the switch.
     */
    protected void switchServer(InetAddress from, int reason) {
        synchronized (Terminal.appLock) {
            if (null != from)
                if (!from.equals(currentNode)) {
                    Logger.finer(
                        "The server node " + from.getHostAddress() +
                        " no longer active, switch request ignored.");
                    return;
                } else
                    Logger.info(
                        "Releasing the server node " + from.getHostAddress() +
                        ".");

            currentNode = null;
            primaryNodeSet = false;
            // A running resolver waiting for a connection sees currentNode become null, ends that
            // wait and moves on to its next ready node.
            if (null != resolver) {
                Terminal.appLock.notifyAll();
                return;
            }

            ServerLink.getInstance().goOffline(reason);

            // With no active cluster the link is left offline and no resolution starts.
            if (!PropManager.getInstance().isSrvClusterActive())
                return;

            GuiState.set(GuiState.INIT);
            // The released node is excluded from the candidates.
            NodeInfo[] nodes = getNodes(from, false);

            Logger.info("Starting a server cluster node resolution.");
            this.resolver = new Resolver(nodes);
            resolver.start();
        }
    }

    /**
     * Starts a background probe only when neither kind of resolution is running. While connected
     * only the primary is probed, minus the current node, so a terminal already on the primary
     * gets no nodes and nothing starts. While disconnected, all nodes except the current one are
     * probed.
     */
    protected void checkServers() {
        synchronized (Terminal.appLock) {
            boolean result =
                (null == resolver &&
                 null == checkResolver &&
                 PropManager.getInstance().isSrvClusterActive());

            if (!result)
                return;

            NodeInfo[] nodes =
                getNodes(currentNode, ServerLink.getInstance().isConnected());
            if (0 == nodes.length)
                return;

            Logger.info("Starting a background server cluster node resolution.");
            this.checkResolver = new CheckResolver(nodes);
            checkResolver.start();
        }
    }

    private class Receiver implements UdpSrvReceiver {

        private HashMap nodeBySid = new HashMap();

        public Receiver(HashMap nodeBySid) {
            this.nodeBySid = nodeBySid;
        }


        /**
         * Packets without a sid or with another opcode return false. Opcode 1 packets return true
         * only when they match a node of an active round. Opcode 60 packets that pass the first
         * check always return true, even when they are logged and discarded.
         */
        public boolean receive(UdpSrvPacket packet) {
            boolean ackPkt = (1 == packet.opcode);
            boolean infoPkt = (60 == packet.opcode);

            boolean result =
                    (packet.isSidSet() &&
                    (ackPkt || infoPkt));

            if (!result)
                return false;

            synchronized (Terminal.appLock) {
                if (!ServerResolver.this.isResolving()) {
                    if (ackPkt)
                        return false;

                    Logger.error(
                        "Server cluster node info from " +
                        packet.remoteAddr.getHostAddress() +
                        " out of sequence, discarding.");

                    return true;
                }

                NodeInfo info =
                    (NodeInfo) nodeBySid.get(new Integer(packet.sid));

                if (null == info) {
                    if (ackPkt)
                        return false;

                    Logger.error(
                        "Server cluster node info from " +
                        packet.remoteAddr.getHostAddress() +
                        " has invalid SID 0x" +
                        Integer.toHexString(packet.sid) +
                        ", discarding.");

                    return true;
                }

                if (ackPkt) {
                    if (Logger.isDebug())
                        Logger.debug(
                            "Server cluster node " + info.addr.getHostAddress() +
                            " sent ACK.");
                    return true;
                }

                if (packet.data.length < 4) {
                    Logger.error(
                        "Server cluster node " + info.addr.getHostAddress() +
                        " has invalid data, discarding.");
                    return true;
                }

                // The first four bytes become the node state; notifyAll wakes the discovery wait
                // so it can check again whether all nodes have replied.
                info.state = Utils.readInt(packet.data, 0);
                Terminal.appLock.notifyAll();

                Logger.finer(
                    "Server cluster node " + info.addr.getHostAddress() +
                    (info.isReady()? " is  ready." : " is busy."));

                return true;
            }
        }
    }

    /**
     * Daemon thread that re-sends probes to nodes that have not answered yet.
     */
    private class Sender extends Thread {

        private final NodeInfo[] nodes;


        public Sender(NodeInfo[] nodes) {
            this.nodes = nodes;
        }

        public NodeInfo[] getNodes() {
            return this.nodes;
        }

        public void start() {
            setName("ServerResolver.sender");
            setDaemon(true);
            super.start();
        }

        private boolean sendMsg(UdpSrvPacket msg)
                throws InterruptedException {

            // One packet object is reused and retargeted per node with its sid and address. It
            // returns false once every node is online, which ends the probe schedule early.
            boolean result = false;
            for (int i = 0; i < nodes.length; i++) {
                NodeInfo node = nodes[i];
                if (node.isOnline())
                    continue;

                result = true;
                msg.sid = nodes[i].sid;
                msg.remoteAddr = nodes[i].addr;
                UdpSrvDispatcher.getInstance().send(msg);
            }

            return result;
        }


        public void run() {
            try {
                // Blocks until the starting resolver lets go of Terminal.appLock, so no probe is
                // sent before its Receiver is registered.
                synchronized (Terminal.appLock) {}

                if (Logger.isDebug())
                    Logger.debug("ServerResolver.sender thread has started.");

                UdpSrvPacket msg = new UdpSrvPacket();
                msg.opcode = 18;
                msg.flags = 4;
                msg.remotePort = 11108;

                // Probes go out at about 0, 1 and 3 seconds, each time only to nodes that are
                // still silent; the resolver interrupts the sender when discovery ends.
                if (!sendMsg(msg))
                    return;

                sleep(1000);
                if (!sendMsg(msg))
                    return;

                sleep(2000);
                sendMsg(msg);

            } catch (InterruptedException e) {
            } catch (Exception e) {
                Terminal.getInstance().fail(
                    "Uncaught exception in the ServerResolver.sender thread.", e);
            } finally {
                if (Logger.isDebug())
                    Logger.debug("The ServerResolver.sender thread is terminating.");
            }
        }
    }

    private class Resolver extends Thread {

        private NodeInfo[] nodes;


        public Resolver(NodeInfo[] nodes) {
            this.nodes = nodes;
        }

        public void start() {
            setName("ServerResolver");
            setDaemon(true);
            super.start();
        }

        /**
         * Waits until every node has replied or DISCOVERY_TIMEOUT passes; silent nodes keep state
         * -1 and are later skipped as not ready.
         */
        private void waitServersDiscovered()
                throws InterruptedException {
            Utils.Condition condition = new Utils.Condition() {
                public boolean test() {
                    for (int i = 0; i < nodes.length; i++)
                        if (!nodes[i].isOnline())
                            return false;

                     return true;
                }
            };

            Utils.eventWait(condition, DISCOVERY_TIMEOUT, Terminal.appLock);
        }

        /**
         * Waits up to INIT_TIMEOUT for ServerLink to connect, but stops early if switchServer
         * cleared currentNode, so a released node is not waited on.
         */
        private boolean waitServerConnected()
                throws InterruptedException {
            Utils.Condition condition = new Utils.Condition() {
                public boolean test() {
                    return
                        null == currentNode ||
                        ServerLink.getInstance().isConnected();
                }
            };

            Utils.eventWait(condition, INIT_TIMEOUT, Terminal.appLock);
            return ServerLink.getInstance().isConnected();
        }

        /**
         * Swaps each position from start onward with one picked by Utils.randInt(i, nodes.length);
         * a primary entry already at index 0 stays there and is tried first.
         */
        private void shuffleNodes() {
            InetAddress primary =
                    PropManager.getInstance().getSrvClusterAddress(0);

            // keep the primary node first if present
            int start = nodes[0].addr.equals(primary)? 1 : 0;
            for (int i = start; i < nodes.length; i++) {
                int j = Utils.randInt(i, nodes.length);
                NodeInfo tmp = nodes[i];
                nodes[i] = nodes[j];
                nodes[j] = tmp;
            }
        }

        /**
         * Called while run holds Terminal.appLock; it records the node and whether it is cluster
         * address 0, restarts UdpSrvLink and returns whether a connection followed.
         */
        protected boolean switchTo(InetAddress addr)
                throws InterruptedException {
            Logger.info(
                "Switching to the server cluster node " + addr.getHostAddress() +
                ".");

            InetAddress primary =
                    PropManager.getInstance().getSrvClusterAddress(0);

            currentNode = addr;
            primaryNodeSet = addr.equals(primary);

            UdpSrvLink.getInstance().restart();
            return waitServerConnected();
        }

        /**
         * Clears the slot only if it is empty or still holds this thread, so an older resolver
         * cannot clear a newer one. Without a connection the GUI goes offline and event 1 is
         * raised; notifyAll wakes the outer waitServerConnected.
         */
        protected void finish() {
            synchronized (Terminal.appLock) {
                if (null != ServerResolver.this.resolver && this != ServerResolver.this.resolver)
                    return;

                ServerResolver.this.resolver = null;
                if (!ServerLink.getInstance().isConnected()) {
                    GuiState.set(GuiState.OFFLINE);
                    Event.getInstance().invoke(1);
                }

                Terminal.appLock.notifyAll();
            }
        }

        /**
         * Produces one line such as "Server cluster node A primary ready, B busy (3), C offline."
         * with the last comma turned into a period.
         */
        private void logNodeStates() {
            InetAddress primary =
                    PropManager.getInstance().getSrvClusterAddress(0);

            StringBuffer sb = new StringBuffer();
            sb.append("Server cluster node");
            for (int i = 0; i < nodes.length; i++) {
                sb.append(" ").append(nodes[i].addr.getHostAddress()).
                    append(nodes[i].addr.equals(primary)? " primary" : "");
                if (!nodes[i].isOnline())
                    sb.append(" offline,");
                else  if (nodes[i].isReady())
                    sb.append(" ready,");
                else
                    sb.append(" busy (").append(nodes[i].state).append("),");
            }

            sb.setCharAt(sb.length() - 1, '.');
            Logger.info(sb.toString());
        }

        public void run() {
            Sender sender = new Sender(nodes);

            // The sid map lets the Receiver find the node a reply belongs to.
            HashMap nodeBySid = new HashMap();
            for (int i = 0; i < nodes.length; i++)
                nodeBySid.put(new Integer(nodes[i].sid), nodes[i]);

            Receiver receiver = new Receiver(nodeBySid);

            try {
                synchronized (Terminal.appLock) {
                    Logger.finer("ServerResolver thread has started.");

                    UdpSrvDispatcher.getInstance().addReceiver(receiver);
                    sender.start();
                    waitServersDiscovered();

                    logNodeStates();
                    sender.interrupt();
                    shuffleNodes();

                    // Ready nodes are tried in shuffled order; the first one that connects ends
                    // the round, and busy or silent nodes are skipped.
                    for (int i = 0; i < nodes.length; i++) {
                        if (!nodes[i].isReady())
                            continue;

                        if (switchTo(nodes[i].addr))
                            return;
                    }
                }
            } catch (InterruptedException e) {
            } catch (Exception e) {
                Terminal.getInstance().fail(
                    "Uncaught exception in the ServerResolver thread.", e);
            } finally {
                // Runs after success, interruption or failure alike: it stops probing, unregisters
                // the receiver and releases the slot through finish.
                sender.interrupt();
                UdpSrvDispatcher.getInstance().removeReceiver(receiver);
                finish();
                Logger.finer("The ServerResolver thread is terminating.");
            }
        }
    }

    /**
     * Runs the same probe round as Resolver but never restarts the link itself.
     */
    private class CheckResolver extends Resolver {

        public CheckResolver(NodeInfo[] nodes) {
            super(nodes);
        }

        protected boolean switchTo(InetAddress addr)
                throws InterruptedException {
            // On the first ready node it releases the current node through switchServer, which, if
            // no resolver runs and the cluster is active, starts a full Resolver over all nodes
            // but the released one; returning true ends this round.
            switchServer(currentNode, 0);
            return true;
        }

        /**
         * Clears the check slot and wakes waiters: the GUI state and the event are left alone
         * because the link was not touched.
         */
        protected void finish() {
            synchronized (Terminal.appLock) {
                if (null != ServerResolver.this.checkResolver && this != ServerResolver.this.checkResolver)
                    return;

                ServerResolver.this.checkResolver = null;
                Terminal.appLock.notifyAll();
            }
        }
    }
}
