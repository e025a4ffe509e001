// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.scan;

import jp.co.ricoh.dsdk.function.OutputFiles;

public class SimpleScanDoc {
    final OutputFiles files;
    final ScanDocFlavor.OUTPUT_FILES flavor;

    public SimpleScanDoc(OutputFiles files, ScanDocFlavor.OUTPUT_FILES flavor, Object attributes) {
        this.files = files;
        this.flavor = flavor;
    }
}
