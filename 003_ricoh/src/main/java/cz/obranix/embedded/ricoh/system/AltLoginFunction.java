/*
 * A device login module that grants function permissions according to the terminal state. login
 * adds a principal with a fixed user id. In empty-login mode it grants only external-application
 * access. Otherwise it refuses a remote login that has no GUI session and no server unlock, and in
 * all remaining cases it builds a credential through addPermissions. commit switches to the
 * function screen unless emptyLogin is set. logout, unless blockedLogout is set, requests a GUI
 * logout and switches back. Every path through login, commit, abort and logout calls
 * notifyLogoutLock.
 */
package cz.obranix.embedded.ricoh.system;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.device.Authentication;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionManager;

import java.util.Map;

import jp.co.ricoh.dsdk.auth.CopyPermission;
import jp.co.ricoh.dsdk.auth.Credential;
import jp.co.ricoh.dsdk.auth.DocServerPermission;
import jp.co.ricoh.dsdk.auth.ExtApplicationPermission;
import jp.co.ricoh.dsdk.auth.FaxPermission;
import jp.co.ricoh.dsdk.auth.LoginException;
import jp.co.ricoh.dsdk.auth.PrintPermission;
import jp.co.ricoh.dsdk.auth.ScanPermission;
import jp.co.ricoh.dsdk.auth.Subject;
import jp.co.ricoh.dsdk.auth.external.ExternalCallbackHandler;
import jp.co.ricoh.dsdk.auth.external.ExternalLoginModule;
import jp.co.ricoh.dsdk.auth.external.ExternalPrincipal;

public class AltLoginFunction implements ExternalLoginModule {
	
	/**
	 * A static flag shared by every instance of this module. It is read on each login and commit.
	 */
	public static boolean emptyLogin = false;
	
