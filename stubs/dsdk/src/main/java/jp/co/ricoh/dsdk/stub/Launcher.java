// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import javax.usb.UsbHostManager;
import jp.co.ricoh.dsdk.panel.Container;
import jp.co.ricoh.dsdk.panel.Frame;
import jp.co.ricoh.dsdk.xlet.XletContext;

/**
 * The host's part in starting an Xlet:
 * java [-Dkey=value...] jp.co.ricoh.dsdk.stub.Launcher XLET_CLASS [HOME_DIR]
 * Settings come from -D, else from HOME_DIR/dsdk.properties, else the defaults below. The Xlet
 * class needs a public no-arg constructor and public initXlet(XletContext), startXlet() and
 * destroyXlet(boolean); destroyXlet(true) runs on exit. The print port opens first; once the
 * Xlet runs, the card reader is plugged in and the machine's events (see Machine) are read from
 * standard input, one a line.
 */
public final class Launcher {
    static final String HOME = "jp.co.ricoh.dsdk.xlet.home";
    static final String INSTALLED = "jp.co.ricoh.dsdk.xlet.installedPath";
    static final String PRODUCT = "jp.co.ricoh.dsdk.xlet.productID";

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: Launcher XLET_CLASS [HOME_DIR]");
            System.exit(2);
        }
        File home = new File(args.length > 1 ? args[1] : System.getProperty(HOME, "xlet-home")).getAbsoluteFile();
        home.mkdirs();
        Properties settings = new Properties();
        File file = new File(home, "dsdk.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            }
        }
        settings.setProperty(HOME, home.getPath());
        setDefault(settings, INSTALLED, home.getPath());
        setDefault(settings, PRODUCT, "xlet");
        setDefault(settings, "dsdk.dsdk.version", "11.0");
        setDefault(settings, "dsdk.panel.panelsize", "WVGA");
        setDefault(settings, "dsdk.machine.model.name", "DSDK STAND-IN");
        setDefault(settings, "dsdk.machine.serial.number", "0000000001");
        for (String key : settings.stringPropertyNames()) {
            if (System.getProperty(key) == null || key.equals(HOME)) {
                System.setProperty(key, settings.getProperty(key));
            }
        }
        Class.forName("com.sun.net.ssl.internal.www.protocol.https.Handler");

        Frame root = new Frame();
        Container container = new Container();
        root.add(container);
        Map<String, String> props = new HashMap<>();
        for (String key : new String[] {HOME, INSTALLED, PRODUCT}) {
            props.put(key, System.getProperty(key));
        }
        XletContext context = new XletContext(container, props);
        Object xlet = Class.forName(args[0]).getDeclaredConstructor().newInstance();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                xlet.getClass().getMethod("destroyXlet", boolean.class).invoke(xlet, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        root.show();
        PrintPort.open();
        xlet.getClass().getMethod("initXlet", XletContext.class).invoke(xlet, context);
        xlet.getClass().getMethod("startXlet").invoke(xlet);
        ((UsbHost) UsbHostManager.getUsbServices()).plug(true);
        new Machine(root, xlet).run(new BufferedReader(new InputStreamReader(System.in)));
    }

    /** A file or folder the setting names; unset: this name in the Xlet's home folder. */
    public static File file(String key, String name) {
        String path = System.getProperty(key);
        return path != null ? new File(path) : new File(System.getProperty(HOME, "."), name);
    }

    private static void setDefault(Properties settings, String key, String value) {
        if (settings.getProperty(key) == null) {
            settings.setProperty(key, value);
        }
    }
}
