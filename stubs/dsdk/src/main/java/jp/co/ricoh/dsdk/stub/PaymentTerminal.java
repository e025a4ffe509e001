// Stand-in for the card payment terminal attached to the printer, written from the terminal's
// PaymentTerminalXtc: it talks to the terminal's UDP port in frames of STX, the ASCII text
// "op;card;[value;][value2;]", 4 hex digits of its CRC16 and ETX. A card put in (op 01, its credit and
// emergency credit in cents) is acknowledged (06); at the session's end the terminal charges it (02, the
// amount in cents), the payment terminal takes the amount from the card's credit and acknowledges (03,
// status 0 and the credit left), and the terminal finishes (10).
package jp.co.ricoh.dsdk.stub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class PaymentTerminal {
    static final int CARD_IN = 1, CHARGE = 2, CHARGE_ACK = 3, CARD_IN_ACK = 6, FINISH = 10;
    private static PaymentTerminal instance;

    private final DatagramSocket socket;
    private final InetSocketAddress terminal;
    private final Object lock = new Object();
    private String card;
    private long credit;
    private boolean inAcked;

    private PaymentTerminal(InetSocketAddress terminal) throws IOException {
        this.terminal = terminal;
        socket = new DatagramSocket();
        Thread t = new Thread(this::receive, "dsdk-payment-terminal");
        t.setDaemon(true);
        t.start();
    }

    /**
     * A card put in with its credit and emergency credit (cents); the terminal at dsdk.payment.address and
     * dsdk.payment.port (default 127.0.0.1, 40256) gets it. Returns once the terminal acknowledged it.
     */
    public static String insert(String card, long credit, long emergency) throws IOException, InterruptedException {
        synchronized (PaymentTerminal.class) {
            if (instance == null) {
                instance = new PaymentTerminal(new InetSocketAddress(
                        InetAddress.getByName(System.getProperty("dsdk.payment.address", "127.0.0.1")),
                        Integer.parseInt(System.getProperty("dsdk.payment.port", "40256"))));
            }
        }
        return instance.cardIn(card, credit, emergency);
    }

    private String cardIn(String id, long credit, long emergency) throws IOException, InterruptedException {
        synchronized (lock) {
            card = id;
            this.credit = credit;
            inAcked = false;
            for (int i = 0; i < 4 && !inAcked; i++) {
                send(CARD_IN, id, credit, emergency);
                lock.wait(2000);
            }
            return inAcked ? "card " + id + " in, credit " + cents(credit) : "card " + id + " not acknowledged";
        }
    }

    private void receive() {
        byte[] buf = new byte[256];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                String[] f = decode(Arrays.copyOf(buf, p.getLength()));
                if (f == null) {
                    continue;
                }
                int op = Integer.parseInt(f[0]);
                synchronized (lock) {
                    if (op == CARD_IN_ACK) {
                        inAcked = true;
                        lock.notifyAll();
                    } else if (op == CHARGE && f[1].equals(card)) {
                        long amount = Long.parseLong(f[2].trim());
                        credit -= amount;
                        send(CHARGE_ACK, card, 0, credit);
                        System.out.println("dsdk: card " + card + " charged " + cents(amount) + ", credit left " + cents(credit));
                    } else if (op == FINISH) {
                        System.out.println("dsdk: payment of card " + f[1] + " finished");
                        card = null;
                    }
                }
            } catch (IOException | RuntimeException e) {
                System.out.println("dsdk: payment terminal error: " + e);
            }
        }
    }

    private void send(int op, String id, long value, long value2) throws IOException {
        byte[] frame = encode(String.format("%02d;%s;%d;%d;", op, id, value, value2));
        socket.send(new DatagramPacket(frame, frame.length, terminal));
    }

    /** STX, the text, its CRC16 as 4 hex digits, ETX. */
    static byte[] encode(String text) {
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        String crc = String.format("%04X", crc16(t, 0, t.length));
        return ("\u0002" + text + crc + "\u0003").getBytes(StandardCharsets.US_ASCII);
    }

    /** The fields (op, card, values) of a frame, null for a frame with a wrong form or CRC. */
    static String[] decode(byte[] frame) {
        int n = frame.length;
        if (n < 13 || frame[0] != 2 || frame[n - 1] != 3) {
            return null;
        }
        String crc = new String(frame, n - 5, 4, StandardCharsets.US_ASCII);
        if (Integer.parseInt(crc, 16) != crc16(frame, 1, n - 6)) {
            return null;
        }
        return new String(frame, 1, n - 6, StandardCharsets.US_ASCII).split(";");
    }

    /** The CRC16 (CCITT, initial 0xFFFF) of the terminal's Ciph.getCrc16. */
    static int crc16(byte[] buf, int off, int len) {
        int r = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            r = ((r << 8) & 0xFF00) | ((r >> 8) & 0xFF);
            r ^= buf[i] & 0xFF;
            r ^= (r & 0xFF) >>> 4;
            r ^= r << 12;
            r ^= (r & 0xFF) << 5;
        }
        return r & 0xFFFF;
    }

    private static String cents(long c) {
        return String.format("%.2f", c / 100.0);
    }
}
