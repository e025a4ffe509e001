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
}
