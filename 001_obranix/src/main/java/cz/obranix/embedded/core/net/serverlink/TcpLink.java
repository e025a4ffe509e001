/*
 * Runs a TCP command server whose connections are each handled by a TcpLinkWorkItem, which loops
 * reading length-prefixed encrypted JSON requests, dispatching them by opcode in processPacket and
 * writing a JSON reply. Each packet has two cipher layers: the outer object and an inner Base64
 * "data" block carrying pid, sid and value, which decrypt checks against the session id issued by
 * CMD_SET_SESSION_ID. Some commands first send and flush their acknowledgement and then stream raw
 * bytes over the same socket, so they bypass the normal reply path. The shared instance is swapped
 * through setInstance, which unplugs the old one before plugging the new one.
 */
package cz.obranix.embedded.core.net.serverlink;

import cz.obranix.embedded.core.AppState;
import cz.obranix.embedded.core.Base64;
import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.cipher.Ciph;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.device.HddStorage;
import cz.obranix.embedded.core.device.Skin;
import cz.obranix.embedded.core.event.Event;
import cz.obranix.embedded.core.net.TcpServer;
import cz.obranix.embedded.core.net.ssl.SSL;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TCP listener processing TCP commands.
 * <p>MyQ Embedded Server Communication TCP Link: commands and their data
 * are exchanged as {@link cz.obranix.embedded.core.cipher.Ciph} cipher text over the TCP/IP
 * connection, by default at port 11108. 
 */
public class TcpLink extends TcpServer implements Module
{
  //------------------------ internal data & config ----------------------

  /** Listen port for the TcpLink receiver. 
   * <p>Default value is 11108. */
  public static int LISTEN_PORT    = 11108; 
  
  /** Min threads in the connection pool. 
   * <p>Default value is no threads.
   */
  public static int MIN_THREADS     = 0; // no threads
  
  /** Max threads in the connection pool. 
   * <p>Default value is 4 threads.
   */
  public static int MAX_THREADS     = 4;
  
  /** Maximum count of the awaiting connections in the connection pool queue. 
   * <p>Default value is 7.
   */
  public static int QUEUE_SIZE      = 7; 
  
  /** Backlog size for TCP sockets. 
   * <p>Default value is 8 (sockets).
   */
  public static int BACKLOG         = 8; 
  
  /** Maximum time in milliseconds for receiving the complete packet of data. 
   * <p>Default value is 30 seconds. */
  public static int RECEIVE_TIMEOUT = 30000;
  
  /** Maximum binary asset transfer size in bytes. 
   * <p>Default value is 300000 bytes. */
  public static int MAX_TRANSFER_SIZE = 300000;
  
  //------------------------ private ------------------------------

  private static final int LINK_VERSION   = 0x01020000;
  
  /**
   * Reply opcodes: payload and encrypt default every reply to MSG_ACK, and only checkSid switches
   * a reply to MSG_NACK.
   */
  private static final int MSG_ACK = 0;
  private static final int MSG_NACK = 1;

  /**
   * Request opcodes dispatched by processPacket; an opcode not listed here gets the pre-filled ACK
   * reply unchanged.
   */
  private static final int CMD_SET_SESSION_ID = 0x10; // CONFIG
  private static final int CMD_GET_LOG_ALL    = 0x11; // CONFIG
  private static final int CMD_GET_LOG_NEWEST = 0x12; // CONFIG
  private static final int CMD_GET_CONFIG     = 0x13; // CONFIG
  private static final int CMD_TEST_CONFIG    = 0x14; // CONFIG
  private static final int CMD_SET_CONFIG     = 0x15; // CONFIG
  private static final int CMD_RECONFIGURE    = 0x16; // CONFIG
  private static final int CMD_KEEP_ALIVE     = 0x17; // CONFIG
  private static final int CMD_DISABLE        = 0x18; // CONFIG
  
