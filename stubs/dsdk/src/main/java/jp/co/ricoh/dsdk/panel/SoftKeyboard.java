// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.panel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import jp.co.ricoh.dsdk.panel.event.KeyEvent;
import jp.co.ricoh.dsdk.panel.event.KeyListener;

/**
 * On-screen text entry. show() returns at once; when the person confirms, the text is kept
 * (getStrdata) and the key listeners get key code 250. One keyboard is open at a time.
 */
public class SoftKeyboard {
    static volatile SoftKeyboard open;
    final Window owner;
    final Text prompt;
    final List<KeyListener> keyListeners = new CopyOnWriteArrayList<>();
    String title = "", echo = "", data = "";
    int maxLength = Integer.MAX_VALUE;
    boolean password;

    public SoftKeyboard(Window owner, Text prompt) {
        this.owner = owner;
        this.prompt = prompt;
    }

    public void addKeyListener(KeyListener listener) {
        keyListeners.add(listener);
    }

    public String getStrdata() {
        return data;
    }

    /** The text the keyboard starts with. */
    public void setEcho(String echo) {
        this.echo = echo;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public synchronized void show() throws SoftKeyboardOpenException {
        if (open != null && open != this) {
            throw new SoftKeyboardOpenException("another soft keyboard is open");
        }
        open = this;
        PanelView.ask(this);
    }

    /** Closes the keyboard; a non-null text is confirmed. */
    void enter(String text) {
        open = null;
        if (text != null) {
            data = text.length() > maxLength ? text.substring(0, maxLength) : text;
            KeyEvent e = new KeyEvent(250);
            for (KeyListener l : keyListeners) {
                l.keyPressed(e);
                l.keyReleased(e);
            }
        }
    }
}
