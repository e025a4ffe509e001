/*
 * Drives every core subsystem singleton through one shared lifecycle: start, stop, suspend,
 * resume, reconfigure and restart each call the matching method on each module in a fixed order
 * while holding appLock. Storage, properties and ciphers come up before the modules that use them
 * and go down after them. A single static Terminal is plugged in through setInstance, and instance
 * flags (disabled, admin mode, local session and its pending marker) gate when an offline user
 * session may begin. The fail path records a message with its calling site, halts the application
 * and sets the GUI busy. The status line is derived from the application state, the GUI state and
 * the offline login properties.
 */
package cz.obranix.embedded.core;

import cz.obranix.embedded.core.cipher.Ciph;
import cz.obranix.embedded.core.cipher.CiphV2;
import cz.obranix.embedded.core.device.Authentication;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.device.HddStorage;
import cz.obranix.embedded.core.device.HddStorageSecure;
import cz.obranix.embedded.core.device.HddStorageSpool;
import cz.obranix.embedded.core.device.IdcReader;
import cz.obranix.embedded.core.device.MfpState;
import cz.obranix.embedded.core.device.Skin;
import cz.obranix.embedded.core.device.UsbStorage;
import cz.obranix.embedded.core.devicelink.DeviceLink;
import cz.obranix.embedded.core.event.Event;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.net.UdpTermLink;
import cz.obranix.embedded.core.net.serverlink.PrinterLink;
import cz.obranix.embedded.core.net.serverlink.ServerJobManager;
import cz.obranix.embedded.core.net.serverlink.ServerLink;
import cz.obranix.embedded.core.net.ssl.SSL;
import cz.obranix.embedded.core.session.Accounting;
import cz.obranix.embedded.core.session.LoginManager;
import cz.obranix.embedded.core.session.ScanProfileManager;
import cz.obranix.embedded.core.session.SessionManager;
import cz.obranix.embedded.core.session.job.PrintQueueManager;
import cz.obranix.embedded.core.spooler.DirectPrintManager;
import cz.obranix.embedded.core.spooler.JobSender;
import cz.obranix.embedded.core.spooler.LocalJobManager;
import cz.obranix.embedded.core.spooler.RemoteJobManager;
import cz.obranix.embedded.core.spooler.Spooler;
import cz.obranix.embedded.test.TestFramework;

/**
 * Base class for terminal implementation
 */
public abstract class Terminal implements Module, ClientApiInfo {
  /*
  ***************************************************************************************************************************
  ****  Static                                                                                                            ****
  ***************************************************************************************************************************
  */

  /**
   * Minimal server version compatibility
   */
  public static final int SERVER_VER_MIN = 0x05000000;

  /**
   * Embedded Core version number (8 bits per part)
   */
  public static final int CORE_VER = 0x01060000;

  /**
   * Support date format: yyyy-mm-dd
   */
  public static final String REQ_SUPPORT_DATE = "2016-12-02";


  /**
   * Application lock
   */
  public static final Object appLock = new Object();

  /*
  ***************************************************************************************************************************
  ****  Instance holder                                                                                                    ****
  ***************************************************************************************************************************
  */

  /**
   * Get Terminal implementation instance
   * @return Terminal implementation
   */
  public static Terminal getInstance() {
    // Returns whatever the last setInstance stored, so it is null until the first call.
    return instance;
  }


  /**
   * Set Terminal implementation instance to get
   * @param impl Terminal implementation instance
   */
  public static void setInstance(final Terminal impl) {
    // The outgoing implementation is unplugged before the new one is stored, so at most one
    // instance is plugged at a time; passing the current instance again unplugs and then re-plugs
    // it.
    if (null != instance)
      instance.unplug();

    instance = impl;
    // The new instance is plugged only after it is visible through getInstance, so plug code can
    // already reach it that way.
    instance.plug();
  }


  /* (non-Javadoc)
   * @see cz.obranix.embedded.core.Module#setInstance(cz.obranix.embedded.core.Module)
   */
  @Override
  public void setInstance(Module inst) {
    // The cast requires a Terminal; any other Module type throws ClassCastException before the
    // static setter runs.
    setInstance((Terminal) inst);
  }


