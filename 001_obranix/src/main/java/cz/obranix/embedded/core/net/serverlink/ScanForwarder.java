/*
 * Relays scan connections (SMTP traffic) from LISTEN_PORT to a destination SMTP server. Each
 * accepted connection builds a ScanForwarderWorkItem, whose constructor picks the destination in
 * this order: a cached address, the connected server link's address and SMTP port, then the site
 * SMTP address from properties. A server-state listener clears the cached address, and a session
 * listener tracks through the shared scanForwarded flag whether a scan was relayed during a scan
 * session. When such a session ends while forwarding is disabled, the stored properties are
 * rewritten to enable it. start registers both listeners before the listening server starts.
 */
package cz.obranix.embedded.core.net.serverlink;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.net.TcpForwarderBase;
import cz.obranix.embedded.core.net.TcpServer;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionManager;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class ScanForwarder extends TcpForwarderBase implements Module
{
    public static int LISTEN_PORT = 10025;
    
    private ServerStateListener serverStateListener;
    private SessionListener sessionListener;
    private InetAddress dstAddress;
    private int dstPort;
    /**
     * Set true by every accepted connection and reset to false whenever a scan subsystem is
     * assigned, so by the end of a session it tells whether that session relayed any scan.
     */
    private boolean scanForwarded;
    private int scanStartCount;

    protected static ScanForwarder instance;

    public static ScanForwarder getInstance()
    {
        return instance;
    }

    public static void setInstance(ScanForwarder impl)
    {
        if(null != ScanForwarder.instance)
            ScanForwarder.instance.unplug();
        ScanForwarder.instance = impl;
        ScanForwarder.instance.plug();
    }

    public void setInstance(Module inst)
    {
        ScanForwarder.setInstance((ScanForwarder)inst);
    }

    public void plug(){}
    public void unplug(){}
    /**
     * The listeners are registered before listening starts, so no connection can arrive before the
     * flag and cache updates are in place.
     */
    public void start()
    {
        this.serverStateListener = new ServerStateListener();
        ServerLink.getInstance().addServerStateListener(this.serverStateListener);

        this.sessionListener = new SessionListener();
        SessionManager.getInstance().addSessionListener(this.sessionListener);

        super.start(LISTEN_PORT, -1, 1);
    }
    /**
     * Each listener is removed only if it is present and is then nulled, so calling stop twice, or
     * without start, does nothing more.
     */
    public void stop()
    {
        if(null != this.serverStateListener)
        {
            ServerLink.getInstance().removeServerStateListener(this.serverStateListener);
            this.serverStateListener = null;
        }

        if(null != this.sessionListener)
        {
            SessionManager.getInstance().removeSessionListener(this.sessionListener);
            this.sessionListener = null;
        }
    }
    public void suspend(){}
    public void resume(){}
    public void reconfigure(Properties last, Properties current){}
    public void restart(){}

    private class ServerStateListener extends ServerLink.ServerStateListenerBase
    {
        /**
         * Any online or offline change drops the cached destination, so the next connection picks
         * its destination again from the server link or properties.
         */
        public void stateChanged(boolean online)
        {
            dstAddress  = null;
        }
    }

 
    private class SessionListener extends SessionManager.SessionListenerBase
    {
        /**
         * Assignments without a scan session leave the flag untouched.
         */
        @Override
        public void subsystemAssigned(Session print, Session scan)
        {
            if(null == scan)
                return;
            
            scanForwarded = false;
        }

        /**
         * Acts only when a scan session ends after a connection was relayed while properties say
         * forwarding is off. The stored properties are then updated under propStoreLock with
         * scanForwarding set to the flag (true here), and reloadProperties refreshes the in-memory
         * copy afterwards.
         */
        @Override
        public void sessionEnded(Session print, Session scan)
        {
        	final PropManager propMgr = PropManager.getInstance();
        	
            if( null != scan && scanForwarded && !propMgr.isScanForwardingEnabled() )
            {
                Logger.info("Scan forwarder detected SMTP settings change, scan forwarding is now enabled.");

                new Utils.AsyncTask(){
	                @Override
	                protected void payload() throws Exception
	                {
	                    synchronized (PropManager.propStoreLock)
	                    {
	                        Properties cfg = propMgr.getStoredProperties();
	                        cfg.scanForwarding = scanForwarded;
	                        propMgr.setProperties(cfg);
	                    }
	                    //to refresh prop manager contents
	                    propMgr.reloadProperties();
	                }
	            }.run();
            }
        }
    }

    /**
     * Forwarding counts as enabled only when the option is on, a site SMTP server is set and no
     * SMTP security is configured. All three are read under propGetLock so they come from one
     * consistent state.
     */
    public boolean isEnabled()
    {
    	synchronized (PropManager.propGetLock)
        {
            final PropManager propMgr = PropManager.getInstance(); 
            
            return(propMgr.isScanForwardingEnabled() &&
                   propMgr.isSiteSmtpSet() &&
                 !propMgr.isSiteSmtpSecuritySet());
        }
    }

    public ScanForwarder()
    {
    }

    public ScanForwarder(String name)
    {
        super(name);
    }

    protected TcpWorkItem getTcpWorkItem(Socket socket)
    {
        return new ScanForwarderWorkItem(socket);
    }

    protected class ScanForwarderWorkItem extends ForwarderWorkItem
    {
        private InetAddress dstAddress;
        private int dstPort;

        /**
         * The destination is chosen while holding Terminal.appLock, which keeps it consistent with
         * the shared cache and flag. The host-name lookup happens after the lock is released, so a
         * slow DNS query does not block other holders.
         */
        protected ScanForwarderWorkItem(Socket socket)
        {
            super(socket);

            String address = null;

            synchronized(Terminal.appLock)
            {
                scanForwarded = true;
                // A cached address wins and its port is taken with it. The other sources are not
                // checked.
                this.dstAddress = ScanForwarder.this.dstAddress;
                this.dstPort = ScanForwarder.this.dstPort;
                if(null != this.dstAddress)
                    return;

                // A connected server link supplies both its own address and its SMTP port.
                ServerLink serverLink = ServerLink.getInstance();
		        if( serverLink.isConnected() )
                {
                    if (Logger.isDebug())
                        Logger.debug("Scan forwarder setting MyQ server address as destination.");
                    this.dstAddress = serverLink.getServerAddress();
                    this.dstPort = serverLink.getSmtpPort();
                    return;
                }

                // The port is taken from properties even when the address is empty. In that case
                // dstAddress stays null and only an error is logged.
                address = PropManager.getInstance().getSiteSmtpAddress();
                this.dstPort = PropManager.getInstance().getSiteSmtpPort();
                if(Utils.isNullOrEmpty(address))
                {
                	Logger.error("No destination SMTP server address has been set for scan forwarding, scanning will fail.");
                    return;
                }

                if (Logger.isDebug())
                    Logger.debug("Scan forwarder setting the alternative SMTP server address as destination.");
            }

            // A name that fails to resolve leaves dstAddress null. The error is logged and the
            // constructor still completes.
            try
            {
                this.dstAddress = InetAddress.getByName(address);
            }
            catch(UnknownHostException e)
            {
            	Logger.error("The destination SMTP server address can't be resolved, scanning will fail.", e);
            }
        }

        protected InetAddress getDstAddress()
        {
            return this.dstAddress;
        }

        protected int getDstPort()
        {
            return this.dstPort;
        }
    }
}
