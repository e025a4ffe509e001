// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.scan.attribute.standard;

import jp.co.ricoh.dsdk.function.Attribute;

public class ScanResolution implements Attribute {
    final int x;
    final int y;
    final int unit;

    public ScanResolution(int x, int y, int unit) {
        this.x = x;
        this.y = y;
        this.unit = unit;
    }

    /** The stand-in's own, for the scanner: dots per inch across (vertical false) or down. */
    public int getDpi(boolean vertical) {
        return vertical ? y : x;
    }
}
