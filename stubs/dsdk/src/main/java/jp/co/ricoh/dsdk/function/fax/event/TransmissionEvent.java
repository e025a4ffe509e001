// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.fax.event;

public class TransmissionEvent {
    int lineCount;
    int result;
    int detail;

    public int getLineCount() {
        return lineCount;
    }

    public int getResult() {
        return result;
    }

    public int getDetail() {
        return detail;
    }
}
