// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.system;

/** A system event, named by the host (e.g. "language" when the panel language changes). */
public class SysEvent {
    final String name;

    public SysEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