  /* (non-Javadoc)
   * @see cz.obranix.embedded.core.Module#plug()
   */
  @Override
  public void plug() {
    // empty
  }


  /* (non-Javadoc)
   * @see cz.obranix.embedded.core.Module#unplug()
   */
  @Override
  public void unplug() {
    // empty
  }


  /**
   * Terminal implementation
   */
  private static Terminal instance;


  /*
  ****************************************************************************************************************************
  ****  Interface                                                                                                          ****
  ****************************************************************************************************************************
  */

  /**
   * Start the terminal
   */
  public void start() {
    // appLock serialises start with stop, suspend, resume, reconfigure, restart and fail, so two
    // lifecycle transitions never interleave.
    synchronized(appLock) {
      // Only a stopped terminal can start; a second start call returns here without touching any
      // module.
      if ( !AppState.is(AppState.STOPPED) )
        return;

      AppState.set(AppState.STARTING);
      GuiState.set(GuiState.RESET);

      // Logging and the three storage areas start before PropManager, which presumably needs
      // storage to load properties, and before any module that may log.
      Logger.getInstance().start();
      LiveLogServer.getInstance().start();

      HddStorage.getInstance().start();
      HddStorageSecure.getInstance().start();
      HddStorageSpool.getInstance().start();
      PropManager propMgr = PropManager.getInstance();
      propMgr.start();

      // The log level can be applied only once properties are loaded, so messages logged by the
      // modules started above still use the previous level.
      Logger.setLevel(propMgr.getLogLevel());

      // The disabled flag is seeded from stored properties here; later changes come through
      // setDisabled, disable or enable.
      disabled = propMgr.isPermanentlyDisabled();

      // Both cipher modules start right after properties and before Device and the feature
      // modules.
      Ciph.getInstance().start();
      CiphV2.getInstance().start();

      Device.getInstance().start();
      Language.getInstance().start();

      Accounting.getInstance().start();
      Authentication.getInstance().start();
      DeviceLink.getInstance().start();
      DirectPrintManager.getInstance().start();
      Event.getInstance().start();
      GuiManager.getInstance().start();
      IdcReader.getInstance().start();
      LocalJobManager.getInstance().start();
      LoginManager.getInstance().start();
      MfpState.getInstance().start();
      PrinterLink.getInstance().start();
      PrintQueueManager.getInstance().start();
      ProblemList.getInstance().start();
      ScanProfileManager.getInstance().start();
      ServerJobManager.getInstance().start();
      RemoteJobManager.getInstance().start();
      ResourcesManager.getInstance().start();
      UdpTermLink.getInstance().start();
      ServerLink.getInstance().start();
      SessionManager.getInstance().start();
      Skin.getInstance().start();

      // Spooler starts before JobSender, and stop and suspend take them in the reverse order.
      Spooler.getInstance().start();
      JobSender.getInstance().start();

      SSL.getInstance().start();

      TestFramework.getInstance().start();
      UsbStorage.getInstance().start();

      // Every fresh start marks a local session as pending; isLocalSessionPending still requires
      // STARTED and the other conditions before it reports it.
      localSessionPending = true;
      // The listener is registered before STARTED is published, so it sees every GUI transition
      // from then on; stop removes it.
      guiStateListener = new GuiStateListener();
      GuiState.addListener(guiStateListener);

      AppState.set(AppState.STARTED);
      // Event fires code 1 once every module is up; fail fires the same code after halting.
      Event.getInstance().invoke(1);

      Logger.info("Terminal initialization completed.");
      Logger.logSystemInfo();
    }
  }


