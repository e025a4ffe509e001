package cz.obranix.embedded.ricoh.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * sends E-Mail using SMTP/MIME. This is a very simple implementation of the
 * SMTP protocol. The SMTP Server must support MIME encoding for attachments.
 */
public class RicohSMTP {

	public static final int DEFAULT_PORT = 25;

	public static final String EOL = "\r\n"; // new line characters

	private final String m_senderHost;

	private String m_mailserver = "localhost"; // mail server

	private String m_from; // sender

	private String m_subject = ""; // subject

	private int m_port;
	private Vector m_to = new Vector(); // recipients
	private Vector m_cc = new Vector(); // cc recipients
	private Hashtable m_extraheaders = new Hashtable();
	private StringBuffer m_contents = new StringBuffer(); // message contents
	private Vector m_attachments = new Vector(); // files to attach

	private String m_username;

	private String m_password;

	/**
	 * Leaves the server at localhost and uses the default port.
	 */
	public RicohSMTP() {
		m_senderHost = getLocalHostName();
		m_port = DEFAULT_PORT;
	}

	/**
	 * Constructor
	 * 
	 * @param hostname
	 *          host where to send
	 * @param username
	 *          user name
	 * @param password
	 *          password
	 */
	public RicohSMTP(String hostname, String username, String password) {
		m_senderHost = getLocalHostName();
		m_mailserver = hostname;
		m_username = username;
		m_password = password;
		m_port = 25;
	}

	/**
	 * Constructor
	 * 
	 * @param hostname
	 *          host where to send
	 * @param port
	 *          port number for connection
	 * @param username
	 *          user name
	 * @param password
	 *          password
	 */
	public RicohSMTP(String hostname, int port, String username, String password) {
		m_senderHost = getLocalHostName();
		m_mailserver = hostname;
		m_username = username;
		m_password = password;
		m_port = port;
	}

	/**
	 * This name is sent with HELO, and it falls back to "localhost" when the local host cannot be
	 * resolved.
	 */
	private static String getLocalHostName() {
		InetAddress address = null;
		try {
			address = InetAddress.getLocalHost();
		} catch (UnknownHostException e1) {
			return "localhost";
		}

		return address.getHostName();
	}

	/**
	 * Sets the subject for this e-mail.
	 * 
	 * @param subject
	 *          subject string
	 */
	public void subject(String subject) {
		m_subject = subject;
	}

	/**
	 * Adds a recipient to this e-mail.
	 * 
	 * @param address
	 *          recipient's e-mail address
	 */
	public void to(String address) {
		m_to.add(address);
	}

	/**
	 * Adds recipient to this email as CC recipient
	 * 
	 * @param address
	 *          recipient's e-mail address
	 */
	public void cc(String address) {
		m_cc.add(address);
	}

	/**
	 * Sets the sender's address.
	 * 
	 * @param address
	 *          sender's e-mail address
	 */
	public void from(String address) {
		m_from = address;
	}

	/**
	 * Appends a string to the message body.
	 * 
	 * @param data
	 *          String to append to the message body.
	 */
	public void appendContents(String data) {
		m_contents.append(data);
	}

	public void clearTo() {
		m_to.clear();
	}

	public void clearContents() {
		m_contents = new StringBuffer();
	}

	/**
	 * Adds a header to the e-mail message.
	 * 
	 * @param headerName
	 *          Name of the header, for example "X-Mailer"
	 * @param value
	 *          Value of the header, for example "postmaster@mail.example"
	 */
	public void addHeader(String headerName, String value) {
		// A second value for the same header name replaces the first.
		m_extraheaders.put(headerName, value);
	}

	/**
	 * Removes a header from the email message
	 * 
	 * @param headerName
	 *          Name of the header to remove.
	 */
	public void removeHeader(String headerName) {
		m_extraheaders.remove(headerName);
	}

