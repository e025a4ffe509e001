// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function;

public class OutputFiles {
    final String directory;
    final String name;

    public OutputFiles(String directory, String name) {
        this.directory = directory;
        this.name = name;
    }

    /** The stand-in's own: the output file of this name with the suffix, e.g. "0001.jpg". */
    public java.io.File file(String suffix) {
        return new java.io.File(directory, name + suffix);
    }
}