  /**
   * Stop the terminal
   */
  public void stop() {
    // stop does not check the current state, so it runs its full shutdown sequence even on a
    // terminal that is already stopped.
    synchronized(appLock) {
      Logger.info("Stopping the terminal.");

      // The GUI listener is removed first, so the GUI reset below does not alter
      // localSessionPending.
      if (null != guiStateListener) {
        GuiState.removeListener(guiStateListener);
        guiStateListener = null;
      }
      // STOPPED is published before any module stops, so anything that checks AppState stops
      // treating the terminal as running during shutdown.
      AppState.set(AppState.STOPPED);
      GuiState.set(GuiState.UNKNOWN);

      Accounting.getInstance().stop();
      Authentication.getInstance().stop();
      DeviceLink.getInstance().stop();
      DirectPrintManager.getInstance().stop();
      Event.getInstance().stop();
      GuiManager.getInstance().stop();
      IdcReader.getInstance().stop();
      LocalJobManager.getInstance().stop();
      LoginManager.getInstance().stop();
      MfpState.getInstance().stop();
      PrinterLink.getInstance().stop();
      PrintQueueManager.getInstance().stop();
      ProblemList.getInstance().stop();
      RemoteJobManager.getInstance().stop();
      ScanProfileManager.getInstance().stop();
      ServerJobManager.getInstance().stop();
      ServerLink.getInstance().stop();
      UdpTermLink.getInstance().stop();
      SessionManager.getInstance().stop();
      Skin.getInstance().stop();

      // JobSender stops before Spooler, reversing their start order.
      JobSender.getInstance().stop();
      Spooler.getInstance().stop();

      SSL.getInstance().stop();
      TestFramework.getInstance().stop();
      UsbStorage.getInstance().stop();

      // Language, Device, logging, ciphers, properties and storage stop last, in roughly the
      // reverse of start, so feature modules can still log and use storage while they stop.
      Language.getInstance().stop();
      Device.getInstance().stop();
      LiveLogServer.getInstance().stop();
      Logger.getInstance().stop();

      Ciph.getInstance().stop();
      CiphV2.getInstance().stop();
      PropManager.getInstance().stop();
      HddStorageSpool.getInstance().stop();
      HddStorageSecure.getInstance().stop();
      // HddStorage started first and stops last.
      HddStorage.getInstance().stop();
    }
  }


  /**
   * Suspend a running application
   */
  public void suspend() {
    synchronized (appLock) {
      // Suspend applies only while AppState reports a running state; STOPPED or other non-running
      // states make it a no-op.
      if ( !AppState.isRunning() )
        return;

      // A repeated suspend callback is logged and ignored, so modules never receive two suspends
      // in a row.
      if ( AppState.is(AppState.SUSPENDED) ) {
        Logger.warning("Already sleeping, suspended callback ignored.");

        return;
      }
      Logger.info("Entering suspend.");

      // setIfValid asks the GUI to log out only if that transition is allowed from the current GUI
      // state.
      GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
      AppState.set(AppState.SUSPENDED);
      // Leaving admin mode calls restart, which takes appLock again; Java monitors are reentrant,
      // so this nested call does not block. Because SUSPENDED is set just before, restart keeps
      // that state.
      leaveAdminMode();
      // A resumed terminal starts over with a pending local session, the same as after start.
      localSessionPending = true;

      // Modules are suspended in the same order stop uses, with base services such as storage
      // going last.
      Accounting.getInstance().suspend();
      Authentication.getInstance().suspend();
      DeviceLink.getInstance().suspend();
      DirectPrintManager.getInstance().suspend();
      Event.getInstance().suspend();
      GuiManager.getInstance().suspend();
      IdcReader.getInstance().suspend();
      LocalJobManager.getInstance().suspend();
      LoginManager.getInstance().suspend();
      MfpState.getInstance().suspend();
      PrinterLink.getInstance().suspend();
      PrintQueueManager.getInstance().suspend();
      ProblemList.getInstance().suspend();
      RemoteJobManager.getInstance().suspend();
      ScanProfileManager.getInstance().suspend();
      ServerJobManager.getInstance().suspend();
      ServerLink.getInstance().suspend();
      UdpTermLink.getInstance().suspend();
      SessionManager.getInstance().suspend();
      Skin.getInstance().suspend();

      JobSender.getInstance().suspend();
      Spooler.getInstance().suspend();

      SSL.getInstance().suspend();
      TestFramework.getInstance().suspend();
      UsbStorage.getInstance().suspend();

      Language.getInstance().suspend();
      Device.getInstance().suspend();
      LiveLogServer.getInstance().suspend();
      Logger.getInstance().suspend();

      Ciph.getInstance().suspend();
      CiphV2.getInstance().suspend();
      PropManager.getInstance().suspend();
      HddStorageSpool.getInstance().suspend();
      HddStorageSecure.getInstance().suspend();
      HddStorage.getInstance().suspend();
    }
  }


