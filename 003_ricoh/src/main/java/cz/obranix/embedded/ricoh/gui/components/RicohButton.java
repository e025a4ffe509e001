/*
 * Builds a text button for the panel with inset bounds, per-state colors and companion components.
 * A press runs the registered RicohButtonAction objects in order while the button is shown
 * INVERSE. Enabling, attribute changes and repaints are passed on to the extra components, which
 * addExtrasToWindow and removeExtrasFromWindow add to or remove from a window. A force-disabled
 * flag keeps the button disabled whatever setEnabled is given.
 */
package cz.obranix.embedded.ricoh.gui.components;

import cz.obranix.embedded.ricoh.gui.utils.ExtraComponent;
import cz.obranix.embedded.ricoh.gui.utils.LockingListener;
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

public class RicohButton extends ExtraButton implements ExtraComponent {

    public static int OFFSET;
    private static final AttributeColor labelColor;
    static AttributeColor buttonColor = new AttributeColor();
    final List actions = new ArrayList();
    private final List extra = new ArrayList();
    public int fontSize = 24;

    static {
        // Colors per attribute type: NONE is black on white, GRAY red on blue, INVERSE black on
        // yellow and EXTEND1 white on gray.
        buttonColor.setColor(AttributeType.NONE, AttributeColor.Attribute.FG, Color.BLACK);
        buttonColor.setColor(AttributeType.NONE, AttributeColor.Attribute.BG, Color.WHITE);
        buttonColor.setColor(AttributeType.GRAY, AttributeColor.Attribute.FG, Color.RED);
        buttonColor.setColor(AttributeType.GRAY, AttributeColor.Attribute.BG, Color.BLUE);
        buttonColor.setColor(AttributeType.INVERSE, AttributeColor.Attribute.FG, Color.BLACK);
        buttonColor.setColor(AttributeType.INVERSE, AttributeColor.Attribute.BG, Color.yellow);
        buttonColor.setColor(AttributeType.EXTEND1, AttributeColor.Attribute.FG, Color.WHITE);
        buttonColor.setColor(AttributeType.EXTEND1, AttributeColor.Attribute.BG, Color.GRAY);


        labelColor = new AttributeColor();
        labelColor.setColor(AttributeColor.Attribute.FG, jp.co.ricoh.dsdk.panel.Color.WHITE);
        labelColor.setColor(AttributeColor.Attribute.BG, jp.co.ricoh.dsdk.panel.Color.MAGENTA);

        // OFFSET is the inset that setBounds applies on every side: 1 on a small display, else 2.
        if (SystemManager.getInstance().isSmallDisplay())
        {
            OFFSET =1;
        }
        else
        {
            OFFSET =2;
        }

    }
    public int x, y;
    protected String[] label;
    protected int w, h;
    protected AttributeColor currentColor;
    private ImageIcon icon;
    private int offset;
    private int iconOX;
    private int iconOY;
    /**
     * While true, setEnabled always leaves the button disabled.
     */
    private boolean forceDisabled = false;

    public RicohButton(String text) {
        super("");
        label = new String[]{text};
        initButton();
    }

    RicohButton(String[] labels) {
        super("");
        label = labels;
        initButton();
    }

    protected void initButton() {
        addLabel(label);

        currentColor = buttonColor;
        if (SystemManager.getInstance().isSmallDisplay()) {
            setFont(Font.F16);
        } else {
            setFont(Font.F24);
        }

        setShape(Shape.NONE);
        setAttributeColor(currentColor);

        // With no actions, the listener releases its lock at once. Otherwise the button turns
        // INVERSE and is repainted so the press shows while the actions run.
        addActionListener(new LockingListener() {
            public void action(ActionEvent e) {
                if (actions.isEmpty()) {
                    releaseLock();
                } else {
                    setAttributeType(AttributeType.INVERSE);
                    repaint();

                    boolean overRideAttribute = false;
                    for (int i = 0; i < actions.size(); i++) {
                        RicohButtonAction action = (RicohButtonAction) actions.get(i);
                        // Once an action returns true, || short-circuits and the remaining
                        // actions' action method is not called.
                        overRideAttribute = overRideAttribute || action.action(e);
                    }

                    // Only when no action returned true does the button go back to NONE. Otherwise
                    // it keeps its current attribute, which is INVERSE unless an action changed
                    // it.
                    if (!overRideAttribute) {
                        setAttributeType(AttributeType.NONE);
                    }
                    repaint();
                }
            }
        });
    }