  private static final int CMD_CONNECT       = 0x19;
  private static final int CMD_DISCONNECT    = 0x20;
  private static final int CMD_SAVE_FILE     = 0x21;
  private static final int CMD_SET_SKIN      = 0x22;
  private static final int CMD_CLEAR_SKIN    = 0x23;
  private static final int CMD_SET_LANG_FILE = 0x24;
  private static final int CMD_CLEAR_LANG_FILE = 0x25;
  
  private static final int CMD_GET_LAST_RESULT = 0x26;
  private static final int CMD_SET_TRUSTSTORE  = 0x27;
  private static final int CMD_SET_CERTIFICATES  = 0x28;
  private static final int CMD_GET_CERTIFICATES  = 0x29;

  /**
   * Shared instance; it is null until setInstance is first called.
   */
  protected static TcpLink instance;

  //---------------------- public interface -----------------------------

  public TcpLink()
  {
    super("TcpLink");
  }
  
  public static TcpLink getInstance()
  {
    return instance;
  }

  public static void setInstance(TcpLink impl)
  {
    // The previous instance is unplugged before replacement, and impl must be non-null because
    // plug is called on it.
    if (null != instance) instance.unplug();
    instance = impl;
    instance.plug();
  }
  
  public void setInstance(Module inst)
  {
    // Throws ClassCastException if the module is not a TcpLink.
    setInstance((TcpLink)inst);
  }

  public void start()
  {
    // The static settings are read at the moment of this call, so they must be set before start to
    // take effect.
    super.start(LISTEN_PORT, MAX_THREADS, MIN_THREADS, QUEUE_SIZE, BACKLOG);
  }
  
  public void plug()    { }
  public void unplug()  { }
  public void suspend() { }
  public void resume()  { }
  public void reconfigure(Properties last, Properties current) { }
  public void restart() { }
  
  //-------------------------- worker processor ---------------------------
  
  protected TcpServer.TcpWorkItem getTcpWorkItem(Socket socket)
  {
    // Each accepted socket gets its own work item, so sessionId and lastError are per connection
    // and never shared between clients.
    return new TcpLinkWorkItem(socket);
  }
  
  /**
   * Per-connection state and protocol handling; init prepares the streams, and payload then runs
   * the request loop until disconnect, interrupt, shutdown or an I/O error.
   */
  protected class TcpLinkWorkItem extends TcpServer.TcpWorkItem
  {
    /**
     * Null until CMD_SET_SESSION_ID; decrypt rejects any inner data block whose sid differs from
     * this, including every block received while it is still null.
     */
    protected String sessionId;
    protected InputStream  input;
    protected BufferedOutputStream output;
    protected boolean disconnected;
    /**
     * Result of the last skin or language import on this connection, reported by
     * CMD_GET_LAST_RESULT; null means success.
     */
    protected String lastError;
    
    //-----------------------------------------------------------
    
    public TcpLinkWorkItem(Socket socket)
    {
      super(socket);
    }
    
    protected void init() throws Exception
    {
      // Every blocking read times out after RECEIVE_TIMEOUT, raising SocketTimeoutException, an
      // IOException, which ends the connection in payload, so an idle client must send something
      // such as KEEP_ALIVE within 30 s by default.
      socket.setSoTimeout(TcpLink.RECEIVE_TIMEOUT);
      socket.setTcpNoDelay(true);
      setCloseOnInterrupt(true); // even temporary data may be broken
      
      input = socket.getInputStream();
      // Writes are buffered, so nothing reaches the client until flushOutput runs, which payload
      // does after every request.
      output = new BufferedOutputStream( socket.getOutputStream() );
    }

