/*
 * Makes a JPEGButton that shows its disabled icon when enabled and its enabled icon when disabled.
 */
package cz.obranix.embedded.ricoh.gui.components;

public class InvertedJpegButton extends JPEGButton {

	 public InvertedJpegButton(String icon)
	    {
	        super(icon);
	    }

	 
	    public void setEnabledIcons(boolean b)
	    {
	        super.setEnabledIcons(!b);
	    }
	
}
