/*
 * SystemManager is a singleton module that holds device-wide state for a Ricoh panel application.
 * setInstance unplugs any previous instance and plugs the new one, which builds the regional
 * locale groups that validLocale and validCodePage search. start reads model.properties, a
 * uid.override marker and an optional beta.properties from the install directory; the beta file
 * starts a daily timer that mails expiry warnings. The login methods move the external login
 * context between a real user session and an "empty" session, using AltLoginFunction's static
 * flags and a lock that notifyLogoutLock can wake.
 */
package cz.obranix.embedded.ricoh.system;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.device.MfpState;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.net.serverlink.ServerLink;
import cz.obranix.embedded.ricoh.core.RicohProperties;
import cz.obranix.embedded.ricoh.utils.RicohSMTP;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.ricoh.dsdk.auth.AlreadyLoggedOutException;
import jp.co.ricoh.dsdk.auth.FailedLoginException;
import jp.co.ricoh.dsdk.auth.LoginException;
import jp.co.ricoh.dsdk.auth.external.ExternalLoginContext;
import jp.co.ricoh.dsdk.auth.external.SetRemainException;

/**
 * Every lifecycle method except plug and start has an empty body.
 */
public class SystemManager implements Module {

    /**
     * Replaced only through setInstance, which unplugs the previous holder before storing the new
     * one.
     */
    private static SystemManager instance;
    /**
     * Holds null entries until plug runs, so validLocale and validCodePage need plug to have been
     * called first.
     */
    private RicohLocale[] locales = new RicohLocale[5];
    /**
     * This flag is one of the three conditions logoutToEmpty checks before it swaps to an empty
     * session.
     */
    private boolean deviceIdle = true;
    /**
     * Read once from a system property at construction; it is null when the property is unset, and
     * isSmallDisplay then returns false.
     */
    private final String panelSize;
    private Properties models;
    /**
     * True only when the uid.override file exists in the install directory at start.
     */
    private boolean uidOverride;
    /**
     * Created only when beta.properties exists; WarningTask cancels it once both warnings are
     * recorded.
     */
    private Timer warningTimer;
    private boolean beta;
    private RicohSMTP smtp;

    public SystemManager(ExternalLoginContext loginContext) {
        this.loginContext = loginContext;
        this.panelSize = System.getProperty("dsdk.panel.panelsize");
    }

    public static SystemManager getInstance() {
        return instance;
    }

    /**
     * Plugging straight after assignment fills the locale table before any caller can use the new
     * instance.
     */
    public static void setInstance(SystemManager impl) {
        if (instance != null) {
            instance.unplug();
        }
        instance = impl;
        instance.plug();
    }

    /**
     * Casts the argument, so a Module that is not a SystemManager throws ClassCastException.
     */
    public void setInstance(Module inst) {
        setInstance((SystemManager) inst);
    }