    public void payload() throws Exception
    {
      try
      {
        // Thread.interrupted clears the interrupt flag when it reads it, so the interrupt is
        // consumed here.
        while ((!disconnected) && (!Thread.interrupted()) && AppState.isRunning())
        {
          JSONObject req = receive();
          // The reply starts as an ACK echoing the request's sid and pid; optString yields an
          // empty string when either is missing.
          JSONObject resp = new JSONObject();
          resp.put("opcode", MSG_ACK);
          resp.put("sid", req.optString("sid"));
          resp.put("pid", req.optString("pid"));
          
          // processPacket returns false when it already sent its own reply before streaming data,
          // so no second reply goes out.
          if (processPacket(req, resp))
          {
            send(resp);
          }
          
          // Flushes even when no reply was sent here, so bytes streamed by the handler reach the
          // client.
          flushOutput();
        }//while
      } 
      catch(IOException e)
      {
        // Only IOExceptions are caught here, socket timeouts included; other exceptions, such as a
        // failed PID or SID check, propagate to the caller.
        if (null != e.getMessage() && 0 < e.getMessage().indexOf("end of stream reached"))
         Logger.finer("TCP link connection closed by the server.");
        else
         Logger.error("TCP link exception, closing connection.", e);
        this.disconnected = true;
      }
    }

    protected void flushOutput() throws IOException
    {
      if (null!=output) output.flush();
      if (null!=socket) socket.getOutputStream().flush();
    }
    
    /**
     * The inner data block is encrypted with header argument 49 and the outer packet with 48;
     * jsonFrom64 and decrypt must use the same values.
     */
    protected String jsonTo64(JSONObject src) throws UnsupportedEncodingException
    {
      final byte[] buff = Ciph.getInstance().hdrEncrypt(src.toString().getBytes("UTF-8"), 49);
      return Base64.encodeToString(buff, false);
    }
    
    protected JSONObject jsonFrom64(String src) throws UnsupportedEncodingException, JSONException
    {
      final byte[] buff = Ciph.getInstance().hdrDecrypt(Base64.decode(src), 49);
      return new JSONObject(new String(buff, "UTF-8"));
    }
    
    protected byte[] encrypt(JSONObject pkt) throws Exception
    {
      // Fills defaults so the outer packet always carries pid, opcode and param; pkt is modified
      // in place.
      if (!pkt.has("pid"))    pkt.put("pid", "");
      if (!pkt.has("opcode")) pkt.put("opcode", MSG_ACK);
      if (!pkt.has("param"))  pkt.put("param", JSONObject.NULL );

      // No data block is built when value is null or missing and sid is null, missing or empty.
      // For example, a KEEP_ALIVE reply to a request without sid has sid "" and no value, so it
      // goes out without data.
      if ( pkt.isNull("value") && 
          (pkt.isNull("sid") || 0 == pkt.getString("sid").length()) 
         )
        // "value": null, "sid": null 
        pkt.remove("data");
      else
      {
        final JSONObject data = new JSONObject();
        data.put("pid", pkt.getString("pid"));
        // Falls back to this connection's sessionId when sid is missing or null.
        data.put("sid", pkt.optString("sid", sessionId ));
        data.put("value", pkt.has("value") ? pkt.get("value") : JSONObject.NULL);

        pkt.put("data", this.jsonTo64(data));
        // Stores the boolean from PropManager.isCustomTcpKeySet alongside the data block.
        pkt.put("dataKey", PropManager.getInstance().isCustomTcpKeySet() );
      }
      
      // sid and value travel only inside the encrypted data block, never in the outer JSON.
      pkt.remove("sid");
      pkt.remove("value");

      final byte[] result = Ciph.getInstance().hdrEncrypt(pkt.toString().getBytes("UTF-8"), 48);
      return result;
    }

    protected JSONObject decrypt(byte[] pkt) throws Exception
    {
      // Accepts cipher text of 32 to 64000 bytes; receive already caps frames at 10000, so the
      // upper bound only matters for other callers.
      if (32 > pkt.length || 64000 < pkt.length) throw new MyqException("Invalid TCP packet size.");
      
      final byte[] buff = Ciph.getInstance().hdrDecrypt(pkt, 48);
      final JSONObject result = new JSONObject( new String(buff, "UTF-8"));

      // Any plaintext sid or value in the outer layer is discarded, so the only sid or value that
      // reaches processPacket comes from a verified inner block.
      result.remove("sid");
      result.remove("value");

      if (!result.isNull("data") )
      {
        final JSONObject data = jsonFrom64(result.getString("data"));
        // The inner pid must equal the outer one and the inner sid must equal sessionId; either
        // mismatch throws and ends the connection.
        if (!result.getString("pid").equals( data.getString("pid") ))
         throw new MyqException("TCP packet PID invalid.");
        
        if (!data.getString("sid").equals( sessionId )) 
         throw new MyqException("TCP packet SID invalid ("+ data.getString("sid") + ")");
        
        result.put("sid", data.getString("sid"));
        result.put("value", data.opt("value"));
      }
      
      result.remove("data");
      return result;
    }
    
