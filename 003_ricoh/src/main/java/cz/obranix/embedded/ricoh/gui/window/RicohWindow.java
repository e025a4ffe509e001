/*
 * Panel window whose standard constructors paint a black background, and whose add and remove also
 * manage a component's extra parts. Components that add or remove themselves go through their own
 * window hooks, so a composite can place several pieces.
 */
package cz.obranix.embedded.ricoh.gui.window;

import cz.obranix.embedded.ricoh.gui.utils.ExtraComponent;
import cz.obranix.embedded.ricoh.gui.utils.RicohComponent;

import jp.co.ricoh.dsdk.panel.Color;
import jp.co.ricoh.dsdk.panel.Component;
import jp.co.ricoh.dsdk.panel.Frame;
import jp.co.ricoh.dsdk.panel.Window;

public class RicohWindow extends Window {

    public RicohWindow(Window parent) {
        super(parent);
        setWindowBGColor(Color.BLACK);
    }

    public RicohWindow(Frame parent) {
        super(parent);
        setWindowBGColor(Color.BLACK);
    }

    public RicohWindow(Window parent, int type, int style) {
        super(parent, type, style);
        setWindowBGColor(Color.BLACK);
    }

    public RicohWindow(Frame parent, int type, int style) {
        super(parent, type, style);
        setWindowBGColor(Color.BLACK);
    }

    /**
     * This constructor leaves the background color unset, unlike the other four.
     */
    public RicohWindow(ThreadGroup group, Window parent, int type, int style, boolean sync, boolean fullscreen) {
        super(group, parent, type, style, sync, fullscreen);
    }

    public Component add(Component component) {
        Component added = super.add(component);
        // The component is added first, so its extras are placed after it; the result of the base
        // add is returned either way.
        if (component instanceof ExtraComponent) {
            ((ExtraComponent) component).addExtrasToWindow(this);
        }
        return added;
    }

    public void remove(Component component) {
        super.remove(component);
        if (component instanceof ExtraComponent) {
            ((ExtraComponent) component).removeExtrasFromWindow(this);
        }
    }

    /**
     * The component places its own pieces into this window, so the window does not add it directly
     * as a single component.
     */
    public void add(RicohComponent component) {
        component.addToWindow(this);
    }

    public void remove(RicohComponent component) {
        component.removeFromWindow(this);
    }
}
