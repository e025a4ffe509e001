/*
 * Supplies the DSDK 11 and later variant of the functions object: it builds on FunctionsV11 and,
 * when asked for modules, returns AltModulesV11 built from the given context, frame and login
 * context.
 */
package cz.obranix.embedded.ricoh.alt;

import cz.obranix.embedded.core.Modules;
import cz.obranix.embedded.ricoh.alt.core.AltModulesV11;
import cz.obranix.embedded.ricoh.system.FunctionsV11;

import jp.co.ricoh.dsdk.auth.external.ExternalLoginContext;
import jp.co.ricoh.dsdk.panel.Frame;
import jp.co.ricoh.dsdk.xlet.XletContext;

@SuppressWarnings("deprecation")
public class AltFunctionsV11 extends FunctionsV11{

    /**
     * Constructor called by AltFunctions.init.
     *
     * @param context The Xlet context.
     */
    public AltFunctionsV11(XletContext context) {
        super(context);
    }

    /**
     * Each call creates a new modules object; nothing is cached here.
     */
    @Override
    public Modules getModules(XletContext context, Frame frame, ExternalLoginContext loginContext) {
        return new AltModulesV11(context, frame, loginContext);
    }
    
}
