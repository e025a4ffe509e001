package cz.obranix.embedded.core.net;

import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.Properties;

/**
 * Module wrapping the UDP multipoint on MYQ_PORT. start() and stop() open and close the endpoint.
 */
public class UdpTermLink extends UdpMultipoint implements Module
{
  /**
   * The link port number.
   */
  public static final int MYQ_PORT = 11108;
  
  
  /**
   * Modulova implementace
   */
  protected static UdpTermLink instance;
  
  
  /**
   * Return static instance
   */
  public static UdpTermLink getInstance ()
  {
    return instance;
  }
  
  
  /**
   * Static instance setter. Unplugs the previous instance and plugs the new one.
   */
  public static void setInstance (UdpTermLink impl)
  {
    // The previous instance is unplugged before the new one is plugged. Passing null throws at
    // plug().
    if (null != instance)  instance.unplug (); 
    
    instance = impl;
    
    instance.plug ();
  }
  
  
  
  /*
   * (non-Javadoc)
   * @see cz.obranix.embedded.core.Module#setInstance(cz.obranix.embedded.core.Module)
   */
  public void setInstance (Module inst)
  {
    // An inst of another Module type throws ClassCastException.
    setInstance ((UdpTermLink) inst);
  }

  

  /*
   * Module life-cycle
   */
  


  /* (non-Javadoc)
   * @see cz.obranix.embedded.core.Module#plug()
   */
  public void plug ()
  { }


  /* (non-Javadoc)
   * @see cz.obranix.embedded.core.Module#unplug()
   */
  public void unplug ()
  { }


  /* (non-Javadoc)
   * @see cz.obranix.embedded.core.Module#start()
   */
  public void start ()
  {
    open ();
  }

  /* (non-Javadoc)
   * @see cz.obranix.embedded.core.Module#stop()
   */
  public void stop ()
  {
    close ();
  }

  /* (non-Javadoc)
   * @see cz.obranix.embedded.core.Module#suspend()
   */
  public void suspend ()
  { }

  /* (non-Javadoc)
   * @see cz.obranix.embedded.core.Module#resume()
   */
  public void resume ()
  { }

  /* (non-Javadoc)
   * @see cz.obranix.embedded.core.Module#reconfigure(cz.obranix.embedded.core.Properties, cz.obranix.embedded.core.Properties)
   */
  public void reconfigure (Properties last, Properties current)
  { }

  /* (non-Javadoc)
   * @see cz.obranix.embedded.core.Module#restart()
   */
  public void restart ()
  { }


  
  
  /**
   * Constructor. Opens the link on {@link #MYQ_PORT}.
   */
  public UdpTermLink ()
  {
    super (MYQ_PORT, "TermLink");
  }

}
