// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.panel;

public class SoftKeyboardOpenException extends Exception {
    public SoftKeyboardOpenException(String message) {
        super(message);
    }
}
