/*
 * Routes UDP datagrams from the terminal link to server-link receivers; start registers this
 * dispatcher with UdpTermLink and stop removes it. dispatch accepts only packets whose first
 * byte's high nibble is 0x00 or 0x40, decodes them into UdpSrvPacket, logs them, and offers them
 * to the registered receivers until one accepts, then to the default receiver. The receiver set
 * and default are guarded by dispLock, while dispatch iterates a snapshot. send logs outgoing
 * packets and forwards them to UdpTermLink.
 */
package cz.obranix.embedded.core.net.serverlink;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.net.UdpDispatcher;
import cz.obranix.embedded.core.net.UdpEndpoint;
import cz.obranix.embedded.core.net.UdpLogWriter;
import cz.obranix.embedded.core.net.UdpPacket;
import cz.obranix.embedded.core.net.UdpTermLink;

import java.util.HashSet;

/**
 * UDP dispatcher for the MyQ server communication. 
 * <p>Decodes received packets carrying the link IDs 0x00 or 0x40 and passes them 
 * to the registered receivers, falling back to the default receiver. 
 * Sends packets via the UDP terminal link.
 */
public class UdpSrvDispatcher implements UdpDispatcher, Module
{

  /**
   * Compared against the high nibble of the first byte; for example 0x4A & 0xF0 = 0x40 is
   * accepted, 0x8A is not.
   */
  private static final int LINK_ID0      = 0x00;
  private static final int LINK_ID4      = 0x40;
  
  /**
   * Raw HashSet: iteration order, and so the order receivers are tried, is unspecified, and adding
   * a receiver twice has no effect.
   */
  private final HashSet receivers = new HashSet();
  /**
   * At most one default receiver; it is consulted only after all registered receivers decline and
   * need not be in the set.
   */
  private UdpSrvReceiver defaultReceiver;
  
  private final Object dispLock = new Object();
  
  //--------------------------- Module plumbing --------------------------------

  protected static UdpSrvDispatcher instance;
  
  public static UdpSrvDispatcher getInstance()
  {
    return instance;
  }

  public static void setInstance(UdpSrvDispatcher impl)
  {
    if (null != instance) instance.unplug();
    instance = impl;
    instance.plug();
  }
  
  public void setInstance(Module inst)
  {
    setInstance((UdpSrvDispatcher)inst);
  }
  
  public void plug()    { }
  public void unplug()  { }

  //----------------------------- Module interface ----------------------------------
  
  public void start()   
  { 
    UdpTermLink.getInstance().addDispatcher( this );
  }
  
  public void stop()    
  {
    UdpTermLink.getInstance().removeDispatcher( this );
  }

  public void suspend() { }
  public void resume()  { }
  public void reconfigure(Properties last, Properties current) { }
  public void restart() { }
  public String getName() { return "ServerLink"; }
  
  //----------------------------- UdpDispatcher interface --------------------------------

  public void endpointOpenedCallback() { }
  public void endpointClosedCallback() { }
  //-------------------------- UdpSrvReceiver registration --------------------------------

  public void addReceiver(UdpSrvReceiver receiver)
  {
    synchronized(this.dispLock)
    {
      this.receivers.add(receiver);
    }
  }
  
  /** Register receiver as default receiver. Only one default receiver can be used. */
  public void addDefaultReceiver(UdpSrvReceiver receiver)
  {
    synchronized(this.dispLock)
    {
      this.defaultReceiver = receiver;
    }
  }
  
  public void removeReceiver(UdpSrvReceiver receiver)
  {
    synchronized(this.dispLock)
    {
      receivers.remove(receiver);
      // Removing a receiver also clears it as default when it is the default.
      if (null!=this.defaultReceiver && this.defaultReceiver.equals(receiver)) this.defaultReceiver = null;
    }
  }