  /**
   * Resume from suspend
   */
  public void resume() {
    // resume mirrors suspend: it does nothing unless the application is running and currently
    // SUSPENDED.
    synchronized (appLock) {
      if ( !AppState.isRunning() )
        return;

      if ( !AppState.is(AppState.SUSPENDED) ) {
        Logger.warning("Already woken up, resume callback ignored.");

        return;
      }
      // STARTED is restored before modules resume, so a module that checks AppState during its
      // resume already sees the terminal as started.
      AppState.set(AppState.STARTED);
      Logger.info("Leaving suspend.");

      // Storage, properties and ciphers resume first, matching the start order, so the later
      // modules find them available.
      HddStorage.getInstance().resume();
      HddStorageSecure.getInstance().resume();
      HddStorageSpool.getInstance().resume();
      PropManager.getInstance().resume();
      Ciph.getInstance().resume();
      CiphV2.getInstance().resume();

      Device.getInstance().resume();
      Language.getInstance().resume();
      Logger.getInstance().resume();
      LiveLogServer.getInstance().resume();

      Accounting.getInstance().resume();
      Authentication.getInstance().resume();
      DeviceLink.getInstance().resume();
      DirectPrintManager.getInstance().resume();
      Event.getInstance().resume();
      GuiManager.getInstance().resume();
      IdcReader.getInstance().resume();
      LocalJobManager.getInstance().resume();
      LoginManager.getInstance().resume();
      MfpState.getInstance().resume();
      PrinterLink.getInstance().resume();
      PrintQueueManager.getInstance().resume();
      ProblemList.getInstance().resume();
      RemoteJobManager.getInstance().resume();
      ScanProfileManager.getInstance().resume();
      ServerJobManager.getInstance().resume();
      SSL.getInstance().resume();
      TestFramework.getInstance().resume();
      UdpTermLink.getInstance().resume();
      ServerLink.getInstance().resume();
      SessionManager.getInstance().resume();
      Skin.getInstance().resume();

      // Spooler resumes before JobSender, as in start.
      Spooler.getInstance().resume();
      JobSender.getInstance().resume();
      UsbStorage.getInstance().resume();
    }
  }


