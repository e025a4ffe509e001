// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.auth;

import java.util.ArrayList;
import java.util.List;

public class Credential {
    final List permissions = new ArrayList();

    public void addFunctionPermissions(FunctionPermission permission) {
        permissions.add(permission);
    }
}
