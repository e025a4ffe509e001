/*
 * Defines the application's general unchecked exception. It carries a technical description, an
 * optional cause and an optional Language.Msg meant for display. The constructors combine these
 * three pieces in different ways, and displayMsg is set only when a message object is passed in.
 */
package cz.obranix.embedded.core;

/**
 *  General exception
 */
public class MyqException extends RuntimeException {

    /**
     * Null for each constructor that takes no Language.Msg argument, so code that shows it must
     * check for null first.
     */
    public final Language.Msg displayMsg;

    //--------------------------------------------------------------------------

    public MyqException() {
        super("An exception has occured in the MyQ application.");
        displayMsg = null;
    }

    public MyqException(String desc) {
        super(desc);
        displayMsg = null;
    }

    //--------------------------------------------------------------------------

    public MyqException(String desc, Language.Msg dispMsg) {
        super(desc);
        displayMsg = dispMsg;
    }

    //--------------------------------------------------------------------------

    public MyqException(Throwable inner) {
        // Passing only a cause leaves the description to RuntimeException, which uses the cause's
        // toString() as the message.
        super(inner);
        displayMsg = null;
    }

    //--------------------------------------------------------------------------

    public MyqException(String desc, Throwable inner) {
        super(desc,inner);
        displayMsg = null;
    }

    //--------------------------------------------------------------------------

    public MyqException(String desc, Language.Msg dispMsg, Throwable inner) {
        super(desc,inner);
        displayMsg = dispMsg;
    }

    //--------------------------------------------------------------------------
}
