// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.auth.external;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import jp.co.ricoh.dsdk.auth.LoginModuleSetException;

public class ExternalAuthManager {
    static final Map modules = new ConcurrentHashMap();

    public static void addExternalLoginModule(ExternalLoginModule module, byte type) throws LoginModuleSetException {
        modules.put(Byte.valueOf(type), module);
    }
}
