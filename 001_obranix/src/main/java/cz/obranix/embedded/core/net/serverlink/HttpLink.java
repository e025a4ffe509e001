/*
 * Carries server commands over HTTP(S) as one POST per call, through a single replaceable static
 * instance. Every invoke or invokeReceive reaches the private send(), which wraps the parameter in
 * {"p": ...} and builds the URI from ServerLink's server URL. The connect overloads open a fresh
 * connection with timeouts and hand it to connectBlocking, which writes the multipart body and
 * returns the reply text from readReply. open, connectBlocking, readReply and toJson are static
 * and protected, so HttpLinkV2 reuses them for its JSON requests.
 */
package cz.obranix.embedded.core.net.serverlink;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.net.DataStreamWriter;
import cz.obranix.embedded.core.net.NetUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import org.json.JSONObject;

/**
 * HTTP(S) link to the server. A command is sent as "POST <server URL>/<command>" with the
 * multipart/form-data body of NetUtils: the part "p" holds {"p": <parameter or null>} as UTF-8
 * JSON, an optional file part follows. The terminal is named by its UID in the header
 * "X-Terminal-Uid". The reply is a JSON object (HTTP 200, an empty body means no reply).
 */
public class HttpLink implements Module {

    /** Connect and read timeout of a request, in milliseconds. */
    protected static final int HTTP_TIMEOUT = 30000;

    /**
     * Filled from Device.getInstance().getUidAsString() on every request, here and in HttpLinkV2.
     */
    protected static final String UID_HEADER = "X-Terminal-Uid";

    /**
     * HttpLinkV2 declares its own static field of this name, so the two classes keep separate
     * instances.
     */
    protected static HttpLink instance;

    public static HttpLink getInstance() {
        return instance;
    }

    /**
     * The previous instance is unplugged before the new one is stored and plugged; impl must not
     * be null, as plug() is called on it.
     */
    public static void setInstance(HttpLink impl) {
        if (null != instance)
            instance.unplug();
        instance = impl;
        instance.plug();
    }

    /**
     * Any Module that is not an HttpLink makes the cast throw ClassCastException.
     */
    public void setInstance(Module inst) {
        setInstance((HttpLink) inst);
    }

    /**
     * The lifecycle hooks are empty; each request opens and closes its own connection, so no state
     * is kept between calls.
     */
    public void plug() {}
    public void unplug() {}
    public void start() {}
    public void stop() {}
    public void suspend() {}
    public void resume() {}
    public void reconfigure(Properties last, Properties current) {}
    public void restart() {}

    public void invoke(String cmd) throws Exception {
        invokeReceive(cmd, null);
    }

    public void invoke(String cmd, Object param) throws Exception {
        invokeReceive(cmd, param);
    }

    /**
     * The file part's length comes from writer.getDataLength(); no content type is passed, and the
     * reply is read but discarded.
     */
    public void invoke(String cmd, Object param, DataStreamWriter writer, String fileName) throws Exception {
        send(cmd, param, writer, writer.getDataLength(), null, fileName);
    }

    public JSONObject invokeReceive(String cmd) throws Exception {
        return invokeReceive(cmd, null);
    }

    /**
     * Returns null when the reply body is empty or only whitespace.
     */
    public JSONObject invokeReceive(String cmd, Object param) throws Exception {
        return toJson(send(cmd, param, null, 0, null, null));
    }

    protected URI createUri(String cmd) throws Exception {
        String base = ServerLink.getInstance().getServerUrl();
        if (null == base) {
            throw new MyqException("Server URL unknown, the server is offline.");
        }
        return new URI(base.endsWith("/") ? base + cmd : base + "/" + cmd);
    }

    /**
     * The first null check keeps trim() from running on null; "  " yields null, and text that is
     * not a JSON object makes the JSONObject constructor throw.
     */
    protected static JSONObject toJson(String resp) {
        return Utils.isNullOrEmpty(resp) || Utils.isNullOrEmpty(resp.trim()) ? null : new JSONObject(resp);
    }

