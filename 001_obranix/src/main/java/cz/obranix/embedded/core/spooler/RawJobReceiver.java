package cz.obranix.embedded.core.spooler;

import cz.obranix.embedded.core.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.InvalidParameterException;

/**
 * MyQ embedded raw printing job receiver.
 * <p/>
 * Receives any job and processes it without looking for structure meta-data.
 */
public class RawJobReceiver extends JobReceiver
{
   /**
    * Currently supported queue type.
    */
   private final int queueType;

   /**
    * Creates a new RawJobReceiver, which accepts jobs only to the specified queue.
    *
    * @param queueType the supported queue type
    *
    * @throws InvalidParameterException if the supplied queue type is invalid
    */
   public RawJobReceiver(int queueType)
   {
      // The queue is validated once here, so every received job is given a valid queue.
      if (!LocalJob.isQueueValid(queueType))
         throw new InvalidParameterException("Supplied queue type invalid.");

      this.queueType = queueType;
   }

   /**
    * Receives and processes a single remote job for further printing.
    *
    * @param job    the {@linkplain LocalJob} created for this connections
    * @param socket the client connection
    */
   protected void receive(LocalJob job, Socket socket) throws IOException
   {
      // The queue is set before any data is received.
      job.setQueue(queueType);
      InputStream is = null;
      try
      {
         is = socket.getInputStream();
         // Job size is capped by LocalJobManager.MAX_JOB_SIZE.
         job.receiveData(is, LocalJobManager.MAX_JOB_SIZE);
      }
      finally
      {
         // Closing a socket's input stream also closes the socket. This runs even when receiving
         // fails.
         Utils.close(is);
      }
   }
}
