// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.auth.external;

public class DetectionPrinterEvent extends DetectionEvent {
    ColorModeName colorMode;
    DuplexModeName duplexMode;
    int paperSize;

    /** duplexMode null: one-sided; paperSize: the device's size code. */
    public DetectionPrinterEvent(ColorModeName colorMode, DuplexModeName duplexMode, int paperSize) {
        this.colorMode = colorMode;
        this.duplexMode = duplexMode;
        this.paperSize = paperSize;
    }

    public ColorModeName getColorMode() {
        return colorMode;
    }

    public DuplexModeName getDuplexMode() {
        return duplexMode;
    }

    public int getPaperSize() {
        return paperSize;
    }
}
