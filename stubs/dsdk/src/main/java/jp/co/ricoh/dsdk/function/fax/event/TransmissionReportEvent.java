// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.fax.event;

public class TransmissionReportEvent {
    final int lineCount;
    final int report;
    final Object attributes;

    /** report: 0-3 waiting, 4 connected, 5 post-processing, 6 or 7 unreachable. */
    public TransmissionReportEvent(int lineCount, int report, Object attributes) {
        this.lineCount = lineCount;
        this.report = report;
        this.attributes = attributes;
    }

    public int getLineCount() {
        return lineCount;
    }

    public int getReport() {
        return report;
    }

    public Object getAttributes() {
        return attributes;
    }
}
