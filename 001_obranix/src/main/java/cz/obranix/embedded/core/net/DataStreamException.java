/*
 * Exception for data stream failures that passes its text and cause to MyqException and may also
 * carry a Language.Msg for display.
 */
package cz.obranix.embedded.core.net;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.MyqException;

public class DataStreamException extends MyqException {

	/**
	 * Null unless the exception was built with a Language.Msg argument, so callers must check it
	 * before display.
	 */
	public final Language.Msg displayMsg;

	public DataStreamException() {
		super("An exception has occured in the MyQ application.");
		displayMsg = null;
	}

   public DataStreamException(String desc) {
      super(desc);
		displayMsg = null;
   }

   public DataStreamException(String desc, Language.Msg dispMsg) {
      super(desc);
		displayMsg = dispMsg;
   }

   public DataStreamException(Throwable inner) {
      super(inner);
		displayMsg = null;
   }

   public DataStreamException(String desc, Throwable inner) {
      super(desc, inner);
		displayMsg = null;
   }

   public DataStreamException(String desc, Language.Msg dispMsg, Throwable inner) {
      super(desc, inner);
		displayMsg = dispMsg;
   }

}