  /**
   * Reconfigure the terminal.
   * @param last Last applied properties
   * @param current Properties to reconfigure for
   */
  public void reconfigure(final Properties last, final Properties current) {
    // reconfigure does not check AppState; it runs whenever a new property set is applied.
    synchronized (appLock) {
      // If property flag 1 changes the disabled state, setDisabled has already restarted the
      // terminal with the current flags, so the module-by-module reconfigure is skipped.
      if ( setDisabled(current.isCFSet(1)) )
        // RESTART instead of reconfigure
        return;

      // Each module receives both the previous and the new properties, in the start order, so it
      // can compare them itself.
      HddStorage.getInstance().reconfigure(last, current);
      HddStorageSecure.getInstance().reconfigure(last, current);
      HddStorageSpool.getInstance().reconfigure(last, current);
      PropManager.getInstance().reconfigure(last, current);
      Ciph.getInstance().reconfigure(last, current);
      CiphV2.getInstance().reconfigure(last, current);

      Device.getInstance().reconfigure(last, current);
      Language.getInstance().reconfigure(last, current);
      Logger.getInstance().reconfigure(last, current);
      LiveLogServer.getInstance().reconfigure(last, current);

      Accounting.getInstance().reconfigure(last, current);
      Authentication.getInstance().reconfigure(last, current);
      DeviceLink.getInstance().reconfigure(last, current);
      DirectPrintManager.getInstance().reconfigure(last, current);
      Event.getInstance().reconfigure(last, current);
      GuiManager.getInstance().reconfigure(last, current);
      IdcReader.getInstance().reconfigure(last, current);
      LocalJobManager.getInstance().reconfigure(last, current);
      LoginManager.getInstance().reconfigure(last, current);
      MfpState.getInstance().reconfigure(last, current);
      PrinterLink.getInstance().reconfigure(last, current);
      PrintQueueManager.getInstance().reconfigure(last, current);
      ProblemList.getInstance().reconfigure(last, current);
      RemoteJobManager.getInstance().reconfigure(last, current);
      ScanProfileManager.getInstance().reconfigure(last, current);
      ServerJobManager.getInstance().reconfigure(last, current);
      UdpTermLink.getInstance().reconfigure(last, current);
      ServerLink.getInstance().reconfigure(last, current);
      SessionManager.getInstance().reconfigure(last, current);
      Skin.getInstance().reconfigure(last, current);

      Spooler.getInstance().reconfigure(last, current);
      JobSender.getInstance().reconfigure(last, current);

      SSL.getInstance().reconfigure(last, current);
      TestFramework.getInstance().reconfigure(last, current);
      UsbStorage.getInstance().reconfigure(last, current);
    }
  }


  /**
   * Restart the terminal
   */
  public void restart() {
    synchronized(appLock) {
      // A halted terminal is not restarted; the GUI is set busy with reason 200, the same code
      // fail uses by default.
      if ( AppState.is(AppState.HALTED) ) {
        GuiState.set(GuiState.BUSY, 200, false);

        return;
      }

      // A stopped terminal is not restarted either; reason 205 is shown instead, and start is the
      // way back.
      if ( AppState.is(AppState.STOPPED) ) {
        GuiState.set(GuiState.BUSY, 205, false);

        return;
      }

      // The state is saved so it can be restored at the end; for example a SUSPENDED terminal
      // stays SUSPENDED through a restart, because only STARTED is switched to RESTARTING.
      int oldAppState = AppState.get();

      Logger.info("Restarting the terminal.");
      if ( AppState.is(AppState.STARTED) )
        AppState.set(AppState.RESTARTING);

      // After a restart the local session is pending again, as after start.
      localSessionPending = true;
      // The GUI is reset before modules restart, so screens are rebuilt against restarted modules.
      GuiState.set(GuiState.RESET);

      HddStorage.getInstance().restart();
      HddStorageSecure.getInstance().restart();
      HddStorageSpool.getInstance().restart();
      PropManager.getInstance().restart();
      Ciph.getInstance().restart();
      CiphV2.getInstance().restart();
      Device.getInstance().restart();
      Language.getInstance().restart();

      Logger.getInstance().restart();
      LiveLogServer.getInstance().restart();

      Accounting.getInstance().restart();
      Authentication.getInstance().restart();
      DeviceLink.getInstance().restart();
      DirectPrintManager.getInstance().restart();
      Event.getInstance().restart();
      GuiManager.getInstance().restart();
      IdcReader.getInstance().restart();
      LocalJobManager.getInstance().restart();
      LoginManager.getInstance().restart();
      MfpState.getInstance().restart();
      PrinterLink.getInstance().restart();
      PrintQueueManager.getInstance().restart();
      ProblemList.getInstance().restart();
      RemoteJobManager.getInstance().restart();
      ScanProfileManager.getInstance().restart();
      ServerJobManager.getInstance().restart();
      UdpTermLink.getInstance().restart();
      ServerLink.getInstance().restart();
      SessionManager.getInstance().restart();
      Skin.getInstance().restart();

      Spooler.getInstance().restart();
      JobSender.getInstance().restart();

      SSL.getInstance().restart();
      TestFramework.getInstance().restart();
      UsbStorage.getInstance().restart();

      // Restoring the saved state makes restart invisible in AppState once it finishes.
      AppState.set(oldAppState);
    }
  }


