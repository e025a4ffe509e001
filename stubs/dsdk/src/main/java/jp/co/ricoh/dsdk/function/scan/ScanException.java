// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.scan;

public class ScanException extends Exception {
    public ScanException() {
    }

    public ScanException(String message) {
        super(message);
    }
}
