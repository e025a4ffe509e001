// Stand-in for the printer's raw print port, written only from the project's callers.
package jp.co.ricoh.dsdk.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * The device's raw print port (dsdk.printer.address, dsdk.printer.port): each connection
 * brings one print job, stored whole as job-<time>-<n>.prn in the folder dsdk.printer.jobs.
 */
final class PrintPort extends Thread {
    private final ServerSocket server;
    private final File folder;

    private PrintPort(ServerSocket server, File folder) {
        super("dsdk-print-port");
        setDaemon(true);
        this.server = server;
        this.folder = folder;
    }

    static void open() {
        String address = System.getProperty("dsdk.printer.address", "127.0.0.1");
        int port = Integer.parseInt(System.getProperty("dsdk.printer.port", "9100"));
        try {
            new PrintPort(new ServerSocket(port, 8, InetAddress.getByName(address)), Launcher.file("dsdk.printer.jobs", "print-jobs")).start();
        } catch (IOException e) {
            System.err.println("dsdk: no print port " + address + ":" + port + ": " + e);
        }
    }

    public void run() {
        folder.mkdirs();
        for (int n = 1; !server.isClosed(); n++) {
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                socket.setSoTimeout(60000);
                File job = new File(folder, "job-" + System.currentTimeMillis() + "-" + n + ".prn");
                File part = new File(folder, job.getName() + ".part");
                // Each received job is saved to a file here instead of being printed, which is
                // what a real raw print port would do.
                Files.copy(in, part.toPath());
                Files.move(part.toPath(), job.toPath());
                System.out.println("dsdk: print job stored: " + job);
            } catch (IOException e) {
                System.err.println("dsdk: print job lost: " + e);
            }
        }
    }
}
