/*
 * Extends the V10 module set and, after both parent constructors have run, replaces only the
 * session manager with the V11 one.
 */
package cz.obranix.embedded.ricoh.core;

import jp.co.ricoh.dsdk.auth.external.ExternalLoginContext;
import jp.co.ricoh.dsdk.panel.Frame;
import jp.co.ricoh.dsdk.xlet.XletContext;

public class RicohModulesV11 extends RicohModulesV10 {

    public RicohModulesV11(XletContext context, Frame rootFrame, ExternalLoginContext loginContext) {
        super(context, rootFrame, loginContext);
        sessionManager = new RicohSessionManagerV11();
    }

}
