package cz.obranix.embedded.ricoh.gui.utils;

import jp.co.ricoh.dsdk.panel.Window;

/**
 * Some component contains non-default components 
 * (such as {@link Label}, {@link Button} or {@link ImageIcon} )
 * that must be singularly added and removed to/from window.
*/
public interface ExtraComponent {
	/**
	 * Do the adding
	 * @param window
	 */
	public void addExtrasToWindow(Window window);
	
	/**
	 * Do the removing
	 * @param window
	 */
	public void removeExtrasFromWindow(Window window);
	
}
