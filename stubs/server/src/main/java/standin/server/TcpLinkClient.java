// Stand-in for the print-management server's (and the administration tool's) side of the terminal's TCP link,
// written from the terminal's TcpLink, Ciph, Resource, Language and Logger: a frame is a 4-byte length and the
// JSON packet under Ciph.hdrEncrypt (key 48); its "data" carries PID, session ID and value under key 49 (MD5 of
// the configuration password in force, else the default key). Also packs the files the link carries (skin
// resource, language file with its checksum) and unpacks the terminal's log export.
package standin.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class TcpLinkClient implements Closeable {
    static final int GET_LOG_ALL = 0x11, GET_CONFIG = 0x13, TEST_CONFIG = 0x14, SET_CONFIG = 0x15, RECONFIGURE = 0x16,
            DISABLE = 0x18, CONNECT = 0x19, SET_SKIN = 0x22, CLEAR_SKIN = 0x23, SET_LANG_FILE = 0x24,
            CLEAR_LANG_FILE = 0x25, GET_LAST_RESULT = 0x26, SET_TRUSTSTORE = 0x27, SET_CERTIFICATES = 0x28,
            GET_CERTIFICATES = 0x29;
    private static final int SET_SESSION_ID = 0x10, DISCONNECT = 0x20, ACK = 0, HDR_LEN = 12;
    /** The terminal's default keys (Ciph): TCP packet key 48, common key 26, key 49 without a password. */
    private static final byte[] KEY_DEFAULT = new byte[16];
    /** Language file: FNV-1 64 of its body minus the value of its 16 hex digits trailer is this. */
    private static final long LANG_CHECKSUM = 192386761234L;
    /** The header of each block of the log export (Logger.sendAll). */
    private static final byte[] LOG_BLOCK = HexFormat.of().parseHex("2514974614d6861425149746");

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    /** The keys of the passwords the terminal may have in force, the one that opened its last reply first. */
    private final List<byte[]> keys = new ArrayList<>();
    private String sid;
    private int pid;

    /**
     * Connects and opens a session (SET_SESSION_ID). A stored password is in force only once the terminal has loaded
     * its properties again, so each password the terminal was given may be the one.
     */
    TcpLinkClient(InetSocketAddress terminal, Collection<String> configPasswords)
            throws IOException, GeneralSecurityException {
        for (String pwd : configPasswords) {
            keys.add(pwd.isEmpty() ? KEY_DEFAULT : MessageDigest.getInstance("MD5")
                    .digest(Arrays.copyOf(pwd.getBytes(StandardCharsets.UTF_8), 16)));
        }
        socket = new Socket();
        socket.connect(terminal, 5000);
        socket.setSoTimeout(30000);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = socket.getOutputStream();
        sid = request(SET_SESSION_ID, null, null).getString("value");
    }

    /** Sends a command and returns the terminal's acknowledgement (opcode, param, value); a refusal throws. */
    JSONObject request(int opcode, Object param, Object value) throws IOException, GeneralSecurityException {
        String id = String.valueOf(++pid);
        JSONObject pkt = new JSONObject().put("opcode", opcode).put("pid", id).put("param", wrap(param));
        if (null != sid) {
            JSONObject data = new JSONObject().put("pid", id).put("sid", sid).put("value", wrap(value));
            pkt.put("data", Base64.getEncoder().encodeToString(hdrEncrypt(utf8(data.toString()), keys.get(0))))
                    .put("dataKey", KEY_DEFAULT != keys.get(0));
        }
        send(hdrEncrypt(utf8(pkt.toString()), KEY_DEFAULT));
        byte[] frame = new byte[readInt()];
        in.readFully(frame);
        JSONObject reply = new JSONObject(new String(hdrDecrypt(frame, KEY_DEFAULT), StandardCharsets.UTF_8));
        if (!reply.isNull("data")) {
            JSONObject data = open(Base64.getDecoder().decode(reply.getString("data")));
            if (!reply.getString("pid").equals(data.getString("pid")))
                throw new IOException("reply with a wrong inner PID");
            reply.put("value", data.opt("value"));
        }
        if (!id.equals(reply.getString("pid")) || ACK != reply.getInt("opcode"))
            throw new IOException("refused: " + reply.opt("value"));
        return reply;
    }

    /** A frame, or the file that follows SET_SKIN, SET_LANG_FILE, SET_TRUSTSTORE, SET_CERTIFICATES: length, data. */
    void send(byte[] file) throws IOException {
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(file.length).array());
        out.write(file);
        out.flush();
    }

    /** What follows GET_CERTIFICATES: the certificates, unframed, so all that comes until the terminal is quiet. */
    byte[] receive() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        socket.setSoTimeout(1000);
        try {
            for (int b; -1 != (b = in.read()); ) {
                data.write(b);
            }
        } catch (SocketTimeoutException quiet) {
            // the terminal sent all it had
        } finally {
            socket.setSoTimeout(30000);
        }
        return data.toByteArray();
    }

    /** What follows GET_LOG_ALL: blocks (header, length, Ciph key 26 of length + raw deflate) until an empty one. */
    String receiveLogs() throws IOException, GeneralSecurityException, DataFormatException {
        StringBuilder text = new StringBuilder();
        for (byte[] hdr = new byte[LOG_BLOCK.length]; ; ) {
            in.readFully(hdr);
            int len = readInt();
            if (!Arrays.equals(LOG_BLOCK, hdr))
                throw new IOException("not a log block");
            if (0 == len)
                return text.toString();
            byte[] block = new byte[len];
            in.readFully(block);
            block = aes(Cipher.DECRYPT_MODE, block, KEY_DEFAULT);
            Inflater inflater = new Inflater(true);
            inflater.setInput(block, 4, ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN).getInt(0));
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!inflater.finished() && !inflater.needsInput()) {
                plain.write(buf, 0, inflater.inflate(buf));
            }
            inflater.end();
            text.append(plain.toString(StandardCharsets.UTF_8).replace("\0", ""));
        }
    }

    /** Ends the session (DISCONNECT) and closes the connection. */
    public void close() throws IOException {
        try {
            request(DISCONNECT, null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        } finally {
            socket.close();
        }
    }

    /** A reply's data, under the key of the password in force: RECONFIGURE may change it within a session. */
    private JSONObject open(byte[] data) throws IOException, GeneralSecurityException {
        for (int i = 0; i < keys.size(); i++) {
            try {
                JSONObject result = new JSONObject(new String(hdrDecrypt(data, keys.get(i)), StandardCharsets.UTF_8));
                keys.add(0, keys.remove(i));
                return result;
            } catch (IOException wrongKey) {
                // not the password in force
            }
        }
        throw new IOException("the terminal's key is none of its passwords");
    }

    private int readInt() throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    /** A language file (UTF-8 CSV vocabulary) with the trailer that makes its checksum right. */
    static byte[] packLanguage(byte[] csv) {
        byte[] value = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(fnv64(csv, 0, csv.length) - LANG_CHECKSUM).array();
        byte[] result = Arrays.copyOf(csv, csv.length + 16);
        System.arraycopy(HexFormat.of().withUpperCase().formatHex(value).getBytes(StandardCharsets.US_ASCII), 0,
                result, csv.length, 16);
        return result;
    }

    /** A resource file (skin): its length, then its items (name length, name, data length, data) under key 26. */
    static byte[] packResource(Map<String, byte[]> items) throws GeneralSecurityException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        items.forEach((name, data) -> {
            byte[] n = utf8(name);
            body.write(n.length);
            body.writeBytes(n);
            body.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array());
            body.writeBytes(data);
        });
        byte[] enc = hdrEncrypt(body.toByteArray(), KEY_DEFAULT);
        return ByteBuffer.allocate(4 + enc.length).order(ByteOrder.LITTLE_ENDIAN).putInt(enc.length).put(enc).array();
    }

    /** Ciph.hdrEncrypt: FNV-1 64 checksum of length and data, the length, the data, zero padding; AES-ECB. */
    static byte[] hdrEncrypt(byte[] data, byte[] key) throws GeneralSecurityException {
        byte[] buf = new byte[(data.length + HDR_LEN - 1) / 16 * 16 + 16];
        System.arraycopy(data, 0, buf, HDR_LEN, data.length);
        ByteBuffer b = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).putInt(8, data.length);
        b.putLong(0, fnv64(buf, 8, data.length + 4));
        return aes(Cipher.ENCRYPT_MODE, buf, key);
    }

    /** Ciph.hdrDecrypt, with its length and checksum checks. */
    static byte[] hdrDecrypt(byte[] enc, byte[] key) throws GeneralSecurityException, IOException {
        byte[] buf = aes(Cipher.DECRYPT_MODE, enc, key);
        ByteBuffer b = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
        int len = b.getInt(8);
        if (len < 0 || buf.length - HDR_LEN < len || b.getLong(0) != fnv64(buf, 8, len + 4))
            throw new IOException("invalid TCP link packet");
        return Arrays.copyOfRange(buf, HDR_LEN, HDR_LEN + len);
    }

    private static byte[] aes(int mode, byte[] buf, byte[] key) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"));
        return c.doFinal(buf);
    }

    /** FNV-1, 64 bit (Ciph.getFnv64). */
    private static long fnv64(byte[] src, int off, int len) {
        long hash = 0xCBF29CE484222325L;
        for (int i = off; i < off + len; i++) {
            hash *= 0x100000001B3L;
            hash ^= src[i] & 0xFF;
        }
        return hash;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static Object wrap(Object o) {
        return null == o ? JSONObject.NULL : o;
    }
}
