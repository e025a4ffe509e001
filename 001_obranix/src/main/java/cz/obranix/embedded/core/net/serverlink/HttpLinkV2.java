/*
 * Sends JSON bodies by POST or PUT under the "v2/" path, reusing HttpLink's connection opening,
 * reply reading and JSON parsing. Because invokeReceive and createUri are overridden, inherited
 * invoke calls also go through these paths.
 */
package cz.obranix.embedded.core.net.serverlink;

import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.device.Device;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import org.json.JSONObject;

/**
 * REST link to the server: "POST|PUT <server URL>/v2/<path>" with a JSON body
 * (application/json; charset=UTF-8) and the "X-Terminal-Uid" header; the reply is a JSON object.
 */
public class HttpLinkV2 extends HttpLink {

    /**
     * Hides HttpLink.instance, so HttpLink.getInstance() and HttpLinkV2.getInstance() return
     * different objects.
     */
    protected static HttpLinkV2 instance;

    public static HttpLink getInstance() {
        return instance;
    }

    public static void setInstance(HttpLinkV2 impl) {
        if (null != instance)
            instance.unplug();
        instance = impl;
        instance.plug();
    }

    public void setInstance(Module inst) {
        setInstance((HttpLinkV2) inst);
    }

    /**
     * param.toString() is sent as the body as it stands, and a null param sends "{}".
     */
    public JSONObject invokeReceive(String cmd, Object param) throws Exception {
        return doPost(cmd, null == param ? "{}" : param.toString());
    }

    public JSONObject doPost(String relUrl, String jsonBody) throws Exception {
        return request("POST", relUrl, jsonBody);
    }

    public JSONObject doPut(String relUrl, String jsonBody) throws Exception {
        return request("PUT", relUrl, jsonBody);
    }

    protected URI createUri(String path) throws Exception {
        return super.createUri("v2/" + path);
    }

    private JSONObject request(String method, String relUrl, String jsonBody) throws Exception {
        try {
            // No fixed-length mode is set, so the connection sizes the body itself.
            HttpURLConnection conn = open(createUri(relUrl));
            conn.setRequestMethod(method);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty(UID_HEADER, Device.getInstance().getUidAsString());
            OutputStream os = conn.getOutputStream();
            try {
                os.write(jsonBody.getBytes("UTF-8"));
            } finally {
                os.close();
            }
            return toJson(readReply(conn));
        } catch (IOException e) {
            // Only IOExceptions are wrapped; a MyqException from createUri for an unknown server
            // URL is not caught here.
            throw new MyqException("HTTP request " + relUrl + " failed.", e);
        }
    }
}
