// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.auth.external;

import java.io.IOException;
import jp.co.ricoh.dsdk.auth.UnsupportedCallbackException;

public interface ExternalCallbackHandler {
    void handle(ExternalCallback[] callbacks) throws IOException, UnsupportedCallbackException;
}
