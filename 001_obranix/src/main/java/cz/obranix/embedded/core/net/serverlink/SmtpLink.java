/*
 * Sends one message per call to the configured server over SMTP: the parameter wrapped as JSON,
 * optionally followed by a data attachment, as a multipart body. Every public invoke overload ends
 * in the stream-based execute; byte arrays are wrapped in a ByteArrayInputStream, and missing data
 * means a message with only the parameter. That method builds the headers and opens the session
 * with RawSmtpClient: EHLO, optional STARTTLS with a second EHLO, sender, recipient and DATA.
 * NetUtils then writes the body straight to the socket, after which execute reads the final reply
 * and logs out, cleaning up in finally on failure.
 */
package cz.obranix.embedded.core.net.serverlink;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.net.NetUtils;

import java.io.ByteArrayInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.smtp.AuthenticatingSMTPClient;
import org.apache.commons.net.smtp.SMTPCommand;
import org.apache.commons.net.smtp.SMTPReply;
import org.json.JSONObject;

/**
 * Implements SMTP client side.
 */
public class SmtpLink implements Module {

    public static int BODY_LEN_MAX = 10000000;

    // ===== Module interface

    protected static SmtpLink instance;

    public static SmtpLink getInstance() {
        return instance;
    }

    public static void setInstance(SmtpLink impl) {
        if (null != instance)
            instance.unplug();

        instance = impl;
        instance.plug();
    }

    public void setInstance(Module inst) {
        setInstance((SmtpLink) inst);
    }

    public void plug() {}
    public void unplug() {}

    public void start() {}
    public void stop() {}
    public void suspend() {}
    public void resume() {}
    public void reconfigure(Properties last, Properties current) {}
    public void restart() {}

    protected String createDestination(String endpoint) {
        return
            -1 != endpoint.indexOf('@')?
                endpoint
                :
                endpoint + "@server.local";
    }

    /**
     * Header lines end in CRLF, and the sender is the device UID at mfp.local. content-length is
     * added only for a positive length, and the trailing empty line closes the header block.
     */
    protected String createSmtpHeader(String endpoint, int contentLength) {

        StringBuffer result = new StringBuffer();

        result.append("from: ").
            append(Device.getInstance().getUidAsString()).
            append("@mfp.local\r\n").

            append("to: ").
            append(createDestination(endpoint)).append("\r\n").

            append("subject: ").append("Terminal Message").append("\r\n").

            // set MIME type
            append("mime-version: ").append("1.0").append("\r\n").

            append("content-type: ").
            append("multipart/form-data; boundary=").
            append("MessageXxXPartXxXBoundary").append("\r\n");

        if (0 < contentLength)
            result.append("content-length: ").append(contentLength).
                append("\r\n");

        // message
        result.append("\r\n");
        return result.toString();
    }

    public void invoke(String endpoint, Object param)
            throws Exception {

        execute(endpoint, param);
    }

    public void invoke(String endpoint, Object param, byte[] data)
            throws Exception {

        execute(endpoint, param, data, null, null);
    }

    public void invoke(String endpoint, Object param, byte[] data, String dataType, String fileName)
            throws Exception {

        execute(endpoint, param, data, dataType, fileName);
    }

    public void invoke(String endpoint, Object param, InputStream data, int dataLen,
            String dataType, String fileName)
            throws Exception {

        execute(endpoint, param, data, dataLen, dataType, fileName);
    }

    private void execute(String endpoint, Object param)
            throws Exception {

        execute(endpoint, param, null, 0, null, null);
    }

