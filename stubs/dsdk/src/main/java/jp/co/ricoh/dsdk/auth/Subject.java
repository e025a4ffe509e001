// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.auth;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Subject {
    final Set principals = new HashSet();
    final Set publicCredentials = new HashSet();

    public Set getPrincipals() {
        return principals;
    }

    public Set getPublicCredentials() {
        return publicCredentials;
    }

    /** The stand-in's own, for the device: whether a credential of this subject grants the permission. */
    public boolean permits(FunctionPermission wanted) {
        for (Object credential : publicCredentials) {
            for (Object granted : credential instanceof Credential ? ((Credential) credential).permissions : Collections.EMPTY_LIST) {
                if (((FunctionPermission) granted).covers(wanted)) {
                    return true;
                }
            }
        }
        return false;
    }
}
