/*
 * Makes a panel button drawn as one of two JPEG icons, loaded from resources named with the
 * _enabled and _disabled suffixes. setBounds records the position where addExtrasToWindow later
 * paints both icons. setEnabled toggles which icon is visible, and repaint redraws the icons once
 * an owner window is known.
 */
package cz.obranix.embedded.ricoh.gui.components;

import cz.obranix.embedded.ricoh.gui.utils.ExtraComponent;
import cz.obranix.embedded.ricoh.gui.window.NewMyQWindow;

import jp.co.ricoh.dsdk.panel.AttributeColor;
import jp.co.ricoh.dsdk.panel.Button;
import jp.co.ricoh.dsdk.panel.Color;
import jp.co.ricoh.dsdk.panel.ImageIcon;
import jp.co.ricoh.dsdk.panel.Window;

public class JPEGButton extends Button implements ExtraComponent
{

    protected ImageIcon enabledIcon;
    protected ImageIcon disabledIcon;
    protected int x,y,w,h;
    protected Window owner;
    private static AttributeColor transparentBg = new AttributeColor();
    static
    {
        // A magenta background is the default color for these buttons, used when no AttributeColor
        // is passed.
        transparentBg.setColor(AttributeColor.Attribute.BG, Color.MAGENTA);
    }

    public JPEGButton(String icon)
    {
        this(icon,transparentBg);
    }

    public JPEGButton(String icon,AttributeColor c)
    {
      
        enabledIcon = NewMyQWindow.imageIconFromResource(icon+"_enabled", "jpg");
        disabledIcon = NewMyQWindow.imageIconFromResource(icon+"_disabled","jpg");
        // Hides the disabled icon, so a new button shows only its enabled icon.
        disabledIcon.setVisible(false);
        setAttributeColor(c);
        setShape(Shape.NONE);
    }

    public void setBounds(int left,int top,int width,int height)
    {
        super.setBounds(left,top,width,height);
        x=left;
        y=top;
        w=width;
        h=height;
    }

    public void setEnabled(boolean b)
    {
      super.setEnabled(b);
      setEnabledIcons( b);      
    }

    public void setEnabledIcons(boolean b)
    {
        disabledIcon.setVisible(!b);
        enabledIcon.setVisible(b);
    }

    public void repaint()
    {
        super.repaint();
        repaintIcon();
    }

    public void repaintIcon()
    {
        // owner stays null until addExtrasToWindow runs, so repaints before then skip the icons.
        if (owner!=null)
        {
            disabledIcon.repaintIcon(owner);
            enabledIcon.repaintIcon(owner);
        }
    }

    public void addExtrasToWindow(Window w)
    {
        owner = w;
        enabledIcon.paintIcon(w,x,y);
        disabledIcon.paintIcon(w,x,y);
    }

    public void removeExtrasFromWindow(Window w)
    {
        enabledIcon.removeIcon(w);
        disabledIcon.removeIcon(w);
    }    
}
