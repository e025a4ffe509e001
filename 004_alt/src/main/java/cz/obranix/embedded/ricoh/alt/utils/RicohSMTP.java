package cz.obranix.embedded.ricoh.alt.utils;

import cz.obranix.embedded.ricoh.utils.Utils;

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
 * A class that sends SMTP messages
 */
public class RicohSMTP {

    // Mail server used by this class
    private String m_mailserver = "localhost";
    /**
     * Resolved once per instance and sent with HELO.
     */
    private final String m_senderHost;
    private int m_port;
    private String m_from;
    private String m_subject = "";
    /**
     * Used both for RCPT TO and for the To header, in insertion order.
     */
    private Vector m_to = new Vector();

    // Message body
    private StringBuffer m_contents = new StringBuffer();
    /**
     * Holds File objects accepted by attach(); their bytes are read only during send().
     */
    private Vector m_attachments = new Vector();
    private String m_username;
    private String m_password;
    
    public final static String EOL = "\r\n";
    
    public final static int DEFAULT_PORT = 25;	

    /**
     * Constructor. Creates the new object and gets the local host name.
     */
    public RicohSMTP() {
        m_senderHost = getLocalHostName();
        m_port = DEFAULT_PORT;
    }

    /**
     * Constructs a class and sets the mailserver
     *
     * @param hostname the mail server host
     * @param port the mail server port
     * @param username the user name
     * @param password the password
     */
    public RicohSMTP(String hostname, int port,
            String username, String password) {
        m_senderHost = getLocalHostName();
        m_mailserver = hostname;
        m_username = username;
        m_password = password;
        m_port = port;
    }

    
    public RicohSMTP(String hostname,
            String username, String password) {

        m_senderHost = getLocalHostName();
        m_mailserver = hostname;
        m_username = username;
        m_password = password;
        m_port = DEFAULT_PORT;
    }

    /**
     * Gets the name of the localhost that this VM is running on
     * @return The name of this host
     */
    private static String getLocalHostName() {

        InetAddress address = null;

        try {
            address = InetAddress.getLocalHost();
        } catch (java.net.UnknownHostException uhe) {
            // local host is mis-configured, return something useful
            return "localhost";
        }
        	
		// This name ends up in HELO, so the fallback above keeps construction from failing on a
		// bad host setup.
		return address.getHostName();
    }

    /**
     * Sets the subject line of the email message
     * @param subject The subject line
     */
    public void subject(String subject) {
        // A subject never set is written into the header as the text "null".
        m_subject = subject;
    }

    /**
     * Adds an email address to the list of recipients
     * @param address The email address to add
     */
    public void to(String address) {
        m_to.add(address);
    }
    
    /**
     * clearTo() does not empty this list.
     */
    private Vector m_cc = new Vector();
    
    public void cc(String address) {
    	m_cc.add(address);
    }

    /**
     * Sets the from field 
     * @param address The email address of the sender
     */
    public void from(String address) {
        m_from = address;
    }

    /**
     * Appends contents to the message body 
     * @param data The data to add
     */
    public void appendContents(String data) {
        m_contents.append(data);
    }

    /**
     * Clears all of the recipients out of the list
     */
    public void clearTo() {
        // Only To recipients are removed; CC addresses, attachments, extra headers and the body
        // stay.
        m_to.clear();
    }

    /**
     * Erases the contents of the body message
     */
    public void clearContents() {
        m_contents = new StringBuffer();
    }
    

    /**
     * Hashtable rejects null names and values with NullPointerException. Adding an existing name
     * replaces its value, and iteration order is unspecified, so extra headers appear in no fixed
     * order.
     */
    private Hashtable m_extraheaders = new Hashtable();

    public void addHeader(String headerName, String value) {
    	m_extraheaders.put(headerName, value);
    }
    
    public void removeHeader(String headerName) {
    	m_extraheaders.remove(headerName);
    }
    
    /**
     * adds a file to be attached
     * @param filename the name of the file to attach
     */

    public void attach(String filename) throws FileNotFoundException {
        // Existence and readability are checked now; the file is opened again during send().
        File file = new File(filename);
        if (!file.exists())
            throw new FileNotFoundException();
        else if (!file.canRead())
            throw new FileNotFoundException("file not readable");
        else
            m_attachments.addElement(file);
    }

    

