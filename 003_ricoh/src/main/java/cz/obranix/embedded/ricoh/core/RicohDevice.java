/*
 * Implements the platform's Device for the Ricoh machine. Serial and model come from SystemInfo.
 * The UID is a MAC address, or an MD5 hash of the serial when there is no usable MAC address or
 * the UID override is set, and it is cached after the first call. The terminal's properties live
 * as one UTF-8 JSON file in HddStorage, read into RicohProperties; a missing file or any read
 * failure yields defaults, so loadProperties returns an object on every path. App queries go
 * through Functions' app list and match names exactly, and the capability and counting answers are
 * fixed constants the core reads to learn what this platform supports.
 */
package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.device.HddStorage;
import cz.obranix.embedded.res.R;
import cz.obranix.embedded.ricoh.system.Functions;
import cz.obranix.embedded.ricoh.system.SystemManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;

import jp.co.ricoh.dsdk.system.SystemInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Ricoh device: its identity from the machine, the terminal's properties as RicohProperties
 * in the home folder, the device apps through Functions.
 */
public class RicohDevice extends Device {

    /** File of the stored properties, in the home folder. */
    private static final String PROPERTIES_FN = "properties.json";
    private static final int APP_VERSION = 0x01000000;
    private static final byte HW_VERSION = 1;

    /**
     * Filled lazily by getUID under its lock; null until the first successful call.
     */
    private byte[] uid;

    public boolean canSetPanelLanguage() {
        return false;
    }

    /**
     * Throws on every call, matching canSetPanelLanguage returning false, so callers should check
     * that first.
     */
    public void setPanelLanguage(String langId) throws Exception {
        throw new MyqException("The panel language is set on the device.");
    }

    public Date getSystemTime() {
        return new Date();
    }

    public TimeZone getLocalTimeZone() {
        return TimeZone.getDefault();
    }

    public byte getHWVersion() {
        return HW_VERSION;
    }

    public int getOemType() {
        return OEM_TYPE_MYQ;
    }

    public int getAppVersion() {
        return APP_VERSION;
    }

    /**
     * The basic capability bits are ORed together and narrowed to the short the base class
     * expects; DF_EXT_FLAGS is among them next to the separate extended set below.
     */
    protected short _getCapabilityFlags() {
        return (short) (DF_HTTP_LINK | DF_EMBEDDED | DF_PAGE_COUNTERS | DF_IDC_REGISTRATION | DF_COPY_PROJECTS
                | DF_MFP_PRINT_IDLE_GUARD | DF_MFP_SCAN_IDLE_GUARD | DF_TCP_LINK | DF_SESSION_REFRESH | DF_EXT_FLAGS);
    }

    /** Offline login is not supported on this platform. */
    public int getExtendedCapabilityFlags() {
        return DFE_PRINT_PROJECTS | DFE_PAGE_COUNTERS_V2 | DFE_SESSION_CREDIT | DFE_PAGE_COUNTERS_V3 | DFE_GUI_CONSOLE
                | DFE_JOBS_ARCHIVING | DFE_OFFLINE_ACCOUNTING | DFE_FINISH_SESSION_V2 | DFE_JOBS_FILTER
                | DFE_SESSION_DIALOG | DFE_INITIALIZE | DFE_SET_SERVER_NAME;
    }

    /** The stored properties, or the defaults when none are stored or they cannot be read. */
    public Properties loadProperties() {
        // Starts from the defaults, so both the missing-file return and the end of the method have
        // an object to hand back.
        RicohProperties props = new RicohProperties();
        InputStream is = null;
        try {
            HddStorage hdd = HddStorage.getInstance();
            // A missing file is not an error: the defaults come back without a log entry.
            if (!hdd.exists(PROPERTIES_FN)) {
                return props;
            }
            is = hdd.openRead(PROPERTIES_FN);
            // The whole file is read into memory and decoded as UTF-8, the same encoding
            // saveProperties writes.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Utils.copy(is, bos);
            props.parseJson(new JSONObject(new String(bos.toByteArray(), "UTF-8")));
        } catch (Exception e) {
            Logger.error("Loading the stored properties failed, using the defaults.", e);
            // A fresh object replaces props because parseJson may have filled part of it before it
            // threw.
            props = new RicohProperties();
        } finally {
            // Runs however the try ends, so the stream opened on the success path is closed after
            // an exception too.
            Utils.close(is);
        }
        return props;
    }

    public Properties resetProperties() {
        try {
            // A failed delete is only logged; the defaults are returned either way, so the old
            // file can still be there for the next load.
            HddStorage.getInstance().delete(PROPERTIES_FN);
        } catch (IOException e) {
            Logger.error("Deleting the stored properties failed.", e);
        }
        return new RicohProperties();
    }

