// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.scan.attribute;

import java.util.LinkedHashMap;
import java.util.Map;
import jp.co.ricoh.dsdk.function.Attribute;

public class HashScanRequestAttributeSet {
    final Map attributes = new LinkedHashMap();

    public boolean add(Attribute attribute) {
        return !attribute.equals(attributes.put(attribute.getCategory(), attribute));
    }

    /** The stand-in's own, for the scanner: the attribute of the category asked for, or null. */
    public Attribute get(Class category) {
        return (Attribute) attributes.get(category);
    }
}
