// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.auth;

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
}
