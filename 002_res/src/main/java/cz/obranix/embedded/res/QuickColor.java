/*
 * Builds an AttributeColor whose foreground and background colors are fixed when it is
 * constructed. The two-argument form sets one FG/BG pair without naming an AttributeType. The
 * four-argument form sets pairs for NONE and GRAY, and the six-argument form also sets INVERSE.
 */
package cz.obranix.embedded.res;

import jp.co.ricoh.dsdk.panel.AttributeColor;
import jp.co.ricoh.dsdk.panel.AttributeType;
import jp.co.ricoh.dsdk.panel.Color;

public class QuickColor extends AttributeColor {
    /**
     * Uses the setColor overload that takes no AttributeType, unlike the other constructors.
     */
    public QuickColor(jp.co.ricoh.dsdk.panel.Color front, jp.co.ricoh.dsdk.panel.Color back) {
        setColor(AttributeColor.Attribute.FG, front);
        setColor(AttributeColor.Attribute.BG, back);
    }
    public QuickColor(jp.co.ricoh.dsdk.panel.Color frontNone, jp.co.ricoh.dsdk.panel.Color backNone,
                      jp.co.ricoh.dsdk.panel.Color frontGray, jp.co.ricoh.dsdk.panel.Color backGray) {
        // Only NONE and GRAY get colors here; INVERSE is not set.
        setColor(AttributeType.NONE, AttributeColor.Attribute.FG, frontNone);
        setColor(AttributeType.NONE, AttributeColor.Attribute.BG, backNone);
        setColor(AttributeType.GRAY, AttributeColor.Attribute.FG, frontGray);
        setColor(AttributeType.GRAY, AttributeColor.Attribute.BG, backGray);
    }
    public QuickColor(jp.co.ricoh.dsdk.panel.Color frontNone, jp.co.ricoh.dsdk.panel.Color backNone,
                      jp.co.ricoh.dsdk.panel.Color frontGray, jp.co.ricoh.dsdk.panel.Color backGray,
                      jp.co.ricoh.dsdk.panel.Color frontInverse, jp.co.ricoh.dsdk.panel.Color backInverse) {
        // Same NONE and GRAY assignments as the four-argument constructor, followed by the INVERSE
        // pair.
        setColor(AttributeType.NONE, AttributeColor.Attribute.FG, frontNone);
        setColor(AttributeType.NONE, AttributeColor.Attribute.BG, backNone);
        setColor(AttributeType.GRAY, AttributeColor.Attribute.FG, frontGray);
        setColor(AttributeType.GRAY, AttributeColor.Attribute.BG, backGray);
        setColor(AttributeType.INVERSE, AttributeColor.Attribute.FG, frontInverse);
        setColor(AttributeType.INVERSE, AttributeColor.Attribute.BG, backInverse);
    }
}
