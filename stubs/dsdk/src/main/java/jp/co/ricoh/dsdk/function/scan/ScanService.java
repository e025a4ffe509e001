// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.scan;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import jp.co.ricoh.dsdk.function.scan.attribute.ScanServiceAttributeSet;
import jp.co.ricoh.dsdk.function.scan.event.ScanServiceAttributeListener;

/** The scanner service; the stand-in has no scanner yet, so its jobs never start. */
public class ScanService {
    final List listeners = new CopyOnWriteArrayList();
    final ScanServiceAttributeSet attributes = new ScanServiceAttributeSet();

    public DocScanJob createScanJob() {
        return new DocScanJob(this);
    }

    public ScanServiceAttributeSet getAttributes() {
        return attributes;
    }

    public void addScanServiceAttributeListener(ScanServiceAttributeListener listener) {
        listeners.add(listener);
    }
}
