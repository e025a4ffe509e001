package cz.obranix.embedded.core.net;

import cz.obranix.embedded.core.AppState;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Generic UDP Endpoint
 *
 */
public class UdpEndpoint 
{
  /**
   * Port to send / listen on
   */
  public final int port;
  
  /**
   * Human readable name of the endpoint.
   */
  public final String name;
  
  
  /**
   * Socket. If null, it is closed
   */
  private DatagramSocket socket;
  
  
  /**
   * Log writer prefixing the messages with the endpoint name.
   */
  protected UdpLogWriter log;
    
  
  
  
  /**
   * Create a new endpoint on the given port.
   * 
   * @param port eg. {@link UdpTermLink#MYQ_PORT}
   * @param name endpoint name
   */
  protected UdpEndpoint (int port, String name)
  {
    // Port and name are final. A different port needs a new endpoint.
    this.port = port;
    this.name = name;
    
    log = new UdpLogWriter ()
    {
      public String formatMsg (String msg)
      {
        return "UDP " + UdpEndpoint.this.name + " " + msg + ".";
      }
    };
  }
  
  
  
  /**
   * Close the socket
   */
  public synchronized void close ()
  {
    if (null == socket) return;
    
    log.info ("socket closing");
    
    socket.close ();
    socket = null;
    
    log.info ("socket closed");
  }
  
  
  
  /**
   * Open the socket
   */
  private synchronized DatagramSocket getSocket () throws IOException
  {
    if (null != socket && !socket.isClosed ())  return socket;
    
    log.info ("socket opening on port " + port);
    // Created unbound so the options below can be set before bind. Reuse-address only takes effect
    // before binding.
    socket = new DatagramSocket (null);
    // Allows sending to broadcast addresses.
    socket.setBroadcast (true);
    socket.setReuseAddress (true);
    socket.bind (new InetSocketAddress (port));
    
    // TODO: set size of the receive buffer here?
    // TODO: read buffer in a separator thread? otherwise, the packet could 
    //  be dropped in the OS layer, although this is not an issue for one-on-one 
    //  communication
    
    return socket;
  }
  
  
  
  /**
   * Encode and send the tx packet.
   * 
   * @param packet
   * @return true if sent
   */
  public synchronized boolean send (UdpPacket packet)
  {
    // Any failure, including a failing encode, closes the socket. The next send or receive reopens
    // it through getSocket().
    try // all run-time exceptions are handled here
    { 
      byte [] message = packet.encode (log);
      
      getSocket ().send (new DatagramPacket
          (message, message.length, packet.remoteAddr, packet.remotePort));
      
      // Cleared after each successful send, so error throttling restarts after a success.
      log.resetTxErrorLogTime ();
      
      return true;
    }
    
    catch (Exception e) 
    { 
      close ();
      log.txError ("error", e); 
      return false;
    }
    
    
  }
  
  
  
  
  /**
   * Receive the packet
   * 
   * @return the received packet, or null when interrupted or the application stopped.
   */
  public UdpPacket receive () throws InterruptedException
  {
    UdpPacket packet = new UdpPacket ();

    // Each call allocates a new packet. A null result means the loop ended, not that an empty
    // datagram arrived.
    return receive (packet) ? packet : null;
  }
  
  
  
  /**
   * Receive the packet into the given UdpPacket 
   *
   * @return true when a new packet has been filled-in.
   */
  public boolean receive (UdpPacket packet) throws InterruptedException
  {
    while (!Thread.currentThread ().isInterrupted () 
        && AppState.isRunning ())
    {
      try // all run-time exceptions are handled here
      {
        // A new buffer per datagram, sized by getMaxPacketLen(). A longer datagram is truncated to
        // that length.
        DatagramPacket message = new DatagramPacket 
            (new byte [packet.getMaxPacketLen ()], packet.getMaxPacketLen ());
        
        getSocket ().receive (message);

        // Decode failures are skipped without logging here. The packet subclass is expected to log
        // them.
        if (!packet.decode (message.getData (), 
            message.getOffset (), message.getLength (), log))
          continue; // decoding problem
        
        packet.remoteAddr = message.getAddress ();
        packet.remotePort = message.getPort ();
        
        // The packet may already hold data from the rejected datagram. Callers get true only after
        // a full, valid fill.
        if (null == packet.remoteAddr || 0 == packet.remotePort)
        {
          log.rxError ("received packet with empty remote address or zero remote port");
          continue;
        }
        
        log.resetRxErrorLogTime ();
        
        return true;
      }
      
      catch (Exception e)
      {
        // close() from another thread makes a blocked receive throw. The socket is closed and the
        // loop ends if interrupted or stopped.
        close ();
        
        // leave the thread when interrupted / stopped
        if (Thread.currentThread ().isInterrupted () 
            || !AppState.isRunning ())
          break;
        
        log.rxError ("error", e);
        // Pause before reopening the socket so a persistent error does not spin.
        Thread.sleep (800);
      }
    }
    
    return false;
  }
  
}
