// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.scan;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import jp.co.ricoh.dsdk.function.Severity;
import jp.co.ricoh.dsdk.function.scan.attribute.ScanServiceAttributeSet;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScannerState;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScannerStateReason;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScannerStateReasons;
import jp.co.ricoh.dsdk.function.scan.event.ScanServiceAttributeEvent;
import jp.co.ricoh.dsdk.function.scan.event.ScanServiceAttributeListener;

/**
 * The device's scanner: its state (IDLE, PROCESSING, STOPPED) and reasons (report ORIGINAL_SET
 * while the feeder holds originals, a warning while a job waits); every listener hears each change.
 */
public class ScanService {
    final List listeners = new CopyOnWriteArrayList();
    private ScannerState state = ScannerState.IDLE;
    private ScannerStateReason warning;

    public DocScanJob createScanJob() {
        return new DocScanJob(this);
    }

    public synchronized ScanServiceAttributeSet getAttributes() {
        Map reasons = new HashMap();
        if (Scanner.originals().length > 0) {
            reasons.put(Severity.REPORT, Collections.singleton(ScannerStateReason.ORIGINAL_SET));
        }
        if (warning != null) {
            reasons.put(Severity.WARNING, Collections.singleton(warning));
        }
        return new ScanServiceAttributeSet(state, new ScannerStateReasons(reasons));
    }

    public void addScanServiceAttributeListener(ScanServiceAttributeListener listener) {
        listeners.add(listener);
    }

    public void removeScanServiceAttributeListener(ScanServiceAttributeListener listener) {
        listeners.remove(listener);
    }

    /**
     * The stand-in's own, for the device: the scanner's state changes (null keeps it; warning:
     * why a job waits, or null), or what lies on it; every listener hears it.
     */
    public void change(ScannerState state, ScannerStateReason warning) {
        synchronized (this) {
            this.state = state != null ? state : this.state;
            this.warning = warning;
        }
        ScanServiceAttributeEvent event = new ScanServiceAttributeEvent(getAttributes());
        for (Object listener : listeners) {
            ((ScanServiceAttributeListener) listener).attributeUpdate(event);
        }
    }

    /** A job takes the scanner when it is idle. */
    synchronized boolean take() {
        boolean idle = state == ScannerState.IDLE;
        state = idle ? ScannerState.PROCESSING : state;
        return idle;
    }
}