    @Override
    public void plug() {
        List europeStandard = new ArrayList();
        europeStandard.add("en-GB");
        europeStandard.add("gb");
        europeStandard.add("us");
        europeStandard.add("en-US");
        europeStandard.add("en");
        europeStandard.add("fr");
        europeStandard.add("de");
        europeStandard.add("it");
        europeStandard.add("es");
        europeStandard.add("nl");
        europeStandard.add("no");
        europeStandard.add("da");
        europeStandard.add("sv");
        europeStandard.add("pt");
        europeStandard.add("fi");
        europeStandard.add("ca");

        // Copies the European list and adds more codes, so this group is a superset; because
        // lookups stop at the first match, a machine language such as "en" always resolves to
        // locales[0], and only the added codes reach this group.
        List centralEurope = new ArrayList(europeStandard);
        centralEurope.add("pl");
        centralEurope.add("hu");
        centralEurope.add("cs");
        centralEurope.add("cz");
        centralEurope.add("sk");

        // Returns the user's id if the group's list holds it as given or in lower case, otherwise
        // "en"; for example, machine "de" with user "pl" gives "en", while machine "pl" with user
        // "pl" gives "pl" through the central group.
        locales[0] = new RicohLocale(europeStandard) {
            public String verify(String id) {
                if (languages.contains(id) || languages.contains(id.toLowerCase())) {
                    Logger.info("Locale Validated. Belongs to Europe Standard");
                    return id;
                } else {
                    Logger.info("Locale Not Valid Load en");
                    return "en";
                }
            }

            public int[] codePage() {
                return new int[]{1252};
            }
        };

        locales[1] = new cz.obranix.embedded.ricoh.system.RicohLocale(centralEurope) {
            public String verify(String id) {
                if (languages.contains(id) || languages.contains(id.toLowerCase())) {
                    Logger.info("Locale Validated. Belongs to Central Europe");
                    return id;
                } else {
                    Logger.info("Locale Not Valid Load en");
                    return "en";
                }
            }

            public int[] codePage() {
                return new int[]{1250};
            }
        };

        // Single-language groups ignore the user's id and always return their own language, so
        // machine "ja" with user "de" yields "ja".
        locales[2] = new cz.obranix.embedded.ricoh.system.RicohLocale("ja") {
            public String verify(String id) {
                return "ja";
            }

            public int[] codePage() {
                return new int[]{932};
            }
        };

        locales[3] = new cz.obranix.embedded.ricoh.system.RicohLocale("ru") {
            public String verify(String id) {
                return "ru";
            }

            public int[] codePage() {
                return new int[]{1251};
            }
        };
        locales[4] = new cz.obranix.embedded.ricoh.system.RicohLocale("tr") {
            public String verify(String id) {
                return "tr";
            }

            public int[] codePage() {
                return new int[]{1254};
            }
        };

    }

  /**
   * setInstance still calls this on the outgoing instance, but it releases nothing, including the
   * warning timer.
   */
  @Override  
  public void unplug() {
      
  }

  @Override
  public void start() {
    // All three files below are resolved against this install directory.
    String install = XletContextManager.getInstance().getInstall();
    StringBuffer modelPathB = new StringBuffer().append(install);
    modelPathB.append("/").append("model.properties");
    String modelPath = modelPathB.toString();
    models = new Properties();
    // If loading fails, the error is logged and models stays an empty Properties object rather
    // than null.
    try {
      File file = new File(modelPath);
      InputStream is = new FileInputStream(file);
      try {
        models.load(is);
      } finally {
        is.close();
      }
    } catch (Exception e) {
      Logger.error("Error Load Model Properties", e);
    }

    StringBuffer uidOverrideFileB = new StringBuffer().append(install);
    uidOverrideFileB.append("/").append("uid.override");
    String uidOverrideFile = uidOverrideFileB.toString();

    // Any exception from the existence check, such as a security refusal, leaves the override off.
    try {
      uidOverride = new File(uidOverrideFile).exists();
    } catch (Exception ex) {
      uidOverride = false;
    }

    StringBuffer betaPathB = new StringBuffer().append(install);
    betaPathB.append("/").append("beta.properties");
    String betaPath = betaPathB.toString();
    initBeta(betaPath);
  }

  @Override
  public void stop() {
  }

  @Override
  public void suspend() {
  }

  @Override
  public void resume() {
  }

  @Override
  public void reconfigure(cz.obranix.embedded.core.Properties last, cz.obranix.embedded.core.Properties current) {
  }

  @Override
  public void restart() {
  }

  /**
   * Returns early without setting beta when the file is absent. warning1 is the expiration date
   * moved back one month and warning2 the same date moved back two weeks; for example, 15.06.2030
   * gives 15.05.2030 and 01.06.2030. beta becomes true only if parsing and scheduling both
   * succeed.
   */
  protected void initBeta(String betaPath) {
    Properties props = new Properties();
    // This array is shared with WarningTask; index 0 pairs with the key "0warn" and index 1 with
    // "1warn", the keys sendWarning writes back.
    boolean warns[] = new boolean[2];
    try {
      File betaFile = new File(betaPath);
      if (!betaFile.exists()) {
        return;
      }
      props.load(new FileInputStream(betaFile));
      warns[0] = Boolean.valueOf(props.getProperty("0warn", "false")).booleanValue();
      warns[1] = Boolean.valueOf(props.getProperty("1warn", "false")).booleanValue();

      System.out.println(new StringBuffer("1st warn: ").append(warns[0]).toString());
      System.out.println(new StringBuffer("2nd warn: ").append(warns[1]).toString());

      SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

      // The far-future default means a file without an expiration key never reaches either warning
      // date in practice.
      Date expiration = format.parse(props.getProperty("expiration", "30.12.2999"));

      System.out.println(expiration.getTime());

      Calendar warning1 = Calendar.getInstance();
      warning1.setTime(expiration);
      warning1.add(Calendar.MONTH, -1);

      Calendar warning2 = Calendar.getInstance();
      warning2.setTime(expiration);
      warning2.add(Calendar.WEEK_OF_MONTH, -2);

      warningTimer = new Timer();
      TimerTask task = new WarningTask(warning1, warns, props, warning2);
      // Zero delay runs the first check immediately, then every 86400000 ms, which is 24 hours.
      warningTimer.scheduleAtFixedRate(task, 0L, 86400000L);

      beta = true;
    } catch (ParseException e) {
      Logger.error("Ricoh Device Beta Parse Exception", e);
    } catch (FileNotFoundException e) {
      Logger.error("Ricoh Device Beta Plug FNF", e);
    } catch (IOException e) {
      Logger.error("Ricoh Device Beta Plug IOE", e);
    }
  }

