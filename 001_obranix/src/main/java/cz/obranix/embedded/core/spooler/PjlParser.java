package cz.obranix.embedded.core.spooler;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Utils;

import java.io.IOException;
import java.util.Arrays;

/**
 * PJL job parser.
 */
public class PjlParser extends TextParser
{
   /**
    * Maximum number of lines to be parsed in the PJL header.
    */
   public static int MAX_HDR_LINES = 300;

   /**
    * Number of PJL parsing items.
    */
   protected static int ID_PJL_END = 0;

   /**
    * PJL parsing item identifier of the job owner login name.
    */
   protected static final int ID_USERNAME = ID_PJL_END++;

   /**
    * PJL parsing item identifier of the job name.
    */
   protected static final int ID_JOBNAME = ID_PJL_END++;

   /**
    * PJL parsing item identifier of the number of copies.
    */
   protected static final int ID_COPIES = ID_PJL_END++;

   /**
    * PJL parsing item identifier of the duplex printing flag.
    */
   protected static final int ID_DUPLEX = ID_PJL_END++;

   /**
    * PJL Universal Exit Language command.
    */
   protected static final byte[] TK_CMD_UEL = Utils.getBytes("%-12345X");

   /**
    * PJL header prefix.
    */
   protected static final byte[] TK_HDR_PJL = Utils.getBytes("@PJL");

   /**
    * PJL ENTER command.
    */
   protected static final byte[] TK_CMD_ENTER = Utils.getBytes("ENTER");

   /**
    * PJL JOB command.
    */
   protected static final byte[] TK_CMD_JOB = Utils.getBytes("JOB");

   /**
    * PJL SET command.
    */
   protected static final byte[] TK_CMD_SET = Utils.getBytes("SET");

   /**
    * PJL COMMENT prefix.
    */
   protected static final byte[] TK_COMMENT = Utils.getBytes("COMMENT");

   /**
    * PJL JOB name token.
    */
   protected static final byte[] TK_JOB_NAME = Utils.getBytes("NAME");

   /**
    * PJL SET USERNAME token.
    */
   protected static final byte[] TK_SET_USERNAME = Utils.getBytes("USERNAME");

   /**
    * PJL SET JOBNAME token.
    */
   protected static final byte[] TK_SET_JOBNAME = Utils.getBytes("JOBNAME");

   /**
    * PJL SET COPIES token.
    */
   protected static final byte[] TK_SET_COPIES = Utils.getBytes("COPIES");

   /**
    * PJL SET DUPLEX token.
    */
   protected static final byte[] TK_SET_DUPLEX = Utils.getBytes("DUPLEX");

//**************************************** FIELDS *************************************************

   /**
    * Array of flags to detect next needed PJl commands.
    */
   protected final boolean[] pjlParsed = new boolean[ID_PJL_END];

   /**
    * Whether PJL parsing has ended.
    */
   protected boolean endOfPjl;

//*************************************** METHODS *************************************************

   protected PjlParser()
   {
   }

   /**
    * Resets the parser.
    *
    * @param fn  the spool file name
    * @param job the job being processed
    */
   @Override
   protected void init(String fn, LocalJob job) throws IOException
   {
      // pjlParsed has one slot per ID, ID_PJL_END = 4 after the static IDs are assigned in
      // declaration order.
      super.init(fn, job);
      endOfPjl = false;
      Arrays.fill(pjlParsed, false);
      // A preset owner or name counts as parsed, so the header loop does not wait for it and it is
      // not reported missing.
      if (!Utils.isNullOrEmpty(job.getOwnerLogin()))
      {
         if (Logger.isDebug())
            log.debug("owner login already set, excluding from parsing.");
         pjlParsed[ID_USERNAME] = true;
      }
      if (!Utils.isNullOrEmpty(job.getName()))
      {
         if (Logger.isDebug())
            log.debug("job name already set, excluding from parsing.");
         pjlParsed[ID_JOBNAME] = true;
      }
   }

