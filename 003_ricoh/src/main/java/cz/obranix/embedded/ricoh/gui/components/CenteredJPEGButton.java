/*
 * Makes a JPEGButton that centers its icons within its bounds and also switches the attribute type
 * to GRAY when disabled.
 */
package cz.obranix.embedded.ricoh.gui.components;

import jp.co.ricoh.dsdk.panel.AttributeColor;
import jp.co.ricoh.dsdk.panel.AttributeType;
import jp.co.ricoh.dsdk.panel.Window;

public class CenteredJPEGButton extends JPEGButton
{
    private int iconW,iconH;
    public CenteredJPEGButton( String s) {
        super(s);
    }

    public CenteredJPEGButton( String s, AttributeColor c) {
        super(s, c);
    }

    public void setEnabled(boolean b)
    {
      super.setEnabled(b);

      setAttributeType(b ? AttributeType.NONE : AttributeType.GRAY);
      repaint();
      invalidate();
    }

    public void setBounds(int left,int top,int width,int height,int w,int h)
    {
        super.setBounds(left,top,width,height);
        iconW = w;
        iconH = h;
    }

    public void addExtrasToWindow(Window w)
    {
        owner = w;
        // Centers using the icon size given to the six-argument setBounds: a 100x60 button with a
        // 40x20 icon paints at x+30, y+20. After only the four-argument setBounds, iconW and iconH
        // are zero and the icons start at the button's center.
        enabledIcon.paintIcon(w,x+(this.w-iconW)/2,y+(this.h-iconH)/2);
        disabledIcon.paintIcon(w, x + (this.w - iconW) / 2, y + (this.h - iconH) / 2);
    }
}
