package cz.obranix.embedded.core.spooler;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.cipher.Ciph;
import cz.obranix.embedded.core.device.HddStorageSpool;
import cz.obranix.embedded.core.session.job.JobManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local spool job instance.
 */
public class LocalJob extends SiteJob
{
  /**
   * Job storage spool path.
   */
  public static String STORE_PATH = "/spooler/store";

  /**
   * Work job spool path.
   */
  public static String WORK_PATH = "/spooler/work";

  /**
   * Wait after printing of the data before closing the connection.
   */
  public static int SENDING_FIN_WAIT = 300;

  //----------------------------------------------------< instance members >
  /**
   * Expanded data file length. Zero means no expanded data available.
   */
  private long expandedSize;

  /**
   * Reserved storage space. It should always be more or equal to stored
   * and expanded data length.
   */
  private long reservedSize;


  //-------------------------------------------------------< construction >
   /**
    * Creates new random empty job.
    */
   public LocalJob()
   {
     this(Utils.getUidTimestamp());
   }

  /**
   * Creates new empty job with given ID.
   * @param jobId Job hexadecimal UID
   */
  public LocalJob(final String jobId)
  {
    this(Long.parseLong(jobId,16));
  }

  /**
   * Creates new empty job with given UID.
   * @param uid Job UID
   */
  public LocalJob(final long uid)
  {
    super(uid);
    encrypted = false;
  }

  //----------------------------------------------------------< SiteJob API >
  @Override
  public JobManager getManager()
  {
    return LocalJobManager.getInstance();
  }

  //------------------------------------------------------< Local Job Info >
  /**
   * Returns local file name.
   */
  public String getFileName()
  {
    return appendJobId(new StringBuffer()).toString();
  }

  /**
   * Returns full local file path.
   * @param dir Subdir.
   */
  private String getFilePath(final String dir)
  {
    StringBuffer sb = new StringBuffer(32);
    sb.append(dir).append('/');
    appendJobId(sb);
    return sb.toString();
  }

  /**
   * Returns job info json file path.
   */
  protected String getInfoPath()
  {
    return getFilePath(INFO_PATH);
  }

  /**
   * Returns store job data path.
   */
  protected String getStorePath()
  {
    return getFilePath(STORE_PATH);
  }

  /**
   * Returns work job data path.
   */
  protected String getWorkPath()
  {
    return getFilePath(WORK_PATH);
  }

  public synchronized String getDataPath()
  {
    return getFilePath(isExpanded() ? WORK_PATH : STORE_PATH);
  }

  /**
   * Checks job info validity. Internal checks only, the data file
   * content is not iterated.
   */
  @Override
  public boolean isValid(boolean log)
  {
    return isValid(false,log);
  }

  /**
   * Checks the job info validity, optionaly checks data file
   * length.
   *
   * @param checkDataFile If true then existability and the size of
   * data files is tested.
   */
  public boolean isValid(final boolean checkDataFile, final boolean log)
  {
    if(!super.isValid(log))
    {
      return false;
    }

    if(expandedSize<0)
    {
      if(log) this.log.error("invalid - expanded data size negative");
      return false;
    }

    if(reservedSize<(storedSize+expandedSize))
    {
      if(log) this.log.error(
        "invalid - not enough reserved storage space "
        +reservedSize+"vs data length "
        +storedSize+expandedSize);
      return false;
    }

    if(!checkDataFile)
    {
      return true;
    }

    try
    {
      if(0==storedSize && 0==expandedSize)
      {
        if(log) this.log.error("invalid - no job data available");
        return false;
      }

      if(0<storedSize)
      {
        long fileLen = HddStorageSpool.getInstance().getFileLen(getStorePath());
        if(storedSize!=fileLen)
        {
          if(log) this.log.error(
            "invalid - stored and real data sizes differ ("+storedSize+" vs "+fileLen+")");
          return false;
        }
      }

      if(0<expandedSize)
      {
        long fileLen = HddStorageSpool.getInstance().getFileLen(getWorkPath());
        if(expandedSize==fileLen)
        {
          return true;
        }
        else
        {
          if(log) this.log.error(
            "invalid - invalid expanded data size "+storedSize+" vs file length "+fileLen);
          return false;
        }
      }

      return true;
    }
    catch(IOException ex)
    {
      this.log.error("invalid - exception while accessing the data file",ex);
      return false;
    }
  }

  public synchronized void save() throws IOException
  {
    normalize();
    Utils.saveJson(toJson(),getInfoPath());
  }

  public synchronized boolean trySave()
  {
    try
    {
      Utils.saveJson(toJson(),getInfoPath());
      return true;
    }
    catch(IOException ex)
    {
      this.log.error("exception while accessing the data file",ex);
    }
    return false;
  }

  /**
   * Loads the job info from the proper HDD folder.
   * @param id Hex-decimal job id, 16 digits.
   */
  public static LocalJob load(final String id) throws IOException,JSONException
  {
    LocalJob result = new LocalJob(id);
    JSONObject src = Utils.loadJson(result.getInfoPath());
    result.parseJson(src);
    return result;
  }

