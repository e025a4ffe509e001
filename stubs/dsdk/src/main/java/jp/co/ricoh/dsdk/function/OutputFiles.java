// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function;

public class OutputFiles {
    final String directory;
    final String name;

    public OutputFiles(String directory, String name) {
        this.directory = directory;
        this.name = name;
    }
}
