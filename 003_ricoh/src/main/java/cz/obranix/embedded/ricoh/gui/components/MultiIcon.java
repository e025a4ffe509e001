/*
 * Keeps an ordered list of image resource names and shows one of them at a time at a stored
 * position. The constructors load the first name. setIcon swaps to another index by painting the
 * new image on the owner and then removing the previous one, and currentPos tracks which index is
 * showing.
 */
package cz.obranix.embedded.ricoh.gui.components;

import cz.obranix.embedded.ricoh.gui.window.NewMyQWindow;

import java.util.ArrayList;
import java.util.List;

import jp.co.ricoh.dsdk.panel.Component;
import jp.co.ricoh.dsdk.panel.ImageAttribute;
import jp.co.ricoh.dsdk.panel.ImageIcon;

public class MultiIcon {

    private final List icons = new ArrayList();
    private ImageIcon currentIcon;
    private ImageAttribute imageAttribute;
    /**
     * Starts at -1, so no index matches it and even setIcon(0) loads and paints the base image.
     */
    private int currentPos = -1;
    private int x,y,h,w;
    public static final int ICON_BASE =0;
    public static final int ICON_ALT =1;


    public MultiIcon(String base,String ext,int x,int y,int h,int w)
    {
        this.x = x;
        this.y = y;
        this.h =h;
        this.w =w;
        icons.add(base);
        imageAttribute = new ImageAttribute();
        currentIcon = NewMyQWindow.imageIconFromResource(base, ext);
    }

    public boolean isInPosition(int pos)
    {
        return currentPos==pos;
    }
    public MultiIcon(String base,String ext)
    {
        icons.add(base);
        imageAttribute = new ImageAttribute();
        currentIcon = NewMyQWindow.imageIconFromResource(base, ext);
    }

    public MultiIcon(String base,String ext,int x,int y)
    {
        this.x = x;
        this.y = y;
        icons.add(base);
        imageAttribute = new ImageAttribute();
        currentIcon = NewMyQWindow.imageIconFromResource(base, ext);
    }


    /**
     * Moves only the current icon; the stored x and y are where later setIcon calls paint.
     */
    public void setBounds(int x,int y){
        this.x = x;
        this.y = y;
        currentIcon.setX(x);
        currentIcon.setY(y);
    }


    public void repaintIcon(Component c) {
        currentIcon.repaintIcon(c,imageAttribute);
    }

    public void addIcon( String src )
    {
        icons.add(src);
    }

    public void setImageAttribute(ImageAttribute attribute)
    {
        imageAttribute=attribute;
    }

    public void removeIcon(Component owner)
    {
        currentIcon.removeIcon(owner);
    }

    public void setVisible(boolean b)
    {
        currentIcon.setVisible(b);
    }

    /**
     * Returns false without change when position is at least the list size or is already showing.
     * A negative position passes the check and reaches icons.get, which throws. Each swap loads
     * the resource with the jpg extension, whatever extension the constructor used.
     */
    public boolean setIcon(int position,Component owner)
    {
        ImageIcon removeIcon = null;

        if (position<icons.size()&&position!=currentPos)
        {
            if (currentIcon!=null)
            {
                removeIcon = currentIcon;
            }
           String currStr = (String)icons.get(position);
            currentIcon = NewMyQWindow.imageIconFromResource(currStr,"jpg");
            currentIcon.paintIcon(owner, x, y, imageAttribute);
            currentPos = position;
            if (removeIcon!=null)
            {
                removeIcon.removeIcon(owner);
            }
            return true;
        }
        else
        {
            return false;
        }
    }
}
