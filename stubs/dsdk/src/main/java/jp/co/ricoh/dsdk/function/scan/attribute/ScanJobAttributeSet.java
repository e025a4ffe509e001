// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.scan.attribute;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import jp.co.ricoh.dsdk.function.Attribute;

public class ScanJobAttributeSet {
    final Map attributes = new ConcurrentHashMap();

    public Attribute get(Class category) {
        return (Attribute) attributes.get(category);
    }

    /** The stand-in's own, for the scanner: sets the job's attribute of that category. */
    public void add(Attribute attribute) {
        attributes.put(attribute.getCategory(), attribute);
    }
}
