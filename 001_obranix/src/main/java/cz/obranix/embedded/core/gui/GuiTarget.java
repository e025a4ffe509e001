package cz.obranix.embedded.core.gui;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Terminal;

/**
 * Central GuiController state switch target panel management.
 */
public class GuiTarget {
   /** Lower border enabling a quick {@link #isPanel()} check.  */
   public static final int PANEL_RANGE_START = 1000;
   /** Copy panel activation */
   public static final int PANEL_COPY = 1000;
   /** Scan panel activation */
   public static final int PANEL_SCAN = 1010;
   /** Fax panel activation */
   public static final int PANEL_FAX = 1020;
   /** Apps panel activation */
   public static final int PANEL_APPS = 1030;
   /** USB panel activation */
   public static final int PANEL_USB = 1040;
   /** Box panel activation */
   public static final int PANEL_BOX = 1043;
   /** Fax Box panel activation */
   public static final int PANEL_FAX_BOX = 1044;
   /** Printer home panel activation */
   public static final int PANEL_HOME = 1050;
   /** Repository status panel activation */
   public static final int PANEL_STATUS = 1060;
   /** Default panel activation */
   public static final int PANEL_DEFAULT = 1100;
   /** Upper border enabling a quick {@link #isPanel()} check. */
   public static final int PANEL_RANGE_END = 1101;

   /** Open '...' menu */
   public static final int TOP_MENU = 2000;

   /** Switch quick access to fax */
   public static final int Q_FAX = 3000;
   /** Switch quick access to send */
   public static final int Q_SEND = 3010;
   /** Switch quick access to copy */
   public static final int Q_COPY = 3020;
   /** Switch quick access to USB */
   public static final int Q_USB = 3023;
   /** Logout the user */
   public static final int LOGOUT = 3050;

   /**
    * Gets the panel currently set.
    *
    *
    * @return the current destination
    */
   public static int get() {
      return target;
   }

   /**
    * Is the destination equal to a given value?
    *
    *
    * @param   dst destination to compare with.
    * @return true if equals, false otherwise
    */
   public static boolean is(final int dst) {
      return target == dst;
   }

   /**
    * Is the current destination a panel activation?
    *
    *
    * @return true if panel, false otherwise
    */
   public static boolean isPanel() {
      return isPanel(target);
   }

   /**
    * Is a destination a panel activation?
    *
    *
    * @param   dst Destination to check.
    * @return true if panel, false otherwise
    */
   public static boolean isPanel(final int dst) {
      // Half-open range: PANEL_RANGE_START is inclusive and PANEL_RANGE_END exclusive.
      // PANEL_DEFAULT (1100) is a panel; 1101 and TOP_MENU (2000) are not. A new panel constant
      // must stay below PANEL_RANGE_END.
      return PANEL_RANGE_START <= dst && dst < PANEL_RANGE_END;
   }

   /**
    * Sets the destination.
    *
    *
    * @param   val New destination.
    */
   public static void set(final int val) {
      // Unlike GuiSwitchReason.set, an unchanged value is still logged and stored again.
      if (Logger.isDebug()) {
         Logger.debug(new StringBuffer().append("Setting state change destination: ").append(target).append(" -> ").append(val).append(".").toString());
      }

      // Writes share Terminal.appLock with GuiSwitchReason.
      synchronized (Terminal.appLock) {
         target = val;
      }
   }

   /**
    * Volatile for lock-free reads. The default 0 lies outside the panel range and matches no
    * constant.
    */
   private static volatile int target;
}
