// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.panel.event;

/** A panel key: 0..9 digits, 10/13 clear, 11/14 OK/start, 88 home, 250 soft keyboard confirm. */
public class KeyEvent {
    final int keyCode;

    public KeyEvent(int keyCode) {
        this.keyCode = keyCode;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
