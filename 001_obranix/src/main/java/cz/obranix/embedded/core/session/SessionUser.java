/*
 * Adds to the session state a user and a price parsed from the same JSON, and answers whether the
 * session may print, copy, scan or fax. Rights combine three layers: the plain User flags;
 * UserInfo, which tightens printing and copying by whether the user owns the GUI session, may
 * print after logout, or the session is direct print; and the device and filter checks from
 * SessionState. Job checks pass only if the user rights allow the job and no colour or big-format
 * filter prohibits it. toJson writes the user and price fields into one shared JSON object.
 */
package cz.obranix.embedded.core.session;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.session.job.Job;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SessionUser extends SessionState implements RightsProvider {

	/**
	 * Inner class so its rights checks can read the enclosing session's direct-print flag.
	 */
	protected class UserInfo extends User implements RightsProvider {

		protected UserInfo(JSONObject src) throws JSONException {
			super(src);
		}
		
		public boolean userHasGui() {
			final Session session = SessionManager.getInstance().getGui();
			
			// True only while a user is logged in on the GUI and the GUI session's login equals
			// this user's login.
			return GuiState.isUserLoggedIn() && null != session && getLogin().equals(session.getLogin());
		}
		
		public boolean canPrint() {
			// For example, print allowed but no direct print, no print-after-logout and no GUI
			// session gives false.
			return super.canPrint() && (SessionUser.this.isDirectPrint() || canPrintAfterLogout() || userHasGui());
		}
		
		public boolean canCopy() {
			// Unlike printing, copying has no direct-print exemption.
			return super.canCopy() && (canPrintAfterLogout() || userHasGui());
		}
		
		public boolean isHostPrintAllowed() {
			return canPrint(); 
		}
		
		public boolean isHostPrintColorAllowed() {
			// canPrintColor calls canPrint through virtual dispatch, so it also applies the GUI
			// and logout conditions overridden above.
			return canPrintColor();
		}
		
		public boolean isHostPrintBigFormatAllowed() {
			return canPrint();
		}
		
		public boolean isBoxPrintAllowed() {
			return canPrint();
		}
		
		public boolean isBoxPrintColorAllowed() {
			return canPrintColor();
		}
		
		public boolean isBoxPrintBigFormatAllowed() {
			return canPrint();
		}

		public boolean isCopyAllowed() {
			return canCopy();
		}
		
		public boolean isCopyColorAllowed() {
			return canCopyColor();
		}
		
		public boolean isCopySingleColorAllowed() {
			return canCopySingleColor();
		}
		
		public boolean isScanAllowed() {
			return canScan();
		}
		
		public boolean isFaxTxAllowed() {
			return canSendFax();
		}
	}
	
	protected final UserInfo user;
	protected final Price price;

	public SessionUser(JSONObject src)  throws JSONException {
		super(src);
		
		// The superclass constructor has already stored device properties and read the busy flags
		// before the user and price are parsed.
		user = new UserInfo(src);
		price = new Price(src);
	}

	public Price getPrice() {
		return price;
	}

	public User getUser() {
		return user;
	}
	
	protected void toJson(JSONObject dst) throws JSONException {
		user.toJson(dst);
		price.toJson(dst);
	}
	
	public String getLogin() {
		return user.login;
	}
	
	public String getName() {
		return user.name;
	}

	public String getEmail() {
		return user.email;
	}
	
	public String getLang() {
		return user.lang;
	}
	
	public boolean isAdmin() {
		return user.admin;
	}
	
	public boolean isProhibited(Job job,  boolean log) {
		if(!job.isPrint()) {
			return false;
		}
		
		// Both filters are evaluated even when the first one prohibits the job, so both log lines
		// can appear. These calls reach the overrides below, which also require the user's colour
		// or big-format flag.
		boolean colorProhibited = job.isColor() && !isPrintColorEnabled(); 
		if(colorProhibited && log) {
			Logger.info("Job "+job.getId().toString()+" prohibited by color filter.");
		}
		
		boolean bigFormatProhibited = job.isBigFormat() && !isPrintBigFormatEnabled(); 
		if(bigFormatProhibited && log) {
			Logger.info("Job "+job.getId().toString()+" prohibited by BigFormat filter.");
		}		
		
		return colorProhibited || bigFormatProhibited;
	}
	
	public boolean isAllowed(Job job) {
		return isAllowed(job, false);
	}
	
	public boolean isAllowed(Job job, boolean log) {
		// user.isAllowed dispatches to UserInfo's overridden canPrint and canCopy, so the session
		// conditions apply too.
		return user.isAllowed(job, log) && !isProhibited(job, log);
	}

	public boolean isHostPrintAllowed() {
		return user.isHostPrintAllowed();
	}
	
	public boolean isHostPrintColorAllowed() {
		// Host and box colour printing also need the device and filter to allow colour, on top of
		// the user right.
		return isPrintColorEnabled() && user.isHostPrintColorAllowed();
	}
	
	public boolean isBoxPrintAllowed() {
		return user.isBoxPrintAllowed();
	}	
	
	public boolean isBoxPrintColorAllowed() {
		return isPrintColorEnabled() && user.isBoxPrintColorAllowed();
	}		
	
	public boolean isCopyAllowed() {
		return user.isCopyAllowed();
	}
	
	public boolean isCopyColorAllowed() {
		return user.isCopyColorAllowed();
	}	
	
	public boolean isCopySingleColorAllowed() {
		return user.isCopySingleColorAllowed();
	}	
	
	public boolean isScanAllowed() {
		return user.isScanAllowed();
	}
	
	public boolean isSendAllowed() {
		return user.canSend();
	}
	
	public boolean isFaxTxAllowed() {
		return user.isFaxTxAllowed();
	}
	
	public boolean isPrintEnabled() {
		return user.print;
	}
	
	public boolean isPrintSimplexEnabled() {
		return user.isPrintSimplexEnabled();
	}
	
	public boolean isPrintColorEnabled() {
		// Narrows the device and filter check with the user's own colour flag.
		return super.isPrintColorEnabled() && user.printColor;
	}
	
	public boolean isPrintBigFormatEnabled() {
		return super.isPrintBigFormatEnabled() && user.printBigFormat;
	}	
	
	public boolean isCopyEnabled() {
		return user.copy;
	}
	
	public boolean isCopyColorEnabled() {
		return user.copyColor;
	}	

	public boolean isCopySingleColorEnabled() {
		return user.copySingleColor;
	}	
	
	public boolean isScanEnabled() {
		return user.scan;
	}
	
	public boolean isSendEnabled() {
		return user.send;
	}
	
	public boolean isUsbStoreEnabled() {
		return user.usbStore;
	}
	
	public boolean isBoxStoreEnabled() {
		return user.boxStore;
	}
	
	public boolean isFaxEnabled() {
		// The user's fax flag alone is not enough; the fax module must also be enabled in the
		// properties.
		return user.faxTx && PropManager.getInstance().isFaxModuleEnabled();
	}
	
	public boolean isProjectEnabled() {
		return user.projects;
	}
	
	public boolean isCoverageCounting() {
		return user.coverage;
	}
	
	public boolean isJobRoamingEnabled() {
		return user.jobRoaming;
	}	

	public boolean isProblemReportingEnabled() {
		return user.problemReports;
	}		
}
