package cz.obranix.embedded.core.net;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.net.ssl.SSL;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;

public class NetUtils {

	/*********************
	 *                   *
	 *     HOST ADDR     *
	 *                   *
	 *********************/

	public final static InetAddress ZERO_ADDR;

	// guards host name resolution and interface enumeration
	private final static Object netLock = new Object();

	static {
		InetAddress addr = null;
		try {
			byte[] addrb = new byte[4];
			addr = Inet4Address.getByAddress(addrb);
		} catch (UnknownHostException e) {
			// not expected
		}
		ZERO_ADDR = addr;
	}

	/**
	 * Network error occurred - suppress for a while
	 */
	private static long netErrorLogTime = 0;

	/**
	 * Network interface found - suppress for a while
	 */
	private static long netIntfLogTime = 0;

	/**
	 * Get address of a host
	 * 
	 * @param name of the host
	 * @return address of the host
	 */
	public static InetAddress getHostAddr(final String name) {
		return getHostAddr(name, false, false);
	}

	/**
	 * Get address of a host
	 * 
	 * @param name of the host
	 * @param reqIPv4 - require IPv4 address not IPv6
	 * @param returnZeroOnFailure - whether to return empty address if fail
	 * @return address of the host
	 */
	public static InetAddress getHostAddr(final String name, final boolean reqIPv4,
		final boolean returnZeroOnFailure) {
		return getHostAddr(name, reqIPv4, returnZeroOnFailure, -1, -1);
	}

	/**
	 * Get address of a host
	 * 
	 * @param name of the host
	 * @param reqIPv4 - require IPv4 address not IPv6
	 * @param returnZeroOnFailure - whether to return empty address if fail
	 * @param srcTryPort - if > 0 checks whether it is possible to connect to the address on the port
	 * @param dstTryPort - if > 0 checks whether it is possible to connect to the address on the port
	 * @return address of the host
	 */
	public static InetAddress getHostAddr(final String name, final boolean reqIPv4,
		final boolean returnZeroOnFailure, final int srcTryPort, final int dstTryPort) {

		if (Logger.isDebug())
			Logger.debug("Resolving host name " + name + ".");
		InetAddress zero = null;
		try {
			zero = InetAddress.getByAddress(new byte[4]);
			if (null == name || 0 == name.length()) {
				if (Logger.isDebug())
					Logger.debug("Host name empty (not resolved).");

				return returnZeroOnFailure ? zero : null;
			}

			// candidate device interface addresses
			final InetAddress[] hostAddrs = Device.getInstance().getThisHostAddresses(
				reqIPv4, srcTryPort);

			// candidate destination addresses
			InetAddress[] dstAddrs;
			synchronized (netLock) {
				dstAddrs = InetAddress.getAllByName(name);
			}
			if (null == dstAddrs) {
				if (Logger.isDebug())
					Logger.debug("Host name resolution didn't yeld any results.");

				return returnZeroOnFailure ? zero : null;
			}

			// pick up the resulting adress; a name of this host's loopback is reachable as well
			InetAddress result = null;
			if (1 == dstAddrs.length && (isValidHostAddr(dstAddrs[0], reqIPv4, dstTryPort)
				|| dstAddrs[0].isLoopbackAddress() && (!reqIPv4 || dstAddrs[0] instanceof Inet4Address))) {
				result = dstAddrs[0];
			}

			// keep only the destinations reachable on the port (a single one was checked above)
			if (null == result && 0 < dstTryPort) {
				final ArrayList reachable = new ArrayList();
				for (int i = 0; i < dstAddrs.length; i++) {
					if (1 < dstAddrs.length && isValidHostAddr(dstAddrs[i], false, dstTryPort))
						reachable.add(dstAddrs[i]);
				}
				dstAddrs = (InetAddress[])reachable.toArray(new InetAddress[reachable.size()]);
			}

			// match it with the interface
			if (null == result) {
				// pick a valid IPv4 address
				result = getNearestDst(hostAddrs, dstAddrs, true);
			}

			if (null == result && !reqIPv4) {
				// pick any valid address (IPv4 or IPv6)
				result = getNearestDst(hostAddrs, dstAddrs, false);
			}

			if (null != result) {
				if (Logger.isDebug())
					Logger.debug("Host name " + name + " resolved to "
						+ result.getHostAddress() + '.');
			} else {
				// not resolved
				Logger.finer("Host name " + name + " not resolved.");
				return returnZeroOnFailure ? zero : null;
			}
			return result;

		} catch (Exception e) {
			if (Logger.mayRepeat(netErrorLogTime)) {
				netErrorLogTime = System.currentTimeMillis();
				Logger.error("Error resolving host name " + name + ".", e);
			}
		}
		return returnZeroOnFailure ? zero : null;
	}