    protected void send(JSONObject pkt) throws Exception
    {
      final byte[] buff = encrypt(pkt);
      // Frame layout is a length written by Utils.writeInt followed by the cipher bytes, the same
      // framing receive reads.
      Utils.writeInt(output, buff.length);
      output.write(buff);
    }
    
    protected JSONObject receive() throws Exception
    {
      final int len    = Utils.readInt(input);
      // Requests longer than 10000 bytes are refused before any buffer is allocated.
      if (10000 < len) throw new IOException("Advertised packet size too big ("+ len +").");
       
      final byte[] buff = new byte[len];
      
      final int recLen = Utils.readBuff(input, buff);
      // A short read, for example from the stream ending mid-frame, is turned into an IOException
      // that closes the connection.
      if (len != recLen) throw new IOException("Not all packet data received ("+recLen+" / "+ len +").");
      
      final JSONObject result = decrypt(buff);
      return result;
    }
    
    /**
     * Reads one raw transfer into os: a Utils.readInt length limited to 0..MAX_TRANSFER_SIZE, then
     * that many bytes. os is closed even on failure; for example, length 300001 is rejected with
     * the default limit.
     */
    protected void receive(OutputStream os) throws IOException
    {
      final int len = Utils.readInt(input);
      if ( 0 > len || MAX_TRANSFER_SIZE < len )
        throw new MyqException("Announced TCP transfer size exeeds the limit (size: "+ len +" bytes).");

      int trn = 0;
      try
      {
        trn = Utils.copy(input, os, len);
      }
      finally
      {
        Utils.close(os);
      }
      
      // The length check runs after the stream is closed, so a partial file stays written when the
      // transfer is cut short.
      if (len != trn) throw new MyqException("TCP transfer got interrupted (at "+ trn +" of "+ len +" bytes).");
    }
    
    /**
     * Writes one raw transfer to the given HddStorage path, replacing or creating it through
     * openWrite.
     */
    protected void saveFile(String path) throws IOException
    {
      OutputStream dst = null;
      try
      {
        dst = HddStorage.getInstance().openWrite(path);
        receive(dst);
      }
      finally
      {
       Utils.close(dst);
      }
      
      if (Logger.isFiner()) Logger.finer("TCP link input stream saved to file "+ path +".");
    }

    /**
     * Buffers one raw transfer in memory, bounded by MAX_TRANSFER_SIZE.
     */
    protected byte[] receiveBytes() throws IOException
    {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      receive(os);
      
      if (Logger.isFiner()) Logger.finer("TCP link input stream received as byte array.");
      return os.toByteArray();
    }
    
    /**
     * Only the presence of sid is checked, and that is enough: decrypt puts sid into the request
     * only after the inner block matched sessionId. On failure it turns the reply into a NACK with
     * a message.
     */
    protected boolean checkSid(JSONObject req, JSONObject resp) throws JSONException
    {
      if (!req.has("sid"))
      {
        resp.put("opcode", MSG_NACK);
        resp.put("value", "The received TCP packet has no SID.");
        return false;
      }
      
      return true;
    }
    
