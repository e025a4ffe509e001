/*
 * Base for a button press handler. RicohButton.addAction fills in button, and action returns true
 * to keep the button's current attribute instead of resetting it to NONE.
 */
package cz.obranix.embedded.ricoh.gui.components;

import java.util.Observable;
import java.util.Observer;

import jp.co.ricoh.dsdk.panel.Window;
import jp.co.ricoh.dsdk.panel.event.ActionEvent;

public abstract class RicohButtonAction implements Observer {
    public RicohButton button;
    protected Window parent;

    protected RicohButtonAction() {
    }

    public RicohButtonAction(Window parent) {
        this.parent = parent;
    }

    public void update(Observable o, Object arg) {

    }

    public abstract boolean action(ActionEvent e);


}