  /**
   * A null id is returned unchanged. The group is chosen by the machine's default language, not by
   * the user's id; the first group containing that language decides through verify, and a machine
   * language found in no group yields "en".
   */
  public String validLocale(String id) {
    if (id == null) {
      return id;
    }

    Locale current = Locale.getDefault();
    Logger.info(new StringBuffer().append("Validating Locale: Machine Locale: ").append(current.getLanguage())
        .append("to String: ").append(current.toString()).append(" userLocale: ").append(id).toString());
    for (int i = 0; i < locales.length; i++) {
      RicohLocale locale = locales[i];
      if (locale.isMember(current.getLanguage())) {
        return locale.verify(id);
      }
    }
    return "en";
  }

  /**
   * Uses the same first-match search as validLocale; the fallback array holds the same value as
   * the first European group.
   */
  public int[] validCodePage() {
    Locale current = Locale.getDefault();
    Logger.info(new StringBuffer().append("Getting valid codepage Locale: Machine Locale: ").append(current.getLanguage())
        .append("to String: ").append(current.toString()).toString());
    for (int i = 0; i < locales.length; i++) {
      RicohLocale locale = locales[i];
      if (locale.isMember(current.getLanguage())) {
        return locale.codePage();
      }
    }

    return new int[]{1252};
  }

  public boolean isDeviceIdle() {
    return deviceIdle;
  }

  public void setDeviceIdle(boolean deviceIdle) {
    this.deviceIdle = deviceIdle;
  }
  /**
   * This may be null; every login-related method below except logout then returns without doing
   * anything.
   */
  private ExternalLoginContext loginContext;
  /**
   * loggedIn marks a real user session and emptyLogin marks the placeholder session; login and the
   * empty-login paths keep at most one of them true.
   */
  private boolean loggedIn = false;
  private boolean emptyLogin = false;
  private boolean applicationLeft = false;

  public boolean isApplicationLeft() {
    return this.applicationLeft;
  }

  public void setApplicationLeft(boolean applicationLeft) {
    this.applicationLeft = applicationLeft;
  }
  /**
   * The waits in logoutToEmpty release this monitor, so notifyLogoutLock can end them early;
   * otherwise each wait lasts up to 500 ms.
   */
  private final Object logoutLock = new Object();

