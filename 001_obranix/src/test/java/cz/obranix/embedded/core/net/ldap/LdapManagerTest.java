/*
 * Drives LdapManager's private simple bind, through reflection, against a one-shot loopback server
 * thread. The server reads one request, hands its bytes back and answers with a BindResponse
 * carrying the chosen resultCode. The client side then decodes those bytes to check the version,
 * the bind name and the password encoding. Result 0 must yield true and 49 (invalidCredentials)
 * false. The response is padded past 127 bytes, so LdapManager has to read long-form BER lengths.
 */
package cz.obranix.embedded.core.net.ldap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.obranix.embedded.core.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs LdapManager's simple bind against a loopback server speaking just enough LDAP. */
class LdapManagerTest {

    @BeforeAll
    static void installLogger() {
        // Debug messages are filtered out at the default level, but the instance must exist
        if (null == Logger.getInstance()) {
            Logger.setInstance(new Logger());
        }
    }

    @Test
    void bindSucceedsWhenServerAnswersSuccess() throws Exception {
        assertTrue(bind(0));
    }

    @Test
    void bindFailsWhenServerAnswersInvalidCredentials() throws Exception {
        assertFalse(bind(49));
    }

    /**
     * Binds as "žofie" in domain "corp.local" (Active Directory), checks the request the server
     * received and returns LdapManager's verdict on a BindResponse carrying resultCode.
     */
    private static boolean bind(final int resultCode) throws Exception {
        // Backlog 1 lets the client connect before the server thread calls accept, so the socket
        // pair exists before the bind starts.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            FutureTask<byte[]> serverSide = new FutureTask<>(() -> serve(server, resultCode));
            new Thread(serverSide, "fake-ldap").start();

            // Five-second read and result timeouts turn a silent server into a failure instead of
            // a hang.
            client.setSoTimeout(5000);
            Method fastBind = LdapManager.class.getDeclaredMethod("ldapFastBind",
                    String.class, String.class, String.class, int.class, Socket.class);
            fastBind.setAccessible(true);
            boolean result = (Boolean) fastBind.invoke(new LdapManager(), "žofie", "corp.local",
                    "pässwörd", LdapManager.ACTIVE_DIRECTORY, client);

            // BindRequest ::= [APPLICATION 0] { version INTEGER, name OCTET STRING, simple [0] }
            byte[] request = serverSide.get(5, TimeUnit.SECONDS);
            BerDecoder dec = new BerDecoder(request, 0, request.length);
            int[] seqLen = new int[1];
            // A length of request.length - 2 proves the outer header used the one-byte short form.
            assertEquals(0x30, dec.parseSeq(seqLen));
            assertEquals(request.length - 2, seqLen[0]);
            dec.parseInt(); // message id
            assertEquals(LdapManager.LDAP_REQ_BIND, dec.parseByte());
            byte[] tail = concat(element(0x04, "žofie@corp.local"), element(0x80, "pässwörd"));
            // The 3 extra bytes are the version INTEGER (tag, length, value), so the bind body
            // must be 34 bytes here.
            assertEquals(3 + tail.length, dec.parseLength());
            assertEquals(LdapManager.LDAP_VERSION3, dec.parseInt());
            // Comparing the request's last bytes proves that nothing follows the password element.
            assertArrayEquals(tail, Arrays.copyOfRange(request, request.length - tail.length, request.length));
            return result;
        }
    }

    /** Reads one short-form request and answers with a BindResponse with a long (>127) length. */
    private static byte[] serve(ServerSocket server, int resultCode) throws Exception {
        try (Socket s = server.accept()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] header = new byte[2];
            in.readFully(header);
            // header[1] is taken as the whole content length, which matches only the short form.
            byte[] request = Arrays.copyOf(header, 2 + header[1]);
            in.readFully(request, 2, header[1]);
            BerDecoder dec = new BerDecoder(request, 0, request.length);
            dec.parseSeq(null);
            int msgId = dec.parseInt();

            // 200 filler characters push both enclosing lengths above 127, which forces the long
            // form.
            char[] diag = new char[200];
            Arrays.fill(diag, 'x');
            BerEncoder ber = new BerEncoder();
            ber.beginSeq(0x30);
            ber.encodeInt(msgId);
            ber.beginSeq(LdapManager.LDAP_REP_BIND);
            // resultCode is written as a single content byte, which holds both 0 and 49.
            ber.encodeOctetString(new byte[] {(byte) resultCode}, 0x0A); // ENUMERATED resultCode
            ber.encodeString("", true); // matchedDN
            ber.encodeString(new String(diag), true); // diagnosticMessage
            ber.endSeq();
            ber.endSeq();
            OutputStream out = s.getOutputStream();
            out.write(ber.getBuf(), 0, ber.getDataLen());
            out.flush();
            return request;
        }
    }

    /**
     * element writes a one-byte length, so values must stay under 128 bytes.
     */
    private static byte[] element(int tag, String value) {
        byte[] v = value.getBytes(StandardCharsets.UTF_8);
        return concat(new byte[] {(byte) tag, (byte) v.length}, v);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }
}
