package cz.obranix.embedded.core.gui;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Terminal;

/**
 * Gets and sets the GUI switch reason.
 */
public abstract class GuiSwitchReason {
   /** Other or unspecified reason */
   public static final int OTHER = 0;
   /** Reason for license error */
   public static final int BUSY_LICENSE_ERROR = 60;
   /** Reason of device error */
   public static final int BUSY_DEVICE_NOT_SUPPORTED = 80;
   /** Reason of device error */
   public static final int BUSY_SERVER_NOT_SUPPORTED = 85;
   /** Reason of device error */
   public static final int BUSY_DEVICE_FW_NOT_SUPPORTED = 86;
   /** Reason for new GUI after registration is successful */
   public static final int IDC_REGISTRATION_OK = 90;
   /** Reason for new GUI after registration failed */
   public static final int IDC_REGISTRATION_FAILED = 95;
   /** Reason for unknown user while logging in */
   public static final int LOGIN_UNKNOWN_USER = 100;
   /** Reason for denied access while logging in */
   public static final int LOGIN_ACCESS_DENIED = 120;
   /** Reason for printer not ready while logging in */
   public static final int LOGIN_PRINTER_NOT_READY = 121;
   /** Reason for low credit while logging in */
   public static final int LOGIN_CREDIT_LOW = 122;
   /** Reason for quota reach while logging in */
   public static final int LOGIN_QUOTA_REACHED = 123;
   /** Reason for dual session prohibited while logging in */
   public static final int LOGIN_DUAL_SESSION_PROHIBITED = 124;
   /** Reason for locked account while logging in */
   public static final int LOGIN_ACCOUNT_LOCKED = 125;
   /** Reason for device is working */
   public static final int LOGIN_DEVICE_WORKING = 129;
   /** Reason for pending print job at login process */
   public static final int PENDING_PRINT = 130;
   /** Reason for pending copy job at login process */
   public static final int PENDING_COPY = 131;
   /** Reason for HTTP reset failure */
   public static final int RESET_HTTP_FAILED = 140;
   /** Reason for low credit or quota after returning from a job */
   public static final int LOGOUT_CREDIT_QUOTA_LOW = 122;
   /** Reason for all jobs printed */
   public static final int JOB_SELECTION_PRINT_ALL = 140;
   /** Reason for device error screen */
   public static final int BUSY_DEVICE_ERROR = 200;
   /** Reason for stopped application screen */
   public static final int BUSY_APPLICATION_STOPPED = 205;
   /** Reason for missing server info screen */
   public static final int BUSY_NO_SERVER_INFO = 210;
   /** Reason for offline server at startup screen */
   public static final int RESET_SERVER_OFFLINE = 215;
   /** Reason for server reset failure */
   public static final int RESET_SERVER_FAILED = 141;

   /**
    * Gets the reason.
    *
    *
    * @return the reason
    */
   public static int get() {
      return reason;
   }

   /**
    * Is the reason equal to a given value?
    *
    *
    * @param   val Value to compare with.
    * @return true if equals, false otherwise
    */
   public static boolean is(final int val) {
      return reason == val;
   }

   /**
    * Sets the reason.
    *
    *
    * @param   val New reason value.
    */
   public static void set(final int val) {
      // Holding Terminal.appLock makes the compare, log and store one step for every writer that
      // takes the same lock.
      synchronized (Terminal.appLock) {
         // Setting the current value again is a no-op and logs nothing.
         if (val == reason) {
            return;
         }
         if (Logger.isDebug()) {
            Logger.debug(new StringBuffer().append("Setting state reason: ").append(reason).append(" -> ").append(val).append(".").toString());
         }

         // Stored under the lock, but readers see it through the volatile field without locking.
         reason = val;
      }
   }

   /**
    * Volatile lets get() and is() read without taking Terminal.appLock. Starts as OTHER until
    * set() is called.
    */
   private static volatile int reason = OTHER;
}
