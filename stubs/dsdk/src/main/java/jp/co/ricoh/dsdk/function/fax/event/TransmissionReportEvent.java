// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.fax.event;

public class TransmissionReportEvent {
    int lineCount;
    int report;
    Object attributes;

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