    /**
     * Send the message 
     * @throws FileNotFoundException 
     * @throws IOException 
     * @throws ProtocolException 
     * @throws UnknownHostException 
     */
    public void send() throws UnknownHostException, FileNotFoundException,
            ProtocolException, IOException {
    	
    	Socket socket = null;
    	
        try {
        	// The connection is plain TCP to the configured server and port.
        	socket = new Socket(m_mailserver, m_port);        	
        	
            // Autoflush acts only on println, printf and format. Everything here goes through
            // write, so each step flushes explicitly. Write errors surface only through
            // checkError, so a broken connection shows up at the next read.
            PrintWriter out = new PrintWriter(
                    new OutputStreamWriter(socket.getOutputStream()), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    socket.getInputStream()));
            
            String response;
            // The server greeting must be 220 before any command is sent.
            response = readResponse(in);
            checkResponse(response, "220");

            // identify ourselves to the SMTP server
            sendCmd(out, new StringBuffer().append("HELO ").append(
                    m_senderHost).toString());
            response = readResponse(in);
            checkResponse(response, "250");

            // set the "from" entry
            sendCmd(out, new StringBuffer().append("MAIL FROM:<").append(
                    m_from).append(">").toString());
            response = readResponse(in);
            checkResponse(response, "250");

            // set the recipients
            for (int i = 0; i < m_to.size(); i++) {
                // Each recipient must be accepted with 250. The first rejection aborts the whole
                // send without QUIT, leaving the finally block to close the socket.
                String address = (String) m_to.elementAt(i);
                sendCmd(out, new StringBuffer("RCPT TO:<").append(address)
                        .append(">").toString());
                response = readResponse(in);
                checkResponse(response, "250");
            }
            
            // CC addresses get RCPT TO like the To list, after it, and are also listed in the CC
            // header.
            for (int i = 0; i < m_cc.size(); i++) {
                String address = (String) m_cc.elementAt(i);
                sendCmd(out, new StringBuffer("RCPT TO:<").append(address)
                        .append(">").toString());
                response = readResponse(in);
                checkResponse(response, "250");
            }

            sendCmd(out, "DATA");
            response = readResponse(in);
            // 354 means the server now takes message text until a line holding only a dot.
            checkResponse(response, "354");

            // Every header after Date is written with a leading CRLF, so the block stays open
            // after the last header. The extra headers and Mime-Version continue it until the
            // blank line.
            StringBuffer  headerStr = new StringBuffer();
            headerStr.append(
                    new StringBuffer().append("Date: ").append(
                            getCurrentTimeAsInternetMessageFormat()).toString());

            // send the "to"'s
            headerStr.append("\r\nTo: ");
            for (int i = 0; i < m_to.size(); i++) {
                if (i > 0)
                	headerStr.append(", ");
                headerStr.append(m_to.elementAt(i));
            }
            
            headerStr.append("\r\nCC: ");
            for (int i = 0; i < m_cc.size(); i++) {
                if (i > 0)
                	headerStr.append(", ");
                headerStr.append(m_cc.elementAt(i));
            }

            // send the "from"
            headerStr.append(new StringBuffer().append("\r\nFrom: ").append(
                    m_from).toString());

            // send the subject
            headerStr.append(new StringBuffer().append("\r\nSubject: ").append(
                    m_subject).toString());
            
            out.write(headerStr.toString());
            
            if (m_extraheaders.size() > 0) {
            	Iterator iter = m_extraheaders.keySet().iterator();
            	while (iter.hasNext()) {
            		String key = (String) iter.next();
            		String value = (String) m_extraheaders.get(key);            		
                    out.write(new StringBuffer().append("\r\n").append(key).append(": ").append(value).toString());
            	}
            }
            
            out.flush();


            // declare the message as MIME
            out.write("\r\nMime-Version: 1.0");

            // if any attachments got added...then send in MIME format
            // (including the original message)
            if (m_attachments.size() > 0) {

                Date d = new Date();
                // The boundary is unique per send only through the current time in milliseconds,
                // e.g. "=====================_<millis>==_".
                String boundary = new String(new StringBuffer()
                        .append("=====================_").append(d.getTime())
                        .append("==_").toString());

                // tell the receiving program how to interpret this
                out
                        .write(new StringBuffer()
                                .append(
                                        "\r\nContent-Type: multipart/mixed; boundary=\"")
                                .append(boundary).append("\"").toString());
                // This CRLF plus the one before "--" form the blank line that ends the message
                // headers.
                out.write("\r\n");
                out.write(new StringBuffer().append("\r\n--").append(boundary)
                        .toString());
                out
                        .write("\r\nContent-Type: text/plain; charset=\"us-ascii\"");
                // Blank line separating the text part's headers from its body.
                out.write("\r\n");

                // send a text message body for this message
                out.write(dotStuff(new StringBuffer().append("\r\n").append(
                        m_contents.toString()).toString()));
                
                out.flush();

                // send each attachment in MIME base64 format
                for (int i = 0; i < m_attachments.size(); i++) {

                    File f = (File) m_attachments.elementAt(i);

                    // --<boundary>
                    out.write(new StringBuffer().append("\r\n--").append(
                            boundary).toString());

                    String type = Utils.getMimeType(f.getName());

                    out
                            .write(new StringBuffer().append(
                                    "\r\nContent-Type: ")
                                    .append(type).append("; name=\"").append(
                                            f.getName()).append("\"")
                                    .toString());
                    out.write("\r\nContent-Transfer-Encoding: base64");
                    out.write(new StringBuffer().append(
                            "\r\nContent-Disposition: attachment; filename=\"")
                            .append(f.getName()).append("\"").toString());
                    // The first CRLF ends the Content-Disposition line; the second leaves the
                    // blank line before the encoded data.
                    out.write("\r\n");
                    out.write("\r\n");

                    // this is the number of bytes we read from the
                    // attachment for
                    // each Base64 block
                    final int BUF_SIZE = 462;

                    // 462 = 3 × 154, so a full block encodes to exactly 616 Base64 characters with
                    // no '=' padding; only a shorter final block can end padded.
                    byte[] buf = new byte[BUF_SIZE];

                    FileInputStream fis = null;

                    try {

                        fis = new FileInputStream(f);
                        int n = 0;

                        // read returns -1 at end of file, so an empty attachment produces a part
                        // with no data lines.
                        while ((n = fis.read(buf)) > 0) {

                            // a partly filled buffer is copied so only the
                            // bytes actually read get encoded
                            String encoded;
                            if (n < BUF_SIZE) {
                                byte[] temp = new byte[n];
                                int j = 0;
                                for (; j < n; j++)
                                    temp[j] = buf[j];
                                encoded = Utils.encodeBase64(temp);
                            } else
                                encoded = Utils.encodeBase64(buf);
                            // Each block goes on its own CRLF-terminated line.
                            out.write(new StringBuffer().append(encoded).append(
                                    "\r\n").toString());

                        }
                    } finally {
                        // Closed in finally so the file is released even if reading or writing
                        // fails midway.
                        if (fis != null)
                            fis.close();
                        out.flush();
                    }
                }

                // send that we're finished with this mime-boundary
                out.write(new StringBuffer().append("\r\n--").append(boundary)
                        .append("--").toString());

            }

            else {
                // Without attachments the body is sent as a single plain-text part with no
                // boundary.
                out.write("\r\nContent-Type: text/plain; charset=\"us-ascii\"");
                out.write("\r\n");
                out.write(dotStuff(new StringBuffer().append("\r\n").append(
                        m_contents.toString()).toString()));
            }
            
            // end the message
            out.write("\r\n.\r\n");
            // The message is complete only after this flush; the server answers 250 only then.
            out.flush();

            // see if it got delivered OK
            response = readResponse(in);
            checkResponse(response, "250");

            // The session is ended politely; anything other than 221 still throws, even though the
            // message was already accepted.
            sendCmd(out, "QUIT");
            response = readResponse(in);
            checkResponse(response, "221");

        }

