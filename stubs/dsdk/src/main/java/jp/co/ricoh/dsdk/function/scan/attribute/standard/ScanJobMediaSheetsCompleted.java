// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.scan.attribute.standard;

import jp.co.ricoh.dsdk.function.Attribute;

public class ScanJobMediaSheetsCompleted implements Attribute {
    final int value;

    public ScanJobMediaSheetsCompleted(int value) {
        this.value = value;
    }

    public String toString() {
        return "ScanJobMediaSheetsCompleted(" + value + ")";
    }
}