    /**
     * createUri runs outside the try, so its MyqException or URISyntaxException reaches the caller
     * unchanged.
     */
    private String send(String cmd, Object param, Object data, int dataLen, String dataType, String fileName)
            throws Exception {
        JSONObject p = new JSONObject();
        // With org.json, put with a Java null removes the key, so JSONObject.NULL is what keeps
        // "p":null in the body.
        p.put("p", null == param ? JSONObject.NULL : param);
        URI dst = createUri(cmd);
        if (Logger.isDebug())
            Logger.debug("HTTP " + dst + " p=" + Utils.truncate(p.toString(), Logger.LOG_MSG_LEN_MAX));
        try {
            byte[] btParam = p.toString().getBytes("UTF-8");
            // A null data selects the parameter-only body; otherwise the file part is appended.
            return null == data ? connect(dst, btParam) : connect(dst, btParam, data, dataLen, dataType, fileName);
        } catch (MyqException e) {
            throw e;
        } catch (IOException e) {
            throw new MyqException("HTTP request " + cmd + " failed.", e);
        }
    }

    protected String connect(URI dst, byte[] param) throws Exception {
        return connectBlocking(dst, param, open(dst));
    }

    protected String connect(URI dst, byte[] param, Object dataProvider, int dataLen, String dataType, String fileName)
            throws Exception {
        return connectBlocking(dst, param, dataProvider, dataLen, dataType, fileName, open(dst));
    }

    /**
     * The second argument is true when ServerLink reports srvValidCertificate() as false; both
     * timeouts are 30 s.
     */
    protected static HttpURLConnection open(URI dst) throws IOException {
        HttpURLConnection conn = NetUtils.openConnection(dst, !ServerLink.getInstance().srvValidCertificate());
        conn.setConnectTimeout(HTTP_TIMEOUT);
        conn.setReadTimeout(HTTP_TIMEOUT);
        return conn;
    }

    protected static String connectBlocking(URI dst, byte[] param, HttpURLConnection conn) throws Exception {
        return connectBlocking(dst, param, null, 0, null, null, conn);
    }

    /**
     * input is null (parameter only), an InputStream of dataLen bytes or a DataStreamWriter.
     */
    protected static String connectBlocking(URI dst, byte[] param, Object input, int dataLen, String dataType,
            String fileName, HttpURLConnection conn) throws Exception {
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", NetUtils.MULTIPART_CONTENT_TYPE);
        conn.setRequestProperty(UID_HEADER, Device.getInstance().getUidAsString());
        // Fixed-length streaming needs the exact body size up front, so the length from
        // getMimeBodyLength must match what writeMimeMessage writes, or the connection throws
        // IOException.
        conn.setFixedLengthStreamingMode(null == input ? NetUtils.getMimeBodyLength(param.length)
                : NetUtils.getMimeBodyLength(param.length, dataLen, dataType, fileName));
        OutputStream os = conn.getOutputStream();
        try {
            // A null input writes only the parameter part, matching the length chosen above.
            if (input instanceof InputStream)
                NetUtils.writeMimeMessage(null, param, (InputStream) input, dataLen, dataType, fileName, os);
            else if (input instanceof DataStreamWriter)
                NetUtils.writeMimeMessage(null, param, (DataStreamWriter) input, dataLen, dataType, fileName, os);
            else
                NetUtils.writeMimeMessage(null, param, os);
        } finally {
            // Closing the stream completes the request body before the response is requested.
            os.close();
        }
        return readReply(conn);
    }

    protected static String readReply(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        // Any status other than 200 becomes an IOException with code, message and URL, which
        // send() wraps in a MyqException.
        if (HttpURLConnection.HTTP_OK != code) {
            throw new IOException("HTTP " + code + " " + conn.getResponseMessage() + " from " + conn.getURL() + ".");
        }
        InputStream is = conn.getInputStream();
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The whole reply is buffered in memory, then decoded as UTF-8.
            Utils.copy(is, bos);
            return new String(bos.toByteArray(), "UTF-8");
        } finally {
            Utils.close(is);
        }
    }
}