    protected boolean processPacket(JSONObject req, JSONObject resp) throws Exception
    {
      boolean result = true;

      // getInt throws JSONException when opcode is missing, which ends the connection.
      switch(req.getInt("opcode"))
      {
        case CMD_SET_SESSION_ID: // negotiate version num. sessionId param 
          Logger.finer("TCP link CMD SET_SESSION_ID.");
          // The version goes out as a decimal string, so 0x01020000 becomes "16908288".
          resp.put("param", Integer.toString(LINK_VERSION));

          // 18 random bytes give a 24-character Base64 id. A new id replaces any earlier one, so
          // packets signed with the old id then fail.
          byte[] buff = new byte[18];
          new SecureRandom().nextBytes(buff);
          sessionId = Base64.encodeToString(buff, false);
          resp.put("value", sessionId);
        break;
        
        case CMD_DISCONNECT:

          Logger.finer("TCP link CMD DISCONNECT.");
          disconnected = true; // the loop ends after this response is sent
          
        break;

        case CMD_KEEP_ALIVE:

          if (Logger.isDebug()) Logger.debug("TCP link CMD KEEP ALIVE.");
          
        break;
        
        case CMD_DISABLE: 
          // if param is "persist", the flag is also set in the stored properties

          if (Logger.isDebug()) Logger.debug("TCP link CMD DISABLE.");
          // Returning true makes payload send the NACK reply built by checkSid.
          if (!checkSid(req, resp))  return true;

          // The lock covers only the persist case, so reading, changing and storing the properties
          // cannot interleave with SET_CONFIG. The code sets bit 0 of configFlags.
          if ("persist".equals( req.optString("param")) )
          synchronized (PropManager.propStoreLock)
          {
            Properties prop = PropManager.getInstance().getStoredProperties();
            prop.configFlags |= 1;  
            PropManager.getInstance().setProperties( prop );
          }

          // The terminal is disabled whether or not the flag was persisted.
          Terminal.getInstance().disable();
          
        break;
        
        case CMD_CONNECT: // give back the terminal info

          Logger.finer("TCP link CMD CONNECT.");

          final Device device = Device.getInstance();
          final JSONObject info = new JSONObject();
          info.put("uid",      device.getUidAsString());
          info.put("sn",       device.getSN() );
          info.put("model",    device.getModel() );
          info.put("capability", device.getCapabilityFlags() );
          info.put("appVer",   device.getAppVersion() );
          info.put("hwVer",    device.getHWVersion() );

          // The device info is sent as a nested JSON object, while the config commands send their
          // value as a JSON string.
          resp.put("value", info);
          
        break;
        
        case CMD_GET_CONFIG: // config manager action
		   Logger.finer("TCP link CMD GET_CONFIG.");
		      
           if (!checkSid(req, resp)) return true;
           
           Properties cfg = PropManager.getInstance().getStoredProperties();
           // Private fields are cleared before serializing, so they are never returned to the
           // client.
           cfg.clearPrivateFields();
           resp.put("value", cfg.toJson().toString() );
           
        break;
        
        case CMD_TEST_CONFIG:
		   Logger.finer("TCP link CMD TEST_CONFIG.");
		     
           if (!checkSid(req, resp)) return true;
           // nenastavovat, nechat ve Stored + nehlasit event ke komponentám
           cfg = Device.getInstance().propertiesFromJson( new JSONObject(req.getString("value")), PropManager.getInstance().getStoredProperties());
           cfg.clearPrivateFields();
           resp.put("value", cfg.toJson().toString() );
           
        break;
        
        case CMD_SET_CONFIG: // set new config (with event)

          Logger.finer("TCP link CMD SET_CONFIG.");
		      
           if (!checkSid(req, resp)) return true;
           
           // Holding the lock across merge and store keeps a concurrent DISABLE persist from being
           // overwritten.
           synchronized (PropManager.propStoreLock)
           {
             cfg = Device.getInstance().propertiesFromJson( new JSONObject(req.getString("value")), PropManager.getInstance().getStoredProperties());
             PropManager.getInstance().setProperties( cfg );
           }
           
           // Private fields are cleared only after the properties were stored, so the stored copy
           // is built from the full merge.
           cfg.clearPrivateFields();
           resp.put("value", cfg.toJson().toString() );
           
        break;
        
        case CMD_SET_TRUSTSTORE:

          Logger.finer("TCP link CMD SET_TRUSTSTORE.");
          if (!checkSid(req, resp)) return true;

          // The ACK is sent and flushed before reading, so the client receives it before the
          // transfer. result=false suppresses the normal reply.
          send(resp);
          flushOutput();
          result = false;

          // If saving fails with an IOException, the SSL restart is skipped and the connection
          // closes.
          saveFile( "cacerts" );
          SSL.getInstance().restart();

        break;
        
        case CMD_SET_CERTIFICATES:

          Logger.finer("TCP link CMD SET_CERTIFICATES.");
          if (!checkSid(req, resp)) return true;

          send(resp);
          flushOutput();
          result = false;

          // The certificate data is held in memory, up to MAX_TRANSFER_SIZE, and passed whole to
          // storeCerts.
          SSL.getInstance().storeCerts( receiveBytes() );
          SSL.getInstance().restart();
          
        break;
        
        case CMD_GET_CERTIFICATES: 

          Logger.finer("TCP link CMD GET_CERTIFICATES.");
          if (!checkSid(req, resp)) return true;

          send(resp);
          flushOutput();
          result = false;

          final byte[] certs = SSL.getInstance().getCerts();
          // The certificate bytes follow the ACK frame with no length prefix, and payload's
          // flushOutput sends them.
          output.write( certs );

        break;
        
        case CMD_SET_SKIN:

          Logger.finer("TCP link CMD SET_SKIN.");
          if (!checkSid(req, resp)) return true;

          send(resp);
          flushOutput();
          result = false;
          
          // A failed save throws out of the handler and leaves lastError unchanged. Import errors
          // are only recorded in lastError, and event 128 fires only after a successful import.
          saveFile("skintmp");
          try
          {
            Skin.getInstance().importFromHdd("skintmp");
            lastError = null;
            Event.getInstance().invoke( 128 );
          } 
          catch (Exception e)
          {
            lastError = e.getMessage(); 
          }

        break;
        
        case CMD_CLEAR_SKIN:

          Logger.finer("TCP link CMD CLEAR_SKIN.");
		      
           if (!checkSid(req, resp)) return true;
           
           Skin.getInstance().clear();

        break;
        
        case CMD_SET_LANG_FILE: // receive and import a language file

          Logger.finer("TCP link CMD SET_SKIN.");
          if (!checkSid(req, resp)) return true;

          send(resp);
          flushOutput();
          result = false;
          
          // Same flow as SET_SKIN, but no event is invoked after import.
          saveFile("langtmp");
          try
          {
            Language.getInstance().importFromHdd( "langtmp" );
            lastError = null;
          } 
          catch (Exception e)
          {
            lastError = e.getMessage(); 
          }
          
        break;
        
        case CMD_CLEAR_LANG_FILE:

          Logger.finer("TCP link CMD CLEAR_LANGFILE.");
		      
           if (!checkSid(req, resp)) return true;
           
           Language.getInstance().clear();

        break;
        
        case CMD_GET_LAST_RESULT:

          Logger.finer("TCP link CMD GET_LAST_RESULT.");

          // The value is a JSON text, for example lastError "bad file" gives
          // {"success":false,"msg":"bad file"}; quote escapes the message.
          resp.put("value", null == lastError ? 
           "{\"success\":true,\"msg\":\"\"}" :
           
           "{\"success\":false,\"msg\":" + JSONObject.quote(lastError) + "}");

        break;

        
        case CMD_RECONFIGURE:

          Logger.finer("TCP link CMD RECONFIGURE.");
          
          // Runs without a SID check: the properties are reloaded and then event 1 is invoked.
          PropManager.getInstance().reloadProperties();
          Event.getInstance().invoke( 1 );

        break;
        
        case CMD_GET_LOG_ALL: // Send the log buffer 

          Logger.finer("TCP link CMD GET_LOG_ALL.");
          if (!checkSid(req, resp)) return true;
		  
           // No explicit flush here; the reply and the log written after it leave through
           // payload's flushOutput.
           send(resp);
           result = false;
           
           Logger.getInstance().sendAll( output );
		   
        break;

        // Unknown opcodes fall through to the pre-filled ACK reply.
        default:
        break;
      }
      
      return result;
    } // processPacket
    
  } // TcpLinkWorkItem
  
} // TcpLink
