// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.auth.external;

import java.util.HashMap;
import jp.co.ricoh.dsdk.auth.AlreadyLoggedOutException;
import jp.co.ricoh.dsdk.auth.FailedLoginException;
import jp.co.ricoh.dsdk.auth.LoginException;
import jp.co.ricoh.dsdk.auth.Subject;

/**
 * A device login through a login module: login() has the module fill a new Subject
 * (initialize, login, then commit, or abort when it refuses), logout() calls its logout. The
 * permissions of the functions module's login decide what the panel's functions allow.
 */
public class ExternalLoginContext {
    /** The login of the functions module now in force, or null. */
    static volatile ExternalLoginContext panel;
    final ExternalLoginModule module;
    final ExternalCallbackHandler handler;
    volatile boolean login;
    volatile Subject subject;

    /** handler: the callback handler for the module; anything else gives the device's own. */
    public ExternalLoginContext(ExternalLoginModule module, Object handler) {
        this.module = module;
        this.handler = handler instanceof ExternalCallbackHandler ? (ExternalCallbackHandler) handler
                : ExternalAuthManager.user(null);
    }

    public boolean isLogin() {
        return login;
    }

    public void login() throws LoginException {
        Subject s = new Subject();
        module.initialize(s, handler, new HashMap(), new HashMap());
        if (!module.login() || !module.commit()) {
            module.abort();
            throw new LoginException();
        }
        subject = s;
        login = true;
        if (module == ExternalAuthManager.modules.get(ExternalAuthManager.FUNCTIONS)) {
            panel = this;
        }
    }

    public void logout() throws LoginException {
        if (!login) {
            throw new LoginException();
        }
        login = false;
        if (panel == this) {
            panel = null;
        }
        module.logout();
    }

    /** remain false ends a running copy after its current page. */
    public void setRemain(boolean remain) throws SetRemainException, AlreadyLoggedOutException, FailedLoginException {
        if (!login) {
            throw new AlreadyLoggedOutException();
        }
        if (!remain) {
            DetectionSystem.stopped = true;
        }
    }
}
