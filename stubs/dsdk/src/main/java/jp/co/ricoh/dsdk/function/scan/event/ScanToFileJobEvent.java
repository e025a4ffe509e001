// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.scan.event;

public class ScanToFileJobEvent {
    String fileName;
    int page;

    public String getFileName() {
        return fileName;
    }

    public int getPage() {
        return page;
    }
}
