// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.auth;

public class ExtApplicationPermission extends FunctionPermission {
    public ExtApplicationPermission() {
        super(null);
    }
}
