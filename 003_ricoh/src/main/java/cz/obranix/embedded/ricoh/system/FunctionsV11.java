/*
 * Extends the DSDK 10 behaviour for version 11 and later by building RicohModulesV11 and by
 * listing the running xlet applications as App entries.
 */
package cz.obranix.embedded.ricoh.system;

import cz.obranix.embedded.core.Modules;
import cz.obranix.embedded.ricoh.core.RicohModulesV11;

import java.util.ArrayList;
import java.util.List;

import jp.co.ricoh.dsdk.auth.external.ExternalLoginContext;
import jp.co.ricoh.dsdk.panel.Frame;
import jp.co.ricoh.dsdk.util.app.AppType;
import jp.co.ricoh.dsdk.util.app.Shortcut;
import jp.co.ricoh.dsdk.util.app.XletUtils;
import jp.co.ricoh.dsdk.xlet.XletContext;

/**
 * Class managing differences in Serviceability Functions, V11 implementation
 *
 */
public class FunctionsV11 extends FunctionsV10 {

    public FunctionsV11(XletContext ctx){
        super(ctx);
    }

    public Modules getModules(XletContext xletContext, Frame rootFrame, ExternalLoginContext loginContext){
        return new RicohModulesV11(xletContext, rootFrame, loginContext);
    }


    /**
     * Wraps each running-xlet shortcut as an App with its name and product ID, in the order
     * returned; gives an empty list when none are running.
     */
    public List getApps(){
        ArrayList ls = new ArrayList();
        List shorts = XletUtils.getShortcutsForRunningApps(xletContext, AppType.XLET);
        for (int i=0; i< shorts.size(); i++){
            Shortcut s = (Shortcut)shorts.get(i);
            ls.add(new App(s.getName(), s.getProductId()));
        }
        return ls;
    }

}