  /*
  ****************************************************************************************************************************
  ****  Application failure                                                                                                ****
  ****************************************************************************************************************************
  */
  /**
   * Callback called on failure state
   */
  public abstract class FailListener {
    /**
     * Callback called on failure state
     */
    public abstract void failedCallback();
  }


  /**
   * Set callback called on failure state, only one callback is supported
   * @param listener Callback to set, set to null to reset a callback
   */
  public void setFailListener(FailListener listener) {
    // Only one listener is kept; a new call replaces the old one and null clears it.
    failListener = listener;
  }


  /**
   * Get callback called on failure state
   * @return callback called on failure state
   */
  public FailListener getFailListener() {
    return failListener;
  }


  /**
   * Get message related with the failure
   * @return Message related with the failure
   */
  public String getFailMessage() {
    return failMessage;
  }


  /**
   * Fail the terminal, restart fails
   * @param msg Message to fail with
   */
  public void fail(final String msg) {
    // Without an explicit reason, 200 is passed to the GUI busy state.
    fail(msg, 200);
  }


  /**
   * Fail the terminal, restart fails
   * @param msg Message to fail with
   * @param reason Reason of failure passed to the failed GUI state
   */
  public void fail(final String msg, final int reason) {
    fail(msg, reason, null);
  }


  /**
   * Fail the terminal, restart fails
   * @param msg Message to fail with
   * @param exception Exception with a stack trace to record with
   */
  public void fail(final String msg, final Throwable exception) {
    fail(msg, 200, exception);
  }


  /**
   * Fail the terminal, restart fails, to be used for unrecoverable errors
   * @param msg Message about the failure
   * @param reason Reason of failure passed to the failed GUI state
   * @param exception Exception with a stack trace to record with
   */
  public void fail(final String msg, final int reason, final Throwable exception) {
    // A null or empty message becomes "Fatal error.", so the log and status line never show an
    // empty failure.
    String message = null == msg || 0 >= msg.length() ? "Fatal error." : msg;
    failMessage = message;

    // Without an exception a new one is created here only to read the current call stack; its
    // first frame is this method.
    StackTraceElement[] stack = null == exception ? (new Exception()).fillInStackTrace().getStackTrace()
                                                  : exception.getStackTrace();
    if (null != stack) {
      // Index 0 is skipped in both cases, and frames named fail are passed over so the record
      // points at the code that called one of the fail overloads.
      for (int i = 1; i < stack.length; i++) {
        StackTraceElement s = stack[i];

        if ( !"fail".equals(s.getMethodName()) ) {
          // For example, Foo.bar calling fail(msg) gives the frames fail, fail, fail, Foo.bar, so
          // "\nFoo.bar line N" is appended; the line part is dropped when the line number is
          // negative, meaning it is unknown.
          failMessage += "\n"
                        + s.getClassName()
                        + "."
                        + s.getMethodName()
                        + (0 <= s.getLineNumber() ? " line " + s.getLineNumber() : "");

          // Only the first frame outside fail is recorded.
          break;
        }
      }
    }
    // Any exception from logging or flushing is swallowed, so a broken logger cannot stop the
    // terminal from reaching HALTED.
    try {
      // The log receives the plain message and the exception, while failMessage also carries the
      // calling site.
      Logger.severe(message, exception);
      Logger.getInstance().flush();
    }
    catch (Exception e) {
    }

    // The field is read once into a local, so the null check and the call use the same listener
    // even if setFailListener runs concurrently.
    FailListener listener = failListener;

    // The callback runs before the state changes and outside appLock.
    if ( null != listener )
      listener.failedCallback();

    synchronized(appLock) {
      // HALTED is permanent for restart, which refuses to run from this state.
      AppState.set(AppState.HALTED);
      // The reason code goes to the GUI busy state; getStatusLine then shows failMessage while
      // halted.
      GuiState.set(GuiState.BUSY, reason, false);
      Event.getInstance().invoke(1);
    }
  }


  /**
   * Is permanently disabled flag set
   */
  public boolean isDisabled() {
    return disabled;
  }


