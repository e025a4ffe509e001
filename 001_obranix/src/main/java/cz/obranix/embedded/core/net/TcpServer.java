package cz.obranix.embedded.core.net;

import cz.obranix.embedded.core.AppState;
import cz.obranix.embedded.core.LogWriter;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.ThreadPool;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.WorkQueue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Obecná implementace TCP serveru s thread poolem a work queue.
 *
 */
public abstract class TcpServer  
{ 
  
  /**
   * Výchozí backlog pro {@link ServerSocket#bind(SocketAddress, int)}
   */
  public static int DEFAULT_BACKLOG = 60;
  

  
  /**
   * Konstruktor pro automaticky vygenerované jméno server a jeho threadů
   */
  protected TcpServer ()
  {
    // The generated name is the timestamp UID written in base 36, so 1295 becomes "zz". Thread
    // names are derived from it.
    this (Integer.toString (Utils.getUidTimestampAsUint (), 36));
  }
  
  
  /**
   * Konstruktor s pojmenováním server
   * @param name The server name. The thread names will be derived from here.
   */
  protected TcpServer (String name)
  {
    // Thread names are built from this name when a listener starts. Later renames affect only
    // threads started afterwards and the log prefix.
    this.name = name;
  }

  
  
  /**
   * Jméno
   */
  private String name;
  
  /**
   * TCP listener
   */
  private TcpListener listener; 
  
  /**
   * Work queue
   */
  private WorkQueue workQueue;
  
  
  /**
   * Port na kterém se poslouchá.
   */
  private int listenPort;
  
  
  
  /**
   * Backlog pro {@link ServerSocket#bind(SocketAddress, int)}
   */
  private int backlog;

  
  
  
  /**
   * Generuje log message prefixy s popisem threadu z {@link #name} a {@link #listenPort}.
   */
  protected LogWriter log = new LogWriter ()
  {
    public String formatMsg(String msg)
    {
      // Reads name and listenPort on every call, so messages logged before start show port 0.
      // Example: name "srv", port 8080 gives "srv TCP:8080 msg.".
      return name + " TCP:" + listenPort + " " + msg + ".";
    }  
  };
  
  
  
  /**
   * Spustí server s výchozím počtem worker threadů.
   * @param listenPort The port to listen on.
   */
  public void start (int listenPort)
  {
    // -1 means "not given" here and is passed on to WorkQueue as it is.
    start (listenPort, -1);
  }
  
  
  
  /**
   * Spustí server s maximálně daným počtem worker threadů.
   * @param listenPort The port to listen on.
   * @param maxWorkThreads The maximum number of worker threads in the internal thread pool.
   */
  public void start (int listenPort, int maxWorkThreads)
  {
    start (listenPort, maxWorkThreads, -1);
  }
  
  
  
  /**
   * Spustí server s danými limity pro thready.
   * @param listenPort The port to listen on.
   * @param maxWorkThreads The maximum number of worker threads in the internal thread pool.
   * @param minIdleThreads The minimum number of worker threads that must be available at all times. 
   */
  public void start (int listenPort, int maxWorkThreads, int minIdleThreads)
  {
    start (listenPort, maxWorkThreads, minIdleThreads, -1, -1);
  }
  
  
  
  /**
   * Spustí server s danými limity pro thready, velikostí inbound queue a backlogem
   * @param listenPort The port to listen on.
   * @param maxWorkThreads The maximum number of worker threads in the internal thread pool.
   * @param minIdleThreads The minimum number of worker threads that must be available at all times. 
   * @param workQueueSize Maximální počet event items ve work queue.
   * @param backlog backlog TCP listen queue. Pokud je záporné, je použit {@link #DEFAULT_BACKLOG}.
   */
  public void start (int listenPort, int maxWorkThreads, int minIdleThreads, int workQueueSize, int backlog)
  {
    WorkQueue wq = new WorkQueue (name);
    // The queue is started before the listener, so the first accepted connection already has a
    // running queue to be scheduled in.
    wq.start (maxWorkThreads, minIdleThreads, workQueueSize);
    
    start (listenPort, wq, backlog);
  }
  
  
  
  
  /**
   * Spustí server s daným thread poolem
   * @param listenPort The port to listen on.
   * @param threadPool The existing thread pool not managed by the WorkQueue.
   */
  public void start (int listenPort, ThreadPool threadPool)
  {
    start (listenPort, threadPool, -1);
  }
  
  
  
