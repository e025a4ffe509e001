/*
 * Accepts print connections on LISTEN_PORT and forwards each one to a printer destination named in
 * a small JSON header sent ahead of the data. PrintWorkItem.init reads the length-prefixed header,
 * picks and checks the destination address and port, and lets a subclass hook handle extra keys
 * before the base forwarder continues. Data from the client is inflated on its way to the printer
 * by InflatingForwarder. The static instance is swapped through setInstance, which unplugs the old
 * module before plugging the new one. start must run before stop, because start creates the
 * StandardLink that stop shuts down.
 */
package cz.obranix.embedded.core.net.serverlink;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.net.NetUtils;
import cz.obranix.embedded.core.net.TcpForwarderBase;
import cz.obranix.embedded.core.net.TcpServer;
import cz.obranix.embedded.core.net.ssl.SSL;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLServerSocketFactory;

import org.json.JSONObject;

public class PrinterLink implements Module
{
    public static int LISTEN_PORT = 10040;
    public static int LISTEN_PORT_SECURE = 10041;

    /**
     * Upper bound in bytes for the JSON header; a length prefix outside 0..MAX_HDR_LEN inclusive
     * aborts the connection, so 10001 is rejected.
     */
    public static int MAX_HDR_LEN = 10000;
    
    protected static PrinterLink instance;

    public static PrinterLink getInstance()
    {
        return instance;
    }

    /**
     * The previous instance is unplugged before the replacement is stored and plugged, so at most
     * one PrinterLink is plugged through this path.
     */
    public static void setInstance(PrinterLink impl)
    {
        if(null != PrinterLink.instance)
            PrinterLink.instance.unplug();
        PrinterLink.instance = impl;
        PrinterLink.instance.plug();
    }

    /**
     * Module-typed entry point; the argument must be a PrinterLink or the cast throws
     * ClassCastException.
     */
    public void setInstance(Module inst)
    {
        PrinterLink.setInstance((PrinterLink)inst);
    }

    private final String name;
    private StandardLink standardLink;

    public void plug(){}
    public void unplug(){}
    /**
     * A new StandardLink is built on every start, so only the listener from the latest start is
     * the one stop reaches.
     */
    public void start()
    {        	
        this.standardLink = new StandardLink(name);
    			
        this.standardLink.start(LISTEN_PORT, -1, 1);
    }
    public void stop(){ this.standardLink.stop(); }

    public void suspend(){}
    public void resume(){}
    public void reconfigure(cz.obranix.embedded.core.Properties last, cz.obranix.embedded.core.Properties current){}
    public void restart(){}

    public PrinterLink(String name)
    {
        this.name = name;
    }

    private abstract class PrinterLinkForwarderBase extends TcpForwarderBase
    {
        public PrinterLinkForwarderBase(String name)
        {
            super(name);
        }

        protected class PrintWorkItem extends ForwarderWorkItem
        {
            protected InetAddress dstAddress;            
            protected int dstPort;

            protected PrintWorkItem(Socket socket)
            {
                super(socket);
            }

            protected InetAddress getDstAddress()
            {
                return dstAddress;
            }

            protected int getDstPort()
            {
                return dstPort;
            }

            /**
             * Used for the client-to-printer direction, so that stream is decompressed before it
             * is written to the destination.
             */
            protected Forwarder getSrcDstForwarder(String name, Socket src, Socket dst)
            {
                return new InflatingForwarder(name, src, dst);
            }

