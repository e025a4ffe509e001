// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.panel;

import java.util.ArrayList;
import java.util.List;
import jp.co.ricoh.dsdk.panel.event.KeyEvent;
import jp.co.ricoh.dsdk.panel.event.KeyListener;

/**
 * The root window: the whole panel, 800x444, or 480x256 when dsdk.panel.panelsize is uWVGA.
 * show() opens it in a desktop window unless headless. The public helpers below are the
 * stand-in's own, for the host and for tests: they act as a person at the panel would.
 */
public class Frame extends Window {
    public Frame() {
        super(null, small() ? 480 : 800, small() ? 256 : 444);
        visible = true;
    }

    private static boolean small() {
        return "uWVGA".equalsIgnoreCase(System.getProperty("dsdk.panel.panelsize"));
    }

    public void show() {
        super.show();
        PanelView.open(this);
    }

    /** The top-most visible component showing this text (a button label, label or text line), or null. */
    public Component find(String text) {
        return super.find(text);
    }

    /** Taps the middle of the top-most component showing the text. */
    public boolean press(String text) {
        Component c = find(text);
        if (c == null) {
            return false;
        }
        int px = c.width / 2, py = c.height / 2;
        for (Component p = c; p != null; p = p.up()) {
            px += p.x;
            py += p.y;
        }
        return tap(px, py);
    }

    /** A tap at panel coordinates: fires the top-most enabled button there. */
    public boolean tap(int px, int py) {
        Button b = buttonAt(px, py);
        if (b != null) {
            b.fire();
        }
        return b != null;
    }

    /** A hardware key: the operation panel's, this frame's and every shown window's key listeners get it. */
    public void sendKey(int keyCode) {
        List<KeyListener> listeners = new ArrayList<>(OperationPanel.getInstance().keyListeners);
        collectKeyListeners(listeners);
        KeyEvent e = new KeyEvent(keyCode);
        for (KeyListener l : listeners) {
            l.keyPressed(e);
        }
        for (KeyListener l : listeners) {
            l.keyReleased(e);
        }
    }

    /** Confirms the open soft keyboard with this text (null cancels it); false if none is open. */
    public boolean enterText(String text) {
        SoftKeyboard k = SoftKeyboard.open;
        if (k != null) {
            k.enter(text);
        }
        return k != null;
    }
}