    private void execute(
            String endpoint,
            Object param,
            byte[] data, String dataType, String fileName)
            throws Exception {

        // Null data falls back to the message with only the parameter, ignoring dataType and
        // fileName.
        if (null == data) {
            execute(endpoint, param, null, 0, null, null);
            return;
        }

        InputStream dataStream = null;
        try {
            dataStream = new ByteArrayInputStream(data);
            execute(endpoint, param, dataStream, data.length, dataType, fileName);

        } finally {
            // The wrapping stream is closed after sending, and close errors are ignored.
            if (null != dataStream) {
                try {
                    dataStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Registered only at debug level; logs each command sent and each reply received.
     */
    private class SmtpListener implements ProtocolCommandListener {

        public void protocolReplyReceived(ProtocolCommandEvent event) {
            Logger.debug("SMTP RX '" + event.getMessage().trim() + "'.");
        }

        public void protocolCommandSent(ProtocolCommandEvent event) {
            Logger.debug("SMTP TX '" + event.getMessage().trim() + "'.");
        }
    }

    /**
     * Puts each reply line on its own indented line after the log text.
     */
    private String formatResponse(String[] lines) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; i++)
            sb.append("\r\n->         ").append(lines[i]);

        return sb.toString();
    }

    private void execute(String endpoint, Object param,
        InputStream dataStream, int dataLen,
        String dataType, String fileName)
            throws Exception {

        long startTime = System.currentTimeMillis();

        JSONObject jsParam = new JSONObject();
        // A null param is stored as JSONObject.NULL, so the body still carries the key, as
        // {"p":null}.
        jsParam.put("p", null == param? JSONObject.NULL : param);

        String strParam = jsParam.toString();
        byte[] btParam = strParam.getBytes("UTF-8");

        // The body length is computed before connecting, for the header and the log; without data
        // it covers only the parameter part.
        int contentLength =
            (null == dataStream)?
                NetUtils.getMimeBodyLength(btParam.length)
                :
                NetUtils.getMimeBodyLength(btParam.length, dataLen, dataType, fileName);

        String header =
            createSmtpHeader(endpoint, contentLength);

        String destination =
            createDestination(endpoint);

        // Outside debug level the logged parameter is cut to 512 characters.
        Logger.info(
            "Smtp transmitting message of " +
            Utils.formatByteCount(contentLength, true) +
            " to " + destination +
            " p=" + Utils.truncate(strParam, Logger.isDebug() ? Logger.LOG_MSG_LEN_MAX : 512) +
            ".");

        // The timestamps split the work into setup (JSON and header building), connection (connect
        // through DATA) and processing (body transfer and logout).
        long setupTime = System.currentTimeMillis();

        RawSmtpClient client = null;
        OutputStream os = null;

        try {
            client = new RawSmtpClient();
            if (Logger.isDebug())
                client.addProtocolCommandListener(new SmtpListener());

            client.connect(
                PropManager.getInstance().getServerName(),
                ServerLink.getInstance().getSmtpPort());

            int reply = client.getReplyCode();
            // The server greeting must be a positive completion reply, otherwise the attempt fails
            // before any command is sent.
            if (!SMTPReply.isPositiveCompletion(reply)) {
                Logger.error(
                    "SMTP connection refused." +
                    formatResponse(client.getReplyStrings()));

                throw new IOException("SMTP connection refused.");
            }

            // The chain stops at the first failing step. STARTTLS runs only when
            // srvUrlSecure(true) holds, and EHLO is repeated after it so the session is set up
            // again on the encrypted channel. os is assigned last, only after every earlier step
            // succeeded.
            boolean result =
                client.elogin(Device.getInstance().getHostName()) &&

                (!ServerLink.getInstance().srvUrlSecure(true) ||

                (client.execTLS() &&
                client.elogin(Device.getInstance().getHostName()))) &&

                client.setSender(Device.getInstance().getUidAsString() + "@mfp.local") &&
                client.addRecipient(destination) &&
                null != (os = client.sendRawMessageData());

            if (!result) {
                Logger.error(
                    "SMTP connection failed." +
                    formatResponse(client.getReplyStrings()));

                throw new IOException("SMTP connection failed.");
            }

            long transTime = System.currentTimeMillis();
            Logger.finer("Smtp connection open, starting message transfer.");

            // NetUtils writes the header and body to the raw stream and returns the byte count
            // shown in the debug log.
            int written =
                (null == dataStream)?
                    NetUtils.writeMimeMessage(header, btParam, os)
                    :
                    NetUtils.writeMimeMessage(header, btParam,
                    dataStream, dataLen, dataType, fileName,
                    os);

            os.close();
            // os is nulled so the finally block does not close it a second time.
            os = null;

            Logger.finer("Smtp message transferred, logging out.");

            // completePendingCommand reads the server's reply to the message data; logout runs
            // only if that reply was positive.
            result =
                client.completePendingCommand() &&
                client.logout();

            if (!result) {
                Logger.error(
                    "SMTP connection failed." +
                    formatResponse(client.getReplyStrings()));

                throw new IOException("SMTP connection failed.");
            }

            client.disconnect();

            long endTime = System.currentTimeMillis();

            if (Logger.isDebug())
                Logger.debug(
                    "Smtp transmitted " +
                    Utils.formatByteCount(written, true) +
                    " in " + (endTime - setupTime) + " ms.");

            if (Logger.isFiner())
                Logger.finer(
                    "Smtp transaction " +
                    "setup " + (setupTime - startTime) + " ms " +
                    "connection " + (transTime - setupTime) + " ms " +
                    "processing " + (endTime - transTime) + " ms.");

        } finally {
            // After an early failure the stream and the connection are closed here with their
            // errors swallowed, so the exception from the try block is the one that propagates.
            if (null != os) {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }

            if (null != client &&
                client.isConnected())
            {
                try {
                    client.logout();
                } catch (Exception e) {
                }

                try {
                    client.disconnect();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * DATA with the message written as is: the body already holds its CRLF line ends and the
     * terminating "CRLF.CRLF", so it must not go through the dot-stuffing writer. Closing the
     * returned stream flushes it and leaves the connection open for the final reply.
     */
    private static class RawSmtpClient extends AuthenticatingSMTPClient {
        OutputStream sendRawMessageData() throws IOException {
            // Returns null unless DATA gets a positive intermediate reply, which makes the chain
            // in execute fail.
            if (!SMTPReply.isPositiveIntermediate(sendCommand(SMTPCommand.DATA))) {
                return null;
            }
            // _output_ is the client's socket output stream in commons-net; writing to it directly
            // bypasses the library's message writer.
            return new FilterOutputStream(_output_) {
                // FilterOutputStream would write an array one byte at a time; this passes each
                // chunk through in one call.
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                public void close() throws IOException {
                    flush();
                }
            };
        }
    }
}
