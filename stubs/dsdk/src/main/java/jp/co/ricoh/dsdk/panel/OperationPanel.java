// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.panel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import jp.co.ricoh.dsdk.panel.event.KeyListener;

/** The hardware keys of the panel (see Frame.sendKey). */
public class OperationPanel {
    private static final OperationPanel instance = new OperationPanel();
    final List<KeyListener> keyListeners = new CopyOnWriteArrayList<>();

    public static OperationPanel getInstance() {
        return instance;
    }

    public void addKeyListener(KeyListener listener) {
        keyListeners.add(listener);
    }

    public void removeKeyListener(KeyListener listener) {
        keyListeners.remove(listener);
    }
}
