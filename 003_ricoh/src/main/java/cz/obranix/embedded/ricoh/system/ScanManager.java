/*
 * Plugs a single scan manager into the module framework, loads scan.properties from the install
 * directory on start, and tracks whether a scan is in progress, blocking or unblocking the scanner
 * through MfpState. Most life cycle hooks are empty.
 */
package cz.obranix.embedded.ricoh.system;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.device.MfpState;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class ScanManager implements Module {
    private static ScanManager inst;
    private boolean scanInProgress = false;
    private Properties scanProps;

    /**
     * The previous instance is unplugged before the new one is stored and plugged; passing null
     * throws when plug is called on it.
     */
    public static void setInstance(ScanManager i){
        if (null != inst){
            inst.unplug();
        }
        inst = i;
        inst.plug();
    }

    public static ScanManager getInstance(){
        return inst;
    }

    /**
     * Delegates to the static setter; a Module that is not a ScanManager fails the cast with
     * ClassCastException.
     */
    public void setInstance(Module i){
        setInstance( (ScanManager)i);
    }

    public void plug() {}

    public void unplug() {}

    /**
     * Reads "<install>/scan.properties"; if opening or loading fails the error is logged and
     * scanProps stays the empty Properties created before the try, never null after start. The
     * stream is closed in finally whenever it was opened.
     */
    public void start(){
        String install = XletContextManager.getInstance().getInstall();
        String scanPropFileName = new StringBuffer()
        .append( install )
        .append( "/" )
        .append( "scan.properties" )
        .toString();
        scanProps = new Properties();
        InputStream is = null;
        try {
            File scanPropFile = new File(scanPropFileName);
            is = new FileInputStream(scanPropFile);
            scanProps.load(is);
        }
        catch (Exception ex){
            Logger.error("Error Load Scan Properties", ex);
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void stop(){}
    public void suspend(){}
    public void resume(){}
    public void reconfigure(cz.obranix.embedded.core.Properties prevProps, cz.obranix.embedded.core.Properties newProps){}
    public void restart(){}

    public void setScanInProgress(boolean scanInProgress) {
        Logger.debug("Setting Scan In progress: "+scanInProgress);
        this.scanInProgress = scanInProgress;
        // Starting a scan blocks the scanner only when MfpState reports it idle, while ending one
        // always unblocks it.
        if (scanInProgress) {
            if (MfpState.getInstance().isScanIdle()) {
                MfpState.getInstance().blockScanner();
            }
        } else {
            MfpState.getInstance().unblockScanner();
        }
    }

    /**
     * Null until start has run; after that it is never null, though it may be empty.
     */
    public Properties getScanProps(){
        return scanProps;
    }

}
