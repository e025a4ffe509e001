// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.util.image;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Collects page image files; writing the document is not in the stand-in yet. */
public class MultipageTiff {
    final List pages = new ArrayList();

    public void addPage(String file, int rotation) throws IOException, FormatException {
        pages.add(file);
    }

    public void write(OutputStream out) throws IOException {
        throw new IOException("MultipageTiff: not in the device stand-in yet");
    }
}
