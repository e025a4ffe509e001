// Stand-in for the printer's panel language setting, written from the project's callers: the Xlet reads the
// machine's language as the default Locale (SystemManager) and hears of a change by the system event
// "language" (LangEventListener).
package jp.co.ricoh.dsdk.stub;

import java.util.Locale;
import jp.co.ricoh.dsdk.system.SysEvent;
import jp.co.ricoh.dsdk.system.SysEventManager;

public final class PanelLanguage {
    private PanelLanguage() {
    }

    /** Switches the panel to this language (e.g. "cs", "en-GB") and tells the Xlets. */
    public static String set(String tag) {
        Locale.setDefault(Locale.forLanguageTag(tag));
        SysEventManager.getInstance().post(new SysEvent("language"));
        return "panel language " + Locale.getDefault();
    }
}
