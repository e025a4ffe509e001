// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.panel;

public enum Font {
    F12, F16, F24;

    java.awt.Font awt() {
        return new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, Integer.parseInt(name().substring(1)));
    }
}
