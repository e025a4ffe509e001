package cz.obranix.embedded.core.net;

import java.net.InetAddress;
import java.net.Socket;

public class TcpForwarder extends TcpForwarderBase {

	/**
	 * Service destination
	 */
	protected InetAddress dstAddress;
	protected int dstPort;

	public TcpForwarder() {
		super();
	}

	public TcpForwarder(final String svcName) {
		super(svcName);
	}

	/**
	 * Get the destination address of the proxy.
	 * @see #setDestination(InetAddress, int)
	 *
	 * @return destination address
	 */
	public synchronized InetAddress getDstAddress() {
		return dstAddress;
	}

	/**
	 * Get the destination port.
	 * @see #setDestination(InetAddress, int)
	 *
	 * @return destination port
	 */
	public synchronized int getDstPort() {
		return dstPort;
	}

	/**
	 * Set the proxied address and port.
	 *
	 * @param dstAddress - destination address of the connection.
	 * @param dstPort - destination port number of the connection.
	 */
	public synchronized void setDestination(final InetAddress dstAddress, final int dstPort) {

		log.info("TCP proxy setting destination " + dstAddress.getHostAddress() + ':'
			+ dstPort);
		this.dstAddress = dstAddress;
		this.dstPort = dstPort;
	}

    protected class StaticForwarderWorkItem extends ForwarderWorkItem {

        protected StaticForwarderWorkItem(Socket socket) {
            super(socket);
        }

        @Override
        protected InetAddress getDstAddress() {
            return TcpForwarder.this.getDstAddress();
        }

        @Override
        protected int getDstPort() {
            return TcpForwarder.this.getDstPort();
        }
    }

    
    @Override
    protected TcpWorkItem getTcpWorkItem(Socket socket) {
       return new StaticForwarderWorkItem(socket);
    }    
}