  /**
   * Spustí server s daným thread poolem a limitem pro minimální počet idle workerů.
   * @param listenPort The port to listen on.
   * @param threadPool The existing thread pool not managed by the WorkQueue.
   * @param minIdleThreads The minimum number of worker threads that must be available at all times. 
   */
  public void start (int listenPort, ThreadPool threadPool, int minIdleThreads)
  {
    start (listenPort, threadPool, minIdleThreads, -1, -1);
  }
  
  
  
  
  /**
   * Spustí server s daným thread poolem a limitem pro minimální počet idle workerů, maximální velikostí
   * work queue a backlogem přicházejících spojení.
   * @param listenPort The port to listen on.
   * @param threadPool The existing thread pool not managed by the WorkQueue.
   * @param minIdleThreads The minimum number of worker threads that must be available at all times. 
   * @param workQueueSize Maximální počet event items ve work queue.
   * @param backlog backlog TCP listen queue. Pokud je záporné, je použit {@link #DEFAULT_BACKLOG}.
   */
  public void start (int listenPort, ThreadPool threadPool, int minIdleThreads, int workQueueSize, int backlog)
  {
    WorkQueue wq = new WorkQueue (name);
    wq.start (threadPool, minIdleThreads, workQueueSize);
    
    start (listenPort, wq, backlog);
  }
  
  
  
  
  /**
   * Spustí server s danou {@link #workQueue}.
   * @param listenPort The port to listen on.
   * @param workQueue discrete workQueue
   * @param backlog backlog pro {@link ServerSocket#bind(SocketAddress, int)}
   */
  protected void start (int listenPort, WorkQueue workQueue, int backlog)
  {
    // Only negative values are replaced. 0 is passed to ServerSocket.bind, which then uses its own
    // default.
    if (backlog < 0)
      backlog = DEFAULT_BACKLOG;
    
    // These fields must be set before getListener()/start(). The listener copies workQueue in its
    // start() and reads backlog and the port when it binds.
    this.backlog = backlog;
    this.listenPort = listenPort;
    this.workQueue = workQueue;
    
    listener = getListener ();
    listener.start ();
  }
  
  
  
  /**
   * Zastaví TCP server: zastaví listener a work queue.
   */
  public void stop ()
  {
    // The listener is stopped before the queue so that no new work item is scheduled into a queue
    // that is already stopped.
    if (null != listener)
    {
      listener.stop ();
      listener = null;
    }
    
    if (null != workQueue)
    {
      workQueue.stop ();
      workQueue = null;
    }
  }
  
  
  
  /**
   * Návratová hodnota true, pokud je vnitřní TCP listener spuštěn. 
   */
  public boolean isStarted ()
  {
    // Becomes false only through stop(). A listener thread that ended on its own still counts as
    // started.
    return null != listener;
  }
  
  
  
  /**
   * Poskytuje jméno serveru, z kterého jsou odvozena i jména threadů.
   */
  public String getName ()
  {
    return name;
  }
  
  
  
  /**
   * Změní jméno serveru.
   * @param name Nové jméno.
   */
  public void setName (String name)
  {
    this.name = name;
  }
  
  
  
  
  /**
   * Port na němž je server
   */
  public int getListenPort ()
  {
    return listenPort;
  }
  
  
  
  /**
   * Metoda je volána při startu. Vytvoří interní {@link TcpListener}.
   * @return an instance of {@link TcpListener}
   */
  protected TcpListener getListener ()
  {
    return new TcpListener ();
  }
  
  
  
  /**
   * Vrací true, pokud je zpracování požadavků ve queue pozastaveno.
   */
  public boolean isPaused ()
  {
    // Local copy, so a concurrent stop() clearing the field cannot cause a NullPointerException
    // between the check and the call.
    WorkQueue w = workQueue;
    return null != w && w.isPaused ();
  }
  
  
  
