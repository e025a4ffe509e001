// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.scan.attribute.standard;

import jp.co.ricoh.dsdk.function.Attribute;
import jp.co.ricoh.dsdk.function.print.attribute.standard.MediaSizeName;
import jp.co.ricoh.dsdk.function.scan.attribute.ScanAttributeException;

public class ScanMediaSize implements Attribute {
    final MediaSizeName size;
    final String feed;

    public ScanMediaSize(MediaSizeName size, String feed) throws ScanAttributeException {
        this.size = size;
        this.feed = feed;
    }

    /** The stand-in's own, for the scanner: the page in mm {across, down}, fed short edge (SEF) or long edge first. */
    public int[] mm() {
        int[] p = switch (size.name().replace("_FAX", "")) {
            case "ISO_A3" -> new int[] {297, 420};
            case "ISO_A5" -> new int[] {148, 210};
            case "ISO_A6" -> new int[] {105, 148};
            case "JIS_B4" -> new int[] {257, 364};
            case "JIS_B5" -> new int[] {182, 257};
            case "JIS_B6" -> new int[] {128, 182};
            case "FOLIO" -> new int[] {210, 330};
            case "LEDGER" -> new int[] {279, 432};
            case "NA_LETTER" -> new int[] {216, 279};
            case "NA_LEGAL" -> new int[] {216, 356};
            default -> new int[] {210, 297};
        };
        return "LEF".equals(feed) ? new int[] {p[1], p[0]} : p;
    }
}
