// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.system;

/** Device facts, read from the dsdk.* system properties (e.g. dsdk.machine.model.name). */
public class SystemInfo {
    public String getProperty(String key) {
        return System.getProperty(key);
    }
}
