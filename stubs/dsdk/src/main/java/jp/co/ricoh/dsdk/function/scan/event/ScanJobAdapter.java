// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.scan.event;

public abstract class ScanJobAdapter {
    public void scanJobScanEnd(ScanJobEvent event) {
    }

    public void scanJobCompleted(ScanJobEvent event) {
    }

    public void scanJobFailed(ScanJobEvent event) {
    }

    public void scanJobCanceled(ScanJobEvent event) {
    }

    public void scanJobRequiresAttention(ScanJobEvent event) {
    }

    public void scanJobNoMoreEvents(ScanJobEvent event) {
    }
}
