// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.auth.external;

/** What a copied or printed page reports: colour, sides and paper size. */
abstract class PageEvent extends DetectionEvent {
    final ColorModeName colorMode;
    final DuplexModeName duplexMode;
    final int paperSize;

    /** duplexMode null: one-sided; paperSize: the device's size code. */
    PageEvent(ColorModeName colorMode, DuplexModeName duplexMode, int paperSize) {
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