  private UdpSrvReceiver[] getReceivers()
  {
    UdpSrvReceiver[] result = null;
    synchronized(this.dispLock)
    {
      // The snapshot lets receivers register or unregister during dispatch, and the lock is not
      // held while receivers run.
      result = (UdpSrvReceiver[]) receivers.toArray( new UdpSrvReceiver[receivers.size()] );
    }
    return result;
  }

  
  //----------------------------- Sending -----------------------------------------

  /** Log the packet and send it via the UDP terminal link. */
  public boolean send(UdpSrvPacket pkt)
  { 
    StringBuffer sb = new StringBuffer();
    sb.append("TX packet").append(" to ").append( pkt.remoteAddr.getHostAddress() ).append(':').append(pkt.remotePort).

     append(" PID 0x").append( Integer.toHexString(pkt.pid) ).
     append(" SID 0x").append( Integer.toHexString(pkt.sid) ).
     append(" OP 0x").append( Integer.toHexString(pkt.opcode)  );


    // Packet data is appended only when debug logging is off, with ".." marking data longer than
    // 100 bytes.
    if (null != pkt.data && !Logger.isDebug() )
    {
      sb.append(" DT 0x").append(Utils.byteArrayToHexString(pkt.data, 0, 100));
      if (pkt.data.length > 100) sb.append("..");
    }
    
    UdpSrvLink.getInstance().log.finer( sb.toString() );

    // The result is whatever UdpTermLink.send reports.
    return UdpTermLink.getInstance().send(pkt);
  }
  
  //----------------------------- Receiving: decode, route -----------------------------------------

  public boolean dispatch(UdpPacket packet, UdpEndpoint endpoint)
  {
    if (null == packet) return false;
    if (null == packet.data) return false;
    // Null or empty datagrams are declined so other dispatchers can be tried.
    if (0 == packet.data.length) return false;
    
    int id = packet.data[0] & 0xF0;

    if (LINK_ID0==id || LINK_ID4==id)
    {
      final UdpLogWriter log = UdpSrvLink.getInstance().log;
      
      final UdpSrvPacket pkt = new UdpSrvPacket();
      
      // Packets that fail to decode are declined.
      if (!pkt.decode(packet, log)) return false;
      
      StringBuffer sb = new StringBuffer();
      sb.append("RX packet").append(" from ").append( pkt.remoteAddr.getHostAddress() ).append(':').append(pkt.remotePort).
       
       append(" PID 0x").append( Integer.toHexString(pkt.pid) ).
       append(" SID 0x").append( Integer.toHexString(pkt.sid) ).
       append(" OP 0x").append( Integer.toHexString(pkt.opcode)  );
     
      if (null != pkt.data && !Logger.isDebug() )
      {
        sb.append(" DT 0x").append(Utils.byteArrayToHexString(pkt.data, 0, 100));
        if (pkt.data.length > 100) sb.append("..");
      }
      
      UdpSrvLink.getInstance().log.finer( sb.toString() );
      
      // redirect to the first receiver accepting the packet
      boolean received = false;
      final UdpSrvReceiver[] recs = getReceivers();
      
      // The first receiver returning true stops the loop. A receiver exception is logged and the
      // next receiver tried, while an InterruptedException restores the interrupt flag and stops
      // the loop.
      for(int i=0; i< recs.length; i++)
      {
        try 
        {
          received = recs[i].receive(pkt);
          if (received) break;
        } 
        catch (Exception e) // receiver exception
        { 
          if (e instanceof InterruptedException)
          { 
            Thread.currentThread().interrupt();
            break;
          }
          
          log.rxError("exception in the packet receiver", e);
        }
      }

      // The default is read once without the lock, so a concurrent removal cannot null it between
      // check and call. Because of short-circuiting it runs only when no registered receiver
      // accepted, including after an interrupt, and exceptions it throws propagate.
      final UdpSrvReceiver fallback = this.defaultReceiver;
      received = received || (null != fallback && fallback.receive(pkt));
      
      return received;
    }
    else return false;
  }
  
} // UdpSrvDispatcher
