// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.auth;

/** Common type of the permissions a Credential grants (the name is the stand-in's own). */
public abstract class FunctionPermission {
    final String name;

    FunctionPermission(String name) {
        this.name = name;
    }

    /** Whether this granted permission covers the wanted one: same kind, and unnamed, ALL_* or the same name. */
    boolean covers(FunctionPermission wanted) {
        return getClass() == wanted.getClass() && (name == null || name.startsWith("ALL_") || name.equals(wanted.name));
    }
}
