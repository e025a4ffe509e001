package cz.obranix.embedded.core.spooler;

import java.io.IOException;

/**
 * Job processing parser exception.
 */
public class ParserException extends IOException
{
   /**
    * Creates a new ParserException with nullified detail message.
    */
   public ParserException()
   {
   }

   /**
    * Creates a new ParserException with the specified detail message.
    *
    * @param desc the detail message
    */
   public ParserException(String desc)
   {
      // As an IOException, it passes through every parse method declared to throw IOException.
      super(desc);
   }
}
