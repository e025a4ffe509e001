/*
 * Takes the base module set and then swaps in the V10 HDD storage, HTTP link, language, session
 * manager and property manager. The HDD storage is rebuilt with the same Xlet home path.
 */
package cz.obranix.embedded.ricoh.core;

import jp.co.ricoh.dsdk.auth.external.ExternalLoginContext;
import jp.co.ricoh.dsdk.panel.Frame;
import jp.co.ricoh.dsdk.xlet.XletContext;

public class RicohModulesV10 extends RicohModules {

    public RicohModulesV10(XletContext context, Frame rootFrame, ExternalLoginContext loginContext) {
        super(context, rootFrame, loginContext);
        String dataPath = (String)context.getXletProperty("jp.co.ricoh.dsdk.xlet.home");
        hddStorage = new RicohHddStorageV10(dataPath);
        httpLink = new RicohHttpLinkV10();
        language = new RicohLanguageV10();
        sessionManager = new RicohSessionManagerV10();
        propManager = new RicohPropManagerV10();
    }

}
