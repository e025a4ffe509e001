package cz.obranix.embedded.ricoh;

import jp.co.ricoh.dsdk.system.SysEventListener;

/**
 * References from the Xlet's start that must live as long as the Xlet.
 */
public class CoreInitializer {
    /** The system event listener Functions.initRest registers. */
    public static SysEventListener sysEventListener;
}
