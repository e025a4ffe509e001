// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.scan.attribute.standard;

import jp.co.ricoh.dsdk.function.Attribute;

public class ScanJobImpressionsCompleted implements Attribute {
    final int value;

    public ScanJobImpressionsCompleted(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String toString() {
        return "ScanJobImpressionsCompleted(" + value + ")";
    }
}