  /**
   * Nastaví příznak pro pozastavení zpracování požadavků ve work queue.
   * 
   * @param paused true pozastaví zpracování, false povolí
   */
  public void setPaused (boolean paused)
  {
    WorkQueue w = workQueue;
    if (null == w)  return;
    
    w.setPaused (paused);
  }



  
  /**
   * Metoda pro instanciaci požadavku pro dané spojení. Je vytvořen
   * specifický TcpWorkItem a ten je spuštěn ve workQueue. Tím je zpracování
   * spojení odděleno od {@link TcpListener listeneru}.
   * 
   * @param socket Přijaté spojení.
   * @return TCP Work item to be executed now or later
   */
  protected abstract TcpWorkItem getTcpWorkItem (Socket socket);
  
  
  
  
  
  
  
  /**
   * Socket Worker item trida. 
   * Server vytvori workItem pro kazde prijate spojeni a naplanuje ho ve work queue. 
   * 
   */
  protected abstract class TcpWorkItem extends WorkQueue.QueueWorkItem 
  { 
    /**
     * TCP Socket ve zpracování
     */
    protected final Socket socket;
    
    
    /**
     * Priznak uzavreni socketu pri zruseni itemu ({@link #cancel()}).
     */
    private boolean closeOnInterrupt; 
    
    
    /**
     * TCP work item, cist data ze socketu a zpracovat je 
     * @param socket Nove otevrene spojeni pro server
     */
    protected TcpWorkItem (Socket socket)
    {
      // Qualified superclass constructor call: the item is bound to the server's current
      // WorkQueue. Created while the server is stopped (workQueue null), it throws
      // NullPointerException.
      TcpServer.this.workQueue.super ();
      this.socket = socket;
    }
    
    
    
    /**
     * setCloseOnInterrupt
     * @param value true: uzavrit socket pri zruseni; pokud je item ve stavu 30, socket je uzavren ihned.
     */
    protected void setCloseOnInterrupt (boolean value) throws InterruptedException
    {
      // Setting the flag and the immediate close happen under itemLock as one step against other
      // code holding itemLock.
      synchronized (itemLock)
      { 
        closeOnInterrupt = value;
        
        if (value && 30 == getState ())
          close ();
      }
    
    }
  
    
    
    /**
     * Uzavri socket, pokud jeste neni uzavren.
     */
    protected void close ()
    {
      // Skips the log message and a second close when the socket is already closed.
      if (socket.isClosed ())  return;
      
      log.finer ("closing the socket.");
      Utils.close (socket);
    }
    
    



    /**
     * Uzavri socket.
     */
    public void cleanup ()
    {
      // Runs the superclass cleanup first. The socket is closed on cleanup whatever
      // closeOnInterrupt says.
      super.cleanup ();
      close ();
    }




    /**
     * Zrusi item; pri nastavenem priznaku closeOnInterrupt uzavre socket.
     */
    public synchronized void cancel ()
    {
      // Unlike cleanup(), cancel() closes the socket only when closeOnInterrupt is set.
      super.cancel ();
      
      if (closeOnInterrupt)
        close ();
    }
  }
  




  
  
  

  
  
  
  
  
  /**
   * Interní TCP listener thread. Vytvoří a spustí ho metoda start().
   * Přijímá spojení a pro každé naplánuje {@link TcpWorkItem} ve work queue. 
   */
  protected class TcpListener implements Runnable
  {
    /**
     * Work Queue, odkaz nastaven ve start()
     */
    private WorkQueue workQueue;
    
    /**
     * Thread listeneru.
     */
    private Thread thread; 

    /**
     * The server socket as soon as it is opened.
     */
    protected ServerSocket srvSocket;

    

    
    
    /**
     * Startuje novy thread pro pripojeni na socket.
     */
    public void start () 
    {
      // Taken at start, so this listener keeps the queue that was current when it started.
      workQueue = TcpServer.this.workQueue;
      
      // thread is cleared in run()'s finally, so a listener whose thread has ended can be started
      // again.
      if (null != thread)
        throw new MyqException (log.formatMsg ("listener already started, aborting"));
      
      thread = new Thread (this);
      thread.setName (name + ".Listener");
      thread.setDaemon (true);
      thread.start ();
    }
    
    


