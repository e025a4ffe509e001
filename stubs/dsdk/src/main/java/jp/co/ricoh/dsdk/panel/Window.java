// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.panel;

import java.awt.Graphics2D;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import jp.co.ricoh.dsdk.panel.event.KeyListener;

/**
 * A panel window owned by another window; its bounds are relative to the owner. It is hidden
 * until show(), which also brings it to the front of its owner's windows.
 */
public class Window extends Container {
    final Window owner;
    final List<Window> owned = new CopyOnWriteArrayList<>();
    final List<KeyListener> keyListeners = new CopyOnWriteArrayList<>();
    Color background;
    Color foreground;

    /** Covers the whole owner. */
    public Window(Window owner) {
        this(owner, owner.width, owner.height);
    }

    public Window(Window owner, int width, int height) {
        this.owner = owner;
        this.width = width;
        this.height = height;
        visible = false;
        if (owner != null) {
            owner.owned.add(this);
        }
    }

    public Window(ThreadGroup group, Window owner, int width, int height, boolean sync, boolean fullscreen) {
        this(owner, width, height);
    }

    public Window getOwner() {
        return owner;
    }

    public Window[] getOwnedWindows() {
        return owned.toArray(new Window[0]);
    }

    public void addKeyListener(KeyListener listener) {
        keyListeners.add(listener);
    }

    public void removeKeyListener(KeyListener listener) {
        keyListeners.remove(listener);
    }

    public void setWindowBGColor(Color color) {
        background = color;
        PanelView.refresh();
    }

    public void setWindowFGColor(Color color) {
        foreground = color;
    }

    public void show() {
        visible = true;
        if (owner != null) {
            owner.owned.remove(this);
            owner.owned.add(this);
        }
        PanelView.refresh();
    }

    public void dispose() {
        visible = false;
        PanelView.refresh();
    }

    Component up() {
        return parent != null ? parent : owner;
    }

    Color fill() {
        return background;
    }

    void paint(Graphics2D g) {
        super.paint(g);
        for (Window w : owned) {
            if (w.visible) {
                paintAt(g, w);
            }
        }
    }

    /** Owned windows come first, top-most first; a visible modal dialog takes every tap. */
    Button buttonAt(int px, int py) {
        Window[] ws = getOwnedWindows();
        for (int i = ws.length - 1; i >= 0; i--) {
            Window w = ws[i];
            if (w.visible && (w.contains(px, py) || w instanceof Dialog && ((Dialog) w).modal)) {
                return w.buttonAt(px - w.x, py - w.y);
            }
        }
        return super.buttonAt(px, py);
    }

    Component find(String text) {
        Window[] ws = getOwnedWindows();
        for (int i = ws.length - 1; i >= 0; i--) {
            Component f = ws[i].visible ? ws[i].find(text) : null;
            if (f != null) {
                return f;
            }
        }
        return super.find(text);
    }

    void collectKeyListeners(List<KeyListener> into) {
        if (visible) {
            into.addAll(keyListeners);
            for (Window w : owned) {
                w.collectKeyListeners(into);
            }
        }
    }
}
