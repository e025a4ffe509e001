/*
 * Device login module that grants print rights. login waits on the application lock and refuses
 * when the application is not running. Otherwise it asks the callback handler for the external
 * user data and logs the user id. It then adds a principal with a fixed user id and a credential
 * with ALL_PRINT permission to the subject. commit, abort and logout do nothing and report
 * success.
 */
package cz.obranix.embedded.ricoh.xLet;

import cz.obranix.embedded.core.AppState;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Terminal;

import java.io.IOException;
import java.util.Map;

import jp.co.ricoh.dsdk.auth.Credential;
import jp.co.ricoh.dsdk.auth.LoginException;
import jp.co.ricoh.dsdk.auth.PrintPermission;
import jp.co.ricoh.dsdk.auth.Subject;
import jp.co.ricoh.dsdk.auth.UnsupportedCallbackException;
import jp.co.ricoh.dsdk.auth.external.ExternalCallback;
import jp.co.ricoh.dsdk.auth.external.ExternalCallbackHandler;
import jp.co.ricoh.dsdk.auth.external.ExternalCallbackImpl;
import jp.co.ricoh.dsdk.auth.external.ExternalLoginModule;
import jp.co.ricoh.dsdk.auth.external.ExternalPrincipal;

public class LoginModulePrint implements ExternalLoginModule {

	private ExternalCallbackHandler handler;
	private Subject subject;

	public void initialize(Subject subject,
			ExternalCallbackHandler callbackHandler, Map sharedState,
			Map options) {
		this.subject = subject;
		this.handler = callbackHandler;
	}

	public boolean login() throws LoginException {
		// An empty block on appLock makes login wait until no other thread holds the lock, then
		// releases it at once.
		synchronized(Terminal.appLock) {
			
		}
		if(!AppState.isRunning()) {
			return false;
		}
		try {
			Logger.info("MyQ receiving DATA to ONESHOT login");
			
			ExternalCallbackImpl cb[] = { new ExternalCallbackImpl() };
			// The handler fills the single callback in place; its user id is read afterwards and
			// is used only in the log message.
			handler.handle((ExternalCallback[]) cb);
			String userId=cb[0].getUserId();
			Logger.info("MyQ printing data as User"+userId+". Printer Unlocked");
			
			ExternalPrincipal userPrincipal=new ExternalPrincipal();
			// The principal's id is fixed and does not depend on the userId the callback returned.
			userPrincipal.setUserId("2222");
			Credential credential = new Credential();
			credential.addFunctionPermissions(new PrintPermission("ALL_PRINT"));
			subject.getPrincipals().add(userPrincipal);
			subject.getPublicCredentials().add(credential);
			
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (UnsupportedCallbackException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean commit() throws LoginException {
		return true;
	}

	public boolean abort() throws LoginException {
		return true;
	}

	public boolean logout() throws LoginException {
		return true;
	}
}
