package cz.obranix.embedded.core.spooler;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Utils;

import java.io.IOException;

/**
 * PS job parser.
 */
public class PSParser extends TextParser
{
   /**
    * Maximum number of lines to be parsed in the PS header.
    */
   public static int MAX_HDR_END_LINES = 300;

   /**
    * Maximum number of lines to try to find 1st PS comment.
    */
   public static int MAX_HDR_OFFSET_LINES = 30;

   /**
    * Common PS comment prefix.
    */
   private static final byte[] PS_CMNT = Utils.getBytes("%%");

   /**
    * PS comment FOR prefix.
    */
   private static final byte[] PS_OWNER = Utils.getBytes("%%FOR");

   /**
    * PS comment TITLE prefix.
    */
   private static final byte[] PS_TITLE = Utils.getBytes("%%TITLE");

   /**
    * PS comment ENDCOMMENTS prefix.
    */
   private static final byte[] PS_END_CMNT = Utils.getBytes("%%ENDCOMMENTS");

   /**
    * Whether PS parsing has ended.
    */
   private boolean endOfPS;

   /**
    * FOR comment has been parsed.
    */
   private boolean ownerParsed;

   /**
    * TITLE comment has been parsed.
    */
   private boolean titleParsed;

   /**
    * Valid PS sequence was found.
    */
   private boolean psStarted;

   /**
    * Returns true if parsing of PS has ended for some reason.
    *
    * @return true if PS has been parsed.
    */
   protected boolean isPSParsed()
   {
      // Parsing stops at ENDCOMMENTS, end of file, once both title and owner are known, after
      // MAX_HDR_END_LINES lines, or after MAX_HDR_OFFSET_LINES lines if no "%%" line has been seen
      // yet.
      return endOfPS ||
             endOfFile ||
             (titleParsed && ownerParsed) ||
             MAX_HDR_END_LINES < line ||
             !psStarted && MAX_HDR_OFFSET_LINES < line;
   }

   /**
    * Whether the raw ascii character is an octal digit.
    *
    * @param ch ascii character
    *
    * @return true if it is an octal digit
    */
   private boolean isOctalChr(byte ch)
   {
      // True only for '0' through '7'.
      return ('0' <= ch) && (ch < '8');
   }

   /**
    * Whether the ascii character is a hexadecimal digit.
    *
    * @param ch ascii character
    *
    * @return true if it is a hex digit
    */
   private boolean isHexChr(int ch)
   {
      return ('0' <= ch) && (ch <= '9') ||
             ('a' <= ch) && (ch <= 'f') ||
             ('A' <= ch) && (ch <= 'F');
   }

   /**
    * Converts a hex character to its real value.
    *
    * @param ch the hex character
    *
    * @return numeric value
    */
   private int hexChrToInt(int ch)
   {
      // Non-hex input yields 0, so callers check isHexChr first.
      return ('0' <= ch) && (ch <= '9')
             ? ch - '0'
             : ('a' <= ch) && (ch <= 'f')
             ? ch - 'a' + 10
             : ('A' <= ch) && (ch <= 'F')
             ? ch - 'A' + 10
             : 0;
   }

