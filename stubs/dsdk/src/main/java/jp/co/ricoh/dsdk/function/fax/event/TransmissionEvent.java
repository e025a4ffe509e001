// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.fax.event;

public class TransmissionEvent {
    final int lineCount;
    final int result;
    final int detail;

    /** result 0: sent. */
    public TransmissionEvent(int lineCount, int result, int detail) {
        this.lineCount = lineCount;
        this.result = result;
        this.detail = detail;
    }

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