    public void setForceDisabled(boolean disabled)
    {
        // Clearing the flag does not re-enable the button; a later setEnabled(true) is needed.
        forceDisabled = disabled;
        if (disabled) {
            setEnabled(false);
        }
    }

    public void repaint() {
        for (int i = 0; i < extra.size(); i++) {
            Component c = (Component) extra.get(i);
            c.repaint();
        }
        super.repaint();
    }

    public void setAttributeColor(AttributeColor color) {
        // Remembered so that addExtra can give later labels the button's current color.
        currentColor = color;
        super.setAttributeColor(color);
    }

    public void setBounds(int left, int top, int width, int height) {
        // Shrinks the bounds by OFFSET on each side. With OFFSET 2, setBounds(10, 20, 100, 50)
        // places the button at 12, 22 with size 96 by 46, and x and y keep these inset values.
        x = left + OFFSET;
        y = top + OFFSET;
        w = width - 2 * OFFSET;
        h = height - 2 * OFFSET;
        super.setBounds(x, y, w, h);
        AttributeColor filterColor = new AttributeColor();
        filterColor.setColor(AttributeColor.Attribute.FG, Color.GRAY);
        filterColor.setColor(AttributeColor.Attribute.BG, Color.MAGENTA);
    }

    public void setLabelOffset(int offset) {
        this.offset = offset;
    }

    public void addExtra(Component extra, boolean applyColor) {
        // Only Label extras with applyColor take the current color. Every extra is still kept for
        // window add and remove, repaint and attribute changes.
        if (extra instanceof Label && applyColor) {
            extra.setAttributeColor(currentColor);
        }
        this.extra.add(extra);
    }

    public void setIcon(ImageIcon imageIcon) {
        if (imageIcon != null) {
            // A non-null icon is placed at the fixed point 34, 5; null clears the icon.
            imageIcon.setX(34);
            imageIcon.setY(5);
        }
        icon = imageIcon;
    }

    public void addExtrasToWindow(Window w) {
        for (int i = 0; i < extra.size(); i++) {
            Component e = (Component) extra.get(i);
            w.add(e);
        }
    }

    public void removeExtrasFromWindow(Window w) {
        for (int i = 0; i < extra.size(); i++) {
            Component e = (Component) extra.get(i);
            w.remove(e);
        }
    }

    public void setEnabled(boolean bln) {
        // The effective state is bln && !forceDisabled, and nothing happens when it equals the
        // current state. The attribute type follows bln rather than the effective state.
        if (isEnabled() == (!forceDisabled && bln))
        {
            return;
        }
        super.setEnabled(!forceDisabled && bln);
        setAttributeType(bln ? AttributeType.NONE : AttributeType.GRAY);
        repaint();
    }

    public void setAttributeType(AttributeType attr) {
        super.setAttributeType(attr);
        // extra is null if this runs from the superclass constructor, since field initializers run
        // only after super returns.
        if (extra != null) {
            for (int i = 0; i < extra.size(); i++) {
                Component c = (Component) extra.get(i);
                c.setAttributeType(attr);
                c.repaint();
            }
        }
    }

    public void setIconOffset(int offsetX, int offsetY) {
        iconOX = offsetX;
        iconOY = offsetY;
    }

    public void addAction(RicohButtonAction action) {
        actions.add(action);
        // Gives the action a back-reference to this button.
        action.button = this;
    }
}
