// Stand-in for the print-management server's terminal configuration, written from the terminal's HttpConfig,
// ResourcesManager, Accounting and UdpSrvCommand (INITIALIZE): the "config" section of the data file, its hash,
// the getConfig reply, the images it names (a logo with the site's name, a QR code of the server's mobile
// address) made at the size and in the format the terminal asks for, and the offline accounting logs received.
package standin.server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class TerminalConfig {
    /** The offline accounting log records received, in order. */
    static final List<JSONObject> offlineLog = new ArrayList<>();

    private TerminalConfig() {
    }

    /** The 16-byte hash INITIALIZE announces: MD5 of the configuration. */
    static byte[] hash(JSONObject config) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5").digest(config.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The getConfig reply: auth servers and outgoing SMTP as JSON texts, the resource URLs (empty: none). */
    static JSONObject reply(JSONObject config, String terminal) {
        String query = "?terminal=" + terminal;
        JSONObject data = new JSONObject()
                .put("servers", config.optJSONArray("authServers", new JSONArray()).toString())
                .put("outgoingSmtp", config.optJSONObject("outgoingSmtp", new JSONObject()).toString())
                .put("logoUrl", config.has("site") ? "/resources/logo" + query : "")
                .put("qrCodeUrl", config.optBoolean("qrCode") ? "/resources/qrCode" + query : "")
                .put("backgroundUrl", "");
        return new JSONObject().put("result", 0).put("data", data);
    }

    /** GET /resources/logo|qrCode?terminal=UID&h=H&w=W&f=FORMAT: the image, made to measure. */
    static void image(HttpExchange ex, JSONObject config) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : ex.getRequestURI().getQuery().split("&")) {
            q.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        int w = Integer.parseInt(q.get("w")), h = Integer.parseInt(q.get("h"));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        if (ex.getRequestURI().getPath().endsWith("/qrCode")) {
            String text = "http:/" + ex.getLocalAddress() + "/mobile?terminal=" + q.get("terminal");
            try {
                BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            } catch (Exception e) {
                throw new IOException(e);
            }
        } else {
            g.setColor(new Color(0x1F3A93));
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 2));
            String site = config.getString("site");
            g.drawString(site, Math.max(0, (w - g.getFontMetrics().stringWidth(site)) / 2), h * 2 / 3);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean written = ImageIO.write(img, q.get("f"), out);
        StandinServer.log("HTTP " + ex.getRequestURI() + ": " + (written ? 200 : 415));
        ex.getResponseHeaders().set("Content-Type", "image/" + q.get("f"));
        ex.sendResponseHeaders(written ? 200 : 415, written ? out.size() : -1);
        ex.getResponseBody().write(out.toByteArray());
        ex.close();
    }

    /** POST /submitOfflineLog: file part "offlineLog", one JSON record a line; the reply is empty. */
    static void offlineLog(HttpExchange ex) throws IOException {
        int count = 0;
        try {
            MimeMultipart body = new MimeMultipart(new ByteArrayDataSource(ex.getRequestBody(),
                    ex.getRequestHeaders().getFirst("Content-Type")));
            for (int i = 0; i < body.getCount(); i++) {
                BodyPart part = body.getBodyPart(i);
                if (!"offlineLog".equals(part.getFileName()))
                    continue;
                for (String line : new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\r\n")) {
                    if (!line.isBlank()) {
                        synchronized (offlineLog) {
                            offlineLog.add(new JSONObject(line));
                        }
                        count++;
                    }
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        StandinServer.log("offline accounting log from " + ex.getRequestHeaders().getFirst("X-Terminal-Uid") + ": "
                + count + " records");
        ex.sendResponseHeaders(200, -1);
        ex.close();
    }
}
