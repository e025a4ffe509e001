package cz.obranix.embedded.core.spooler;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.session.job.JobManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MyQ remote job.
 */
public class RemoteJob extends SiteJob
{
// ********************************* PUBLIC **********************************

   /**
    * Returns whether this job is being printed remotely.
    *
    * @return true if this job is being printed.
    */
   public boolean isPrinting()
   {
      return printing;
   }

   /**
    * Marks the remote job is printing.
    */
   void setPrinting()
   {
      // Once set, nothing in this class clears the flag.
      this.printing = true;
   }

   /**
    * Creates a new RemoteJob and fills in its properties with data from the
    * JSONObject.
    *
    * @param host the name of the remote host where this job resides
    * @param src  the JSON object holding fields of this remote job
    */
   public RemoteJob(String host, JSONObject src) throws JSONException
   {
      // optLong returns 0 when "id" is missing, so the id is 0 in that case.
      super(src.optLong("id"));
      // host is assigned before parseJson runs.
      this.host = host;
      parseJson(src);
   }

// ******************************* IMPLEMENTATION ****************************

   /**
    * Returns the remote job manager.
    *
    * @return the remote job manager
    */
   @Override
   public JobManager getManager()
   {
      // Every remote job reports the RemoteJobManager singleton, whatever its host.
      return RemoteJobManager.getInstance();
   }

   /**
    * Returns the job date in current locale.
    *
    * @return a string representation of the job date.
    */
   @Override
   public synchronized String getDate()
   {
      // The host suffix appears only in debug mode, to tell remote jobs apart from local ones in
      // listings.
      String result = super.getDate();
      // in Debug mode, display host to identify remote jobs
      if (Logger.isDebug())
         result = result + " @" + host;
      return result;
   }

   /**
    * Returns the remote host where this job resides.
    *
    * @return the remote host.
    */
   public String getHost()
   {
      return host;
   }

   /**
    * Returns always true for a RemoteJob.
    *
    * @return RemoteJob is always remote.
    */
   public boolean isRemote()
   {
      return true;
   }

// ********************************* FIELDS **********************************

   /**
    * @serial name of the host where this remote job is stored.
    */
   private String host;

   /**
    * @serial whether this job is being printed remotely.
    */
   private boolean printing;
}
