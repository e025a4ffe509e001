/*
 * Runs HttpLink and HttpLinkV2 against a JDK HttpServer on an ephemeral loopback port. The handler
 * records the path, method, terminal uid header and body of the last request, then replies with
 * the status and body the test has set. ServerLink's base URL is pointed at this server by
 * reflection. The checks cover multipart posting of commands, an empty reply, an HTTP error and v2
 * JSON requests.
 */
package cz.obranix.embedded.core.net.serverlink;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.TestDevice;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpLinkTest {
    private HttpServer server;
    /**
     * These fields are volatile because the handler runs on the server's threads while the test
     * reads them.
     */
    private volatile String path, method, uid, body;
    private volatile int status = 200;
    private volatile String reply = "{\"result\":0,\"data\":{\"loginName\":\"jan\"}}";

    @BeforeEach
    void setUp() throws Exception {
        TestDevice.install();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        ServerLink.setInstance(new ServerLink());
        Field url = ServerLink.class.getDeclaredField("srvBaseUrl");
        url.setAccessible(true);
        url.set(ServerLink.getInstance(), "http://127.0.0.1:" + server.getAddress().getPort() + "/api");
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        path = ex.getRequestURI().getPath();
        method = ex.getRequestMethod();
        uid = ex.getRequestHeaders().getFirst("X-Terminal-Uid");
        body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        // For HttpServer a length of -1 means no body, so the empty-reply case sends a truly empty
        // response.
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    @Test
    void commandIsPostedAsMultipartWithItsParameterAndTheReplyParsed() throws Exception {
        JSONObject resp = new HttpLink().invokeReceive("login", new JSONObject().put("interactive", true));

        assertEquals("jan", resp.getJSONObject("data").getString("loginName"));
        assertEquals("/api/login", path);
        assertEquals("POST", method);
        assertEquals("010203040506", uid);
        // The part content lies between the blank line after the part headers and the closing
        // boundary; the command's parameter arrives wrapped under "p".
        String part = body.substring(body.indexOf("\r\n\r\n") + 4, body.indexOf("\r\n--MessageXxXPartXxXBoundary--"));
        assertTrue(new JSONObject("{\"p\":{\"interactive\":true}}").similar(new JSONObject(part)));
    }

    @Test
    void emptyReplyIsNoResponseAndHttpErrorIsMyqException() throws Exception {
        reply = "";
        // An empty reply yields null rather than an exception.
        assertNull(new HttpLink().invokeReceive("getConfig"));

        status = 500;
        MyqException e = assertThrows(MyqException.class, () -> new HttpLink().invokeReceive("getConfig"));
        // The HTTP 500 surfaces as a MyqException whose cause is an IOException.
        assertInstanceOf(IOException.class, e.getCause());
    }

    @Test
    void v2RequestsGoBelowV2WithAJsonBody() throws Exception {
        reply = "{\"id\":7}";
        JSONObject resp = new HttpLinkV2().doPut("rechargeProvider/p1/payment/7", "{\"params\":{\"amount\":5}}");

        assertEquals(7, resp.getInt("id"));
        assertEquals("PUT", method);
        // HttpLinkV2 inserts "v2" after the base path and sends the body unchanged.
        assertEquals("/api/v2/rechargeProvider/p1/payment/7", path);
        assertEquals("{\"params\":{\"amount\":5}}", body);
    }
}
