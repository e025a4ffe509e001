// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.panel;

public class Text {
    final String text;

    public Text(String text) {
        this.text = text;
    }

    public String toString() {
        return text;
    }
}
