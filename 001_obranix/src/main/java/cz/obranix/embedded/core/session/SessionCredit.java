package cz.obranix.embedded.core.session;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.device.PaymentTerminal;
import cz.obranix.embedded.core.net.serverlink.ServerLink;
import cz.obranix.embedded.core.session.job.Job;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>Session</code> implementing the MyQ credit.
 *
 */
public abstract class SessionCredit extends SessionQuota {

    /**
     * Approximate number of pages to be printed by user defining when to prompt for another credit recharge.
     */
    public static int RECHARGE_PROMPT_PAGES = 50;

    private final Credit credit;

    public SessionCredit(final JSONObject src) throws JSONException {
        super(src);
        // Credit is built after super(src) because its constructor reads the outer price. The
        // field is final and stays null until this line, so any override in this class that runs
        // before it sees a null credit.
        this.credit = new Credit(src);
    }

    @Override
    protected int updateFrom(final JSONObject src, final boolean jobs, final boolean permissions, final boolean credit,
            final boolean roaming, final boolean menu) {
        final int event = super.updateFrom(src, jobs, permissions, credit, roaming, menu);
        if (credit)
            this.getCredit().update(src);
        return event;
    }

    public Credit getCredit() {
        return this.credit;
    }

    @Override
    protected void toJson(final JSONObject dst) throws JSONException {
        super.toJson(dst);

        this.credit.toJson(dst);
    }

    @Override
    public int updateCounters() {
        // All three flags are sampled before super.updateCounters() changes the counters, so only
        // transitions raise events. A state that stays the same on later calls is never reported
        // again.
        final boolean spent = this.credit.isFreeTotalSpent() || this.credit.isTotalSpent();
        final boolean recharge = this.credit.isRechargeNeeded();
        final boolean extAccountLow = this.credit.isExtAccountLow();

        int event = super.updateCounters();

        // assume total spending may be limited by multiple counters
        if (spent != (this.credit.isFreeTotalSpent() || this.credit.isTotalSpent())) {
            Logger.info("Credit limit reached:" + (this.credit.isFreeTotalSpent() ? " free" : "") + (this.credit.isTotalSpent() ? " total" : "") + ".");

            // This flag is only ever set here and is left for other code to clear.
            this.credit.stateChanged = true;

            event |= 0x100;
        }

        if (!recharge && this.credit.isRechargeNeeded()) {
            Logger.info("Requesting the MyQ credit recharge.");

            // The flag stays set until clearRechargePending() is called.
            this.credit.rechargePending = true;

            event |= 0x200;
        }

        if (!extAccountLow && this.credit.isExtAccountLow()) {
            Logger.info("Requesting the external account credit recharge.");

            // This is sent once per low transition, not on every counter update while the balance
            // stays low.
            ServerLink.getInstance().reportState(true); // notify the server about the low balance
            // no event is raised here
        }

        return event;
    }

    /**
     * {@inheritDoc}
     * <p>
     * In addition, checks current user credit to be enough for the given job.
     */
    @Override
    public boolean isAllowed(final Job job) {
        // Because of short-circuit evaluation, the credit check runs only when the session rules
        // allow the job.
        return super.isAllowed(job) && this.credit.isAllowed(job);
    }

    /**
     * {@inheritDoc}
     * <p>
     * In addition, checks current user credit to be enough for the given job.
     */
    @Override
    public boolean isAllowed(final Job job, final boolean log) {
        // The credit check and its log line are skipped when the session rules already deny the
        // job.
        return super.isAllowed(job, log) && this.credit.isAllowed(job, log);
    }


    @Override
    public boolean isHostPrintAllowed() {
        return super.isHostPrintAllowed() && this.credit.isHostPrintAllowed();
    }

    @Override
    public boolean isHostPrintColorAllowed() {
        return super.isHostPrintColorAllowed() && this.credit.isHostPrintColorAllowed();
    }

    @Override
    public boolean isBoxPrintAllowed() {
        return super.isBoxPrintAllowed() && this.credit.isBoxPrintAllowed();
    }

    @Override
    public boolean isBoxPrintColorAllowed() {
        return super.isBoxPrintColorAllowed() && this.credit.isBoxPrintColorAllowed();
    }

    @Override
    public boolean isCopyAllowed() {
        return super.isCopyAllowed() && this.credit.isCopyAllowed();
    }

    @Override
    public boolean isCopyColorAllowed() {
        return super.isCopyColorAllowed() && this.credit.isCopyColorAllowed();
    }

