// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.auth.external;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import jp.co.ricoh.dsdk.auth.FunctionPermission;
import jp.co.ricoh.dsdk.auth.LoginException;
import jp.co.ricoh.dsdk.auth.LoginModuleSetException;
import jp.co.ricoh.dsdk.auth.PrintPermission;
import jp.co.ricoh.dsdk.auth.UnsupportedCallbackException;

/**
 * The device's external login modules: type 0 guards the panel's functions (copy, scan, fax),
 * type 1 lets print jobs print, one login per job.
 */
public class ExternalAuthManager {
    static final Byte FUNCTIONS = Byte.valueOf((byte) 0);
    static final Map modules = new ConcurrentHashMap();

    public static void addExternalLoginModule(ExternalLoginModule module, byte type) throws LoginModuleSetException {
        modules.put(Byte.valueOf(type), module);
    }

    /**
     * The stand-in's own, for the device's functions: whether the user logged in at the panel
     * may use one. While a functions module is set, nobody logged in may use none.
     */
    public static boolean permits(FunctionPermission wanted) {
        ExternalLoginContext panel = ExternalLoginContext.panel;
        return !modules.containsKey(FUNCTIONS) || panel != null && panel.subject.permits(wanted);
    }

    /** The stand-in's own, for the printer: the print module (if set) lets this user's job print. */
    public static boolean permitsPrint(String user) {
        ExternalLoginModule module = (ExternalLoginModule) modules.get(Byte.valueOf((byte) 1));
        if (module == null) {
            return true;
        }
        ExternalLoginContext job = new ExternalLoginContext(module, user(user));
        try {
            job.login();
            boolean granted = job.subject.permits(new PrintPermission(null));
            job.logout();
            return granted;
        } catch (LoginException e) {
            return false;
        }
    }

    /** The device's answers to a module's callbacks: the user's ID. */
    static ExternalCallbackHandler user(String userId) {
        return callbacks -> {
            for (ExternalCallback callback : callbacks) {
                if (!(callback instanceof ExternalCallbackImpl)) {
                    throw new UnsupportedCallbackException();
                }
                ((ExternalCallbackImpl) callback).userId = userId;
            }
        };
    }
}