  /**
   * Set permanently disabled
   * @param disable true to disable, false to enable
   * @return true if the state changed and the terminal was restarted
   */
  public boolean setDisabled(boolean disable) {
    // Returns false without restarting when the requested state equals the current one;
    // reconfigure relies on this to continue normally.
    if (disable == disabled)
      return false;

    if (disable)
      disable();
    else
      enable();

    // true means disable or enable ran and the terminal has restarted.
    return true;
  }


  /**
   * Disable the terminal
   */
  public void disable() {
    Logger.info("Disabling the terminal.");

    // The flag is changed under the lock, but restart is called after the lock is released;
    // restart acquires appLock itself.
    synchronized(appLock) {
      disabled = true;
    }
    // restart does not re-read the properties; the flag set above stays as it is, and
    // isLocalSessionAllowed reads it.
    restart();
  }


  /**
   * Enable terminal
   */
  public void enable() {
    Logger.info("Enabling the terminal.");

    synchronized(appLock) {
      disabled = false;
    }
    restart();
  }


  /**
   * Is administration mode on
   */
  public boolean isAdminMode() {
    return adminMode;
  }


  /**
   * Enter administration mode
   */
  public void enterAdminMode() {
    synchronized(appLock) {
      // Entering twice is a no-op, so the offline mode is reset only on the first entry.
      if (adminMode)
        return;

      Logger.info("Entering local administration.");
      // Offline mode on the card reader is switched off for the admin session.
      IdcReader.getInstance().setOfflineMode(false);
      adminMode = true;
    }
  }


  /**
   * Leave administration mode
   */
  public void leaveAdminMode() {
    synchronized(appLock) {
      // Leaving when not in admin mode returns early without a restart.
      if ( !adminMode )
        return;

      Logger.info("Leaving local administration.");
      adminMode = false;
    }
    // A full restart follows every exit from admin mode; it runs outside the synchronized block
    // but takes appLock itself.
    restart();
  }


  /**
   * Is a local session active
   */
  public boolean isLocalSession() {
    return localSession;
  }


  /**
   * Is an offline session allowed
   */
  public boolean isLocalSessionAllowed() {
    synchronized (appLock) {
      // An offline session needs all four conditions: not in admin mode, not disabled, no-login
      // operations enabled in the properties, and no user session in the GUI.
      return !isAdminMode() && !isDisabled() && PropManager.getInstance().isNoLoginOpsEnabled() && !GuiState.isUserSession();
    }
  }


  /**
   * Is an offline session enabled, but not currently active
   */
  public boolean isLocalSessionPending() {
    synchronized (appLock) {
      // Pending additionally requires the marker to be set, the terminal to be STARTED rather than
      // suspended or restarting, and the properties to start on the panel.
      return localSessionPending
          && AppState.is(AppState.STARTED)
          && PropManager.getInstance().isStartingToPanel()
          && isLocalSessionAllowed();
    }
  }


  /**
   * Enter a user session in offline mode
   * @return true if the session entered, false if an existing online session is active,
   *         in administration mode, or when disabled
   */
  public boolean enterLocalSession() throws InterruptedException {
    synchronized(appLock) {
      // A second call while a local session is active reports success without re-checking the
      // conditions.
      if (localSession)
        return true;

      // The flag is set directly from the allowed check, so a refusal leaves it false.
      localSession = isLocalSessionAllowed();
      if ( !localSession )
        return false;

      // Entering the session consumes the pending marker; start, resume, restart, suspend or the
      // GUI listener set it again.
      localSessionPending = false;
      Logger.info("Entering local user session.");

      // As with admin mode, the card reader leaves offline mode while the local session is active.
      IdcReader.getInstance().setOfflineMode(false);

      return true;
    }
  }


  /**
   * Leave a user session in offline mode
   */
  public void leaveLocalSession() {
    synchronized(appLock) {
      if ( !localSession )
        return;

      localSession = false;
      // resetOfflineMode is called here instead of setOfflineMode(true), leaving the reader's
      // offline setting to IdcReader.
      IdcReader.getInstance().resetOfflineMode();
    }
    // The log line is written after the lock is released and only when a session actually ended.
    Logger.info("Local user session ended.");
  }


