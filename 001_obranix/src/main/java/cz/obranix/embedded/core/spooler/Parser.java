package cz.obranix.embedded.core.spooler;

import java.io.IOException;

/**
 * Document parser interface. A parser is able to read the specified document
 * type and analyze its structure, based on which it will fill in information
 * about the specified {@linkplain LocalJob}, such as job owner name, job name,
 * number of pages, paper format, etc.
 * <p/>
 * Note though that a parser is limited to meta-data of the document only, so
 * the whole document does not have to be analyzed.
 */
public interface Parser
{
// ********************************* PUBLIC **********************************

   /**
    * Reads the document meta-data and fills in information about the document
    * into the specified {@linkplain LocalJob}.
    *
    * @param fn  the file name of the document to be parsed
    * @param job the job that represents the document
    *
    * @throws IOException when a parsing error occurs
    */
   public void parse(String fn, LocalJob job) throws IOException;
}
