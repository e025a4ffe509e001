// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.scan.attribute;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import jp.co.ricoh.dsdk.function.Attribute;

public class ScanServiceAttributeSet {
    final List attributes = new CopyOnWriteArrayList();

    /** The stand-in's own, for the scanner. */
    public ScanServiceAttributeSet(Attribute... attributes) {
        this.attributes.addAll(java.util.Arrays.asList(attributes));
    }

    public Attribute[] toArray() {
        return (Attribute[]) attributes.toArray(new Attribute[0]);
    }
}