   /**
    * Returns true if parsing of PJL has ended for some reason.
    *
    * @return true when parsing can be terminated.
    */
   protected boolean isPjlParsed()
   {
      // Without ENTER or the line limit, reading continues until all four items are found,
      // including copies and duplex.
      if (endOfPjl || endOfFile || MAX_HDR_LINES < line)
         return true;

      for (int i = 0; i < ID_PJL_END; i++)
         if (!pjlParsed[i])
            return false;

      // all PJls have been parsed
      return true;
   }

   /**
    * Parses PJL comment line.<p/>
    * Meant to be overridden as not every PJL contains comments and the comment line
    * has its own format.
    *
    * @return true if a PJL line has been successfully parsed
    */
   protected boolean parseComment() throws IOException
   {
      return false;
   }

   /**
    * Parses the JOB NAME PJL option.
    *
    * @return true if it has been successfully parsed
    */
   protected boolean parseJobName() throws IOException
   {
      // Only the first JOBNAME is used, and later ones fall through as already processed.
      if (!pjlParsed[ID_JOBNAME] && isToken(TK_SET_JOBNAME))
      {
         readString();
         String str = tokenAsString();
         job.setName(str);
         if (Logger.isDebug())
            log.debug("PJL token JOBNAME '" + tokenAsString() + "' on line " + line + " parsed");

         pjlParsed[ID_JOBNAME] = true;
         return true;
      }
      return false;
   }

   /**
    * Parses the USER NAME PJL option.
    *
    * @return true if it has been successfully parsed
    */
   protected boolean parseUserName() throws IOException
   {
      if (!pjlParsed[ID_USERNAME] && isToken(TK_SET_USERNAME))
      {
         readString();
         String str = tokenAsString();
         job.setOwnerLogin(str);
         if (Logger.isDebug())
            log.debug("PJL token USERNAME '" + str + "' on line " + line + " parsed");
         pjlParsed[ID_USERNAME] = true;
         return true;
      }
      return false;
   }

   /**
    * Parses the COPIES PJL option.
    *
    * @return true if it has been successfully parsed
    */
   protected boolean parseCopies() throws IOException
   {
      if (!pjlParsed[ID_COPIES] && isToken(TK_SET_COPIES))
      {
         readNextToken();
         int num = tokenAsInt(1);
         job.setCopies(num);
         if (Logger.isDebug())
            log.debug("PJL token COPIES '" + tokenAsString() + "' on line " + line + " parsed");
         pjlParsed[ID_COPIES] = true;
         return true;
      }
      return false;
   }

   /**
    * Parses the DUPLEX PJL option.
    */
   protected boolean parseDuplex() throws IOException
   {
      if (!pjlParsed[ID_DUPLEX] && isToken(TK_SET_DUPLEX))
      {
         readNextToken();
         boolean b = tokenAsBool();
         job.setDuplex(b);
         if (Logger.isDebug())
            log.debug("PJL token DUPLEX '" + tokenAsString() + "' on line " + line + " parsed");
         pjlParsed[ID_DUPLEX] = true;
         return true;
      }
      return false;
   }

   /**
    * Parses a SET PJL command.
    */
   protected boolean parseSetCmd() throws IOException
   {
      // Reads the option name that follows SET.
      readNextToken();
      // Runs once. The first handler that accepts the option wins. An option whose flag is already
      // set is rejected by every handler and only logged.
      do
      {
         if (parseJobName())
            return true;

         if (parseUserName())
            return true;

         if (parseCopies())
            return true;

         if (parseDuplex())
            return true;
      }
      while (false);

      if (Logger.isVerbose())
         log.verbose("PJL parser ignoring an already processed or unknown 'SET " + tokenAsString() + "' command on line " + line);

      return false;
   }

