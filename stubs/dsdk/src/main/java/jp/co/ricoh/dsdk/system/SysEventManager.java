// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.system;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import jp.co.ricoh.dsdk.util.app.CannotSwitchDisplayException;
import jp.co.ricoh.dsdk.util.app.Shortcut;
import jp.co.ricoh.dsdk.util.app.XletUtils;

public class SysEventManager {
    private static final SysEventManager instance = new SysEventManager();
    final List<SysEventListener> listeners = new CopyOnWriteArrayList<>();

    public static SysEventManager getInstance() {
        return instance;
    }

    public void addListener(SysEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SysEventListener listener) {
        listeners.remove(listener);
    }

    /** Delivers a system event to every listener (the host's side). */
    public void post(SysEvent event) {
        for (SysEventListener l : listeners) {
            l.sysEventReceived(event);
        }
    }

    /** Brings the Xlet with this product ID to the front of the panel. */
    public void requestVisibleXlet(String productId) throws GetOwnerShipException, GetOwnerShipResultException {
        try {
            XletUtils.switchDisplay(null, new Shortcut(productId));
        } catch (CannotSwitchDisplayException e) {
            throw new GetOwnerShipResultException();
        }
    }
}