	//=== Interface implementation ===
	public void initialize(Subject subject, ExternalCallbackHandler handler, Map sharedState, Map options) {
		// Only the subject is kept. login and addPermissions depend on initialize having run
		// first.
		this.subject = subject;
	}
	//	---------------------------------------------------------------------------------------------
	public boolean login() throws LoginException {
		Logger.debug(new StringBuffer().append("AltLoginFunction: Login, emptyLogin: ").append(emptyLogin).toString());
		
		try {
			//-- Add principal
			ExternalPrincipal principal = new ExternalPrincipal();
			// Every login uses this same user id.
			principal.setUserId("1111");
			subject.getPrincipals().add(principal);
			
			//-- Add permissions by device state
			Logger.debug(new StringBuffer().append("AltLoginFunction: Login empty: ").append(emptyLogin).toString());

			if (!emptyLogin) {
				// A login is refused only when all three hold: a remote terminal, no GUI session
				// and no server unlock.
				if (!Terminal.getInstance().isLocalSession() && null == SessionManager.getInstance().getGui()
						&& !Authentication.getInstance().isUnlocked()) {
					// Remote login without a session and not unlocked by the server is refused
					Logger.debug("AltLoginFunction: No session and not unlocked, login refused");
					SystemManager.getInstance().notifyLogoutLock();
					return false;
				}
				addPermissions();
			} else {
				Credential unaccessibleCredential = new Credential();
				// permit access to external applications only
				unaccessibleCredential.addFunctionPermissions(new ExtApplicationPermission());
				subject.getPublicCredentials().add(unaccessibleCredential);
			}

			Logger.debug("AltLoginFunction: notify logoutLock");
			SystemManager.getInstance().notifyLogoutLock();

			return true;
		} catch (Exception ex) {
			// On any exception, the logout lock is still notified and login returns false.
			SystemManager.getInstance().notifyLogoutLock();
			Logger.error("Error logging in", ex);
		}

		return false;
		
	}
	//	---------------------------------------------------------------------------------------------
	private void addPermissions() {

		// If local session
		if (Terminal.getInstance().isLocalSession()) 
		{
			// Local permissions come from getNoLoginOperations. A value of 1 or more adds scan, 2
			// adds mono copy, and 3 adds full copy. Fax is always added. For example, 3 gives
			// scan, all copy and fax, 0 gives fax only, and 5 gives scan and fax.
			Credential localCredential = new Credential();

			int permissions = PropManager.getInstance().getNoLoginOperations();
			if (permissions >= 1) {
				localCredential.addFunctionPermissions(new ScanPermission());
			}
			if (permissions == 2) {
				CopyPermission copyPermissions = new CopyPermission("MONOCHRO_COPY");
				localCredential.addFunctionPermissions(copyPermissions);
			}
			else if (permissions == 3) {
				CopyPermission copyPermissions = new CopyPermission("ALL_COPY");
				localCredential.addFunctionPermissions(copyPermissions);
			}

			FaxPermission faxPermission = new FaxPermission();
			localCredential.addFunctionPermissions(faxPermission);

			subject.getPublicCredentials().add(localCredential);
		}
		else if (null == SessionManager.getInstance().getGui() && Authentication.getInstance().isUnlocked()) {
			// Unlocked by the server without a session: copying, in colour when the server allows it
			Credential unlockCredential = new Credential();
			// The no-argument CopyPermission is used when colour copying is allowed. Otherwise the
			// grant is limited to monochrome.
			unlockCredential.addFunctionPermissions(Authentication.getInstance().isCopyColorAllowed() ?
					new CopyPermission() : new CopyPermission("MONOCHRO_COPY"));
			subject.getPublicCredentials().add(unlockCredential);
		}
		else {//Standard global/GUI session access
			// When reached from login, this branch has a non-null GUI session, because the case
			// with no session and no unlock has already been refused.
			Session guiSession = SessionManager.getInstance().getGui();
			Credential credential = new Credential();

			Logger.debug(new StringBuffer().append("AltLoginFunction: Add Permissions, print:").append(guiSession.isBoxPrintAllowed()).append(" box:").append(guiSession.isHostPrintAllowed()).append(" copy:").append(guiSession.isCopyAllowed()).toString());

			// Copy is granted only when the copy button is enabled and copying is allowed. The
			// colour setting then chooses between full and mono copy. Document server, print and
			// fax are always granted, and scan only when the session allows it.
			if (guiSession.isCopyButtonEnabled()) {
				if (guiSession.isCopyAllowed() && !guiSession.isCopyColorAllowed()) {
					credential.addFunctionPermissions(new CopyPermission("MONOCHRO_COPY"));
				}
				if (guiSession.isCopyAllowed() && guiSession.isCopyColorAllowed()) {
					credential.addFunctionPermissions(new CopyPermission());
				}
			}
			credential.addFunctionPermissions(new DocServerPermission());
			credential.addFunctionPermissions(new PrintPermission("ALL_PRINT"));
			if (guiSession.isScanAllowed()) {
				credential.addFunctionPermissions(new ScanPermission());
			}

			credential.addFunctionPermissions(new FaxPermission());
			subject.getPublicCredentials().add(credential);

		}

	}
	//	---------------------------------------------------------------------------------------------
	public boolean commit() throws LoginException {
		Logger.debug(new StringBuffer().append("AltLoginFunction: Commit, emptyLogin: ").append(emptyLogin).toString());
		
		if (!emptyLogin)
			Functions.getInstance().switchToFunction();

		SystemManager.getInstance().notifyLogoutLock();

		return true;
		
	}
	//	---------------------------------------------------------------------------------------------
	public boolean abort() throws LoginException {
		Logger.debug("AltLoginFunction: Abort");
		SystemManager.getInstance().notifyLogoutLock();
		return true;
	}
	//	---------------------------------------------------------------------------------------------
	public boolean logout() throws LoginException {
		Logger.debug(new StringBuffer().append("AltLoginFunction: Logout, blocked: ").append(blockedLogout).toString());
		 
		// While blockedLogout is set, logout only notifies the lock and the GUI state stays
		// unchanged.
		if (!blockedLogout) {

			GuiState.setIfValid(GuiState.LOGOUT_REQUESTED); 

			Functions.getInstance().switchToMyQ();

		}

		SystemManager.getInstance().notifyLogoutLock();
		return true;
	}
	//	---------------------------------------------------------------------------------------------
	private Subject subject;
	/**
	 * Static and shared, like emptyLogin. It is read on each logout.
	 */
	public static boolean blockedLogout = false;
	
}
