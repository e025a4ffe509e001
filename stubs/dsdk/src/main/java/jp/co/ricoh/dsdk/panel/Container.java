// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.panel;

import java.awt.Graphics2D;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Container extends Component {
    final List<Component> children = new CopyOnWriteArrayList<>();

    public Component add(Component c) {
        if (c.parent != null) {
            c.parent.children.remove(c);
        }
        c.parent = this;
        children.add(c);
        PanelView.refresh();
        return c;
    }

    /** Removes a child component, or an owned window when this is its owner. */
    public void remove(Component c) {
        if (children.remove(c)) {
            c.parent = null;
        }
        if (this instanceof Window) {
            ((Window) this).owned.remove(c);
        }
        PanelView.refresh();
    }

    public void removeAll() {
        for (Component c : children) {
            c.parent = null;
        }
        children.clear();
        PanelView.refresh();
    }

    public int getComponentCount() {
        return children.size();
    }

    void paintContent(Graphics2D g) {
        for (Component c : children) {
            if (c.visible) {
                paintAt(g, c);
            }
        }
    }

    /** The top-most enabled button at the point (in this container's coordinates), or null. */
    Button buttonAt(int px, int py) {
        Component[] cs = children.toArray(new Component[0]);
        for (int i = cs.length - 1; i >= 0; i--) {
            Component c = cs[i];
            if (!c.visible || !c.contains(px, py)) {
                continue;
            }
            if (c instanceof Button && c.enabled) {
                return (Button) c;
            }
            Button b = c instanceof Container ? ((Container) c).buttonAt(px - c.x, py - c.y) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /** The top-most visible component showing the text, or null. */
    Component find(String text) {
        Component[] cs = children.toArray(new Component[0]);
        for (int i = cs.length - 1; i >= 0; i--) {
            Component c = cs[i];
            Component f = !c.visible ? null : c.shows(text) ? c : c instanceof Container ? ((Container) c).find(text) : null;
            if (f != null) {
                return f;
            }
        }
        return null;
    }
}
