/*
 * Declares what a payment device offers the rest of the program: lifecycle calls, login and logout
 * checks, a session observer built from login credentials, the payment providers it adds to a
 * caller's list, and cash and card operations.
 */
package cz.obranix.embedded.core.device;

import cz.obranix.embedded.core.session.PaymentProvider;
import cz.obranix.embedded.core.session.SessionObserver;

import java.util.List;

public interface PaymentTerminal
{
    public static final String PRINTER_RECHARGE_TERMINAL_ID = "printerRechargeTerminal";

    public int getType();
    public String getId();

    public void start();
    public void stop();
    public void suspend();
    public void resume();

    public boolean isOnline();
    public boolean isLoginGuard();
    public boolean isLoginAllowed();

    public int approveLogin(int type, String loginName, String password,
        String extId, String extType);

    public SessionObserver getSessionObserver(int type, String loginName,
        String password, String extId, String extType, boolean processInit);

    public boolean isLogoutAllowed();
    public boolean isLocalCreditProvider();

    /**
     * Adds this terminal's providers to the caller's dest list rather than returning a new one;
     * dest is a raw List, so element types are not checked at compile time.
     */
    public void appendPaymentProviders(PaymentProvider optionalTypeId,
        List dest, int flags);

    public double getInsertedCash();
    public int cashOut(double amount) throws Exception;
    public int startCashAcceptingTransaction();
    public boolean dispenseCard() throws Exception;
    public int confirmCashAcceptingTransaction();
    public int cancelCashAcceptingTransaction();

    public boolean isSecurityLevelMet();
    public boolean isCardDispenserEnabled();
    public boolean isPossibleToCashOut(double amount);
}
