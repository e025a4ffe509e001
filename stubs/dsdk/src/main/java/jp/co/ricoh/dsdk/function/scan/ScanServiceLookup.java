// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.scan;

import jp.co.ricoh.dsdk.function.scan.attribute.HashScanRequestAttributeSet;

public class ScanServiceLookup {
    static final ScanService service = new ScanService();

    public static ScanService lookupScanService(ScanDocFlavor.OUTPUT_FILES flavor, HashScanRequestAttributeSet attributes) {
        return service;
    }
}