   /**
    * Reads a PS comment value from the current position up to end of line.
    */
   private String readPSString() throws IOException
   {
      buffPos = 0;
      readUntil('\n');
      int src = 0;
      int dst = 0;
      // Skip leading spaces and any control bytes (everything at or below the space character).
      for (; (src < buffPos) && (' ' >= buff[src]); src++) ;

      // A blank value gives an empty string.
      if (buffPos <= src)
         return "";

      // Only a value wrapped in parentheses is decoded as a PS string with backslash escapes.
      // Anything else is returned as read, with leading blanks removed.
      boolean ps = ('(' == buff[src]) && (')' == buff[buffPos - 1]);
      if (!ps)
      {
         String encoding = Utils.getCharsetEncoding(buff, src, buffPos - src);
         return new String(buff, src, (buffPos - src), encoding);
      }

      // Skip '('. Decoding happens in place: dst never passes src, so writes only overwrite bytes
      // already read.
      src++;
      while (src < buffPos)
      {
         if ('\\' == buff[src])
         {
            src++;
            // A trailing lone backslash is kept as is.
            if (buffPos <= src)
            {
               buff[dst++] = '\\';
               break;
            }

            // Up to three octal digits are read, and the third is taken only when the first is 0
            // to 3. For example, "\101" gives 64*1+0*8+1 = 65. "\477" gives 8*4+7 = 39 and leaves
            // the last '7' as a literal.
            if (isOctalChr(buff[src]))
            {
               int w = buff[src++] - '0';
               if (buffPos > src && isOctalChr(buff[src]))
               {
                  int x = buff[src++] - '0';
                  if (buffPos > src && 3 >= w && isOctalChr(buff[src]))
                  {
                     int y = buff[src++] - '0';
                     // A fourth digit is taken only after a leading 0. For example, "\0101" gives
                     // 64*1+8*0+1 = 65.
                     if (buffPos > src && 0 >= w && isOctalChr(buff[src]))
                     {
                        int z = buff[src++] - '0';
                        buff[dst++] = (byte) (64 * x + 8 * y + z);
                     }
                     else
                     {
                        buff[dst++] = (byte) (64 * w + 8 * x + y);
                     }
                  }
                  else
                  {
                     buff[dst++] = (byte) (8 * w + x);
                  }
               }
               else
               {
                  buff[dst++] = (byte) w;
               }
            }
            else if ('u' == buff[src] && src < buffPos - 4)
            {
               int w = buff[src + 1];
               int x = buff[src + 2];
               int y = buff[src + 3];
               int z = buff[src + 4];

               if ('0' == w && '0' == x && isHexChr(y) && isHexChr(z))
               {
                  src += 5;
                  buff[dst++] = (byte) (16 * hexChrToInt(y) + hexChrToInt(z));
               }
               else
               {
                  buff[dst++] = buff[src++];
               }
            }
            else
            {
               buff[dst++] = buff[src++];
            }
         }
         else
         {
            buff[dst++] = buff[src++];
         }
      }
      // The closing ')' was copied as the last byte, so it is dropped here.
      dst -= 1;

      String encoding = Utils.getCharsetEncoding(buff, 0, dst);
      String result = new String(buff, 0, dst, encoding);
      return result.trim();
   }

   /**
    * Parses PS header line.
    */
   protected void parseHeaderLine() throws IOException
   {
      // Each call consumes exactly one line, so the line limits in isPSParsed always end the loop.
      moveToNextLine();
      if (!readNextToken(true))
         return;

      // Non-comment lines still count toward both line limits.
      if (!startsWith(PS_CMNT))
      {
         if (Logger.isVerbose())
            log.verbose("PS parser skipping a non-comment sequence on line " + line);
         return;
      }

      // The first "%%" line lifts the MAX_HDR_OFFSET_LINES limit.
      psStarted = true;

      if (isToken(PS_TITLE))
      {
         job.setName(readPSString());
         titleParsed = true;
         if (Logger.isDebug())
            log.debug("PS comment TITLE '" + job.getName() + "' on line " + line + " parsed");
      }
      else if (isToken(PS_OWNER))
      {
         job.setOwnerLogin(readPSString());
         ownerParsed = true;
         if (Logger.isDebug())
            log.debug("PS comment FOR '" + job.getOwnerLogin() + "' on line " + line + " parsed");
      }
      else if (isToken(PS_END_CMNT))
      {
         endOfPS = true;
         if (Logger.isDebug())
            log.debug("PS comment ENDCOMMENTS on line " + line + " reached, job header parsing done");
      }
      else if (Logger.isVerbose())
         log.verbose("PS parser ignoring an unknown PS comment '" + tokenAsString() + "' on line " + line);
   }

   /**
    * Parses PS job header.
    */
   @Override
   protected void parseHeader() throws IOException
   {
      while (!isPSParsed())
         parseHeaderLine();
   }

   /**
    * Logs the results of the job processing.
    */
   @Override
   protected void logResults()
   {
      super.logResults();
      // Without a PS header, missing owner and title are not reported.
      if (!psStarted)
      {
         job.log.finer("no PS header detected");
         return;
      }

      if (!ownerParsed)
         log.info("job owner login name not found");

      if (!titleParsed)
         log.info("job name not found");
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
      super.init(fn, job);
      ownerParsed = false;
      titleParsed = false;
      psStarted = false;
      endOfPS = false;

      // A value set before parsing counts as parsed. If both are preset, isPSParsed is true at
      // once and no header line is read.
      if (!Utils.isNullOrEmpty(job.getOwnerLogin()))
      {
         if (Logger.isDebug())
            log.debug("owner login already set, excluding from parsing.");
         ownerParsed = true;
      }

      if (!Utils.isNullOrEmpty(job.getName()))
      {
         if (Logger.isDebug())
            log.debug("job name already set, excluding from parsing.");
         titleParsed = true;
      }
   }
}