    /**
     * Zastavi listener
     */
    public void stop ()
    {
      interrupt ();
    }
    
    
    
    
    /**
     * Interrupt the listener.
     */
    public void interrupt ()
    {
      // Interrupting alone does not unblock ServerSocket.accept(). Closing the server socket makes
      // the blocked accept throw and lets run() see the interrupt.
      if (null != thread) thread.interrupt ();
      
      closeSrvSocket ();
    }
    
    
    
    
    
    /**
     * Get the listen socket to be used in {@link #acceptSocket()} for accepting clients.
     */
    protected ServerSocket getSrvSocket () throws IOException 
    {
      return new ServerSocket ();
    }
    
    
    

    /**
     * Accept a new socket connection. The protected variable {@link #srvSocket}
     * holds the server socket. If the server socket is closed before accept, opens
     * the server socket first.
     * 
     * @return new socket
     * @throws IOException
     */
    protected Socket acceptSocket () throws IOException
    {
      // if no server socket, create it first.
      if (null == srvSocket || srvSocket.isClosed ())  
      {
        // The server socket is created and bound lazily on the first accept, and again after it
        // has been closed.
        srvSocket = null;
        // Held in ss until bind succeeds, so run()'s finally can close a socket whose bind failed.
        if (null != ss)
          try { ss.close (); } catch (IOException ignored) { }
        ss = getSrvSocket ();

        // Must be set before bind to have any effect. It allows a quick rebind of a port still in
        // TIME_WAIT.
        ss.setReuseAddress (true);
        // Binds to the wildcard address, so the following log shows the wildcard address rather
        // than one interface.
        ss.bind (new InetSocketAddress (getListenPort ()), backlog);
        
        srvSocket = ss;
        ss = null;
        
        log.finer ("listening on " 
            + srvSocket.getInetAddress ().getHostAddress ());
      }
      
      Socket s = srvSocket.accept ();

      log.info ("connection from remote host "
          + s.getRemoteSocketAddress ().toString () + "");
      
      return s;
    }
    


    
    /**
     * Close the server socket.
     */
    protected void closeSrvSocket ()
    {
      if (null != srvSocket)
        try { srvSocket.close (); }
        catch (IOException ignored) { }
    }
    
    
    
    /**
     * Temporary, until socket will be return into `srvSocket`.
     */
    ServerSocket ss = null; 
    
    
    
    /**
     * Listener thread
     */
    public void run ()
    {
      long errorLogTime = 0L;
      
      try
      {
        // Blocks until whoever holds Terminal.appLock releases it, so accepting does not begin too
        // early.
        synchronized (Terminal.appLock) { }
        
        log.info ("listener started");
        
        while (!Thread.interrupted () && AppState.isRunning ())
          try
          {
            Socket s = acceptSocket ();
            try
            {
              TcpWorkItem item = getTcpWorkItem (s);
              item.schedule ();
            }
            catch (RuntimeException e)
            {
              Utils.close (s);
              throw e;
            }
          }
          catch (IOException e)
          {
            // Thread.interrupted() also clears the flag. The return still leaves through finally
            // and closes the sockets.
            if (Thread.interrupted () || !AppState.isRunning ())  return;
            
            // Throttles repeated accept/bind errors so a persistent failure does not flood the
            // log.
            if (Logger.mayRepeat (errorLogTime, true))
            {
              log.info ("exception in the listener thread", e);
              errorLogTime = System.currentTimeMillis ();
            }
            
            // give a break, wait for some minimal time
            Thread.sleep (5000);
          }
      }
      
      catch (InterruptedException e) { } // nothing to be done
    
      catch (Exception e)
      {
        // Any non-IO runtime exception, for example from getTcpWorkItem or schedule, ends the
        // listener and is reported through Terminal.fail.
        String msg = log.formatMsg ("exception in the TCP Listener thread");
        Terminal.getInstance ().fail (msg, e);
      }
      
      finally
      {
        log.info ("listener thread terminating");
        
        // mark we are ready to be restarted.
        if (null != thread) thread = null;
        
        if (null != ss)
          try { ss.close (); } catch (IOException ignored) { } 
        
        closeSrvSocket ();
      }
    }
    
    
    
  } // TcpListener class








  







}
