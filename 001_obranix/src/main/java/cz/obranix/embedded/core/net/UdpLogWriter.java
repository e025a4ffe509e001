/*
 * Throttles error logging for UDP traffic, with separate last-logged times for transmit and
 * receive errors. UdpEndpoint clears the matching time after each successful send or receive. Each
 * error method passes its time to Logger.mayRepeat and stores the current time only when it goes
 * on to log.
 */
package cz.obranix.embedded.core.net;

import cz.obranix.embedded.core.LogWriter;
import cz.obranix.embedded.core.Logger;

/**
 * UDP API with different log error repeat times for TX and RX messages. 
 *
 */
public abstract class UdpLogWriter extends LogWriter 
{
  private long txErrorLogTime;
  private long rxErrorLogTime;
  
  
  
  public synchronized void resetTxErrorLogTime ()
  {
    txErrorLogTime = 0;
  }
  
  
  
  public synchronized void resetRxErrorLogTime ()
  {
    rxErrorLogTime = 0;
  }
  
  
  
  
  public void txError (String msg)
  {
    txError (msg, null);
  }
  
  
  
  public void txError (String msg, Exception e)
  {
    synchronized (this)
    {
      // The check and the time update share one lock, so two threads cannot both pass the same
      // check.
      if (!Logger.mayRepeat (txErrorLogTime)) return;
      txErrorLogTime = System.currentTimeMillis ();
    }
    
    error ("TX " + msg, e);
  }
  
  
  
  public void rxError (String msg)
  {
    rxError (msg, null);
  }
  
  
  
  public synchronized void rxError (String msg, Exception e)
  {
    synchronized (this)
    {
      if (!Logger.mayRepeat (rxErrorLogTime)) return;
      rxErrorLogTime = System.currentTimeMillis ();
    }
    
    error ("RX " + msg, e);
  }
  
}
