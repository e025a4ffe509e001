// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.fax.event;

public class TransmissionCancelEvent {
    TxCancelLine[] lines = new TxCancelLine[0];

    public TxCancelLine[] getTxCancelLines() {
        return lines;
    }
}
