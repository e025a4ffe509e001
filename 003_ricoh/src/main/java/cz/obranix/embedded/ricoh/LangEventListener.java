package cz.obranix.embedded.ricoh;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.ricoh.system.WindowManager;

import jp.co.ricoh.dsdk.system.SysEvent;
import jp.co.ricoh.dsdk.system.SysEventListener;

/**
 * Follows the device's language: when the panel language changes, the terminal's language is
 * checked again against it (RicohLanguage) and the current window is built anew.
 */
public class LangEventListener implements SysEventListener {
    public static final String LANGUAGE_EVENT = "language";

    public void sysEventReceived(SysEvent event) {
        if (!LANGUAGE_EVENT.equals(event.getName())) {
            return;
        }
        Logger.info("Device language changed to " + java.util.Locale.getDefault() + ".");
        Language.getInstance().setLocale(PropManager.getInstance().getGuiLangId());
        WindowManager.getInstance().resetCurrentWindow();
    }
}
