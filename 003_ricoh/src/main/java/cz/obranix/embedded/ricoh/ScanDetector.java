package cz.obranix.embedded.ricoh;

import jp.co.ricoh.dsdk.function.Attribute;
import jp.co.ricoh.dsdk.function.scan.ScanServiceLookup;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScannerState;
import jp.co.ricoh.dsdk.function.scan.event.ScanServiceAttributeEvent;
import jp.co.ricoh.dsdk.function.scan.event.ScanServiceAttributeListener;

/**
 * Whether the device's scanner is free: any use of it, the device's own copy and scan included,
 * makes it busy until the scanner reports IDLE again. Easy Scan and Easy Fax wait for it.
 */
public class ScanDetector implements ScanServiceAttributeListener {
    private static volatile boolean scannerIdle = true;

    public static boolean isScannerIdle() {
        return scannerIdle;
    }

    public void init() {
        ScanServiceLookup.lookupScanService(null, null).addScanServiceAttributeListener(this);
    }

    public void attributeUpdate(ScanServiceAttributeEvent ev) {
        Attribute[] attributes = ev.getAttributes().toArray();
        for (int i = 0; i < attributes.length; i++) {
            if (attributes[i] instanceof ScannerState) {
                scannerIdle = ScannerState.IDLE == attributes[i];
            }
        }
    }
}
