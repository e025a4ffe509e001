package cz.obranix.embedded.ricoh.system;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.Properties;

import java.io.File;

import jp.co.ricoh.dsdk.xlet.XletContext;

public class XletContextManager implements Module {

    private static XletContextManager instance;
    private final XletContext xletContext;

    public XletContextManager(XletContext xletContext) {
        this.xletContext = xletContext;
    }

    /**
     * get the singleton
     *
     * @return the Instance of the singleton
     */
    public static XletContextManager getInstance() {
        return instance;
    }

    /**
     * sets the singleton
     *
     * @param impl of the XletContextManager
     */
    public static void setInstance(XletContextManager impl) {
        // The previous instance is unplugged before replacement. impl must not be null because
        // plug() is called on it.
        if (instance != null) {
            instance.unplug();
        }
        instance = impl;
        instance.plug();
    }

    public void setInstance(Module inst) {
        setInstance((XletContextManager) inst);
    }

    public void plug() {
    }

    public void unplug() {
    }

    public void start() {
    }

    public void stop() {
    }

    public void suspend() {
    }

    public void resume() {
    }

    public void reconfigure(Properties oldProps, Properties newProps) {
    }

    public void restart() {
    }

    public String getInstall() {
        // The property value is cast to String; a value of another type throws ClassCastException.
        return (String)xletContext.getXletProperty("jp.co.ricoh.dsdk.xlet.installedPath");
    }

    public String getHomeDir() {
        return (String)xletContext.getXletProperty("jp.co.ricoh.dsdk.xlet.home");
    }

    public File getFile(String filename){
        File file;
        // Paths under /hdd/ts/ or already under the home directory (a scan's page files) are used
        // as given. Any other name, absolute or not, is resolved against the home directory.
        if (filename.startsWith("/hdd/ts/") || filename.startsWith(getHomeDir() + "/")) {
            Logger.warning("Absolute path provided, skipping homedir");
            file = new File(filename);
        } else {
            file = new File(getHomeDir(), filename);
        }
        return file;
    }
    /**
     * Allow access to the xlet context for other direct calls.
     * @return the context
     */
    public XletContext getXletContext() {
        return xletContext;
    }

}
