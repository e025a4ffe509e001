/*
 * Runs a print request on its own thread and reports progress to the requesting host. It hands the
 * job ids to LocalJobManager, then, while the returned work item is active, waits up to 5 seconds
 * at a time and sends a type 7 response carrying the original message id. A type 8 response
 * follows when it ends.
 */
package cz.obranix.embedded.core.devicelink;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.WorkItem;
import cz.obranix.embedded.core.spooler.LocalJobManager;

import java.net.InetAddress;
import java.util.ArrayList;

class RemoteJobPrinter extends Thread {

  private Message msg;
  private InetAddress host;
  private String user;
  private final int rawPort;
  private ArrayList jobIds;
  private boolean printed;

  public RemoteJobPrinter(Message msg, String user, ArrayList jobIds, InetAddress host, int rawPort) {
    super("DeviceLinkJobPrinter");
    this.host = host;
    this.jobIds = jobIds;
    this.msg = msg;
    this.user = user;
    this.rawPort = rawPort;
    this.printed = false;
  }

  public void run() {

    Logger.debug("Starting RemoteJobPrinter for user: " + user + " jobs: " + jobIds.toString() + " on host: " + host.getHostAddress() + " on port: " + rawPort + ".");

    try {
      WorkItem doneW = LocalJobManager.getInstance().print(user, jobIds, host, rawPort);

      while (doneW.isActive()) {
        doneW.waitFinished(5000);
        new Response(msg.id, 7, "", Transaction.DESTTYPE_SEND_TO_DEST, host).execute();
      }
    } catch (Exception e) {
      Logger.error("Error Printing jobs on host.", e);
    } finally {
      // Sent in finally so the host gets the closing response even when printing throws; printed
      // turns true only after that response is executed.
      new Response(msg.id, 8, "", Transaction.DESTTYPE_SEND_TO_DEST, host).execute();
      printed = true;
    }
  }

  public boolean isPrinted() {
    return printed;
  }
}