    public Properties propertiesFromJson(JSONObject source, Properties props) throws MyqException, JSONException {
        // Builds on a RicohProperties made from props and applies source over it, leaving the
        // passed props object itself unchanged.
        RicohProperties result = new RicohProperties(props);
        result.parseJson(source);
        return result;
    }

    public boolean saveProperties(Properties props) {
        OutputStream os = null;
        try {
            // The JSON is built and encoded before the file is opened, so a failure here returns
            // false without opening the file.
            byte[] data = props.toJson().toString().getBytes("UTF-8");
            os = HddStorage.getInstance().openWrite(PROPERTIES_FN, false);
            os.write(data);
            return true;
        } catch (Exception e) {
            Logger.error("Saving the properties failed.", e);
            return false;
        } finally {
            Utils.close(os);
        }
    }

    /**
     * The MAC address of the machine's network interface; with uid.override in the install
     * folder, or without such an interface, a hash of the serial number.
     */
    public synchronized byte[] getUID() {
        // Computed once; every later call returns the same cached array.
        if (null == uid) {
            // With the override set, the MAC lookup is skipped and the serial hash below always
            // decides.
            uid = SystemManager.getInstance().getUIDOverride() ? null : getMacAddress();
            if (null == uid) {
                try {
                    // The MD5 digest of the UTF-8 serial is cut to UID_LEN bytes, so the same
                    // serial yields the same UID on every start.
                    uid = Utils.copyOf(MessageDigest.getInstance("MD5").digest(getSN().getBytes("UTF-8")), UID_LEN);
                } catch (Exception e) {
                    // The exception leaves uid null, so the next call tries again from the start.
                    throw new MyqException("No device UID.", e);
                }
            }
        }
        return uid;
    }

    private byte[] getMacAddress() {
        try {
            // Interfaces are taken in the order the system lists them; the first one that
            // qualifies wins.
            for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
                NetworkInterface ni = (NetworkInterface) e.nextElement();
                // Loopback is skipped, and an interface without a hardware address gives null and
                // is passed over, as is any address whose length differs from UID_LEN.
                byte[] mac = ni.isLoopback() ? null : ni.getHardwareAddress();
                if (null != mac && UID_LEN == mac.length) {
                    return mac;
                }
            }
        } catch (SocketException e) {
            // A listing failure ends in null, which sends getUID to the serial hash.
            Logger.error("Reading the network interfaces failed.", e);
        }
        return null;
    }

    public String getSN() {
        // String.valueOf turns a missing property into the text "null" rather than a null
        // reference, and the model below does the same.
        return String.valueOf(new SystemInfo().getProperty("dsdk.machine.serial.number"));
    }

    public String getModel() {
        return String.valueOf(new SystemInfo().getProperty("dsdk.machine.model.name"));
    }

    /** The device leaves energy saving by itself when it is used. */
    public void wakeUp() {
        Logger.debug("Device wake up requested.");
    }

    /** Copies, prints, scans and faxes are all counted by the detection listener. */
    public boolean isPrintCounted() {
        return true;
    }

    public boolean isCopyCounted() {
        return true;
    }

    public boolean isSingleColorCounted() {
        return false;
    }

    public boolean isScanCounted() {
        return true;
    }

    public boolean isFaxCounted() {
        return true;
    }

    public boolean appExists(String appName) {
        return null != findApp(appName);
    }

    public boolean startApp(String appName) {
        // The match is exact and case-sensitive; the first app in the list with that name is used.
        Functions.App app = findApp(appName);
        if (null != app) {
            Functions.getInstance().switchToApp(app);
        }
        return null != app;
    }

    public boolean hasAppList() {
        // A null list means no app list is available, which is distinct from an empty one.
        return null != Functions.getInstance().getApps();
    }

    public String[] getAppList() {
        List apps = Functions.getInstance().getApps();
        // A null list gives an empty array, so callers never receive null.
        String[] result = new String[null == apps ? 0 : apps.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Functions.App) apps.get(i)).name;
        }
        return result;
    }

    private Functions.App findApp(String appName) {
        List apps = Functions.getInstance().getApps();
        // The null check sits in the loop condition, so a null list ends the search at once with
        // null.
        for (int i = 0; null != apps && i < apps.size(); i++) {
            Functions.App app = (Functions.App) apps.get(i);
            if (app.name.equals(appName)) {
                return app;
            }
        }
        return null;
    }

    public String getAppName() {
        return "Terminal";
    }

    /** 0: the QR code in place of the login keypad, 1: the logo of the login screen. */
    public ResourceParams getResourceParams(int cmd) {
        // Command 0 asks for a square four login-screen line heights on each side, command 1 for
        // the logo's size; any other command gets null.
        switch (cmd) {
            case 0:
                return new ResourceParams(4 * R.d.lw_LINE_HEIGHT, 4 * R.d.lw_LINE_HEIGHT, "jpg");
            case 1:
                return new ResourceParams(R.d.lw_logo_h, R.d.lw_logo_w, "jpg");
            default:
                return null;
        }
    }
}