  /**
   * Acts only when a user is logged in, MfpState reports that scanning is not idle, and deviceIdle
   * is set. It logs out with blockedLogout raised, then logs in again with
   * AltLoginFunction.emptyLogin raised during the call, and finally marks the placeholder session
   * active.
   */
  public void logoutToEmpty() {
    if (loginContext == null) {
      return;
    }

    Logger.debug("RicohDevice: Logging to Empty");
    synchronized (logoutLock) {

      Logger.debug(new StringBuffer().append("RicohDevice: Logging to Empty in Synchronized, loggedIn: ").append(loggedIn)
          .append(" !ScanIdle: ").append(!MfpState.getInstance().isScanIdle()).append("RicohDevice.deviceIdle: ")
          .append(deviceIdle).toString());

      if ((loggedIn) && (!MfpState.getInstance().isScanIdle()) && (deviceIdle)) {
        try {
          // Cleared before any context call, so a LoginException partway through still leaves the
          // user marked as logged out.
          loggedIn = false;
          AltLoginFunction.blockedLogout = true;
          if (loginContext.isLogin()) {
            Logger.debug("RicohDevice: Logout");
            loginContext.logout();
            try {
              Logger.debug("RicohDevice: Loggout Wait");
              logoutLock.wait(500);
            } catch (InterruptedException e) {
              Logger.error("Loggout Lock Interrupted");
            }

          }
          // This is reset even when the context was not logged in and no logout took place.
          AltLoginFunction.blockedLogout = false;
          AltLoginFunction.emptyLogin = true;
          Logger.debug("RicohDevice: Login");
          loginContext.login();
          try {
            Logger.debug("RicohDevice: Login Wait");
            logoutLock.wait(500);
          } catch (InterruptedException e) {
            Logger.error("Login Lock Interrupted");
          }
          AltLoginFunction.emptyLogin = false;
          emptyLogin = true;
          Logger.debug("RicohDevice: Empty Login");
        } catch (LoginException ex) {
          Logger.error("Logout to empty", ex);
        }
      }
    }
  }

  /**
   * If a user session already exists, this only switches functions. Otherwise any empty session is
   * logged out first with blockedLogout raised, and the flags change only after the real login
   * succeeds.
   */
  public void login() {
    if (loginContext == null) {
      return;
    }
    if (!loggedIn) {
      try {
        if ((emptyLogin) && (loginContext.isLogin())) {
          AltLoginFunction.blockedLogout = true;
          loginContext.logout();
          AltLoginFunction.blockedLogout = false;
        }
        loginContext.login();
        loggedIn = true;
        emptyLogin = false;
      } catch (LoginException ex) {
        Logger.error("Login Exception", ex);
      }
    } else {
      Functions.getInstance().switchToFunction();
    }
  }

  /**
   * Logs in only when no user session, no empty session and no context login are present, so
   * repeated calls do not stack logins.
   */
  public void loginEmpty() {
    if (loginContext == null) {
      return;
    }
    Logger.debug(new StringBuffer().append("Login Empty: !loggedIn: ").append(!loggedIn).append(" && !emptyLogin: ")
        .append(!emptyLogin).append(" && !loginContext.isLogin(): ").append(!loginContext.isLogin()).toString());
    if ((!loggedIn) && (!emptyLogin) && (!loginContext.isLogin())) {
      try {
        AltLoginFunction.emptyLogin = true;
        loginContext.login();
        AltLoginFunction.emptyLogin = false;
        emptyLogin = true;
      } catch (LoginException ex) {
        Logger.error("Login Empty exception", ex);
      }
    }
  }

  /**
   * This logs out the context whatever the flags say, and loggedIn and emptyLogin are left as they
   * were.
   */
  public void logoutPrinter() {
    if (loginContext == null) {
      return;
    }
    Logger.debug("Logging Out printer");
    if (loginContext.isLogin()) {
      try {
        this.loginContext.logout();
      } catch (LoginException ex) {
        Logger.error("Error Logging out printer", ex);
        Logger.error("Error Logging out printer", ex);
      }
    }
  }

  /**
   * This does not touch the login context. It clears both flags and reports state to the server
   * only if the GUI accepts the LOGOUT_REQUESTED transition.
   */
  public void logout() {
    Logger.info("Logout", null, 2);
    this.loggedIn = false;
    this.emptyLogin = false;
    if (GuiState.setIfValid(GuiState.LOGOUT_REQUESTED)) {
      ServerLink.getInstance().reportState();
    }
  }

  /**
   * Calls setRemain(false) on the context; each of the three possible failures is logged
   * separately and none is rethrown.
   */
  public void stopCopy() {
    if (loginContext == null) {
      return;
    }
    Logger.info("Stopping Copy Operation");
    try {
      this.loginContext.setRemain(false);
    } catch (SetRemainException ex) {
      Logger.error("Error stop Copy SetRemain", ex);
    } catch (AlreadyLoggedOutException ex) {
      Logger.error("Error stop Copy ALOE", ex);
    } catch (FailedLoginException ex) {
      Logger.error("Error stop Copy FL", ex);
    }
  }

