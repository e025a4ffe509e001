// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.auth.external;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DetectionSystem {
    static final List listeners = new CopyOnWriteArrayList();

    public static void addDetectionEventListener(DetectionEventListener listener) {
        listeners.add(listener);
    }
}
