/*
 * Reports the application version as one int packed from the dotted version string in the alt
 * resource bundle.
 */
package cz.obranix.embedded.ricoh.alt.core;

import cz.obranix.embedded.ricoh.core.RicohDevice;

import java.util.ResourceBundle;

import ricoh.java.util.regex.Pattern;

public class AltRicohDevice extends RicohDevice {

    private static final int APP_VERSION;
    
    // Packs the four dotted version parts into one byte each.
    static {
        ResourceBundle propBundle = ResourceBundle.getBundle("alt");
        String  propVersion = propBundle.getString("version");
        // The bundle's version value needs at least four dot-separated integers, otherwise class
        // initialisation fails.
        String[] split = Pattern.compile("\\.").split(propVersion); 
        int major = 0x1000000 * Integer.parseInt(split[0]);
        int minor = 0x10000 * Integer.parseInt(split[1]);
        int autoIncrement = 0x100 * Integer.parseInt(split[2]);
        int firm = Integer.parseInt(split[3]);
        APP_VERSION = major + minor + autoIncrement + firm;
    }
    
    public int getAppVersion() {
        return APP_VERSION;
    }
}
