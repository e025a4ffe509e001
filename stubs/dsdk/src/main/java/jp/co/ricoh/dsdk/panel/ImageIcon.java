// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.panel;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import javax.imageio.ImageIO;

/** An image (jpg, bmp) painted onto a component at x,y; it is not a component itself. */
public class ImageIcon {
    final BufferedImage image;
    int x, y;
    boolean visible = true;

    public ImageIcon(String file) throws ImageIconAppendException {
        image = load(file);
    }

    public ImageIcon(URL url) throws ImageIconAppendException {
        image = load(url);
    }

    public ImageIcon(byte[] data) throws ImageIconAppendException {
        image = load(data);
    }

    private static BufferedImage load(Object source) throws ImageIconAppendException {
        try {
            BufferedImage i = source instanceof URL ? ImageIO.read((URL) source)
                    : source instanceof byte[] ? ImageIO.read(new ByteArrayInputStream((byte[]) source))
                    : ImageIO.read(new File((String) source));
            if (i != null) {
                return i;
            }
        } catch (Exception e) {
            throw new ImageIconAppendException(String.valueOf(e));
        }
        throw new ImageIconAppendException("not an image: " + source);
    }

    public void paintIcon(Component c, int x, int y) {
        this.x = x;
        this.y = y;
        c.icons.remove(this);
        c.icons.add(this);
        PanelView.refresh();
    }

    public void paintIcon(Component c, int x, int y, ImageAttribute attribute) {
        paintIcon(c, x, y);
    }

    public void removeIcon(Component c) {
        c.icons.remove(this);
        PanelView.refresh();
    }

    public void repaintIcon(Component c) {
        PanelView.refresh();
    }

    public void repaintIcon(Component c, ImageAttribute attribute) {
        PanelView.refresh();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    void paint(Graphics2D g) {
        if (visible) {
            g.drawImage(image, x, y, null);
        }
    }
}
