/*
 * Mirrors MyqException's constructors and optional displayMsg field, but extends RuntimeException
 * directly, so a catch block for MyqException does not catch it. Modules.checkInstances throws it,
 * with a message naming the module, when a required module instance is missing.
 */
package cz.obranix.embedded.core;

/**
 *  Not implemented exception
 */
public class NotImplementedException  extends RuntimeException {

    /**
     * Set only by the constructors that take a Language.Msg. The message-only form used by Modules
     * leaves it null.
     */
    public final Language.Msg displayMsg;

    //--------------------------------------------------------------------------

    public NotImplementedException() {
        // Uses the same default text as MyqException, so this message alone cannot tell the two
        // exception types apart.
        super("An exception has occured in the MyQ application.");
        displayMsg = null;
    }

    //--------------------------------------------------------------------------

    public NotImplementedException(String desc) {
        super(desc);
        displayMsg = null;
    }

    //--------------------------------------------------------------------------

    public NotImplementedException(String desc, Language.Msg dispMsg) {
        super(desc);
        displayMsg = dispMsg;
    }

    //--------------------------------------------------------------------------

    public NotImplementedException(Throwable inner) {
        super(inner);
        displayMsg = null;
    }

    //--------------------------------------------------------------------------

    public NotImplementedException(String desc, Throwable inner) {
        super(desc,inner);
        displayMsg = null;
    }

    //--------------------------------------------------------------------------

    public NotImplementedException(String desc, Language.Msg dispMsg, Throwable inner) {
        super(desc,inner);
        displayMsg = dispMsg;
    }

    //--------------------------------------------------------------------------
}