  /**
   * Tries to load the job info from the proper HDD folder.
   * The error is only logged,  no exception is propagated,
   * the caller should to check the return code
   *
   * @param id Hex-decimal job id, 16 digits.
   *
   * @return Loaded job reference, or null.
   */
  public static LocalJob tryLoad(final String id)
  {
    try
    {
      return load(id);
    }
    catch(Exception ex)
    {
      Logger.error("Error loading job info for ID '"+id+"'.",ex);
      return null;
    }
  }

  /**
   * Returns json job info, json error exceptions are
   * ignored.
   */
  public JSONObject toJson()
  {
    JSONObject result = new JSONObject();
    try
    {
      toJson(result);
    }
    catch(JSONException ex)
    {
    }
    return result;
  }

  @Override
  protected synchronized void normalize()
  {
    super.normalize();
    if(!encrypted || expandedSize<0)
    {
      expandedSize = 0;
    }

    if(reservedSize<storedSize+expandedSize)
    {
      tryReserveStorage(storedSize+expandedSize);
    }
  }

  //------------------------------------------------< Data Reception/Send >
  /**
   * Reads data from input stream and saves it into local storage.
   * The data goes to the work or store folder depending on
   * the encryption flag.
   *
   * @param is Non-null input stream.
   * @param length Incoming data length.
   */
  public synchronized void receiveData(InputStream is, long length) throws IOException
  {
    long total = 0;
    OutputStream os = null;
    try
    {
      wipeFromStorage();
      String fn = encrypted ? getWorkPath() : getStorePath();
      os = HddStorageSpool.getInstance().openWrite(fn);
      for(;;)
      {
        int next = (int)Math.min(length-total,0x7FFF);
        if(0>=next) break;
        long alloc = total+next;
        if(encrypted) alloc*=2;
        reserveStorage(alloc);
        int cur = Utils.copy(is,os,next);
        total+=cur;
        if(0>=cur) break;
      }
      os.close();

      if(encrypted)
      {
        expandedSize = total;
        reserveStorage(2*expandedSize+32);
      }
      else
      {
        storedSize = total;
        reserveStorage(storedSize);
      }
      os = null;
    }
    finally
    {
      if(null!=os)
      {
        log.error("error during data reception; "+total+" bytes received.");
        try { os.close(); } catch(IOException ex) { }
        try { wipeFromStorage(); } catch(IOException ex) { }
      }
    }
  }

  /**
   * Store the locally expanded data, if job is encrypted depending
   * on parameter.
   *
   * @param deleteExpanded If true, encrypted data is moved instead of
   * copy to be stored, thus no additional storage space is needed.
   */
  protected synchronized void storeData(boolean deleteExpanded) throws IOException
  {
    if(!isValid())
    {
      throw new IOException("invalid job info structure");
    }

    if(isStored())
    {
      this.log.debug("data already stored, store request ignored");
      return;
    }

    if(!isExpanded())
    {
      this.log.debug("no expanded data available, store request ignored");
      return;
    }

    if(!encrypted)
    {
      // move file local to store
      this.log.debug("storing expanded data without encryption, invoking file move");
      reserveStorage(expandedSize);
      HddStorageSpool.getInstance().rename(getWorkPath(),getStorePath());
      storedSize = expandedSize;
      expandedSize = 0;
      return;
    }

    // encrypt, move if request
    HddStorageSpool hdd = HddStorageSpool.getInstance();

    if(deleteExpanded)
    {
      this.log.debug("storing expanded data, invoking file move & encrypt");
      reserveStorageIfLess(2*expandedSize+32);
      Ciph.getInstance().encrypt(getWorkPath(),getStorePath(),null);
      storedSize = hdd.getFileLen(getStorePath());
      hdd.delete(getWorkPath());
      expandedSize = 0;
      reserveStorage(storedSize);
    }
    else
    {
      this.log.debug("storing expanded data, invoking file copy & encrypt");
      reserveStorageIfLess(2*expandedSize+32);
      Ciph.getInstance().encrypt(getWorkPath(),getStorePath(),null);
      storedSize = hdd.getFileLen(getStorePath());
      reserveStorage(storedSize+expandedSize);
    }
  }

  /**
   * Expands store data as necessary.
   *
   * @param deleteStored If true, data is moved instead of copy to be
   * expanded, thus no additional storage space is used.
   */
  protected synchronized void expandData(boolean deleteStored) throws IOException
  {
    // cancel request, if data are expanded already ad nothing to do
    if(isExpanded())
    {
      this.log.verbose("data already expanded, expand request ignored");
      return;
    }

    if(!isStored())
    {
      this.log.verbose("no stored data available, expand request ignored");
      return;
    }

    if(!encrypted)
    {
      this.log.verbose("data not encrypted, expand request ignored");
      return;
    }

    // decrypt, move if request
    HddStorageSpool hdd = HddStorageSpool.getInstance();

    if(deleteStored)
    {
      this.log.debug("expanding stored data, invoking file move & decrypt");
      reserveStorageIfLess(2*storedSize+32);
      Ciph.getInstance().decrypt(getStorePath(),getWorkPath(),null);
      expandedSize = hdd.getFileLen(getWorkPath());
      hdd.delete(getStorePath());
      storedSize = 0;
      reserveStorage(expandedSize);
    }
    else
    {
      this.log.debug("expanding stored data, invoking file copy & decrypt");
      reserveStorageIfLess(2*storedSize+32);
      Ciph.getInstance().decrypt(getStorePath(),getWorkPath(),null);
      expandedSize = hdd.getFileLen(getWorkPath());
      reserveStorage(storedSize+expandedSize);
    }
  }