    @Override
    public boolean isCopySingleColorAllowed() {
        return super.isCopySingleColorAllowed() && this.credit.isCopySingleColorAllowed();
    }

    @Override
    public boolean isScanAllowed() {
        return super.isScanAllowed() && this.credit.isScanAllowed();
    }

    @Override
    public boolean isFaxTxAllowed() {
        return super.isFaxTxAllowed() && this.credit.isFaxTxAllowed();
    }

    /**
     * Checks if card may be dispensed by the user bearing this session, given the user's credit.
     *
     * @return true when any card may be dispensed to the current user, false otherwise
     */
    public boolean isCardDispenseAllowed() {
        return this.credit.isCardDispenseAllowed();
    }


    /**
     * MyQ credit data.
     *
     */
    public class Credit implements RightsProvider {

        public static final int ACCOUNT_NONE = 0;
        public static final int ACCOUNT_MYQ = 1;
        public static final int ACCOUNT_EXTERNAL = 2;
        public static final int ACCOUNT_LOCAL = 3;

        public final int accountType;

        private double min;

        private double total;

        private double current;

        private final double rechargePromptLevel;

        private final PaymentProvider[] paymentProviders;

        private String lastProviderId;

        private volatile boolean rechargePending;

        public volatile boolean stateChanged;

        public Credit(final JSONObject src) throws JSONException {
            // This default is computed before the credit2 check and reads the outer session's
            // price, so price must already be set by super(src). RECHARGE_PROMPT_PAGES is read
            // only here, so changing it affects only sessions created afterwards. For example,
            // with copies[0] = 0.10 and formats[1] = 0.02, the default is 50 * 0.10 + 0.02 * 51 /
            // 2 = 5.51.
            final double defaultRechargePromptLevel = SessionCredit.RECHARGE_PROMPT_PAGES * SessionCredit.this.price.copies[0] + SessionCredit.this.price.formats[1] * (SessionCredit.RECHARGE_PROMPT_PAGES + 1) / 2.0;

            final JSONObject js = src.optJSONObject("credit2");

            // A missing credit2 object disables credit: accountType is none, so every credit check
            // passes and no payment providers are offered.
            if (null == js) {

                Logger.info("No credit object present in Session Info, credit will be disabled.");
                this.accountType = ACCOUNT_NONE;
                this.min = 0.0;
                this.total = 0.0;
                this.current = 0.0;
                this.rechargePromptLevel = 0.0;
                this.paymentProviders = new PaymentProvider[] {};

                return; // disabled

            }

            // A missing accountType reads as 0, which is ACCOUNT_NONE, so credit is disabled even
            // when credit2 is present.
            this.accountType = js.optInt("accountType");

            this.min = js.optDouble("min", 0.0);
            this.total = js.optDouble("total", 0.0);
            this.current = js.optDouble("current", 0.0);
            this.rechargePromptLevel = js.optDouble("rechargePromptLevel", defaultRechargePromptLevel);

            // The provider definitions are read from the session object, not from credit2.
            this.paymentProviders = this.initPaymentProviders(src.optJSONArray("pmtProviders"));
        }

        /**
         * Updates this object with the most recent data from the given source.
         * <p>
         * <b>Warning</b>: This method updates only the min, total, and current values.
         * </p>
         *
         * @param src object holding Session information
         */
        protected void update(final JSONObject src) {
            final JSONObject js = src.optJSONObject("credit2");
            // Without credit2 the previous values are kept. When credit2 is present, any missing
            // key resets that value to 0.0.
            if (null == js) {
                Logger.error("No credit object present in Session Info, skipping the credit update.");
            } else {
                this.min = js.optDouble("min", 0.0);
                this.total = js.optDouble("total", 0.0);
                this.current = js.optDouble("current", 0.0);
            }
        }

        protected void toJson(final JSONObject dst) throws JSONException {
            // Only a local account is written out, and only its type. After a reload, min, total
            // and current default to 0.0 and the prompt level falls back to the computed default.
            if (ACCOUNT_LOCAL != this.accountType)
                return;
            final JSONObject js = new JSONObject();

            js.put("accountType", this.accountType);

            dst.put("credit2", js);
        }

