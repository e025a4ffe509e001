// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.auth.external;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The device's page detection: every listener hears each counted page. */
public class DetectionSystem {
    static final List listeners = new CopyOnWriteArrayList();
    /** Set by ExternalLoginContext.setRemain(false): the running copy ends. */
    static volatile boolean stopped;

    public static void addDetectionEventListener(DetectionEventListener listener) {
        listeners.add(listener);
    }

    /**
     * The stand-in's own, for the device: a job of this many pages, one event per page to every
     * listener; a copy ends early when stopped. Returns the pages made.
     */
    public static int count(DetectionEvent page, int pages) {
        stopped = false;
        int made = 0;
        while (made < pages && !(stopped && page instanceof DetectionCopyEvent)) {
            made++;
            for (Object listener : listeners) {
                try {
                    ((DetectionEventListener) listener).receive(page);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        return made;
    }
}