	/**
	 * Get address of this host matching the server's address
	 * 
	 * @param reqIPv4 - whether to return IPv4 address 
	 * 
	 * @return matching address
	 */
	public static InetAddress getThisHostAddr(boolean reqIPv4) {

		return getThisHostAddr(reqIPv4, -1);
	}

	/**
	 * Get address of this host matching the server's address
	 * 
	 * @param reqIPv4 - whether to return IPv4 address 
	 * @param tryPort - if > 0 checks whether it is possible to connect to the address on the port
	 * 
	 * @return matching address
	 */
	public static InetAddress getThisHostAddr(boolean reqIPv4, int tryPort) {

		final String sn = PropManager.getInstance().getServerName();

		InetAddress[] serverAddrs = null;
		if (!Utils.isNullOrEmpty(sn)) {
			try {
				serverAddrs = InetAddress.getAllByName(sn);
			} catch (Exception e) {
				Logger.error("DNS query for the server address failed.", e);
			}
		}
		InetAddress[] hostAddress = Device.getInstance().getThisHostAddresses(reqIPv4, tryPort);

		// a server at this host's loopback reaches this host at the loopback as well
		InetAddress result = getNearestDst(serverAddrs, hostAddress, reqIPv4);
		return null == result && null != serverAddrs && serverAddrs[0].isLoopbackAddress()
			? InetAddress.getLoopbackAddress() : result;
	}

	/**
	 * Indicate whether it is possible to reach an address (a fast and cheap test)
	 *
	 * @param addr - the address to attempt to connect to
	 * @param port - on the port
	 * @return true if can connect
	 */
	public static boolean canConnect(final InetAddress addr, final int port) {

		final int defaultTimeout = 10000;
		return canConnect(addr, port, defaultTimeout);
	}

	/**
	 * Indicate whether it is possible to reach an address (a fast and cheap test)
	 *
	 * @param addr - the address to attempt to connect to
	 * @param port - on the port
	 * @param timeout - timeout in milliseconds
	 * @return true if can connect
	 */
	public static boolean canConnect(final InetAddress addr, final int port, final int timeout) {

		if (null == addr)
			return false;

		Socket s = null;
		try {
			s = new Socket();
			s.connect(new InetSocketAddress(addr, port), timeout);
			if (Logger.isVerbose())
				Logger.verbose("Successfuly connected to address "
					+ addr.getHostAddress() + '.');
			return true;
		} catch (Exception e) {
			if (Logger.isVerbose())
				Logger.verbose("Unable to connect to address " + addr.getHostAddress() + '.');
			return false;
		} finally {
			Utils.close(s);
		}
	}

	/**
	 * Checks whether array contains valid IP address form its raw bytes
	 * n.n.n.n / a:b:c:d:e:f:g:h; an address of this host's loopback is reachable as well
	 * 
	 * @param addrb - byte array containing raw address
	 * @param reqIPv4 - should the address be regular IPv4 type otherwise IPv6 type is fine
	 * @return - if the data contain valid (or at least not ruled out) host address
	 */
	public static boolean isValidHostAddr(final byte[] addrb, final boolean reqIPv4) {

		try {
			if (null == addrb
				|| (reqIPv4 && 4 != addrb.length) || (4 != addrb.length && 16 != addrb.length))
				return false;

			final InetAddress addr = InetAddress.getByAddress(addrb);
			return isValidHostAddr(addr, reqIPv4, -1, 0) || addr.isLoopbackAddress();
		} catch (UnknownHostException e) {
			if (Logger.isDebug())
				Logger.debug("Invalid address.", e);

			return false;
		}
	}

