// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.panel;

/** An RGB colour; MAGENTA is the panel's transparent colour. */
public class Color {
    public static final Color BLACK = new Color(0, 0, 0);
    public static final Color BLUE = new Color(0, 0, 255);
    public static final Color GRAY = new Color(128, 128, 128);
    public static final Color MAGENTA = new Color(255, 0, 255);
    public static final Color ORANGE = new Color(255, 200, 0);
    public static final Color RED = new Color(255, 0, 0);
    public static final Color WHITE = new Color(255, 255, 255);
    public static final Color yellow = new Color(255, 255, 0);

    final int rgb;

    public Color(int r, int g, int b) {
        rgb = (r & 255) << 16 | (g & 255) << 8 | b & 255;
    }

    public static Color getHSBColor(float h, float s, float b) {
        int rgb = java.awt.Color.HSBtoRGB(h, s, b);
        return new Color(rgb >> 16, rgb >> 8, rgb);
    }

    /** Null for the transparent colour. */
    java.awt.Color awt() {
        return rgb == 0xFF00FF ? null : new java.awt.Color(rgb);
    }
}
