// Stand-in for the print-management server's HTTP API, in the wire format of the terminal's HttpLink:
// POST /<command>, multipart/form-data whose part "p" holds {"p": <parameter>}, the terminal named by the
// header X-Terminal-Uid; the reply is a JSON object, an empty body for "no reply", 404 for an unknown command.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.ContentDisposition;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.json.JSONObject;

class HttpApi implements Closeable {
    private final HttpServer server;
    /** The commands: (terminal UID, parameter) to the reply. */
    final Map<String, BiFunction<String, Object, JSONObject>> commands;

    HttpApi(Store store, InetAddress addr, int port) throws IOException {
        commands = new HashMap<>();
        commands.put("getSessionInfo", (terminal, p) -> store.sessionInfo(terminal));
        commands.put("getConfig", (terminal, p) -> TerminalConfig.reply(store.config(), terminal));
        commands.put("log", (terminal, p) -> {
            StandinServer.log("terminal " + terminal + ": " + p);
            return null;
        });
        SpoolerCommands.register(commands, store);
        server = HttpServer.create(new InetSocketAddress(addr, port), 0);
        server.createContext("/", this::handle);
        server.createContext("/resources/", ex -> TerminalConfig.image(ex, store.config()));
        server.createContext("/submitOfflineLog", TerminalConfig::offlineLog);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String cmd = ex.getRequestURI().getPath().substring(1);
        String terminal = ex.getRequestHeaders().getFirst("X-Terminal-Uid");
        int code = 200;
        byte[] reply = new byte[0];
        try {
            BiFunction<String, Object, JSONObject> command = commands.get(cmd);
            if (null == command) {
                code = 404;
            } else {
                JSONObject r = command.apply(terminal, param(ex));
                reply = null == r ? reply : r.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = 500;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        StandinServer.log("HTTP " + cmd + " from " + terminal + ": " + code);
        ex.sendResponseHeaders(code, 0 == reply.length ? -1 : reply.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply);
        }
    }

    /** The parameter of part "p", or null. */
    private static Object param(HttpExchange ex) throws Exception {
        MimeMultipart body = new MimeMultipart(new ByteArrayDataSource(ex.getRequestBody(),
                ex.getRequestHeaders().getFirst("Content-Type")));
        for (int i = 0; i < body.getCount(); i++) {
            BodyPart part = body.getBodyPart(i);
            if ("p".equals(new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name"))) {
                Object p = new JSONObject(new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                        .opt("p");
                return JSONObject.NULL.equals(p) ? null : p;
            }
        }
        return null;
    }
}