   /**
    * Parses a JOB PJL command.
    */
   protected boolean parseJobCmd() throws IOException
   {
      // JOB NAME sets the job name only if it has not been set yet, and marks it parsed.
      readNextToken();
      if (!pjlParsed[ID_JOBNAME] && isToken(TK_JOB_NAME))
      {
         readString();
         job.setName(tokenAsString());
         if (Logger.isDebug())
            log.debug("PJL command JOB NAME '" + job.getName() + "' on line " + line + " parsed");
         pjlParsed[ID_JOBNAME] = true;
         return true;
      }

      return parseUnknownToken();
   }

   /**
    * Parses an ENTER PJL command.
    */
   protected boolean parseEnterCmd() throws IOException
   {
      // The first token after ENTER is skipped and the second is logged as the language. ENTER
      // ends the header whatever follows.
      readNextToken();
      readNextToken();
      if (Logger.isDebug())
         log.debug("PJL command ENTER LANGUAGE '" + tokenAsString() + "' on line " + line + " reached, job header parsing done");
      endOfPjl = true;
      return true;
   }

   /**
    * Skips an unknown PJL command.
    */
   protected boolean parseUnknownToken() throws IOException
   {
      if (Logger.isVerbose())
         log.verbose("PJL parser ignoring an unknown token '" + tokenAsString() + "' on line " + line);
      return false;
   }

   /**
    * Locates a PJL escape character.
    *
    * @param lines the maximum number of lines to search for
    */
   protected boolean findEsc(int lines) throws IOException
   {
      // The post-decrement means the body runs up to lines+1 times. For example, findEsc(30)
      // searches the current line plus 30 more.
      do
      {
         if (readUntil(27))
            return true;

         if (endOfFile)
            return false;

         moveToNextLine();
      }
      while (lines-- > 0);

      return false;
   }

   /**
    * Parses PJL header line.
    *
    * @return true if a PJL line has been successfully parsed
    */
   protected boolean parseHeaderLine() throws IOException
   {
      boolean result = false;
      do
      {
         // Returning here without advancing is harmless, because isPjlParsed checks the same limit
         // and ends the loop.
         if (MAX_HDR_LINES < line)
         {
            log.finer("PJL parser reached the maximum number of lines to be parsed in the job header");
            return false;
         }

         if (readNextToken() && isToken(TK_HDR_PJL))
         {
            readNextToken();
            result = isToken(TK_CMD_SET)
                     ? parseSetCmd()
                     : isToken(TK_COMMENT)
                       ? parseComment()
                       : isToken(TK_CMD_JOB)
                         ? parseJobCmd()
                         : isToken(TK_CMD_ENTER)
                           ? parseEnterCmd()
                           : parseUnknownToken();
         }
         else if (Logger.isVerbose())
            Logger.verbose("PJL parser ignoring invalid command on line " + line + ".");
      }
      while (false);

      // Advance whether or not the line was understood, so every call consumes one line.
      moveToNextLine();

      return result;
   }

   /**
    * Checks whether a PJL sequence has been detected.
    */
   protected boolean enter() throws IOException
   {
      // locate start of PJL
      if (!findEsc(30))
      {
         // No ESC within the first 31 lines means the job is not treated as PJL.
         log.finer("no PJL header detected");
         return false;
      }

      if (1 < buffPos && Logger.isDebug())
         log.debug("starting with a non-PJL sequence '" + tokenAsString() + "'");

      // check UEL
      if (!readToken(TK_CMD_UEL))
      {
         // An ESC not followed by the Universal Exit Language command is rejected.
         log.finer("no PJL header detected");
         return false;
      }

      // we have a candidate
      return true;
   }

   /**
    * Parses the PJL header.
    */
   @Override
   protected void parseHeader() throws IOException
   {
      while (!isPjlParsed())
         parseHeaderLine();
   }

   /**
    * Logs the results of the job processing.
    */
   @Override
   protected void logResults()
   {
      super.logResults();
      if (!pjlParsed[ID_USERNAME])
         log.info("job owner login name not found");

      if (!pjlParsed[ID_JOBNAME])
         log.info("job name not found");
   }
}
