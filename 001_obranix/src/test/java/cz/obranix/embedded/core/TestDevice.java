/*
 * Stands in for the device in core tests with fixed answers: a constant UID, serial number "SN1",
 * no properties and no counters or apps. install() creates a Logger and a LiveLogServer only when
 * none is set, so repeated calls keep the existing ones, but it replaces the Device instance each
 * time.
 */
package cz.obranix.embedded.core;

import cz.obranix.embedded.core.device.Device;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/** The few device facts the core's tests need; installed with install(). */
public class TestDevice extends Device {
    /**
     * getUID() returns this very array, so a test that changes its bytes changes them for every
     * later caller.
     */
    public static final byte[] UID = {1, 2, 3, 4, 5, 6};

    public static void install() {
        if (null == Logger.getInstance()) Logger.setInstance(new Logger());
        if (null == LiveLogServer.getInstance()) LiveLogServer.setInstance(new LiveLogServer());
        // Each call installs a fresh TestDevice, replacing whatever device was set before.
        Device.setInstance(new TestDevice());
    }

    public boolean canSetPanelLanguage() { return false; }
    public void setPanelLanguage(String langId) {}
    public Date getSystemTime() { return new Date(); }
    public TimeZone getLocalTimeZone() { return TimeZone.getDefault(); }
    public byte getHWVersion() { return 0; }
    public int getOemType() { return 0; }
    public int getAppVersion() { return 0; }
    protected short _getCapabilityFlags() { return 0; }
    public int getExtendedCapabilityFlags() { return 0; }
    /**
     * No properties exist: loading and resetting return null, and saving reports failure.
     */
    public Properties loadProperties() { return null; }
    public Properties resetProperties() { return null; }
    public Properties propertiesFromJson(JSONObject source, Properties props) { return props; }
    public boolean saveProperties(Properties props) { return false; }
    public byte[] getUID() { return UID; }
    public String getSN() { return "SN1"; }
    public String getModel() { return "test"; }
    public void wakeUp() {}
    public boolean isPrintCounted() { return false; }
    public boolean isCopyCounted() { return false; }
    public boolean isSingleColorCounted() { return false; }
    public boolean isScanCounted() { return false; }
    public boolean isFaxCounted() { return false; }
    public boolean appExists(String appName) { return false; }
    public boolean startApp(String appName) { return false; }
    public boolean hasAppList() { return false; }
    public String[] getAppList() { return new String[0]; }
    public String getAppName() { return "test"; }
    public ResourceParams getResourceParams(int cmd) { return null; }
}
