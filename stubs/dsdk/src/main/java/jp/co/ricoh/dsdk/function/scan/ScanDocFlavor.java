// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.scan;

public class ScanDocFlavor {
    public enum OUTPUT_FILES {
        HCPDF, JPEG, TIFF
    }
}