	/**
	 * Checks whether array contains valid IP address
	 * 
	 * @param addr - address to be checked
	 * @param reqIPv4 - should the address be regular IPv4 type otherwise IPv6 type is fine
	 * @return - if the data contain valid (or at least not ruled out) host address
	 */
	public static boolean isValidHostAddr(final InetAddress addr, final boolean reqIPv4) {
		return isValidHostAddr(addr, reqIPv4, -1, 0);
	}

	/**
	 * Checks whether array contains valid IP address
	 * 
	 * @param addr - address to be checked
	 * @param reqIPv4 - should the address be regular IPv4 type otherwise IPv6 type is fine
	 * @param tryPort - if > 0 check also whether can connect the address
	 * @return - if the data contain valid (or at least not ruled out) host address
	 */
	public static boolean isValidHostAddr(final InetAddress addr, final boolean reqIPv4,
		final int tryPort) {
		return isValidHostAddr(addr, reqIPv4, tryPort, 10000);
	}

	/**
	 * Checks whether array contains valid IP address
	 * 
	 * @param addr - address to be checked
	 * @param reqIPv4 - should the address be regular IPv4 type otherwise IPv6 type is fine
	 * @param tryPort - if > 0 check also whether can connect the address
	 * @param timeout - connect timeout in milliseconds
	 * @return - if the data contain valid (or at least not ruled out) host address
	 */
	public static boolean isValidHostAddr(final InetAddress addr, final boolean reqIPv4,
		final int tryPort, final int timeout) {

		if (null == addr)
			return false;

		final boolean notLoopback = !addr.isLoopbackAddress();
		final boolean notAny = !addr.isAnyLocalAddress();
		final boolean notMulticast = !addr.isMulticastAddress();

		if (Logger.isVerbose())
			Logger.verbose("Checking host address " + addr.getHostAddress() + " (" + notLoopback
				+ " " + notAny + " " + notMulticast + ").");

		// invalid
		if ((reqIPv4 && !(addr instanceof Inet4Address)) || !notLoopback || !notAny
			|| !notMulticast) {
                    
                    return false;
                }

		final byte[] ipb = addr.getAddress();
		final int[] ip = new int[ipb.length];
		for (int i = 0; i < ip.length; i++) {
			ip[i] = (ipb[i] & 255);
		}

		boolean result = false;
		for (int i = 0; i < ip.length; i++) {
			result = result || 0 < ip[i] && ip[i] < 255;
		}

		if (result && 0 < tryPort) {
			result = canConnect(addr, tryPort, timeout);
		}
		return result;
	}

	/**
	 * Get addresses of the host. Enumerate the local network interface addresses and 
	 * validate them (loopback, any, multicast, all 0 and all 255 items are invalid);
	 * return an empty array if an error occurs during enumeration.
	 * 
	 * @param reqIPv4 - request only IPv4 type addresses. If false, lists also IPv6 type.
	 * @param tryPort - if > 0 an address is valid only if it can be connected on this port.
	 * 
	 * @return array containing addresses located at the host network interfaces
	 */
	public static InetAddress[] getThisHostAddrs(boolean reqIPv4, int tryPort) {

		synchronized (netLock) {

			// enumerate interfaces
			Enumeration intfEn;
			try {
				intfEn = NetworkInterface.getNetworkInterfaces();
				if (null == intfEn) {
					if (Logger.mayRepeat(netErrorLogTime)) {
						netErrorLogTime = System.currentTimeMillis();
						Logger.error("No local network interface found.");
					}
					return new InetAddress[0];
				}
			} catch (Exception e) {
				if (Logger.mayRepeat(netErrorLogTime)) {
					netErrorLogTime = System.currentTimeMillis();
					Logger.error("Error enumerating local network interfaces.", e);
				}
				return new InetAddress[0];
			}

			// collect and filter addresses
			final ArrayList addrsAll = new ArrayList();
			final ArrayList addrsValid = new ArrayList();
			final ArrayList addrsV4 = new ArrayList();
			while (intfEn.hasMoreElements()) {

				final NetworkInterface intf = (NetworkInterface)intfEn.nextElement();
				Enumeration addrEn = intf.getInetAddresses();
				if (null == addrEn)
					continue;

				while (addrEn.hasMoreElements()) {
					InetAddress addr = (InetAddress)addrEn.nextElement();
					addrsAll.add(addr);
					if (addr instanceof Inet4Address && isValidHostAddr(addr, true, tryPort)) {
						addrsValid.add(addr);
						addrsV4.add(addr);
					} else if (isValidHostAddr(addr, false, tryPort))
						addrsValid.add(addr);
				}
			}
			if (Logger.isFiner() && Logger.mayRepeat(netIntfLogTime)) {
				netIntfLogTime = System.currentTimeMillis();
				final int cnt = addrsAll.size();
				StringBuffer sb = new StringBuffer("Local network interfaces enumerated (found ");
				sb.append(cnt).append(": ");
				for (int i = 0; i < cnt; i++) {
					InetAddress addr = (InetAddress)addrsAll.get(i);
					sb.append(0 == i ? "" : ", ").append(addr.getHostAddress()).append(
						addrsValid.contains(addr) ? "" : " (invalid)");
				}
				Logger.finer(sb.append(").").toString());
			}
			if (0 == addrsAll.size()) {
				if (Logger.mayRepeat(netErrorLogTime)) {
					netErrorLogTime = System.currentTimeMillis();
					Logger.error("No local network interfaces found during enumeration.");
				}
				return new InetAddress[0];
			}

			return reqIPv4 ? (InetAddress[])addrsV4.toArray(new InetAddress[addrsV4
				.size()]) : (InetAddress[])addrsValid.toArray(new InetAddress[addrsValid
				.size()]);
		}
	}

