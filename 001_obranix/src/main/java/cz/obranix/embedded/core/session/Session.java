/*
 * Session extends SessionJobs with four things: an optional observer that is told about lifecycle
 * events, counter updates that report permission changes, checks for whether operations are free,
 * and rules for which panel buttons are enabled. updateFrom and updateCounters first let the
 * superclass apply the change and then notify the observer, so the observer sees the new state.
 * Every callback returns quietly when no observer is set. Each button check comes in two forms: a
 * no-argument form that checks credit only when recharge is disabled, and a form taking
 * checkCredit that combines the printer busy state, user rights, quota and, if asked, credit.
 */
package cz.obranix.embedded.core.session;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.device.PaymentTerminal;
import cz.obranix.embedded.core.gui.GuiManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Session extends SessionJobs {
	protected SessionObserver observer;

	/**
	 * Passing null is allowed and detaches the current observer; only a non-null assignment is
	 * logged.
	 */
	public void setObserver(SessionObserver observer) {
		if (null != observer && Logger.isDebug()) {
			Logger.debug(new StringBuffer().append("Assigning '").append(
					getLogin()).append("' session observer.").toString());
		}
		this.observer = observer;
	}

	public boolean hasObserver() {
		return null != observer;
	}

	protected Session(JSONObject src) throws JSONException {
		super(src);
	}

	protected int updateFrom(JSONObject src, boolean jobs, boolean permissions,
			boolean credit, boolean roaming, boolean menu) {
		// A null source returns event 0 without calling the superclass or notifying the observer.
		if (null == src) {
			return 0;
		}
		Logger.info(new StringBuffer().append(
				"Processing session info update for user '").append(user.login)
				.append("'.").toString());
		// The superclass applies the update first, so the observer's updated call sees the new
		// values. The menu flag is not passed on to the observer.
		int event = super.updateFrom(src, jobs, permissions, credit, roaming,
				menu);
		if (Logger.isDebug()) {
			Logger.debug(new StringBuffer().append("Invoking '").append(
					getLogin()).append("' session observer 'updated' method.")
					.toString());
		}
		// The observer is notified whenever src is non-null, even if the returned event is 0.
		updatedCallback(jobs, permissions, credit, roaming);
		return event;
	}

	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		// A JSONException is swallowed, so the caller may get a partly filled object instead of an
		// error.
		try {
			toJson(result);
		} catch (JSONException e) {
		}
		return result;
	}

	public int updateCounters() {
		// The eight permissions are snapshotted before the superclass updates the counters, so any
		// change can be detected afterwards.
		Logger.debug("Updating session counters.");
		boolean hostPrint = isHostPrintAllowed();
		boolean hostPrintColor = isHostPrintColorAllowed();
		boolean boxPrint = isBoxPrintAllowed();
		boolean boxPrintColor = isBoxPrintColorAllowed();
		boolean copy = isCopyAllowed();
		boolean copyColor = isCopyColorAllowed();
		boolean scan = isScanAllowed();
		boolean faxTx = isFaxTxAllowed();

		// Bit 2 is ORed into the superclass event when any snapshotted permission changed.
		// Example: the superclass returns 1 and copying flips from allowed to denied, giving 1 | 2
		// = 3. The observer's return value below is discarded.
		int event = super.updateCounters()
				| (hostPrint == isHostPrintAllowed()
						&& hostPrintColor == isHostPrintColorAllowed()
						&& boxPrint == isBoxPrintAllowed()
						&& boxPrintColor == isBoxPrintColorAllowed()
						&& copy == isCopyAllowed()
						&& copyColor == isCopyColorAllowed()
						&& scan == isScanAllowed() && faxTx == isFaxTxAllowed() ? 0
						: 2);
		// The callback runs while holding the application lock.
		synchronized (Terminal.appLock) {
			countersUpdatedCallback();
		}
		return event;
	}

	public boolean isCopyFree() {
		// Colour and single-colour prices matter only when those modes are allowed. Example: mono
		// copies free, colour copies priced but not allowed, single-colour free gives true.
		return price.isCopyMonoFree()
				&& (price.isCopyColorFree() || !isCopyColorAllowed())
				&& (price.isCopySingleColorFree() || !isCopySingleColorAllowed());
	}

	public boolean isPrintFree() {
		// Colour printing counts as free when it is priced but neither host nor box colour
		// printing is allowed.
		return price.isPrintMonoFree()
				&& (price.isPrintColorFree() || (!isHostPrintColorAllowed() && !isBoxPrintColorAllowed()));
	}

	public boolean isScanFree() {
		return price.isScanFree();
	}

	public boolean isCardDispenseFree() {
		// Free only when the price is exactly zero.
		return 0 == getCardDispensePrice();
	}

	protected boolean isPrinterAssignable() {
		// The printer can be assigned only while it is not busy and printing or copying is
		// enabled; the scanner check below ignores busy state.
		return !isPrinterBusy() && (isPrintEnabled() || isCopyEnabled());
	}

	protected boolean isScannerAssignable() {
		return isScanEnabled() || isCopyEnabled();
	}

	public boolean isAllDisabled() {
		return (!isHostPrintAllowed() && !isBoxPrintAllowed() && !isCopyAllowed() && !isScanAllowed());
	}

	/**
	 * The no-argument button checks pass !isRechargeEnabled() as checkCredit, so credit limits are
	 * ignored while recharge is available.
	 */
	public boolean isPrintJobsButtonEnabled() {
		return isPrintJobsButtonEnabled(!getCredit().isRechargeEnabled());
	}

	public boolean isPrintAllButtonEnabled() {
		return isPrintAllButtonEnabled(!getCredit().isRechargeEnabled());
	}

	public boolean isCopyButtonEnabled() {
		return isCopyButtonEnabled(!getCredit().isRechargeEnabled());
	}

	public boolean isScanButtonEnabled() {
		return isScanButtonEnabled(!getCredit().isRechargeEnabled());
	}

	public boolean isFaxButtonEnabled() {
		return isFaxButtonEnabled(!getCredit().isRechargeEnabled());
	}

	public boolean isBoxStoreButtonEnabled() {
		return isBoxStoreButtonEnabled(!getCredit().isRechargeEnabled());
	}

	public boolean isBoxPrintButtonEnabled() {
		return isBoxPrintButtonEnabled(!getCredit().isRechargeEnabled());
	}

	public boolean isPanelBoxButtonEnabled() {
		return isPanelBoxButtonEnabled(!getCredit().isRechargeEnabled());
	}

	public boolean isUsbStoreButtonEnabled() {
		return isUsbStoreButtonEnabled(!getCredit().isRechargeEnabled());
	}

	public boolean isUsbPrintButtonEnabled() {
		return isUsbPrintButtonEnabled(!getCredit().isRechargeEnabled());
	}

	public boolean isPanelUsbButtonEnabled() {
		return isPanelUsbButtonEnabled(!getCredit().isRechargeEnabled());
	}

	public boolean isPrintJobsButtonEnabled(boolean checkCredit) {
		return !isPrinterBusy() && user.canPrint()
				&& getQuota().isHostPrintAllowed()
				&& (!checkCredit || getCredit().isHostPrintAllowed());
	}

	public boolean isPrintAllButtonEnabled(boolean checkCredit) {
		// This uses the no-argument print-jobs check, so its credit test follows the recharge
		// setting rather than checkCredit. When resources are low, the button stays enabled only
		// if credit is enabled and checkCredit is false.
		return printAllButtonPresent
				&& isPrintJobsButtonEnabled()
				&& (!isPrintAllResourcesLow() || (getCredit().isEnabled() && !checkCredit));
	}

	public boolean isCopyButtonEnabled(boolean checkCredit) {
		return !isPrinterBusy() && user.isCopyAllowed()
				&& getQuota().isCopyAllowed()
				&& (!checkCredit || getCredit().isCopyAllowed());
	}

	public boolean isScanButtonEnabled(boolean checkCredit) {
		return user.canSend() && user.isScanAllowed()
				&& getQuota().isScanAllowed()
				&& (!checkCredit || getCredit().isScanAllowed());
	}

	public boolean isFaxButtonEnabled(boolean checkCredit) {
		// Fax, box store and box print also accept an enabled recharge in place of sufficient
		// credit. The scan, copy and USB checks do not.
		return user.isFaxTxAllowed()
				&& getQuota().isFaxTxAllowed()
				&& (!checkCredit || getCredit().isFaxTxAllowed() || getCredit()
						.isRechargeEnabled());
	}

	public boolean isBoxStoreButtonEnabled(boolean checkCredit) {
		return user.canUseBox()
				&& user.isScanAllowed()
				&& getQuota().isScanAllowed()
				&& (!checkCredit || getCredit().isScanAllowed() || getCredit()
						.isRechargeEnabled());
	}

	public boolean isBoxPrintButtonEnabled(boolean checkCredit) {
		return !isPrinterBusy()
				&& user.canUseBox()
				&& user.isBoxPrintAllowed()
				&& getQuota().isBoxPrintAllowed()
				&& (!checkCredit || getCredit().isBoxPrintAllowed() || getCredit()
						.isRechargeEnabled());
	}

	public boolean isPanelBoxButtonEnabled(boolean checkCredit) {
		// The box panel button is enabled when either box store or box print would be enabled
		// under the same checkCredit.
		return isBoxStoreButtonEnabled(checkCredit)
				|| isBoxPrintButtonEnabled(checkCredit);
	}

	public boolean isUsbStoreButtonEnabled(boolean checkCredit) {
		return user.canUseUsb()
				&& user.isScanAllowed()
				&& getQuota().isScanAllowed()
				&& (!checkCredit || getCredit().isScanAllowed());
	}

	public boolean isUsbPrintButtonEnabled(boolean checkCredit) {
		return !isPrinterBusy()
				&& user.canUseUsb()
				&& user.isBoxPrintAllowed()
				&& getQuota().isBoxPrintAllowed()
				&& (!checkCredit || getCredit().isBoxPrintAllowed());
	}

	public boolean isPanelUsbButtonEnabled(boolean checkCredit) {
		// The USB panel button follows the same either-or rule as the box panel.
		return isUsbStoreButtonEnabled(checkCredit)
				|| isUsbPrintButtonEnabled(checkCredit);
	}

	/**
	 * Observer callbacks
	 */
	private void logObserverCallback(String method) {
		if (Logger.isDebug()) {
			Logger.debug(
					new StringBuffer().append("Invoking '").append(getLogin())
							.append("' session observer '").append(method)
							.append("' method.").toString(), null, 3);
		}
	}

	protected void startedCallback() {
		// Each callback below checks for a missing observer first, so the sessions can run without
		// one.
		if (null == observer) {
			return;
		}
		logObserverCallback("started");
		observer.started(this);
	}

	protected void enteredCallback() {
		if (null == observer) {
			return;
		}
		logObserverCallback("entered");
		observer.entered(this);
	}

	protected void updatedCallback(boolean jobs, boolean permissions,
			boolean credit, boolean roaming) {
		if (null == observer) {
			return;
		}
		logObserverCallback("updated");
		observer.updated(this, jobs, permissions, credit, roaming);
	}

	/**
	 * Returns 0 when there is no observer, otherwise whatever the observer reports.
	 */
	protected int countersUpdatedCallback() {
		if (null == observer) {
			return 0;
		}
		logObserverCallback("countersUpdated");
		return observer.countersUpdated(this);
	}

	protected void subsystemAssignedCallback() {
		if (null == observer) {
			return;
		}
		logObserverCallback("subsystemAssigned");
		observer.subsystemAssigned(this);
	}

	protected void subsystemIdleCallback() {
		if (null == observer) {
			return;
		}
		logObserverCallback("subsystemIdle");
		observer.subsystemIdle(this);
	}

	protected void releasedCallback() {
		if (null == observer) {
			return;
		}
		logObserverCallback("released");
		observer.released(this);
	}

	protected void finishedCallback() {
		if (null == observer) {
			return;
		}
		logObserverCallback("finished");
		observer.finished(this);
	}

	protected void offlineCallback() {
		if (null == observer) {
			return;
		}
		logObserverCallback("offline");
		observer.offline(this);
	}

	protected void onlineCallback() {
		if (null == observer) {
			return;
		}
		logObserverCallback("online");
		observer.online(this);
	}

	/**
	 * Pays out the remaining free credit of a guest account through the
	 * payment terminal.
	 */
	public void releaseGuestCredit() throws Exception {
		// Payout happens only for this account type and only when the free total is non-zero.
		if (getCredit().accountType == 3
				&& 0.0d != getCredit().getFreeTotal()) {
			PaymentTerminal paymentTerminal = Device.getInstance()
					.getPaymentTerminal();
			// A non-zero cashOut result shows a cash-out error message and does not throw.
			// Exceptions from the device lookup or the payout itself propagate to the caller.
			if (paymentTerminal
					.cashOut(getCredit().getFreeTotal()) != 0) {
				GuiManager.getInstance().showMessage(
						new Language.Msg(Language.MSG_CASH_OUT_ERROR,
								3));
			}
		}
	}
}
