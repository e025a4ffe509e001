/*
 * Makes a LabelArea that shows a Language.Msg as sanitized lines, colored by the message level.
 */
package cz.obranix.embedded.ricoh.gui.components;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.res.R;

import jp.co.ricoh.dsdk.panel.LabelArea;
import jp.co.ricoh.dsdk.panel.Text;

import ricoh.java.util.regex.Pattern;

public class RicohLabelArea extends LabelArea
{
    public RicohLabelArea()
    {
    }

    public RicohLabelArea( String s) {
        super(s);
    }

    public RicohLabelArea( String[] strings) {
        super(strings);
    }

    public RicohLabelArea( Text text) {
        super(text);
    }

    public RicohLabelArea( Text[] texts) {
        super(texts);
    }

    public void removeText()
    {
        // Removes each string currently listed, one at a time, then repaints once.
        String[] oldText = getStringList();
        for (int i=0;i<oldText.length;i++)
        {
            removeText(oldText[i]);
        }
        repaint();
    }


    public void setMsg(Language.Msg msg)
    {
       Logger.debug("Setting Label Area Text: "+(msg==null?null:msg.text), null, 3);
       // Clears first, so a null message or a message with null text leaves the area empty.
       removeText();
       if (msg==null||msg.text==null)
       {
           return;
       }

       String text = GuiManager.getInstance().sanitize(msg.text);
                   // Language.NL is compiled as a regular expression, and the text is split into
                   // separate lines at each match.
                   String[] lines = Pattern.compile(Language.NL).split(text);
       addText(lines);
                // level 3 marks an error message
                if ( msg.level==3)
                {
     setAttributeColor(R.c.redOnBlackColor);
                }
                else
                {
                      // Any level other than 3 is shown white on black.
                      setAttributeColor(R.c.whiteOnBlack);
                }
                repaint();
    }

    public void setText(String text)
    {
        // Plain text goes through setMsg and gets the same clearing, splitting and coloring.
        setMsg(new Language.Msg(text));
    }
}