  public String getPanelSize() {
    return this.panelSize;
  }

  /**
   * Comparing from the literal side keeps this false when panelSize is null.
   */
  public boolean isSmallDisplay() {
    return "uWVGA".equals(this.panelSize);
  }
  private boolean sendingMail;

  public boolean isSendingMail() {
    return this.sendingMail;
  }

  public void setSendingMail(boolean sendingMail) {
    this.sendingMail = sendingMail;
  }

  public boolean isBeta() {
    return this.beta;
  }

  public Properties getModels() {
    return models;
  }

  public boolean getUIDOverride() {
    return uidOverride;
  }

  /**
   * notifyAll must hold the monitor, hence the synchronized block; it ends any pending 500 ms wait
   * in logoutToEmpty.
   */
  public void notifyLogoutLock() {
    synchronized (logoutLock) {
      logoutLock.notifyAll();
    }
  }

  /**
   * Runs daily and sends each of the two warnings at most once, after its date has passed, using
   * the warns array shared with initBeta.
   */
  private class WarningTask extends TimerTask {

    private final Calendar warning1;
    private final boolean[] warns;
    private final Properties props;
    private final Calendar warning2;

    public WarningTask(Calendar warning1, boolean[] warns, Properties props, Calendar warning2) {
      this.warning1 = warning1;
      this.warns = warns;
      this.props = props;
      this.warning2 = warning2;
    }

    public void run() {
      Calendar currentDay = Calendar.getInstance();
      System.out.println(currentDay.getTime());
      // Both warnings can go out in the same run if both dates are already past, for example on
      // the first run after a late install.
      if ((this.warning1.getTimeInMillis() < currentDay.getTimeInMillis()) && (!this.warns[0])) {
        sendWarning(this.props, 0);
      }

      if ((this.warning2.getTimeInMillis() < currentDay.getTimeInMillis()) && (!this.warns[1])) {
        sendWarning(this.props, 1);
      }

      // The timer is cancelled only after both sends succeed; a failed send leaves its flag false,
      // so it is retried on the next daily run.
      if (this.warns[0] && this.warns[1]) {

        Logger.debug("Stopping Timer");
        SystemManager.this.warningTimer.cancel();
      }
    }

    /**
     * Skips sending when the stored customer email is empty. It builds a new RicohSMTP client each
     * time from the stored server name and port, with empty strings for the last two arguments,
     * and sends the customer name, device model and serial number, and the expiration value.
     */
    private void sendWarning(Properties betaProps, int warn) {
      RicohProperties props = (RicohProperties) PropManager.getInstance().getStoredProperties();
      if (Utils.isNullOrEmpty(props.customerEmail)) {
        Logger.debug("Notification send failed. Customer Email is empty");
        return;
      }
      try {
        SystemManager.this.smtp = new RicohSMTP(props.serverName, props.smtpPort, "", "");
        Logger.info("Sending Mail");
        SystemManager.this.smtp.to(new StringBuffer().append("myqfwd-").append(props.customerEmail).toString());
        SystemManager.this.smtp.from("terminal@sender.example");
        SystemManager.this.smtp.subject("Notification of Terminal Expiry");
        SystemManager.this.smtp.appendContents(
            new StringBuffer().append("Customer:").append(props.customerName).append("\n").append("Machine: ")
            .append(Device.getInstance().getModel()).append(" ").append(Device.getInstance().getSN()).append("\n")
            .append("Expires: ").append(betaProps.getProperty("expiration", "N/A")).toString());
        SystemManager.this.smtp.send();
        SystemManager.this.smtp.clearContents();
        SystemManager.this.smtp.clearTo();
        // The flag is set only after send returns, then persisted as "0warn" or "1warn" in
        // beta.properties, so a restart reads it back in initBeta and does not resend.
        this.warns[warn] = true;
        betaProps.setProperty(new StringBuffer().append(warn).append("warn").toString(), "true");
        betaProps.store(new FileOutputStream(
            new StringBuffer().append(XletContextManager.getInstance().getInstall()).append("/beta.properties").toString()),
            new StringBuffer().append("Warning ").append(warn).append(" added").toString());
      } catch (Exception ex) {
        Logger.error("Error Sending Warning Notification", ex);
      }
    }
  }
}
