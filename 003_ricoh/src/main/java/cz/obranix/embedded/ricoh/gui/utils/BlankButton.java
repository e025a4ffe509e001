/*
 * A borderless panel button that carries a list of RicohButtonAction objects and a list of extra
 * components that follow its state. A LockingListener runs the actions on each press and keeps the
 * button inverted while they work. setAttributeType, repaint and setEnabled pass their changes on
 * to every extra component, and paint adds the extras to the owning window. Bounds passed in are
 * shrunk by OFFSET on every side before they reach the panel.
 */
package cz.obranix.embedded.ricoh.gui.utils;

import cz.obranix.embedded.res.QuickColor;
import cz.obranix.embedded.ricoh.gui.components.RicohButtonAction;
import cz.obranix.embedded.ricoh.system.SystemManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.ricoh.dsdk.panel.AttributeColor;
import jp.co.ricoh.dsdk.panel.AttributeType;
import jp.co.ricoh.dsdk.panel.Button;
import jp.co.ricoh.dsdk.panel.Color;
import jp.co.ricoh.dsdk.panel.Component;
import jp.co.ricoh.dsdk.panel.ExtraButton;
import jp.co.ricoh.dsdk.panel.Font;
import jp.co.ricoh.dsdk.panel.ImageIcon;
import jp.co.ricoh.dsdk.panel.Label;
import jp.co.ricoh.dsdk.panel.Window;
import jp.co.ricoh.dsdk.panel.event.ActionEvent;

public class BlankButton extends ExtraButton {
	public static final int OFFSET = 1;
	
	private static final AttributeColor labelColor = new QuickColor(Color.WHITE, Color.MAGENTA);
	
	final List actions = new ArrayList();
	private final List extra = new ArrayList(); 
	
	public int x, y;
	public int fontSize = 24;
	protected String[] label;
	protected int w, h;
	protected AttributeColor currentColor;
	private ImageIcon icon;
	private int offset;
	private int iconOX, iconOY;
	private boolean forceDisabled = false;
	
	public BlankButton(String text) {
		super("");
		this.label = new String[] {text};
		initButton();
	}
	
	BlankButton(String[] label) {
		super("");
		this.label = label;
		initButton();
	}
	
	protected void initButton() {
		addLabel(label);
		// Smaller panels get the F16 font, all others F24.
		if ("uWVGA".equals(SystemManager.getInstance().getPanelSize())) {
			setFont(Font.F16);
		} else {
			setFont(Font.F24);
		}
		setShape(Button.Shape.NONE);
		
		addActionListener(new LockingListener() {
			public void action(ActionEvent e) {
				// With no actions, the lock taken by LockingListener is released at once and
				// nothing is shown.
				if(actions.isEmpty()) {
					releaseLock();
					return;
				}
				
				// make sure inverse attr. is permanent
				setAttributeType(AttributeType.INVERSE);
				
				// Repaint inverse colors
				repaint();
				
				boolean overRideAttribute = false;
				for (int i = 0; i < actions.size(); i++) {
					RicohButtonAction action = (RicohButtonAction) actions.get(i);
					// Actions run in list order. Once one returns true, the || short-circuits and
					// later actions are not called. A true result keeps the inverse look instead
					// of resetting it to NONE.
					overRideAttribute = overRideAttribute || action.action(e);
				}
				if (!overRideAttribute) {
					setAttributeType(AttributeType.NONE);
				}
				repaint();
			}
		});
	}
	
	public void setForceDisabled(boolean disabled) {
		forceDisabled = disabled;
		if(disabled)
			setEnabled(false);
	}
	
	public void repaint() {
		for (int i = 0; i < extra.size(); i++) {
			Component c = (Component) extra.get(i);
			c.repaint();
		}
		super.repaint();
	}

	/**
	 * Remembers the color so it can be applied to extra labels.
	 */
	public void setAttributeColor(AttributeColor color){
		currentColor = color;
		super.setAttributeColor(color);
	}
	
	public void setBounds(int x, int y, int width, int height) {
		// Each edge is inset by OFFSET: setBounds(0, 0, 100, 50) stores x=1, y=1, w=98, h=48 and
		// hands those to the panel.
		this.x = x + OFFSET;
		this.y = y + OFFSET;
		w = width - 2 * OFFSET;
		h = height - 2 * OFFSET;
		super.setBounds(this.x, this.y, w, h);
		
		AttributeColor filterColor = new AttributeColor();
		filterColor.setColor(AttributeColor.Attribute.FG, Color.GRAY);
		filterColor.setColor(AttributeColor.Attribute.BG, Color.MAGENTA);
	}
	
	public void setLabelOffset(int offset) {
		this.offset = offset;
	}
	
	public void addExtra(Component extra, boolean applyColor) {
		// Only labels take the colour, and it is whatever setAttributeColor last stored.
		// currentColor stays null until that call has run.
		if (extra instanceof Label && applyColor)
			((Label) extra).setAttributeColor(currentColor);
		this.extra.add(extra);
	}
	
	public void setIcon(ImageIcon ii) {
		if(ii != null) {
			ii.setX(34);
			ii.setY(5);
		}
		this.icon = ii;
	}
	
	public void paint(Window owner) {
		for (int i = 0; i < extra.size(); i++) {
			Component e = (Component) extra.get(i);
			owner.add(e);
		}
	}
	
	public void setEnabled(boolean enabled) {
		// A forced disable overrides the request. The call returns early when the effective state
		// already matches, so no repaint happens.
		if(isEnabled() == (forceDisabled ? false : enabled))
			return;
		super.setEnabled(forceDisabled ? false : enabled);
		setAttributeType(enabled ? AttributeType.NONE : AttributeType.GRAY);
		repaint();
	}
	
	public void setAttributeType(AttributeType attr) {
		super.setAttributeType(attr);
		// extra is still null if this override runs from the superclass constructor, before field
		// initialisers.
		if (extra != null) {
			for (int i = 0; i < extra.size(); i++) {
				Component c = (Component) extra.get(i);
				c.setAttributeType(attr);
				c.repaint();
			}
		}
	}
	
	public void setIconOffset(int x, int y) {
		this.iconOX = x;
		this.iconOY = y;
	}
	
	public void addAction(RicohButtonAction action) {
		actions.add(action);
	}
}
