// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.panel;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A panel widget at absolute bounds inside its parent; it also carries the icons painted onto it. */
public class Component {
    int x, y, width, height;
    Container parent;
    AttributeColor color;
    AttributeType type = AttributeType.NONE;
    Font font = Font.F16;
    HorizontalAlignment halign = HorizontalAlignment.LEFT;
    VerticalAlignment valign = VerticalAlignment.MIDDLE;
    boolean visible = true, enabled = true;
    final List<ImageIcon> icons = new CopyOnWriteArrayList<>();

    public Container getParent() {
        return parent;
    }

    public String getName() {
        return null;
    }

    public int getWidth() {
        return width;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        PanelView.refresh();
    }

    public boolean isValid() {
        return true;
    }

    public void invalidate() {
    }

    public void repaint() {
        PanelView.refresh();
    }

    public void setAttributeColor(AttributeColor color) {
        this.color = color;
    }

    public void setAttributeType(AttributeType type) {
        this.type = type;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    /** The text lines shown, or null. */
    String[] lines() {
        return null;
    }

    Color colorOf(AttributeColor.Attribute attribute) {
        return color == null ? null : color.get(type, attribute);
    }

    Color fill() {
        return colorOf(AttributeColor.Attribute.BG);
    }

    /** The next component up: the parent, or for a window its owner. */
    Component up() {
        return parent;
    }

    boolean contains(int px, int py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    boolean shows(String text) {
        String[] lines = lines();
        if (lines != null) {
            for (String line : lines) {
                if (text.equals(line)) {
                    return true;
                }
            }
        }
        return false;
    }

    void paint(Graphics2D g) {
        java.awt.Color bg = fill() == null ? null : fill().awt();
        if (bg != null) {
            g.setColor(bg);
            g.fillRect(0, 0, width, height);
        }
        paintContent(g);
        for (ImageIcon icon : icons) {
            icon.paint(g);
        }
    }

    void paintContent(Graphics2D g) {
        String[] lines = lines();
        Color fg = colorOf(AttributeColor.Attribute.FG);
        if (lines == null || fg != null && fg.awt() == null) {
            return;
        }
        g.setColor(fg == null ? java.awt.Color.BLACK : fg.awt());
        g.setFont(font.awt());
        FontMetrics m = g.getFontMetrics();
        String[] all = String.join("\n", lines).split("\n");
        int ty = valign == VerticalAlignment.TOP ? 0 : (height - all.length * m.getHeight()) / 2;
        for (String s : all) {
            int tx = halign == HorizontalAlignment.CENTER ? (width - m.stringWidth(s)) / 2 : 2;
            g.drawString(s, tx, ty + m.getAscent());
            ty += m.getHeight();
        }
    }

    static void paintAt(Graphics2D g, Component c) {
        Graphics2D s = (Graphics2D) g.create(c.x, c.y, c.width, c.height);
        try {
            c.paint(s);
        } finally {
            s.dispose();
        }
    }
}