	/**
	 * Find nearest destination address by comparing source and destination addresses
	 * 
	 * @param srcs array of source addresses
	 * @param dsts array of destination addresses
	 * @param reqIPv4 request IPv4 typed addresses if true
	 * 
	 * @return address which is "nearer" source addresses
	 */
	public static InetAddress getNearestDst(final InetAddress[] srcs, final InetAddress[] dsts,
		final boolean reqIPv4) {

		if (null == dsts || 0 == dsts.length)
			return null;

		if (null == srcs || 0 == srcs.length) {
			// return the first valid one
			for (int i = 0; i < dsts.length; i++) {
				if (isValidHostAddr(dsts[i], reqIPv4))
					return dsts[i];
			}
			return null;
		}

		// get the longest match of src-dst pairs
		int matchLen = 0;
		InetAddress result = null;
		for (int i = dsts.length; i-- > 0;) {

			if (!isValidHostAddr(dsts[i], reqIPv4))
				continue;

			for (int j = 0; j < srcs.length; j++) {

				if (!isValidHostAddr(srcs[j], reqIPv4))
					continue;

				final int ml = countEqualBits(dsts[i].getAddress(), srcs[j].getAddress());
				if (matchLen <= ml) {
					matchLen = ml;
					result = dsts[i];
				}
			}
		}
		return result;
	}

	/**
	 * Count the highest number of an equal bits from MSB (xMSB...xLSB yMSB...yLSB)
	 * 
	 * @param x byte array representing one number
	 * @param y byte array reperesenting another number
	 * @return number between 0 (none are equal including the MSBs) and 32/128 (xLSB and yLSB are equal)
	 */
	private static int countEqualBits(final byte[] x, final byte[] y) {

		if (null == x || null == y || x.length != y.length)
			return 0;

		int result = 0;
		for (int i = 0, len = Math.min(x.length, y.length); i < len; i++) {
			result += 8;
			int a = (x[i] & 255);
			int b = (y[i] & 255);
			if (a == b)
				continue;

			while (a != b) {
				result--;
				a >>= 1;
				b >>= 1;
			}
			break;
		}
		return result;
	}

	/*********************
	 *                   *
	 *       DATA        *
	 *                   *
	 *********************/

	private static final String MULTIPART_BOUNDARY = "MessageXxXPartXxXBoundary";
	private static final String PARAM_BOUNDARY = "--" + MULTIPART_BOUNDARY
		+ "\r\ncontent-disposition: form-data; name=\"p\"\r\n"
		+ "content-type: text/plain; charset=\"UTF-8\"\r\n\r\n";

	private static final String DEFAULT_DATA_TYPE = "application/octet-stream";

	private static final String MESSAGE_BOUNDARY = "\r\n--" + MULTIPART_BOUNDARY + "--\r\n.\r\n";

