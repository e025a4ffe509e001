/*
 * Finds the panel Frame that encloses an xlet's container by walking up the parent chain. It
 * returns null when the container is unavailable or no Frame is found.
 */
package cz.obranix.embedded.ricoh.gui;

import cz.obranix.embedded.core.Logger;

import jp.co.ricoh.dsdk.panel.Container;
import jp.co.ricoh.dsdk.panel.Frame;
import jp.co.ricoh.dsdk.xlet.UnavailableContainerException;
import jp.co.ricoh.dsdk.xlet.XletContext;

public class GUITools {
    public static Frame getRootFrame(XletContext context)
    {
        try
        {

            Container parent = context.getContainer();

            while (!(parent instanceof Frame))
            {
                parent = parent.getParent();
                if (parent == null)
                {
                    break;
                }
            }
            // If the walk ran out of parents, parent is null here and the cast returns null.
            return (Frame) parent;
        }
        catch (UnavailableContainerException ex)
        {
            Logger.error("getRootFrame",ex);
            return null;
        }

    }


}
