// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.xlet;

public class UnavailableContainerException extends Exception {
    public UnavailableContainerException(String message) {
        super(message);
    }
}
