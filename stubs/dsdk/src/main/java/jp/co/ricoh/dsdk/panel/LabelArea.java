// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.panel;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Multi-line text, one string per line. */
public class LabelArea extends Component {
    final List<String> lines = new CopyOnWriteArrayList<>();

    public LabelArea() {
        valign = VerticalAlignment.TOP;
    }

    public LabelArea(String text) {
        this(new String[] {text});
    }

    public LabelArea(String[] lines) {
        this();
        Collections.addAll(this.lines, lines);
    }

    public LabelArea(Text text) {
        this(new Text[] {text});
    }

    public LabelArea(Text[] texts) {
        this();
        for (Text t : texts) {
            lines.add(t.text);
        }
    }

    public String[] getStringList() {
        return lines.toArray(new String[0]);
    }

    public void addText(String[] lines) {
        Collections.addAll(this.lines, lines);
    }

    public void removeText(String line) {
        lines.remove(line);
    }

    /** Sets one line, adding empty lines before it as needed. */
    public synchronized void setText(String text, int line) {
        while (lines.size() <= line) {
            lines.add("");
        }
        lines.set(line, text);
    }

    public void setHorizontalAlignment(HorizontalAlignment alignment) {
        halign = alignment;
    }

    public void setVerticalAlignment(VerticalAlignment alignment) {
        valign = alignment;
    }

    String[] lines() {
        return lines.isEmpty() ? null : lines.toArray(new String[0]);
    }
}
