// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.scan.event;

import jp.co.ricoh.dsdk.function.scan.attribute.ScanServiceAttributeSet;

public class ScanServiceAttributeEvent {
    final ScanServiceAttributeSet attributes;

    public ScanServiceAttributeEvent(ScanServiceAttributeSet attributes) {
        this.attributes = attributes;
    }

    public ScanServiceAttributeSet getAttributes() {
        return attributes;
    }
}
