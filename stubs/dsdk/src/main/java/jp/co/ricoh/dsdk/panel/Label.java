// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.panel;

public class Label extends Component {
    String text;

    public Label() {
        this("");
    }

    public Label(String text) {
        this.text = text;
    }

    public void setText(String text) {
        this.text = text;
        PanelView.refresh();
    }

    public void setHorizontalAlignment(HorizontalAlignment alignment) {
        halign = alignment;
    }

    String[] lines() {
        return text == null ? null : new String[] {text};
    }
}