        finally {
            // Close errors are ignored so they cannot replace an exception already leaving the
            // session.
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException closeerr) {
            }
        }
    }

    /**
     * reads the response from an SMTP server
     * 
     * @param reader a stream with a buffer to read from
     * @return a <code>String</code> holding the response
     * @exception IOException if reading fails
     */
    private String readResponse(BufferedReader reader) throws IOException {

        // The result starts with the first line's three-digit code, which checkResponse compares.
        // Continuation lines are joined with spaces, e.g. "250-host", "250-SIZE 100", "250 OK"
        // gives "250-host 250-SIZE 100 OK".
        String str = reader.readLine();
        if (str == null)
            throw new IOException("connection closed by server");
        StringBuffer response = new StringBuffer(str);
        String responsecode = response.toString().substring(0, 3);
        
        // if it's a multi-line response, gotta keep reading
        if (response.length() > 3 && response.charAt(3) == '-') {

            boolean finished = false;
            while (!finished) {

                String temp = reader.readLine();
                if (temp == null)
                    throw new IOException("connection closed by server");
                if (temp.length() > 3
                        && temp.substring(0, 3).equals(responsecode)
                        && temp.charAt(3) == ' ') {
                    // substring(3) keeps the leading space, so the final line's text follows the
                    // previous text with one space.
                    response.append(temp.substring(3));
                    finished = true;
                } else {
                    response.append(" ");
                    response.append(temp);
                }
            }

        }

        
        return response.toString();
    }

    /**
     * Checks SMTP response code for errors. Will except if there is a code <>
     * correctcode
     * 
     * @param response a <code>java.lang.String</code> response code
     * @param correctcode a <code>java.lang.String</code> valid code for the
     * current operation
     * @exception ProtocolException when the protocol is incorrect
     */
    private void checkResponse(String response, String correctcode)
            throws ProtocolException {

        // Only the first three characters count, and the match is exact. Any other code, including
        // another 2xx, raises ProtocolException carrying the whole response text.
        String responseCode = response.substring(0, 3);

        if (!responseCode.equals(correctcode))
            throw new ProtocolException(response);
    }

    /**
     * Sends an SMTP command to the server
     * 
     * @param writer a <code>java.lang.PrintWriter</code> object for writing to
     * the network
     * @param cmd a <code>java.lang.String</code> command
     * @exception IOException 
     */
    private void sendCmd(PrintWriter writer, String cmd) throws IOException {
        // The flush is required before readResponse, or the command could sit in the buffer while
        // the reader blocks waiting for a reply.
        writer.write(new StringBuffer().append(cmd).append("\r\n").toString());
        writer.flush();
    }

    /**
     * Doubles a dot that starts a line of message text, so the server
     * keeps it as data.
     *
     * @param text the text, beginning with a line break
     * @return the text ready to send after DATA
     */
    private static String dotStuff(String text) {
        return text.replace("\n.", "\n..");
    }

    /**
     * returns the current date/time in Internet Message Format
     * @return a <code>String</code> holding the data
     */
    private String getCurrentTimeAsInternetMessageFormat() {

        StringBuffer vDate = new StringBuffer();
        // Builds "Day, D Mon YYYY HH:MM:SS +HHMM" in the default time zone. Fixed English names
        // keep the header independent of the default locale.
        Calendar vCalendar = Calendar.getInstance();

        // day of week
        {
            String vDay = null;
            switch (vCalendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                vDay = "Sun";
                break;
            case Calendar.MONDAY:
                vDay = "Mon";
                break;
            case Calendar.TUESDAY:
                vDay = "Tue";
                break;
            case Calendar.WEDNESDAY:
                vDay = "Wed";
                break;
            case Calendar.THURSDAY:
                vDay = "Thu";
                break;
            case Calendar.FRIDAY:
                vDay = "Fri";
                break;
            case Calendar.SATURDAY:
                vDay = "Sat";
                break;
            }

            vDate.append(vDay);
            vDate.append(", ");
            // The day of month is not zero-padded; hours, minutes and seconds are.
            vDate.append(vCalendar.get(Calendar.DAY_OF_MONTH));
            vDate.append(' ');
        }

        // month
        {
            String vMonth = null;
            switch (vCalendar.get(Calendar.MONTH)) {
            case Calendar.JANUARY:
                vMonth = "Jan";
                break;
            case Calendar.FEBRUARY:
                vMonth = "Feb";
                break;
            case Calendar.MARCH:
                vMonth = "Mar";
                break;
            case Calendar.APRIL:
                vMonth = "Apr";
                break;
            case Calendar.MAY:
                vMonth = "May";
                break;
            case Calendar.JUNE:
                vMonth = "Jun";
                break;
            case Calendar.JULY:
                vMonth = "Jul";
                break;
            case Calendar.AUGUST:
                vMonth = "Aug";
                break;
            case Calendar.SEPTEMBER:
                vMonth = "Sep";
                break;
            case Calendar.OCTOBER:
                vMonth = "Oct";
                break;
            case Calendar.NOVEMBER:
                vMonth = "Nov";
                break;
            case Calendar.DECEMBER:
                vMonth = "Dec";
                break;
            }
            vDate.append(vMonth);
            vDate.append(' ');
        }

        vDate.append(vCalendar.get(Calendar.YEAR));
        vDate.append(' ');

        {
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
        }
        vDate.append(' ');

        {
            // ZONE_OFFSET plus DST_OFFSET is in milliseconds; dividing by 1000 gives seconds. E.g.
            // +5:30 is 19800 s: 19800 / 3600 = 5 hours, (19800 % 3600) / 60 = 30 minutes, written
            // "+0530". Sign and magnitude are handled apart, so -3:30 gives "-0330".
            int vTimeZoneOffset = (vCalendar.get(Calendar.ZONE_OFFSET) + vCalendar
                    .get(Calendar.DST_OFFSET)) / 1000;
            int vHoursOffset = Math.abs(vTimeZoneOffset) / (60 * 60);
            // minutes part of the zone offset
            int vSecondsOffset = (Math.abs(vTimeZoneOffset) % (60 * 60)) / 60;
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
        }
        return vDate.toString();
    }

}
