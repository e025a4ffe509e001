// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.panel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Foreground and background colours per attribute type; colours set without a type apply to every type. */
public class AttributeColor {
    public enum Attribute {
        FG, BG
    }

    final Map<String, Color> colors = new ConcurrentHashMap<>();

    public void setColor(Attribute attribute, Color color) {
        colors.put(String.valueOf(attribute), color);
    }

    public void setColor(AttributeType type, Attribute attribute, Color color) {
        colors.put(type + "." + attribute, color);
    }

    /** The colour for the type, else the one set without a type, else the NONE one. */
    Color get(AttributeType type, Attribute attribute) {
        Color c = colors.get(type + "." + attribute);
        if (c == null) {
            c = colors.get(String.valueOf(attribute));
        }
        return c != null ? c : colors.get(AttributeType.NONE + "." + attribute);
    }
}
