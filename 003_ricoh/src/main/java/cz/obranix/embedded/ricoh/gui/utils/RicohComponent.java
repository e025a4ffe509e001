package cz.obranix.embedded.ricoh.gui.utils;

import jp.co.ricoh.dsdk.panel.Window;

/**
 * Some component contains non-default elements 
 * (such as {@link Label} or {@link Button})
 * that needs singularly add/remove.
 * 
 */
public interface RicohComponent {
	/**
	 * Do add
	 * @param window
	 */
	public void addToWindow(Window window);
	
	/**
	 * Do remove
	 * @param window
	 */
	public void removeFromWindow(Window window);
	
}
