// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.auth;

public class CopyPermission extends FunctionPermission {
    public CopyPermission() {
        super(null);
    }

    public CopyPermission(String name) {
        super(name);
    }
}
