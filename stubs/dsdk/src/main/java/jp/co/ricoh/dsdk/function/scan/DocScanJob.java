// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.scan;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import jp.co.ricoh.dsdk.function.scan.attribute.HashScanRequestAttributeSet;
import jp.co.ricoh.dsdk.function.scan.attribute.ScanJobAttributeSet;
import jp.co.ricoh.dsdk.function.scan.event.ScanJobAdapter;

/** A scan job; scan returns false because the stand-in has no scanner yet. */
public class DocScanJob {
    final ScanService service;
    final List listeners = new CopyOnWriteArrayList();
    final ScanJobAttributeSet attributes = new ScanJobAttributeSet();

    DocScanJob(ScanService service) {
        this.service = service;
    }

    public ScanService getScanService() {
        return service;
    }

    public ScanJobAttributeSet getAttributes() {
        return attributes;
    }

    public void addScanJobListener(ScanJobAdapter listener) {
        listeners.add(listener);
    }

    public boolean scan(SimpleScanDoc doc, HashScanRequestAttributeSet request) {
        return false;
    }

    public void stopScanJob() {
    }

    public void cancelScanJob() {
    }

    public void continueScanJob() {
    }

    public void endScanJob() {
    }
}
