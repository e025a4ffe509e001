// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.util.app;

import java.util.ArrayList;
import java.util.List;
import jp.co.ricoh.dsdk.xlet.XletContext;

/** Switches the panel between device applications and records which one is in front. */
public class XletUtils {
    private static volatile Shortcut front;

    /** The application last brought to the front (the stand-in's own accessor), or null. */
    public static Shortcut getFront() {
        return front;
    }

    public static void switchDisplay(XletContext context, Shortcut shortcut) throws CannotSwitchDisplayException {
        front = shortcut;
    }

    /** The installed applications of the type: the built-in one, or for XLET the one Xlet this host runs. */
    public static List getShortcuts(XletContext context, AppType type) {
        List list = new ArrayList();
        list.add(type == AppType.XLET ? new Shortcut((String) context.getXletProperty("jp.co.ricoh.dsdk.xlet.productID"))
                : new Shortcut(type));
        return list;
    }

    public static List getShortcutsForRunningApps(XletContext context, AppType type) {
        return getShortcuts(context, type);
    }
}