        /**
         * Initializes the payment providers from their definitions and the local payment terminal, if any.
         *
         * @param src definitions of the payment providers to be used by this object
         * @return array containing the usable payment providers
         * @throws JSONException when any of the payment providers is not defined properly
         */
        private PaymentProvider[] initPaymentProviders(final JSONArray src) throws JSONException {
            // Without server-side recharge the list is empty, which turns off isRechargeEnabled
            // and isRechargeNeeded.
            if (!ServerLink.getInstance().srvCreditRecharge())
                return new PaymentProvider[] {};


            // A null array yields no providers. An element that is not an object makes
            // getJSONObject throw, which aborts construction of the session.
            final int len = null == src ? 0 : src.length();
            final ArrayList<PaymentProvider> result = new ArrayList<PaymentProvider>(len);
            final PaymentTerminal pt = Device.getInstance().getPaymentTerminal();

            for (int i = 0; i < len; i += 1) {

                final JSONObject js = src.getJSONObject(i);

                if (Logger.isDebug())
                    Logger.debug("Processing payment provider definition '" + js + "'.");

                final PaymentProvider provider = new PaymentProvider(js, (Session) SessionCredit.this);

                // The printer terminal entry bypasses isValid(). It is handed to the local
                // terminal, which may append any number of providers. Without a terminal it is
                // dropped.
                if (provider.id.equals("printerRechargeTerminal")) {

                    if (null == pt) {
                        Logger.debug("Provider managed by printer detected, but there is no local payment terminal attached.");
                    } else
                        pt.appendPaymentProviders(provider, result, this.accountType);

                } else if (!provider.isValid()) {

                    Logger.error("Payment provider '" + provider.id + "' definition is invalid, skipping.");

                } else
                    result.add(provider);
            }

            return result.toArray(new PaymentProvider[result.size()]);
        }

        /**
         * True when credit accounting is enabled, i.e. the account type is other than none.
         *
         * @return true when credit limits are enforced
         */
        public boolean isEnabled() {
            return ACCOUNT_NONE != this.accountType;
        }

        /**
         * Gets the minimum credit amount to remain.
         *
         * @return the minimum amount to remain on user's total credit
         */
        public synchronized double getMin() {
            return this.min;
        }

        /**
         * Sets the minimum credit amount to remain.
         *
         * @param min the minimum amount to remain on user's total credit
         */
        public synchronized void setMin(final double min) {
            this.min = min;
        }

        /**
         * Gets minimum amount on user's current credit to start the credit recharge.
         *
         * @return minimum amount on user's current credit to start the credit recharge
         */
        public double getRechargePromptLevel() {
            return this.rechargePromptLevel;
        }

        /**
         * Gets the user's total credit.
         *
         * @return the total amount of money user may dispose to pay for his own jobs
         */
        public synchronized double getTotal() {
            return this.total;
        }

        /**
         * Sets the user's total credit.
         *
         * @param total the total amount of money user may dispose to pay for his own jobs
         */
        public synchronized void setTotal(final double total) {
            this.total = total;
        }

        /**
         * True when credit accounting is enabled and the total credit above the minimum does not cover the price of the current counters.
         * False otherwise.
         *
         * @return true when the current user's total credit is spent
         */
        public boolean isTotalSpent() {
            synchronized (Terminal.appLock) {
                // Amounts below 0.001 count as spent, so floating-point residue cannot leave a
                // tiny usable balance. For example, total 10, min 0 and counter price 9.9995 leave
                // 0.0005, which counts as spent. The caller holds appLock so counters and credit
                // values are read together. appLock is always taken before this object's monitor.
                return this.isEnabled() && this.getTotal() - this.getMin() - SessionCredit.this.price.get(SessionCredit.this.currentCount) < 0.001;
            }
        }

        /**
         * Gets the extra free credit from the current user's point of view: credit to spend after the deferred jobs. May be negative in case of
         * insufficient credit.
         *
         * @return free credit
         * @see #isEnabled() credit is relevant only in case of enabled credit accounting
         */
        public double getFreeTotal() {
            synchronized (Terminal.appLock) {
                // Unlike isTotalSpent, this subtracts the predicted quota cost instead of the
                // price of the current counters, so deferred jobs are already charged. The result
                // may be negative.
                return this.getTotal() - this.getMin() - SessionCredit.this.predictedQuotaCount.cost;
            }
        }

        /**
         * True when credit accounting is enabled and the free credit is spent. False otherwise.
         *
         * @see #isTotalSpent()
         * @return true when the current user's free credit is spent, false otherwise
         */
        public boolean isFreeTotalSpent() {
            synchronized (Terminal.appLock) {
                return this.isEnabled() && this.getFreeTotal() < 0.001;
            }
        }