  /**
   * Listener for GUI state changes
   */
  private class GuiStateListener extends GuiState.GuiStateListenerBase {

    /**
     * @see cz.obranix.embedded.core.gui.GuiState.GuiStateListenerBase#stateChanged(int, int)
     */
    @Override
    public void stateChanged(final int src, final int dst) {
      // Reaching GUI state 120 clears the pending marker.
      if (120 == dst) {
        localSessionPending = false;
      }
      else
        if ( !GuiState.isUserLoggedIn(src) && GuiState.isUserLoggedIn(dst) )
          // Entering a logged-in state
          localSessionPending = true;
    }
  }

  /*****************************************************************************************************************************
   ****  Status messages                                                                                                     ****
   *****************************************************************************************************************************/

  private final long startTime = System.currentTimeMillis();

  /**
   * Get seconds from start of terminal
   * @return Seconds from terminal initialization
   */
  public int secondsFromStart() {
    // startTime is taken when the object is constructed, not in start, so the count survives stop
    // and restart; for example 125400 ms elapsed gives 125 seconds.
    return (int) ((System.currentTimeMillis() - startTime) / 1000);
  }


  /**
   * Get status line
   * @return Status line
   */
  public Language.Msg getStatusLine() {
    // Uses the GUI state current at the time of the call.
    return getStatusLine( GuiState.get() );
  }


  /**
   * Get status line
   * @param guiState GUI state to get the status line for
   * @return Status line
   */
  public Language.Msg getStatusLine(final int guiState) {
    // A Msg with its default fields is returned when none of the cases below applies.
    Language.Msg result = new Language.Msg();

    // While halted, the failure message takes priority over every GUI state; with no message the
    // default Msg is returned.
    if ( AppState.is(AppState.HALTED) ) {
      String msg = getFailMessage();

      if (null != msg && 0 < msg.length()) {
        result.level = 3;
        // The message, including its caller line, is passed through the GUI sanitiser before
        // display.
        result.text = GuiManager.getInstance().sanitize(msg);
      }

      return result;
    }

    // First priority: an active offline login in GUI states 40, 60 or 120 gives a level 3 message.
    boolean offlineLogin = PropManager.getInstance().isOfflineLoginActive() &&
                           (40 == guiState || 60 == guiState || 120 == guiState);
    if (offlineLogin) {
      result.level = 3;
      result.text = Language.MSG_RESET_OFFLINE;
    }
    else {
      // Second: offline login enabled but LoginManager not yet initialised while in GUI state 10
      // gives a level 1 initialising message.
      boolean offlineInit = PropManager.getInstance().isOfflineLoginEnabled() &&
                            !LoginManager.getInstance().isInitialized() &&
                            10 == guiState;

      if (offlineInit) {
        result.level = 1;
        result.text = Language.MSG_INITIALIZING;
      }
      else {
        // Last: GUI states 75, 140 and 160 give a level 1 pending message.
        boolean pending =  75 == guiState || 140 == guiState || 160 == guiState;
        if (pending) {
          result.level = 1;
          result.text = Language.SL_PENDING_IDLE;
        }
      }
    }

    return result;
  }


  /**
   * Not volatile, unlike the fields below; fail copies it to a local before using it.
   */
  private FailListener failListener;
  /**
   * Written by fail and read by getStatusLine without the lock, hence volatile.
   */
  private volatile String failMessage;
  /**
   * Read without the lock by isDisabled and setDisabled, and written under it by start, disable
   * and enable.
   */
  private volatile boolean disabled;
  private volatile boolean adminMode;
  private volatile boolean localSession;
  /**
   * Set on start, suspend and restart and by the GUI listener, cleared by entering a local session
   * or by GUI state 120.
   */
  private volatile boolean localSessionPending;
  /**
   * Created in start and removed in stop, both under appLock.
   */
  private GuiStateListener guiStateListener;
}