  public InputStream getDataStream() throws IOException
  {
    return getDataStream(true);
  }

  public synchronized InputStream getDataStream(boolean decrypt) throws IOException
  {
    String fn = getDataPath();
    InputStream result = HddStorageSpool.getInstance().openRead(fn);
    if(encrypted && decrypt && !isExpanded())
    {
      result = Ciph.getInstance().getDecStream(result,null);
    }
    return result;
  }

  /**
   * Parses job data after data is transfered to local spool.
   * Data are decrypted if required.
   */
  protected void parse(Parser parser) throws IOException
  {
    expandData(false);
    parser.parse(getDataPath(),this);
  }

  protected void sendData(
    OutputStream os,
    boolean decrypt) throws IOException,InterruptedException
  {
    long total = 0;
    InputStream is = null;
    try
    {
      long size = getDataSize();
      is = getDataStream(decrypt);
      total = Utils.copy(is,os,size);
      if(size!=total)
      {
        throw new IOException(log.formatMsg(
          "input stream ended prematurely, sent "+total+" of "+size+" bytes."));
      }
      is.close();
      os.flush();
      Thread.sleep(SENDING_FIN_WAIT);
      is = null;
    }
    finally
    {
      if(null!=is)
      {
        log.error("error durig data transfer; "+total+" bytes sent.");
        try { is.close(); } catch(IOException ex) { }
      }
    }
  }

  protected void print(OutputStream os) throws IOException,InterruptedException
  {
    sendData(os,true);
    setPrintedTime(System.currentTimeMillis());
  }

  protected synchronized void deleteWorkData() throws IOException
  {
    if(isStored() && isExpanded())
    {
      HddStorageSpool.getInstance().delete(getWorkPath());
      expandedSize = 0;
      reserveStorage(storedSize);
      return;
    }
    storeData(true);
  }

  public synchronized void wipeFromStorage() throws IOException
  {
    if(isLocked())
    {
      throw new IOException(
        "The job is locked (lock ref count "+lockCount+").");
    }

    HddStorageSpool.getInstance().delete(getStorePath());
    HddStorageSpool.getInstance().delete(getWorkPath());
    HddStorageSpool.getInstance().delete(getInfoPath());

    storedSize = 0;
    expandedSize = 0;
    reserveStorage(0);
  }

  public synchronized boolean tryWipeFromStorage()
  {
    try
    {
      wipeFromStorage();
      return true;
    }
    catch(IOException ex)
    {
      log.error("Error deleting the local job.",ex);
    }
    return false;
  }

  //---------------------------------------------------< Storage Special >
  /**
   * The method tries to reserve MFP internal storage space for
   * the data.
   *
   * @param size Data length, zero for data release.
   */
  protected synchronized void reserveStorage(long size) throws IOException
  {
    long amount = size-reservedSize;
    LocalJobManager.getInstance().alloc(amount);
    reservedSize = size;
  }

  /**
   * Tries to reserve MFP internal storage space for the data.
   *
   * @return True if successful.
   */
  protected boolean tryReserveStorage(long size)
  {
    try
    {
      reserveStorage(size);
      return true;
    }
    catch(IOException ex)
    {
    }
    return false;
  }

  protected synchronized void reserveStorageIfLess(long size) throws IOException
  {
    if(0<size-reservedSize)
    {
      reserveStorage(size);
    }
  }

  //-------------------------------------------------------< queries/tools >
  public synchronized boolean isExpanded()
  {
    return 0<expandedSize;
  }

  public synchronized long getExpandedSize()
  {
    return expandedSize;
  }

  /**
   * Data length in local spool, which is going to be printed
   */
  @Override
  public synchronized long getDataSize()
  {
    return isExpanded() ? expandedSize : storedSize;
  }

  public synchronized long getReservedSize()
  {
    return reservedSize;
  }

  protected synchronized void setExpandedSize(long size)
  {
    expandedSize = size;
  }

  //-----------------------------------------------------< Printing Related >
  @Override
  public boolean isRemote()
  {
    return false;
  }

  @Override
  public synchronized String getDate()
  {
    String result = super.getDate();
    if(Logger.isDebug())
    {
      result+=" @localhost";
    }
    return result;
  }

  //------------------------------------------------------< Object overrides >
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer(32);
    sb.append("Local Job ID ");
    appendJobId(sb);
    if(!Utils.isNullOrEmpty(ownerLogin))
    {
      sb.append(" owner login '").append(ownerLogin).append("'");
    }
    String queueName = getQueueName();
    if(!Utils.isNullOrEmpty(queueName))
    {
      sb.append(" queue ").append(queueName);
    }
    return sb.toString();
  }
}