        /**
         * Gets user's current credit.
         *
         * @return the current amount of money user may dispose
         */
        public synchronized double getCurrent() {
            return this.current;
        }

        /**
         * Sets user's current credit.
         *
         * @param current the current amount of money user may dispose
         */
        public synchronized void setCurrent(final double current) {
            this.current = current;
        }

        /**
         * True when the credit accounting is enabled and the current credit is spent. False otherwise.
         *
         * @return true when current credit is spent
         * @see #isTotalSpent()
         */
        public boolean isCurrentSpent() {
            synchronized (Terminal.appLock) {
                return this.isEnabled() && this.getCurrent() - SessionCredit.this.price.get(SessionCredit.this.currentCount) < 0.001;
            }
        }

        /**
         * Gets the extra free current credit from the current user's point of view: credit to spend after the deferred jobs. May be negative in
         * case of insufficient credit.
         *
         * @return free current credit
         * @see #isEnabled() credit is relevant only in case of enabled credit accounting
         */
        public double getFreeCurrent() {
            synchronized (Terminal.appLock) {
                return this.getCurrent() - SessionCredit.this.predictedQuotaCount.cost;
            }
        }

        /**
         * True when the credit accounting is enabled and the free current credit is spent. False otherwise.
         *
         * @see #isCurrentSpent()
         * @return true when the current user's free current credit is spent
         */
        public boolean isFreeCurrentSpent() {
            synchronized (Terminal.appLock) {
                return this.isEnabled() && this.getFreeCurrent() < 0.001;
            }
        }

        /**
         * Gets the payment provider options.
         *
         * @return a copy of the supported payment provider options
         */
        public PaymentProvider[] getPaymentProviders() {
            final PaymentProvider[] result = new PaymentProvider[this.paymentProviders.length];
            Utils.copy(this.paymentProviders, result, 0);
            return result;
        }

        /**
         * Gets the payment provider for the given <code>id</code>.
         *
         * @param id the id to find
         * @return payment provider for the given <code>id</code> when any is found, null otherwise
         */
        public PaymentProvider getPaymentProvider(final String id) {
            if (null == id)
                return null;


            // This is a linear search, so when ids are duplicated the first match wins.
            for (int i = 0; i < this.paymentProviders.length; i += 1) {

                if (id.equals(this.paymentProviders[i].id))
                    return this.paymentProviders[i];

            }

            // not found
            return null;
        }

        /**
         * Gets last payment provider to perform payment, so the previously selected provider can be offered immediately.
         *
         * @return the payment provider the user selected last, null when none was selected or it is not found
         */
        public PaymentProvider getLastPaymentProvider() {
            // A stale or unknown id yields null rather than an error.
            return this.getPaymentProvider(this.lastProviderId);
        }

        /**
         * Sets last payment provider to perform payment, so the previously selected provider can be offered immediately.
         *
         * @param id the id of the payment provider the user selected to perform the recharge at
         */
        public void setLastPaymentProvider(final String id) {
            this.lastProviderId = id;
        }

        /**
         * True when the free credit covers the given amount. Always true when credit accounting is not enabled.
         *
         * @param cost cost to be taken into account
         * @return true when the free credit allows spending the given <code>cost</code>
         */
        public boolean canSpend(final double cost) {
            // A cost equal to the free total is still allowed.
            return !this.isEnabled() || cost <= this.getFreeTotal();
        }

        /**
         * True when external account is used for credit and the free current credit is below the recharge prompt level, so the server is to be
         * notified about the low balance.
         *
         * @return true when low balance notification shall be sent to server
         */
        public boolean isExtAccountLow() {
            synchronized (Terminal.appLock) {

                final double free = this.getFreeCurrent();
                // The 0.01 margin also triggers when free credit equals the prompt level. With
                // level 5.51, a free credit of 5.515 is already low. An external account implies
                // isEnabled(), so no separate check is needed.
                return ACCOUNT_EXTERNAL == this.accountType && free < this.rechargePromptLevel + 0.01;

            }
        }

        /**
         * True when any payment provider is available for recharge. False otherwise.
         *
         * @return true when any recharge is possible for the current user, false otherwise
         */
        public boolean isRechargeEnabled() {
            return 0 < this.paymentProviders.length;
        }

