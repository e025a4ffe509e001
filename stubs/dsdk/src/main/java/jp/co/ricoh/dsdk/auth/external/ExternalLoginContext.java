// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.auth.external;

import jp.co.ricoh.dsdk.auth.AlreadyLoggedOutException;
import jp.co.ricoh.dsdk.auth.FailedLoginException;
import jp.co.ricoh.dsdk.auth.LoginException;

/** Device login session around a login module; the device side acts in a later part of the stand-in. */
public class ExternalLoginContext {
    final ExternalLoginModule module;
    boolean login;

    public ExternalLoginContext(ExternalLoginModule module, Object handler) {
        this.module = module;
    }

    public boolean isLogin() {
        return login;
    }

    public void login() throws LoginException {
    }

    public void logout() throws LoginException {
    }

    public void setRemain(boolean remain) throws SetRemainException, AlreadyLoggedOutException, FailedLoginException {
    }
}