	public static final String MULTIPART_CONTENT_TYPE = "multipart/form-data; boundary="
		+ MULTIPART_BOUNDARY;

	private static final String getDataBoundary(final String dataType, final String fileName) {

		String name = Utils.isNullOrEmpty(fileName) ? "attachment" : fileName;
		return "\r\n--" + NetUtils.MULTIPART_BOUNDARY
			+ "\r\ncontent-disposition: file; name=\"" + name + "\"; filename=\""
			+ name + "\"\r\ncontent-transfer-encoding: binary"
			+ "\r\ncontent-type: "
			+ (Utils.isNullOrEmpty(dataType) ? DEFAULT_DATA_TYPE : dataType) + "\r\n\r\n";
	}

	/**
	 * Get HTTP MIME body length for text payload (without attached data)
	 * 
	 * @param paramLen length of the text payload
	 * 
	 * @return complete MIME message length excluding header
	 */
	public static int getMimeBodyLength(final int paramLen) {

		return PARAM_BOUNDARY.length() + paramLen + MESSAGE_BOUNDARY.length();
	}

	/**
	 * Get HTTP MIME body length for combined text and binary payload
	 * 
	 * @param paramLen length of the text payload
	 * @param dataLen length of the binary payload
	 * @param dataType MIME type of the binary payload or null for defalt "application/octet-stream"
	 * @param fileName name of the binary payload or null if unspecified
	 * 
	 * @return complete MIME message length excluding header
	 */
	public static int getMimeBodyLength(final int paramLen, final int dataLen,
		final String dataType, final String fileName) {
		String dt = dataType;
		if (Utils.isNullOrEmpty(dt)) {
			dt = DEFAULT_DATA_TYPE;
		}
		return PARAM_BOUNDARY.length() + paramLen
			+ getDataBoundary(dt, fileName).length() + dataLen
			+ MESSAGE_BOUNDARY.length();
	}

	/**
	 * Write complete HTTP MIME message to a stream.
	 * 
	 * @param header part (optional)
	 * @param param - text payload
	 * @param dst - output stream
	 * 
	 * @return total length of the text body part as sent 
	 * (boundary defaults + parameters, including header)
	 */
	public static int writeMimeMessage(final String header, final byte[] param,
		final OutputStream dst) throws IOException {

		int len = getMimeBodyLength(param.length);

		DataOutputStream dos = new DataOutputStream(dst);
		if (null != header) {
			dos.writeBytes(header);
			len += header.length();
		}
		dos.writeBytes(PARAM_BOUNDARY);
		dos.write(param);
		dos.writeBytes(MESSAGE_BOUNDARY);
		dos.flush();

		return len;
	}

	/**
	 * Write complete HTTP MIME message to a stream
	 * 
	 * @param header part (optional)
	 * @param param - parameters text payload
	 * @param inputStream - data input stream
	 * @param dataLen length of the data stream
	 * @param dataType MIME type of the binary payload or null for defalt "application/octet-stream"
	 * @param fileName name of the binary payload or null if unspecified
	 * @param dst - output stream
	 * 
	 * @return total length of the body as sent (including header)
	 * 
	 * @throws IOException if anything goes wrong
	 * @throws JSONException if anything goes wrong
	 */
	public static int writeMimeMessage(final String header, final byte[] param,
		final InputStream inputStream, final int dataLen, final String dataType,
		final String fileName, final OutputStream dst) throws IOException, JSONException {
		return writeMimeMessage(header, param, inputStream, null, dataLen, dataType, fileName, dst);
	}

	/**
	 * Write complete HTTP MIME message to a stream
	 * 
	 * @param header part (optional)
	 * @param param - parameters text payload
	 * @param dataStreamWriter - writer implementation that puts data into the output stream
	 * @param dataLen length of the data stream
	 * @param dataType MIME type of the binary payload or null for defalt "application/octet-stream"
	 * @param fileName name of the binary payload or null if unspecified
	 * @param dst - output stream
	 * 
	 * @return total length of the body as sent (including header)
	 * 
	 * @throws IOException if anything goes wrong
	 * @throws JSONException if anything goes wrong
	 */
	public static int writeMimeMessage(final String header, final byte[] param,
		final DataStreamWriter dataStreamWriter, final int dataLen, final String dataType,
		final String fileName, final OutputStream dst) throws IOException, JSONException {
		return writeMimeMessage(header, param, null, dataStreamWriter, dataLen, dataType, fileName, dst);
	}

