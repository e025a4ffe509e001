package cz.obranix.embedded.core.net;

import cz.obranix.embedded.core.AppState;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Terminal;

import java.util.HashSet;

/**
 * UDP Point providing dispatch mechanism for the objects hosted by this
 * UdpPoint. 
 */
public class UdpMultipoint 
{
  /**
   * The endpoint
   */
  protected UdpEndpoint endpoint;
  

  /**
   * List of packet dispatchers
   */
  private final HashSet dispatchers = new HashSet (); 
  
  
  /**
   * Packet receiver thread
   */
  private Receiver receiver;


  
  /**
   * Global lock for receiver management and dispatcher list.
   */
  private final Object pointLock = new Object ();
  
  
  
  
  
  /**
   * Constructor 
   * 
   * @param port UDP port number
   * @param name Endpoint compact name
   */
  protected UdpMultipoint (int port, String name)
  {
    // The multipoint owns this endpoint. close() closes the endpoint's socket.
    this.endpoint = new UdpEndpoint (port, name);
  }
  
  
  
  /**
   * Return array of registered dispatchers. This method should be used to
   * obtain a reference to the dispatchers. The order of the dispatchers in the
   * array is undefined.
   * <p>
   * This method uses the pointLock and must not be called from the synchronized
   * code.
   * 
   * @return array of {@link UdpDispatcher} type instances, size 0 if none
   *   registered. Never null.
   */
  private UdpDispatcher [] getDispatchers ()
  {
    // Returns a snapshot, so dispatching runs without holding pointLock. A dispatcher added or
    // removed during dispatching takes effect from the next packet.
    synchronized (pointLock)
    {
      return (UdpDispatcher[]) 
          dispatchers.toArray (new UdpDispatcher [dispatchers.size ()]);
    }    
  }
  
  
  
  

  /**
   * Open the endpoint. Start the receiver thread. Dispatchers are notified by
   * calling the {@link UdpDispatcher#endpointOpenedCallback()} method. The
   * number of opens and closes is not tracked so multiple open attempts are
   * ignored.
   */
  public void open () 
  {
    // This check is made outside pointLock.
    if (null != receiver) return; 
    
    // Callbacks run before the receiver thread starts, so dispatchers are ready before the first
    // packet is dispatched.
    UdpDispatcher [] disps = getDispatchers ();
    for (int i=0; i < disps.length; i++)
      disps [i].endpointOpenedCallback ();
    
    synchronized (pointLock)
    {
      if (null != receiver) return;
      receiver = new Receiver ();
      receiver.setName (endpoint.name + ".Receiver");
      receiver.setDaemon (true);
      receiver.start ();
    }
  }
  
  
  
  
  /**
   * Close the endpoint. Stop the receiver thread.
   * Dispatchers are notified by
   * calling the {@link UdpDispatcher#endpointClosedCallback()} method. 
   */
  public void close () 
  {
    // Dispatchers are notified before the receiver is stopped, so a packet may still be dispatched
    // to them after their close callback.
    UdpDispatcher [] disps = getDispatchers ();
    for (int i=0; i < disps.length; i++)
      disps [i].endpointClosedCallback ();
    
    synchronized (pointLock)
    {
      if (null != receiver) { receiver.interrupt (); receiver = null; }
      // The interrupt alone does not unblock DatagramSocket.receive(). Closing the socket makes it
      // throw so the receiver loop can end.
      endpoint.close ();
    }
  }
  
  
  
  
  /**
   * Add a new dispatcher to the registered packet dispatchers. This method 
   * acquires pointLock.
   * 
   * @param disp New Dispatcher to be added.
   */
  public void addDispatcher (UdpDispatcher disp)
  {
    synchronized (pointLock)
    {
      // HashSet: adding the same dispatcher twice keeps one entry, and the offering order is
      // undefined.
      dispatchers.add (disp);
    }
  }
  
  
  
  /**
   * Remove dispatcher from the registered packet dispatchers collection. This 
   * method acquires pointLock.
   * 
   * @param disp The dispatcher instance to be taken out.
   */
  public void removeDispatcher (UdpDispatcher disp)
  {
    synchronized (pointLock)
    {
      dispatchers.remove (disp);
    }
  }
  
  
  
  
  /**
   * Send the packet.
   * 
   * @param packet Packet structure defining destination of the packet.
   * 
   * @return <tt>true</tt> if sent
   */
  public boolean send (UdpPacket packet)
  {
    return endpoint.send (packet);
  }

  
  
  


  
  /**
   * Receiver thread handles the {@link UdpDispatcher dispatchers} and
   * dispatches the packets to them. See the {@link UdpDispatcher}
   * reference.
   */
  private class Receiver extends Thread
  {
    /**
     * Receive the packets and offer each of them to the registered
     * dispatchers until one of them accepts it.
     */
    public void run ()
    {
      try // make sure that we do not die on the uncaught run-time exceptions
      { 
        synchronized (Terminal.appLock) { } // to avoid too early start
        
        endpoint.log.info ("multipoint receiver thread has started");
        
        while (!isInterrupted () 
            && AppState.isRunning ())
        {
          // receive the packet
          UdpPacket packet = endpoint.receive ();
          // The while condition is checked again, so an interrupt or application stop ends the
          // thread here.
          if (null == packet)  continue; // interrupted or application stopped
        
          if (Logger.isDebug ())
            endpoint.log.debug ("dispatching packet from " 
                + packet.remoteAddr.getHostAddress () 
                + ":" + packet.remotePort);
          
          // get the up-to-date list of the dispatchers
          UdpDispatcher [] disps = getDispatchers ();
          
          // Reset for every packet. A dispatcher that throws leaves it false, so the next
          // dispatcher still gets the packet.
          boolean dispatched = false;
          
          for (int i=0; i < disps.length; i++)
          {
            try
            {
              dispatched = disps [i].dispatch (packet, endpoint);
            }
            
            // propagate the interrupt and stop the loop
            catch (Exception e)
            {
              if (e instanceof InterruptedException)
              {
                // Sets the interrupt flag again so the while condition ends the receiver after
                // this packet.
                interrupt ();
                break;
              }

              endpoint.log.rxError ("exception in the packet dispatcher", e);
            }
            
            if (dispatched)
            {
              if (Logger.isDebug ())
                endpoint.log.debug ("packet from " 
                    + packet.remoteAddr.getHostAddress ()
                    + ":" + packet.remotePort
                    + " processed by the dispatcher " + disps [i].getName ());
              
              break; // stop on the first dispatcher which recognized the packet.
            }
          }
          
          if (!dispatched && Logger.isDebug ())
            endpoint.log.debug ("RX packet from " 
                + packet.remoteAddr.getHostAddress ()
                + ":" + packet.remotePort
                + " not dispatched, discarding");
        }
      }
      
      catch (InterruptedException ignored) { }
      
      catch (Exception e)
      {
        // handle uncaught exceptions. "Freeze" the application
        String msg = endpoint.log.formatMsg ("uncaught exception");
        // A runtime exception outside the per-dispatcher try ends the receiver and is reported
        // through Terminal.fail.
        Terminal.getInstance ().fail (msg, e);
      }
      
      finally
      {
        // audit close. Calling the dispatchers' closing method 
        // is implemented by the close() method.
        endpoint.log.info ("multipoint receiver thread is terminating");
      }
    }
  }
}
