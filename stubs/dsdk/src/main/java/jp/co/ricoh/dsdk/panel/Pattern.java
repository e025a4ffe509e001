// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.panel;

/** A filled rectangle: ALL0 in the background colour, ALL1 in the foreground colour. */
public class Pattern extends Component {
    public enum Type {
        ALL0, ALL1
    }

    final Type pattern;

    public Pattern(int x, int y, int width, int height, Type pattern) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.pattern = pattern;
    }

    Color fill() {
        return colorOf(pattern == Type.ALL1 ? AttributeColor.Attribute.FG : AttributeColor.Attribute.BG);
    }
}
