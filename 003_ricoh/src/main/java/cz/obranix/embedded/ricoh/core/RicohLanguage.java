/*
 * Adjusts the shared Language for this device. Locale ids go through SystemManager.validLocale
 * before the base sets them, and message 100 gets the MFP-unlocked text unless
 * isPrintCopyMsgSupported returns true.
 */
package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.ricoh.system.SystemManager;

public class RicohLanguage extends Language {

    /**
     * Returns false, so message 100 is always rewritten here.
     */
    protected boolean isPrintCopyMsgSupported() {
        return false;
    }

    public Language.Msg getMessage(int message, int data) {
        Language.Msg ret = super.getMessage(message, data);
        switch (message) {
            case 100:
                if (!isPrintCopyMsgSupported()) {
                    ret.text = Language.MSG_MFP_UNLOCKED;
                }
                break;
        }
        return ret;
    }

    public void setLocale(String lngRegId, String currencyMask,
            int currencyFractionDigits) {
        lngRegId = SystemManager.getInstance().validLocale(lngRegId);
        super.setLocale(lngRegId, currencyMask, currencyFractionDigits);
    }

}
