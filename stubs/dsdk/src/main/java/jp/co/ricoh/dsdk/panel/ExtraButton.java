// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.panel;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A button with several label lines and icons placed relative to the button. */
public class ExtraButton extends Button {
    final List<String> extraLines = new CopyOnWriteArrayList<>();

    public ExtraButton(String label) {
        super(label);
    }

    public void addLabel(String[] lines) {
        Collections.addAll(extraLines, lines);
    }

    public void addIcon(ImageIcon icon) {
        icons.add(icon);
    }

    public void setHorizontalAlignment(HorizontalAlignment alignment) {
        halign = alignment;
    }

    String[] lines() {
        return extraLines.isEmpty() ? super.lines() : extraLines.toArray(new String[0]);
    }
}