	/**
	 * Write complete HTTP MIME message to a stream.
	 * 
	 * @param header part (optional)
	 * @param param - parameters text payload
	 * @param inputStream - data input stream or null
	 * @param dataStreamWriter - data writer used if there is no input stream
	 * @param dataLen length of the data stream
	 * @param dataType MIME type of the binary payload or null for defalt "application/octet-stream"
	 * @param fileName name of the binary payload or null if unspecified
	 * @param dst - output stream
	 * 
	 * @return total length of the body as sent (including header)
	 * 
	 * @throws IOException if anything goes wrong
	 * @throws JSONException if anything goes wrong
	 */
	private static int writeMimeMessage(final String header, final byte[] param,
		final InputStream inputStream, final DataStreamWriter dataStreamWriter,
		final int dataLen, final String dataType, final String fileName,
		final OutputStream dst) throws IOException, JSONException {

		int len = getMimeBodyLength(param.length, 0, dataType, fileName);

		DataOutputStream dos = new DataOutputStream(dst);
		if (null != header) {
			dos.writeBytes(header);
			len += header.length();
		}
		String dt = dataType;
		if (Utils.isNullOrEmpty(dt)) {
			dt = DEFAULT_DATA_TYPE;
		}
		String dataBoundary = getDataBoundary(dt, fileName);
		dos.writeBytes(PARAM_BOUNDARY);
		dos.write(param);
		dos.writeBytes(dataBoundary);
		if (null != inputStream) {
			len += Utils.copy(inputStream, dos, dataLen);
		} else if (null != dataStreamWriter) {
			len += dataStreamWriter.writeData(dos);
		}
		dos.writeBytes(MESSAGE_BOUNDARY);
		dos.flush();

		return len;
	}

	/*********************
	 *                   *
	 *      SOCKETS      *
	 *                   *
	 *********************/

	/**
	 * Create a connection to URL.
	 * @param dest - URL of the destination.
	 * 
	 * @return an HTTP connection.
	 * @throws IOException in case of protocol or other error.
	 */
	public static HttpURLConnection openConnection(URI dest) throws IOException {

		return openConnection(dest.toURL());
	}

	/**
	 * Create a connection to URL possibly without perforning certificate validation.
	 * If trustAll paramete is <code>true</code> the SSL trust manager does not check
	 * the server certificate at all (identity is neither checked nor trusted
	 * so the clients are vulnerable to man-in-the-middle attack).
	 * 
	 * @param dest - URL of the destination
	 * @param trustAll - set to true to skip the server certificate validation.
	 * 
	 * @return an HTTP connection
	 * @throws IOException in case of protocol or other error
	 */
	public static HttpURLConnection openConnection(URI dest, boolean trustAll) throws IOException {

		return openConnection(dest.toURL(), trustAll);
	}

	/**
	 * Create a connection to URL.
	 * @param dest - URL of the destination.
	 * 
	 * @return an HTTP connection.
	 * @throws IOException in case of protocol or other error.
	 */
	public static HttpURLConnection openConnection(URL dest) throws IOException {

		return openConnection(dest, false);
	}

	/**
	 * Create a connection to URL possibly without perforning certificate validation.
	 * If trustAll paramete is <code>true</code> the SSL trust manager does not check
	 * the server certificate at all (identity is neither checked nor trusted
	 * so the clients are vulnerable to man-in-the-middle attack).
	 * 
	 * @param dest - URL of the destination.
	 * @param trustAll - set to true to skip the server certificate validation.
	 * 
	 * @return an HTTP connection.
	 * @throws IOException in case of protocol or other error.
	 */
	public static HttpURLConnection openConnection(URL dest, boolean trustAll) throws IOException {

		HttpURLConnection conn = (HttpURLConnection)dest.openConnection();
		if (conn instanceof HttpsURLConnection) {
			// SSL context: 2 = trust all, 1 = default
			final int context = trustAll ? 2 : 1;
			SSL.getInstance().setSSLContext((HttpsURLConnection)conn, context);
		}
		return conn;
	}

};
