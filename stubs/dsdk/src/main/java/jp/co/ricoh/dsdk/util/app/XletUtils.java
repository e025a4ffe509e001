// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.util.app;

import java.util.ArrayList;
import java.util.List;
import jp.co.ricoh.dsdk.xlet.XletContext;

/** Switches the panel between device applications, records which one is in front and says it on the output. */
public class XletUtils {
    private static volatile Shortcut front;

    /** The application last brought to the front (the stand-in's own accessor), or null. */
    public static Shortcut getFront() {
        return front;
    }

    public static void switchDisplay(XletContext context, Shortcut shortcut) throws CannotSwitchDisplayException {
        front = shortcut;
        System.out.println("dsdk: " + shortcut.getName() + " in front");
    }

    /**
     * The installed applications of the type: the built-in one, or for XLET the Xlet this host runs and the
     * other Xlets the setting dsdk.xlets names (product IDs, comma-separated), all of them running.
     */
    public static List getShortcuts(XletContext context, AppType type) {
        List list = new ArrayList();
        if (type != AppType.XLET) {
            list.add(new Shortcut(type));
            return list;
        }
        list.add(new Shortcut((String) context.getXletProperty("jp.co.ricoh.dsdk.xlet.productID")));
        for (String id : System.getProperty("dsdk.xlets", "").split(",")) {
            if (!id.trim().isEmpty()) {
                list.add(new Shortcut(id.trim()));
            }
        }
        return list;
    }

    public static List getShortcutsForRunningApps(XletContext context, AppType type) {
        return getShortcuts(context, type);
    }
}
