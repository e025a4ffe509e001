package cz.obranix.embedded.ricoh.alt.core;

import cz.obranix.embedded.ricoh.core.RicohGuiManager;

import jp.co.ricoh.dsdk.panel.Frame;

/**
 * Gui manager of the alt application.
 */
public class AltGui extends RicohGuiManager {

    /**
     * Constructor only called from the modules.
     */
    public AltGui(Frame frame) {
    	super(frame);
    }
    
}
