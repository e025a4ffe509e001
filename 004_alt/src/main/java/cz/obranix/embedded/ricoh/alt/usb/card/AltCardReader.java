/*
 * Makes card reads wait for Terminal.appLock, then skip the inherited read unless AppState reports
 * the application running.
 */
package cz.obranix.embedded.ricoh.alt.usb.card;

import cz.obranix.embedded.core.AppState;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.ricoh.usb.card.reader.CardReader;

public class AltCardReader extends CardReader
{
	
	protected void readCard()
	{
        // The empty block only waits until any thread holding appLock releases it.
        synchronized( Terminal.appLock )
        {
        }
        // Application can be stopped before call of this method.
        if( !AppState.isRunning() )
        {
            return;
        }
		super.readCard();
	}

}
