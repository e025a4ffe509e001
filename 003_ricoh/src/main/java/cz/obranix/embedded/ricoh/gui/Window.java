/*
 * Declares the lifecycle of a panel window wrapper: build with createGUI, show, update and
 * repaint, handle events, then dispose of it or remove it from a parent Frame.
 */
package cz.obranix.embedded.ricoh.gui;

import jp.co.ricoh.dsdk.panel.Frame;

public interface Window {
    void callback();

    void dispose();

    void removeAll();

    void removeFrom(Frame parent);

    void show();

    boolean createGUI() throws Exception;

    boolean updateUI();

    boolean isVisible();

    boolean isValid();

    jp.co.ricoh.dsdk.panel.Window getWindow();

    void repaint();

    void handleEvents(int maxTimeOuts);
}
