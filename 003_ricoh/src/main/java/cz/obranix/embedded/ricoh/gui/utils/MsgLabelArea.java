package cz.obranix.embedded.ricoh.gui.utils;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.gui.GuiManager;

import jp.co.ricoh.dsdk.panel.LabelArea;

import ricoh.java.util.regex.Pattern;

/**
 * A label area with custom message support, which shows a localized message.
 */
public class MsgLabelArea extends LabelArea {
	public MsgLabelArea() {
		super();
	}
	
	public MsgLabelArea(Language.Msg msg) {
		super();
		setMsg(msg);
	}

	/**
	 * Remove all text from the label area (and repaint the area).
	 */
	public void removeText() {
		removeText(true);
	}

	/**
	 * Remove all text from the label area.
	 * 
	 * @param repaint
	 *            should the label area be repainted too?
	 */
	public void removeText(boolean repaint) {
		// Copies the current lines first, then removes each one by its text.
		String[] oldText = getStringList();
		for(int i = 0; i < oldText.length; i++) 
			removeText(oldText[i]);
		
		if (repaint)
			repaint();
	}
	
	public void setMsg(Language.Msg msg) {
		removeText(false);
		// A message with null text only clears the area, without a repaint.
		if (null != msg.text) { 
			String text = GuiManager.getInstance().sanitize(msg.text);
			
			// Each Language.NL separator starts a new line in the area.
			addText(Pattern.compile(Language.NL).split(text));
			repaint();
		}
	}

	public void setText(String text) {
		setMsg(new Language.Msg(text));
	}
}
