/*
 * Accepts TCP clients through TcpServer and relays each connection to a destination chosen by
 * subclasses. A ForwarderWorkItem's init reads the destination under the outer object's lock,
 * validates it and opens the outbound socket. payload then starts two Forwarder threads, one per
 * direction, and waits for both to finish. Each Forwarder copies bytes from its input socket to
 * its output socket until end of stream, then half-closes the output so the peer sees end of
 * stream while the reverse direction keeps running. cancel and cleanup close both sockets, which
 * also ends any read still pending.
 */
package cz.obranix.embedded.core.net;

import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

public abstract class TcpForwarderBase extends TcpServer {

	protected class Forwarder extends Thread {

		protected String name;
		protected Socket inSocket, outSocket;

		public Forwarder(String name, Socket inSocket, Socket outSocket) {

			this.name = name;
			this.inSocket = inSocket;
			this.outSocket = outSocket;
		}

		protected OutputStream getOutputStream() throws IOException {

			return outSocket.getOutputStream();
		}

		protected InputStream getInputStream() throws IOException {

			return inSocket.getInputStream();
		}

		@Override
		public void start() {

			setName("TcpForwarder." + name);
			setDaemon(true);
			super.start();
		}

		@Override
		public void run() {

			long start = System.currentTimeMillis();
			long total = 0;
			try {
				// The empty block waits until Terminal.appLock is free before relaying begins.
				synchronized (Terminal.appLock) {
				}
				TcpForwarderBase.this.log.finer("TCP forwarder channel " + name + " thread started");

				InputStream is = getInputStream();
				OutputStream os = getOutputStream();

				int read;
				byte[] buff = new byte[Utils.COPY_CHUNK_SIZE];
				// read returns -1 at end of stream. Flushing after each chunk keeps interactive
				// traffic from waiting in buffers.
				while (0 <= (read = is.read(buff))) {

					total += read;
					os.write(buff, 0, read);
					os.flush();
				}

				// cannot shutdown SSL side
				if (!(outSocket instanceof SSLSocket) && !outSocket.isClosed()) {
					// Skipped if the socket is already closed, for example by cancel or by the
					// other direction's error handler.
					outSocket.shutdownOutput();
				}
			} catch (Exception e) {
				log.error("Exception in the TCP forwarder channel " + name, e);
				// The opposite Forwarder reads from this same socket, so closing it makes that
				// read fail and both threads stop.
				Utils.close(outSocket);
			} finally {
				logResults(start, total);
			}
		}

		private void logResults(long start, long total) {
			TcpForwarderBase.this.log.finer("TCP forwarder channel " + name + " thread terminating, transmitted "
			+ Utils.formatByteCount(total, true) + " in "
			+ Utils.format((System.currentTimeMillis() - start) / 1000d, 1) + " seconds");
		}
	};

	public TcpForwarderBase() {
		super();
	}

	public TcpForwarderBase(final String svcName) {
		super(svcName);
	}

	protected abstract class ForwarderWorkItem extends TcpWorkItem {

		protected Socket src, dst;
		protected String srcDstName, dstSrcName;

		/**
		 * Creates a work item forwarding the given client connection
		 *
		 * @param socket - communication socket to use
		 */
		protected ForwarderWorkItem(Socket socket) {
			super(socket);
			src = socket;
		}

		protected abstract InetAddress getDstAddress();

		protected abstract int getDstPort();

		protected Forwarder getSrcDstForwarder(final String name, final Socket src,
			final Socket dst) {
			return new Forwarder(name, src, dst);
		}

        protected Forwarder getDstSrcForwarder(String name, Socket src, Socket dst) {
            // The arguments are swapped, so this forwarder reads from dst and writes to src.
            return new Forwarder(name, dst, src);
        }

		@Override
		protected void init() throws Exception {

		    super.init();
		    
			// establish a connection with the real proxied server
			InetAddress dstAddress;
			int dstPort;
			// Reads address and port under the same lock that TcpForwarder's synchronized setters
			// use, so the pair stays consistent.
			synchronized (TcpForwarderBase.this) {
				dstAddress = getDstAddress();
				dstPort = getDstPort();
			}
			// a destination on this host's loopback is reachable as well
			if (null == dstAddress || !dstAddress.isLoopbackAddress() && !NetUtils.isValidHostAddr(dstAddress, false)) {

				log.error("TCP forwarder destination address invalid, connection refused");
				// Returns without opening dst and leaves srcDstName null, so cleanup logs the pair
				// as <>.
				return;
			}

			srcDstName = src.getInetAddress().getHostAddress() + "->" + dstAddress.getHostAddress();
			dstSrcName = dstAddress.getHostAddress() + "->" + src.getInetAddress().getHostAddress();

			log.info("opening a TCP forwarder " + srcDstName);
			dst = new Socket(dstAddress, dstPort);
			// A timeout of 0 makes reads block indefinitely, so the forwarder threads never drop
			// an idle connection.
			dst.setSoTimeout(0);
			src.setSoTimeout(0);
		}

		/**
		 * Cancels the activity
		 */
		public synchronized void cancel() {
			super.cancel();
			Utils.close(src);
			Utils.close(dst);
		}

		@Override
		public void cleanup() {
		    super.cleanup();
			Utils.close(src);
			Utils.close(dst);

			log.info("TCP forwarder " + (null != srcDstName ? srcDstName : "<>") + " closed");
		}

		@Override
		protected void payload() throws Exception {

			// forward the communication as long as any of the sides indicates more data
			Forwarder srcDstForwarder = getSrcDstForwarder(srcDstName, src, dst);
			Forwarder dstSrcForwarder = getDstSrcForwarder(dstSrcName, src, dst);
			srcDstForwarder.start();
			dstSrcForwarder.start();
			srcDstForwarder.join();
			dstSrcForwarder.join();
		}
	};

}
