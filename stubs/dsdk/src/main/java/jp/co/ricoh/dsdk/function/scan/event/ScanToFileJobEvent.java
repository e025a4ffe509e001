// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.scan.event;

public class ScanToFileJobEvent {
    final String fileName;
    final int page;

    public ScanToFileJobEvent(String fileName, int page) {
        this.fileName = fileName;
        this.page = page;
    }

    public String getFileName() {
        return fileName;
    }

    public int getPage() {
        return page;
    }
}