	/**
	 * Adds an attachment to this e-mail.
	 * 
	 * @param filename
	 *          name of the file which to attach
	 * @throws FileNotFoundException
	 *          if the file does not exist or is not readable
	 */
	public void attach(String filename) throws FileNotFoundException {
		// Existence and readability are checked here, but the file is read only when send() runs.
		File file = new File(filename);

		if (!file.exists()) {
			throw new FileNotFoundException();
		}

		if (!file.canRead()) {
			throw new FileNotFoundException("file not readable");
		}

		m_attachments.addElement(file);
	}

	/**
	 * Sends the e-mail to the mail server.
	 * 
	 * @exception UnknownHostException
	 *              if the mailserver is not known
	 * @exception FileNotFoundException
	 *              if an attached file was not found
	 * @exception ProtocolException
	 *              if anything goes wrong while talking SMTP
	 * @exception IOException
	 *              if anything goes wrong while file IO
	 */
	public void send() throws UnknownHostException, FileNotFoundException,
			ProtocolException, IOException {
		// Runs the SMTP dialogue in a fixed order: greeting 220, HELO 250, MAIL FROM 250, one RCPT
		// TO 250 per To and CC address, DATA 354, the message, final 250, QUIT 221. Any other
		// reply code aborts with a ProtocolException holding the whole reply.
		Socket socket = null;
		try {
			socket = new Socket(m_mailserver, m_port);

			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket
					.getOutputStream()), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket
					.getInputStream()));

			String response = readResponse(in);
			checkResponse(response, "220"); // server ready

			sendCmd(out, "HELO " + m_senderHost); // handshake with the server
			response = readResponse(in);
			checkResponse(response, "250"); // ok

			sendCmd(out, "MAIL FROM:<" + m_from + ">"); // from section
			response = readResponse(in);
			checkResponse(response, "250"); // ok

			for (int i = 0; i < m_to.size(); i++) { // to section
				String address = (String) m_to.elementAt(i);
				sendCmd(out, "RCPT TO:<" + address + ">");
				response = readResponse(in);
				checkResponse(response, "250"); // ok
			}

			// CC addresses get the same RCPT TO as To addresses and differ only in the header.
			for (int i = 0; i < m_cc.size(); i++) { // cc section
				String address = (String) m_cc.elementAt(i);
				sendCmd(out, "RCPT TO:<" + address + ">");
				response = readResponse(in);
				checkResponse(response, "250"); // ok
			}

			sendCmd(out, "DATA");
			response = readResponse(in);
			checkResponse(response, "354");

			StringBuffer headerStr = new StringBuffer();
			headerStr.append("Date: " + getCurrentTimeAsInternetMessageFormat());
			headerStr.append("\r\nTo: ");
			for (int i = 0; i < m_to.size(); i++) {
				if (i > 0 ) headerStr.append(", ");
				headerStr.append(m_to.elementAt(i));
			}
			headerStr.append("\r\nCC: ");
			for (int i = 0; i < m_cc.size(); i++) {
				if (i > 0 ) headerStr.append(", ");
				headerStr.append(m_cc.elementAt(i));
			}
			headerStr.append("\r\nFrom: " + m_from);
			headerStr.append("\r\nSubject: " + m_subject);
			// Header lines carry no trailing CRLF; each later line starts with one, which ends the
			// previous line.
			out.write(headerStr.toString());

			if (m_extraheaders.size() > 0) { // write the additional headers
				// Hashtable gives no defined order, so the extra headers may come out in any
				// order.
				Iterator iter = m_extraheaders.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					String value = (String) m_extraheaders.get(key);
					out.write("\r\n" + key + ": " + value);
				}
			}

			out.flush();

			out.write("\r\nMime-Version: 1.0"); // write extra headers for the
																							// mime type

			if (m_attachments.size() > 0) { // with attachments
				// generate boundary string
				Date d = new Date();
				// The boundary differs between calls only through the current time in
				// milliseconds.
				String boundary = new String("=====================_" + d.getTime()
						+ "==_");
				out.write("\r\nContent-Type: multipart/mixed; boundary=\"" + boundary
						+ "\"");
				// Together with the leading CRLF of the next write, this forms the empty line that
				// ends the message headers.
				out.write("\r\n"); // blank line

				// message contents
				out.write("\r\n--" + boundary);
				out.write("\r\nContent-Type: text/plain; charset=\"us-ascii\"");
				out.write("\r\n");
				out.write("\r\n" + dotStuff(m_contents.toString()));
				out.flush();

				// generate attachments
				for (int i = 0; i < m_attachments.size(); i++) {
					File f = (File) m_attachments.elementAt(i);
					out.write("\r\n--" + boundary);
					String type = Utils.getMimeType(f.getName());
					out.write("\r\nContent-Type: " + type + "; name=\"" + f.getName()
							+ "\"");
					out.write("\r\nContent-Transfer-Encoding: base64");
					out.write("\r\nContent-Disposition: attachment; filename=\""
							+ f.getName() + "\"");
					out.write("\r\n");
					out.write("\r\n");

					// 462 bytes is a multiple of 3, so every full chunk encodes to 616 characters
					// with no padding, and only a final short chunk can carry '=' padding. Each
					// chunk is written as one line.
					int bufSize = 3 * 2 * 77;
					byte[] buf = new byte[bufSize];
					int n;
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(f);
						while ((n = fis.read(buf)) > 0) {
							String encoded;
							// A short read is copied so that only the n bytes actually read are
							// encoded.
							if (n < bufSize) {
								byte[] tmp = new byte[n];
								for (int j = 0; j < n; j++) {
									tmp[j] = buf[j];
								}
								encoded = Utils.encodeBase64(tmp);
							} else {
								encoded = Utils.encodeBase64(buf);
							}
							out.write(encoded + "\r\n");
						}
					} finally {
						// The file is closed even when reading or writing fails.
						if (fis != null) {
							fis.close();
						}
						out.flush();
					}
				}

				// end of multipart/mixed
				out.write("\r\n--" + boundary + "--");
			} else { // no attachments
				out.write("\r\nContent-Type: text/plain; charset=\"us-ascii\"");
				out.write("\r\n"); // blank line
				out.write("\r\n" + dotStuff(m_contents.toString()));
			}
			// A line holding only a dot ends the DATA section.
			out.write("\r\n.\r\n");
			out.flush();

			response = readResponse(in);
			checkResponse(response, "250"); // ok

			sendCmd(out, "QUIT"); // end session
			response = readResponse(in);
			checkResponse(response, "221");

		} finally {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * For multiline answers, returns all lines concatenated
	 */
	private String readResponse(BufferedReader reader) throws IOException {
		// For a multi-line reply, the lines "250-a", "250-b" and "250 c" give "250-a 250-b c". A
		// first line shorter than three characters throws StringIndexOutOfBoundsException.
		String line = reader.readLine();
		if (line == null)
			throw new IOException("connection closed by server");
		StringBuffer response = new StringBuffer(line);

		String responsecode = response.toString().substring(0, 3);

		if (response.length() > 3 && response.charAt(3) == '-') {
			boolean finished = false;

			while (!finished) {
				String temp = reader.readLine();
				if (temp == null)
					throw new IOException("connection closed by server");
				if (temp.length() > 3 && temp.substring(0, 3).equals(responsecode)
						&& temp.charAt(3) == ' ') {

					// last response
					response.append(temp.substring(3));
					finished = true;
				} else {
					// multi-line message
					response.append(" ");
					response.append(temp);
				}
			}
		}

		return response.toString();
	}

	/**
	 * Checks if a smtp command has been confirmed correctly
	 * 
	 * @throws ProtocolException
	 *          if the response code differs from the expected one
	 */
	private void checkResponse(String response, String code)
			throws ProtocolException {
		// Only the three-digit code is compared, and the reply text is ignored.
		String responseCode = response.substring(0, 3);
		if (!responseCode.equals(code)) {
			throw new ProtocolException(response);
		}
	}

	/**
	 * Sends a SMTP command to our smtp server
	 */
	private void sendCmd(PrintWriter out, String cmd) throws IOException {
		// Flushes explicitly because an autoflush PrintWriter flushes only on println, not on
		// write, and the reply is read next.
		out.write(cmd + EOL);
		out.flush();
	}

	/**
	 * Doubles a dot at the start of each line of the message text.
	 */
	private static String dotStuff(String text) {
		String stuffed = text.startsWith(".") ? "." + text : text;
		return stuffed.replace("\n.", "\n..");
	}

	/**
	 * Builds the Date header value from the day name, the unpadded day of month, the month name,
	 * the year, HH:mm:ss and a signed hhmm zone offset.
	 */
	private String getCurrentTimeAsInternetMessageFormat() {
		StringBuffer vDate = new StringBuffer();
		String vDay = null;
		Calendar vCalendar = Calendar.getInstance();
		// Calendar numbers weekdays from 1 for Sunday and months from 0 for January.
		switch (vCalendar.get(Calendar.DAY_OF_WEEK)) {
		case 1:
			vDay = "Sun";
			break;
		case 2:
			vDay = "Mon";
			break;
		case 3:
			vDay = "Tue";
			break;
		case 4:
			vDay = "Wed";
			break;
		case 5:
			vDay = "Thu";
			break;
		case 6:
			vDay = "Fri";
			break;
		case 7:
			vDay = "Sat";
			break;
		}
		vDate.append(vDay);
		vDate.append(", ");
		vDate.append(vCalendar.get(Calendar.DAY_OF_MONTH));
		vDate.append(' ');
		String vMonth = null;
		switch (vCalendar.get(Calendar.MONTH)) {
		case 0:
			vMonth = "Jan";
			break;
		case 1:
			vMonth = "Feb";
			break;
		case 2:
			vMonth = "Mar";
			break;
		case 3:
			vMonth = "Apr";
			break;
		case 4:
			vMonth = "May";
			break;
		case 5:
			vMonth = "Jun";
			break;
		case 6:
			vMonth = "Jul";
			break;
		case 7:
			vMonth = "Aug";
			break;
		case 8:
			vMonth = "Sep";
			break;
		case 9:
			vMonth = "Oct";
			break;
		case 10:
			vMonth = "Nov";
			break;
		case 11:
			vMonth = "Dec";
			break;
		}
		vDate.append(vMonth);
		vDate.append(' ');
		vDate.append(vCalendar.get(Calendar.YEAR));
		vDate.append(' ');
		int vHour = vCalendar.get(Calendar.HOUR_OF_DAY);
		int vMinute = vCalendar.get(Calendar.MINUTE);
		int vSecond = vCalendar.get(Calendar.SECOND);
		if (vHour < 10) {
			vDate.append('0');
		}
		vDate.append(vHour);
		vDate.append(':');
		if (vMinute < 10) {
			vDate.append('0');
		}
		vDate.append(vMinute);
		vDate.append(':');
		if (vSecond < 10) {
			vDate.append('0');
		}
		vDate.append(vSecond);
		vDate.append(' ');
		// Adds the zone and daylight offsets and converts them from milliseconds to seconds.
		int vTimeZoneOffset = ((vCalendar.get(Calendar.ZONE_OFFSET) + vCalendar
				.get(Calendar.DST_OFFSET)) / 1000);
		int vHoursOffset = Math.abs(vTimeZoneOffset) / 3600;
		// minutes part of the offset
		int vSecondsOffset = (Math.abs(vTimeZoneOffset) / 60) % 60;
		// An offset of 5400 seconds gives 1 hour and 30 minutes, printed as "+0130", and -16200
		// seconds prints as "-0430".
		if (vTimeZoneOffset >= 0) {
			vDate.append('+');
		} else {
			vDate.append('-');
		}
		if (vHoursOffset < 10) {
			vDate.append('0');
		}
		vDate.append(vHoursOffset);
		if (vSecondsOffset < 10) {
			vDate.append('0');
		}
		vDate.append(vSecondsOffset);

		return vDate.toString();
	}
}
