// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.panel;

import java.awt.Graphics2D;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import jp.co.ricoh.dsdk.panel.event.ActionEvent;
import jp.co.ricoh.dsdk.panel.event.ActionListener;

/** A button: a tap fires its action listeners. Without a shape set it has a frame. */
public class Button extends Component {
    public enum Shape {
        NONE
    }

    final String label;
    final List<ActionListener> listeners = new CopyOnWriteArrayList<>();
    Shape shape;

    public Button() {
        this("");
    }

    public Button(String label) {
        this.label = label;
        halign = HorizontalAlignment.CENTER;
    }

    public String getLabel() {
        return label;
    }

    public void addActionListener(ActionListener listener) {
        listeners.add(listener);
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }

    void fire() {
        ActionEvent e = new ActionEvent(this);
        for (ActionListener l : listeners) {
            l.actionPerformed(e);
        }
    }

    String[] lines() {
        return label == null || label.isEmpty() ? null : new String[] {label};
    }

    Color fill() {
        return color == null ? Color.WHITE : super.fill();
    }

    void paint(Graphics2D g) {
        super.paint(g);
        if (shape == null) {
            g.setColor(java.awt.Color.DARK_GRAY);
            g.drawRect(0, 0, width - 1, height - 1);
        }
    }
}
