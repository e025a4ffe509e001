package cz.obranix.embedded.core.spooler;

import cz.obranix.embedded.core.net.TcpServer;

import java.io.IOException;
import java.net.Socket;

/**
 * Job receiver.
 */
public abstract class JobReceiver
        extends TcpServer {


    /**
     * Receives the job data from the given socket into the given job.
     *
     * @param job Empty job to manage incoming job.
     * @param socket Stream socket with data & info to make sure the data are received properly.
     * @throws java.io.IOException on I/O error
     */
    abstract protected void receive(LocalJob job, Socket socket)
            throws IOException;


    /**
     * Dispatch incoming socket and create worker to handle the job.
     *
     * @param sock incoming socket
     * @return work item
     */
    protected TcpWorkItem getTcpWorkItem(Socket sock) {
        return new Receiver(sock);
    }


    protected class Receiver
            extends TcpWorkItem {

        protected Receiver(Socket socket) {
            super(socket);
        }


        /**
         * The job is handed to LocalJobManager only after passing the final validity check.
         * Otherwise its stored data is wiped.
         */
        public void payload()
                throws InterruptedException {
            LocalJob job = new LocalJob();
            try {

                log.finer("reception started");
                JobReceiver.this.receive(job, socket);
                Parser parser = Spooler.getInstance().getPrimaryParser(job);
                parser.parse(job.getDataPath(), job);
                // Normalized after every parse, before the validity checks read the fields.
                job.normalize();
                if (! job.isValid(false, true)) {
                    // Nekompletni data od primarniho parseru, zkusime fallback:
                    job.log.debug("primary parser did not detect all the required job fields, invoking a fallback parser");
                    parser = Spooler.getInstance().getFallbackParser(job);
                    // The fallback parses the same data into the same job object, over the primary
                    // parser's results.
                    parser.parse(job.getDataPath(), job);
                    job.normalize();
                }
                if (! job.isValid(true, true)) {
                    job.wipeFromStorage();
                    return;
                }
                LocalJobManager.getInstance().jobReceivedCallback(job);

            } catch (IOException ioex) {
                log.error("error during job reception or parsing, deleting", ioex);
                try {
                    // A failure while wiping is ignored, so the reception error stays the one
                    // logged.
                    job.wipeFromStorage();
                } catch (IOException e) { }
            }
        }
    }

}
