// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.panel.event;

public interface KeyListener {
    void keyPressed(KeyEvent event);

    void keyReleased(KeyEvent event);

    void keyTyped(KeyEvent event);
}
