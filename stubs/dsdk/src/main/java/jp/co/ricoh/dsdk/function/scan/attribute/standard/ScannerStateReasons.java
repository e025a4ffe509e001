// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.scan.attribute.standard;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import jp.co.ricoh.dsdk.function.Attribute;
import jp.co.ricoh.dsdk.function.Severity;

public class ScannerStateReasons implements Attribute {
    final Map sets = new ConcurrentHashMap();

    /** The stand-in's own, for the scanner: the reasons by severity (Severity to Set). */
    public ScannerStateReasons(Map sets) {
        this.sets.putAll(sets);
    }

    public Set scannerStateReasonSet(Severity severity) {
        Set set = (Set) sets.get(severity);
        return set == null ? Collections.EMPTY_SET : set;
    }
}
