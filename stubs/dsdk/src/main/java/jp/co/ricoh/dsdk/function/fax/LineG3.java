// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.fax;

public class LineG3 {
    final String number;
    final G3Kind kind;

    public LineG3(String number, G3Kind kind) {
        this.number = number;
        this.kind = kind;
    }
}
