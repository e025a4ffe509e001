// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.auth.external;

public class DetectionPrinterEvent extends PageEvent {
    public DetectionPrinterEvent(ColorModeName colorMode, DuplexModeName duplexMode, int paperSize) {
        super(colorMode, duplexMode, paperSize);
    }
}
