// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.fax;

import java.util.ArrayList;
import java.util.List;

public class FaxTransmission {
    final List lines = new ArrayList();

    public void addLine(LineG3 line) {
        lines.add(line);
    }

    public int getLineCount() {
        return lines.size();
    }
}