            /**
             * Wire format: an int length, then that many UTF-8 bytes of JSON, then the payload.
             * The steps run in order because each one needs the previous one: the header sets the
             * destination, the hook may replace src, and the base init runs last.
             */
            protected void init() throws Exception
            {
                final InputStream is = this.src.getInputStream();

                final int len = Utils.readInt(is);
                if(0 > len || len > PrinterLink.MAX_HDR_LEN)
                    throw new MyqException("Invalid print stream header length ("+len+").");

                final byte[] buff = new byte[len];
                Utils.readBuff(is, buff);

                final String hdr = new String(buff, "UTF-8");
                if (Logger.isDebug())
                    log.debug("received print stream header "+hdr);
                final JSONObject js = new JSONObject(hdr);

                final String s = js.optString("destinationAddress");
                // With no destinationAddress, this device's own address is used, and a loopback
                // result is accepted only in that case. A named address must resolve and pass
                // NetUtils.isValidHostAddr, otherwise init throws.
                this.dstAddress = (Utils.isNullOrEmpty(s) ? Device.getInstance().getThisHostAddress(false) : NetUtils.getHostAddr(s));
                // this device's own address may be its loopback
                if(null == this.dstAddress || !(Utils.isNullOrEmpty(s) && this.dstAddress.isLoopbackAddress()) && !NetUtils.isValidHostAddr(this.dstAddress, false))
                    throw new MyqException("Invalid destination address '"+s+"' in the print stream header.");

                // Port 9100 is used whenever the header has no destinationPort.
                this.dstPort = js.optInt("destinationPort", 9100);

                // The header has been read as plain bytes, so a subclass can still switch src to
                // TLS here before any payload is read.
                processHeader(js);

                super.init();
            }

            protected void processHeader(JSONObject header) throws IOException
            {}
        }

        protected TcpWorkItem getTcpWorkItem(Socket socket)
        {
            return new PrintWorkItem(socket);
        }

        protected class InflatingForwarder extends Forwarder
        {
            private InflaterInputStream inflaterInputStream;

            public InflatingForwarder(String name, Socket inSocket, Socket outSocket)
            {
                super(name, inSocket, outSocket);
            }

            /**
             * Returns the inflating wrapper that run creates, so the base forwarding loop reads
             * decompressed bytes instead of the raw socket stream.
             */
            protected synchronized InputStream getInputStream() throws IOException
            {
                return this.inflaterInputStream;
            }

            public void run()
            {
                try
                {
                    // The wrapper is built inside run, so it exists before super.run reads through
                    // getInputStream.
                    this.inflaterInputStream = new InflaterInputStream(this.inSocket.getInputStream());

                    super.run();
                }
                catch(Exception e)
                {
                    log.error("exception in the TCP forwarder channel "+name, e);
                    return;
                }
                finally
                {
                    // Closing the wrapper in finally releases the inflater whether forwarding ends
                    // normally or with an exception.
                    Utils.close(this.inflaterInputStream);
                }
            }
        }
    }

    protected class StandardLink extends PrinterLinkForwarderBase
    {
    	 public StandardLink(String name)
         {
             super(name);
         }

    	protected TcpWorkItem getTcpWorkItem(Socket socket)
        {
            return new StandardWorkItem(socket);
        }
    	
    	class StandardWorkItem extends PrintWorkItem
        {
            protected StandardWorkItem(Socket socket)
            {
                super(socket);
            }


	        /**
	         * When encryption is "ssl" (any letter case), the rest of the connection is upgraded
	         * to TLS after the plain header. TLS context 1 is used if the server reports a valid
	         * certificate, otherwise context 2. Any other value, or no value, leaves the socket
	         * unchanged.
	         */
	        protected void processHeader(JSONObject header) throws IOException
	        {
	            String enc = header.optString("encryption", "none");
	            if("ssl".equalsIgnoreCase(enc))
	            {
	                int context = ServerLink.getInstance().srvValidCertificate() ? 1 : 2;
	                src = SSL.getInstance().startTLS(src, context);
	            }
	        }
        }
    }


    private class SecureLink extends PrinterLinkForwarderBase
    {
        public SecureLink(String name)
    	{
            super(name);
        }

    	/**
    	 * Swaps in a listener whose server socket comes from SSL context 0, so connections are TLS
    	 * from their first byte instead of being upgraded after a header.
    	 */
    	protected TcpListener getListener()
    	{
            return new SecureListener();
    	}

    	class SecureListener extends TcpListener
    	{
            SecureListener()
            {
                super();
            }

            protected ServerSocket getSrvSocket() throws IOException
    		{
    			final SSLServerSocketFactory serverSocketFactory = SSL.getInstance().getContext(0).getServerSocketFactory(); 
    			return serverSocketFactory.createServerSocket();
    		}        	
    	}
    }
}