        /**
         * True when recharge is enabled and the free current credit is below the recharge prompt level. False otherwise.
         *
         * @return true when credit recharge should be offered to the current user
         *
         */
        public boolean isRechargeNeeded() {
            synchronized (Terminal.appLock) {

                final double free = this.getFreeCurrent();
                // This is never true when the provider list is empty, for example when the server
                // does not offer recharge.
                return this.isRechargeEnabled() && free < this.rechargePromptLevel + 0.01;

            }
        }

        /**
         * Signals that the credit recharge is to be offered to the user.
         *
         * @return true when credit recharge is pending
         *
         * @see #clearRechargePending()
         */
        public boolean isRechargePending() {
            return this.rechargePending;
        }

        /**
         * Clears the pending flag.
         *
         * @see #isRechargePending()
         */
        public void clearRechargePending() {
            this.rechargePending = false;
        }

        @Override
        public boolean isAllowed(final Job job) {
            return this.isAllowed(job, false);
        }

        @Override
        public boolean isAllowed(final Job job, final boolean log) {
            // Free jobs and disabled accounting are checked first, so price and credit values are
            // not consulted for them.
            if (!this.isEnabled() || SessionCredit.this.price.isFree(job))
                return true;

            // A scan or fax that has not started yet is let through. Credit is enforced only once
            // it starts.
            if ((job.isScan() || job.isFaxTx()) && !job.isStarting())
                return true; // scan or fax not yet starting is not limited

            // Remote jobs are checked against the current counters only. Local jobs are checked
            // against free current credit, which also subtracts the predicted quota cost.
            final boolean result = job.isRemote() ? !this.isCurrentSpent() : !this.isFreeCurrentSpent();
            if (!result && log)
                Logger.info("Job " + job.getId().toString() + " prohibited by credit guard.");
            return result;
        }

        /**
         * Checks if printAll is possible for the given current user credit.
         *
         * @return true when printAll may be run given current credit
         */
        public boolean isPrintAllAllowed() {
            synchronized (Terminal.appLock) {

                final double printAllCost = ((Session) SessionCredit.this).getPrintAllCost();
                // A print-all cost below 0.001 counts as free. Otherwise it must fit within free
                // total credit, and equality is allowed.
                return !this.isEnabled() || printAllCost < 0.001 || printAllCost <= this.getFreeTotal();

            }
        }

        @Override
        public boolean isHostPrintAllowed() {
            return this.isAllowed(SessionQuota.JobStartTest.hostPrint);
        }

        @Override
        public boolean isHostPrintColorAllowed() {
            return this.isAllowed(SessionQuota.JobStartTest.hostPrintColor);
        }

        public boolean isHostPrintBigFormatAllowed() {
            // There is no separate big-format test job, so big format follows the plain host print
            // check.
            return this.isHostPrintAllowed();
        }

        @Override
        public boolean isBoxPrintAllowed() {
            return this.isAllowed(SessionQuota.JobStartTest.boxPrint);
        }

        @Override
        public boolean isBoxPrintColorAllowed() {
            return this.isAllowed(SessionQuota.JobStartTest.boxPrintColor);
        }

        public boolean isBoxPrintBigFormatAllowed() {
            // Big format follows the plain box print check.
            return this.isBoxPrintAllowed();
        }

        @Override
        public boolean isCopyAllowed() {
            return this.isAllowed(SessionQuota.JobStartTest.copy);
        }

        @Override
        public boolean isCopyColorAllowed() {
            return this.isAllowed(SessionQuota.JobStartTest.copyColor);
        }

        @Override
        public boolean isCopySingleColorAllowed() {
            return this.isAllowed(SessionQuota.JobStartTest.copySingleColor);
        }

        @Override
        public boolean isScanAllowed() {
            return this.isAllowed(SessionQuota.JobStartTest.scan);
        }

        @Override
        public boolean isFaxTxAllowed() {
            return this.isAllowed(SessionQuota.JobStartTest.faxTx);
        }

        /**
         * Checks if card may be dispensed by this session. Not allowed when credit is enabled and the free credit does not cover the card
         * dispense price.
         *
         * @return true when any card may be dispensed to the current user, false otherwise
         */
        public boolean isCardDispenseAllowed() {
            // Only an exact 0.0 price skips the credit check.
            if (!this.isEnabled() || 0.0 == SessionCredit.this.getCardDispensePrice())
                return true;

            // The card price is compared with free total credit, so deferred jobs reduce what
            // remains for the card. Equality is allowed.
            final boolean result = this.getFreeTotal() >= SessionCredit.this.getCardDispensePrice();
            if (!result)
                Logger.info("Card dispensing is prohibited by credit guard.");
            return result;
        }

    }

}
