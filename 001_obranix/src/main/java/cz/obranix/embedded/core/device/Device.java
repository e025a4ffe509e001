/*
 * Defines the abstract device module that the rest of the core asks for hardware identity, system
 * time, capability bit masks, stored properties, counting rules and app control, with one static
 * instance replaced through setInstance. Its only concrete lifecycle work is the optional payment
 * terminal. Start, reconfigure and restart rebuild the terminal from the configured type, stop
 * releases it, and suspend and resume pass through to it. getPaymentTerminal reads that field
 * under Terminal.appLock. Static helpers use reflection to check whether a class or method exists.
 */
package cz.obranix.embedded.core.device;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.net.NetUtils;

import java.net.InetAddress;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Device implements Module {
    /**
     * Bits of the 16-bit mask returned by getCapabilityFlags. DF_EXT_FLAGS is bit 15, so the cast
     * to short keeps it, but any mask with that bit set reads as a negative short.
     */
    public static final int DF_HTTP_LINK = 1;
    public static final int DF_TEXT_CONSOLE = 1 << 1;
    public static final int DF_EMBEDDED = 1 << 2;
    public static final int DF_MULTIPLE_PRINTS = 1 << 3;
    public static final int DF_CREDIT_GUARD = 1 << 4;
    public static final int DF_PAGE_COUNTERS = 1 << 5;
    public static final int DF_MULTIPLE_SESSIONS = 1 << 6;
    public static final int DF_IDC_REGISTRATION = 1 << 7;
    public static final int DF_COPY_PROJECTS = 1 << 8;
    public static final int DF_MFP_PRINT_IDLE_GUARD = 1 << 9;
    public static final int DF_MFP_SCAN_IDLE_GUARD = 1 << 10;
    public static final int DF_TCP_LINK = 1 << 11;
    public static final int DF_CFG_PASSWD_SET = 1 << 12;
    public static final int DF_SESSION_REFRESH = 1 << 13;
    public static final int DF_BUILD_TIME = 1 << 14;
    public static final int DF_EXT_FLAGS = 1 << 15;

    // Extended capability flags.
    public static final int DFE_PRINT_PROJECTS = 1;
    public static final int DFE_PAGE_COUNTERS_V2 = 1 << 1;
    public static final int DFE_SESSION_CREDIT = 1 << 2;
    public static final int DFE_PAGE_COUNTERS_V3 = 1 << 3;
    /**
     * Tested by hasGuiConsole against getExtendedCapabilityFlags.
     */
    public static final int DFE_GUI_CONSOLE = 1 << 4;
    public static final int DFE_JOBS_ARCHIVING = 1 << 5;
    public static final int DFE_OFFLINE_ACCOUNTING = 1 << 6;
    public static final int DFE_FINISH_SESSION_V2 = 1 << 7;
    public static final int DFE_OFFLINE_LOGIN = 1 << 8;
    public static final int DFE_JOBS_FILTER = 1 << 9;
    public static final int DFE_SESSION_DIALOG = 1 << 10;
    public static final int DFE_INITIALIZE = 1 << 11;
    public static final int DFE_SET_SERVER_NAME = 1 << 12;
    public final short UID_LEN = 6;

    // OEM types.
    public static final int OEM_TYPE_MYQ = 1;
    public static final int OEM_TYPE_KNM = 2;
    public static final int OEM_TYPE_AQRATE = 3;

    /**
     * Shared by all callers through getInstance; it is null until setInstance first runs.
     */
    protected static Device instance;

    /**
     * Null when no terminal type is configured or makePaymentTerminal knows no such type. The
     * lifecycle methods write it, and getPaymentTerminal reads it under Terminal.appLock.
     */
    private PaymentTerminal paymentTerminal;

    public static Device getInstance() {
        return instance;
    }

    /**
     * Unplugs the previous implementation before storing and plugging the new one; impl must not
     * be null, because plug is called on it at once.
     */
    public static void setInstance(Device impl) {
        if (null != instance)
            instance.unplug();
        instance = impl;
        instance.plug();
    }

    /**
     * Casts to Device, so passing a module of any other type throws ClassCastException.
     */
    public void setInstance(Module inst) {
        setInstance((Device) inst);
    }

    public void plug() {
    }

    public void unplug() {
    }

    public void start() {
        initPaymentTerminal();
    }

    /**
     * Stops the terminal and drops it, so a later start or restart builds a fresh one.
     */
    public void stop() {
        if (null != paymentTerminal) {
            paymentTerminal.stop();
            paymentTerminal = null;
        }
    }

    public void suspend() {
        if (null != paymentTerminal)
            paymentTerminal.suspend();
    }

    public void resume() {
        if (null != paymentTerminal)
            paymentTerminal.resume();
    }

    /**
     * Ignores both property arguments and reads the terminal type from PropManager instead. A
     * changed type replaces the running terminal, and an unchanged type keeps it running.
     */
    public void reconfigure(Properties last, Properties current) {
        initPaymentTerminal();
    }

    public void restart() {
        initPaymentTerminal();
    }

    public abstract boolean canSetPanelLanguage();

    public abstract void setPanelLanguage(String langId)
            throws Exception;

    public abstract Date getSystemTime();

    public abstract TimeZone getLocalTimeZone();

    public abstract byte getHWVersion();

    public abstract int getOemType();

    /**
     * Returns current application version.
     *
     * @return Version number.
     */
    public abstract int getAppVersion();

    protected abstract short _getCapabilityFlags();

    public abstract int getExtendedCapabilityFlags();

    public abstract Properties loadProperties();

    public abstract Properties resetProperties();

    public abstract Properties propertiesFromJson(
            JSONObject source, Properties props)
            throws MyqException, JSONException;

    public abstract boolean saveProperties(Properties props);

    public abstract byte[] getUID();

    public abstract String getSN();

    public abstract String getModel();

    public abstract void wakeUp();

    public abstract boolean isPrintCounted();

    public abstract boolean isCopyCounted();

    public abstract boolean isSingleColorCounted();

    public abstract boolean isScanCounted();

    public abstract boolean isFaxCounted();

    public abstract boolean appExists(String appName);

    public abstract boolean startApp(String appName);

    public abstract boolean hasAppList();

    public abstract String[] getAppList();

    public abstract String getAppName();

    public abstract ResourceParams getResourceParams(int cmd);

    /**
     * Copies the field under Terminal.appLock. The lock is released before returning, so a later
     * lifecycle call may stop the terminal the caller holds.
     */
    public PaymentTerminal getPaymentTerminal() {
        PaymentTerminal ptmp;

        synchronized (Terminal.appLock) {
            ptmp = paymentTerminal;
        }
        return ptmp;
    }

    /**
     * Factory hook: type 1 yields a PaymentTerminalXtc and every other type yields null, which
     * leaves the device without a terminal. Subclasses can override it to support more types.
     */
    protected PaymentTerminal makePaymentTerminal(int type) {
        return (1 == type)? new PaymentTerminalXtc(): null;
    }

    /**
     * A running terminal whose type matches the configured one is left alone, so repeated restart
     * or reconfigure calls don't restart it. Otherwise the old terminal is stopped before the new
     * one is made and started. For example, switching from type 1 to type 0 stops the terminal and
     * leaves the field null.
     */
    private void initPaymentTerminal() {
        final int type = PropManager.getInstance().getPaymentTerminal();

        if (null != paymentTerminal) {
            if (type == paymentTerminal.getType())
                return;
            paymentTerminal.stop();
            paymentTerminal = null;
        }
        paymentTerminal = makePaymentTerminal(type);
        if (null != paymentTerminal)
            paymentTerminal.start();
    }

    public String getUidAsString() {
        // Upper-cases the hex text of getUID, so the result doesn't depend on the letter case the
        // helper uses.
        return Utils.byteArrayToHexString(getUID()).toUpperCase();
    }

    /**
     * Logs an error and returns the UID string when resolving the local host throws.
     */
    public String getHostName() {
        try {
            InetAddress address = InetAddress.getLocalHost();
            return address.getHostName();
        }
        catch (Exception ex) {
            Logger.error("Unable to get the host name, using UID instead.");
            return getUidAsString();
        }
    }

    /**
     * Appends one line of space-separated labelled fields: hardware version, model, serial number,
     * UID, a fixed core version, the support date and the app version. Returns dst so calls can be
     * chained.
     */
    public StringBuffer appendSystemInfo(StringBuffer dst) {

        dst.append("HW ").append(getHWVersion())
        .append(" Model ").append(getModel())
        .append(" SN ").append(getSN())
        .append(" UID ").append(getUidAsString())
        .append(" Core ").append(Utils.versionToString(17170432))
        .append(" Support ").append("2016-12-02")
        .append(" App ").append(Utils.versionToString(getAppVersion()));
        return dst;
    }

    public String getPanelLanguage() {
        return PropManager.getInstance().getGuiLangId();
    }

    public InetAddress getThisHostAddress(boolean ipv4) {
        return NetUtils.getThisHostAddr(ipv4);
    }

    public InetAddress[] getThisHostAddresses(boolean ipv4, int tryPort) {
        return NetUtils.getThisHostAddrs(ipv4, tryPort);
    }

    /**
     * Adds DF_CFG_PASSWD_SET whenever PropManager reports a custom TCP key, so subclasses need not
     * set that bit in _getCapabilityFlags.
     */
    public short getCapabilityFlags() {
        return (short)(_getCapabilityFlags() |
                (PropManager.getInstance().isCustomTcpKeySet()? DF_CFG_PASSWD_SET: 0));
    }

    /**
     * Codepage used for text to image renderings.
     */
    public short getSupportedCodepage() {
        // Default of zero; subclasses override it when they render with another codepage.
        return 0;
    }

    /**
     * Encoding used to encode text in embedded GUI messages.
     */
    public String getDefaultLegacyEncoding() {
        return "ISO-8859-1";
    }

    /**
     * Returns the Core build timestamp.
     */
    public long getRequiredSupportDate() {
        // Parses the same fixed date string that appendSystemInfo prints. If parsing fails,
        // Terminal.fail is called and 0 is returned.
        try {
            return Utils.timestampFromString("2016-12-02");
        }
        catch (ParseException ex) {
            Terminal.getInstance().fail("Unable to parse the build date.");
            return 0;
        }
    }

    /**
     * Image size and format that a subclass returns from getResourceParams for a command. The
     * no-argument constructor leaves height and width at 0 and format null, and the two-argument
     * one uses "png".
     */
    public static class ResourceParams {
        private static String DEFAULT_FORMAT = "png";

        private int height;
        private int width;
        private String format;

        public ResourceParams() {
        }

        public ResourceParams(int height, int width) {
            this.height = height;
            this.width = width;
            this.format = DEFAULT_FORMAT;
        }

        public ResourceParams(int height, int width, String format) {
            this.height = height;
            this.width = width;
            this.format = format;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        public String getFormat() {
            return format;
        }
    }

    public boolean hasGuiConsole() {
        // True when DFE_GUI_CONSOLE (value 16) is set in the subclass's extended flags.
        return 0 != (DFE_GUI_CONSOLE & getExtendedCapabilityFlags());
    }

    /**
     * Print format used by the device.
     */
    public int isBigFormat() {
        // Passes PropManager's int value through unchanged, as isColor does.
        return PropManager.getInstance().isDeviceBigFormat();
    }

    public int isColor() {
        return PropManager.getInstance().isDeviceColor();
    }

    public boolean isMFP() {
        // Defaults to true; subclasses may override.
        return true;
    }

    /**
     * True if cls has a public method with this name and these parameter types, inherited methods
     * included. Any Exception, such as NoSuchMethodException, gives false.
     */
    public static boolean methodExists(Class cls, String name, Class[] args) {
        try {
            cls.getMethod(name, args);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Class.forName loads the named class and also runs its static initializer. Only Exceptions
     * are caught and mapped to false.
     */
    public static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
