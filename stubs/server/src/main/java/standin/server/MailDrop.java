// Stand-in for the print-management server's SMTP receiver: every mail the terminal sends (scans) is stored
// in a folder of its own under the mail folder, as message.eml and each attachment under its file name.
package standin.server;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.server.SMTPServer;

class MailDrop implements Closeable {
    private final Path dir;
    private final SMTPServer server;

    MailDrop(InetAddress addr, int port, Path dir) {
        this.dir = dir;
        server = SMTPServer.port(port).bindAddress(addr).messageHandler(this::store).build();
        server.start();
    }

    int port() {
        return server.getPortAllocated();
    }

    public void close() {
        server.stop();
    }

    private synchronized void store(MessageContext ctx, String from, String to, byte[] data) throws RejectException {
        try {
            Path folder;
            for (int n = 1; Files.exists(folder = dir.resolve(String.format("%04d", n))); n++);
            Files.createDirectories(folder);
            Files.write(folder.resolve("message.eml"), data);
            Object content = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(data))
                    .getContent();
            for (int i = 0; content instanceof Multipart mp && i < mp.getCount(); i++) {
                BodyPart part = mp.getBodyPart(i);
                if (null != part.getFileName()) {
                    try (InputStream is = part.getInputStream()) {
                        Files.copy(is, folder.resolve(Path.of(part.getFileName()).getFileName()));
                    }
                }
            }
            StandinServer.log("mail from " + from + " to " + to + " stored in " + folder);
        } catch (Exception e) {
            throw new RejectException(554, "Mail not stored: " + e);
        }
    }
}
