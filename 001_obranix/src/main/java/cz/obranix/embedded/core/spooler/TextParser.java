package cz.obranix.embedded.core.spooler;

import cz.obranix.embedded.core.LogWriter;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.HddStorageSpool;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Line-oriented tokenizer over a spooled job file. Subclasses override the
 * enter/parseHeader/parseBody/parseFooter/logResults steps that parse() drives. buff holds only
 * the current token.
 */
public class TextParser implements Parser {
    
    /**
     * The buffer array is sized from this value when an instance is created, so later changes
     * affect only new parsers.
     */
    public static int LINE_BUFFER_LEN = 512;
    
    /**
     * Enforced only by moveToNextLine() when it skips the rest of a line.
     */
    public static int MAX_LINE_LEN = 4096;

    protected static final int ESC = 27;
    protected static final int EOF = -1;

    protected LocalJob job;
    protected String fn;
    protected InputStream is;

    protected int line;
    /**
     * Number of valid bytes in buff, from 0 to buff.length; bytes past it are stale.
     */
    protected int buffPos;
    protected final byte[] buff = new byte[LINE_BUFFER_LEN];

    protected boolean endOfFile;
    /**
     * Every update sets endOfLine whenever endOfFile is set, so end of file also reads as end of
     * line.
     */
    protected boolean endOfLine;
    
    protected LogWriter log;
    
    /**
     * Initializes the parsing at the start of new file.
     * @param fn file to be parsed
     * @param job job description 
     * @throws IOException on transport level error
     */
    protected void init(String fn, LocalJob job) throws IOException {
        
        // point to beginning of file
        
        InputStream is = null;
        try {
            is = HddStorageSpool.getInstance().openRead(fn);
            this.is = new BufferedInputStream( is, 4096 );
        } finally {
            // Closes the raw stream only if wrapping it failed; once wrapped, closing is
            // finish()'s job.
            if( null != is && null==this.is ) {
                Utils.close(is);
            }
        }
        
        this.job = job;
        this.fn = fn;
                
        buffPos = 0;
        line = 1;
        endOfFile = false;
        endOfLine = false;

        final String id = job.getFileName();
        
        this.log = new LogWriter() {
            public String formatMsg( String msg ) {
                return new StringBuffer()
                .append("Local Job ID ")
                .append(id)
                .append(" ")
                .append(msg)
                .append(".")
                .toString();
            }
        };
    }
    
    /**
     * Finalizes the parsing at the end of file.
     */
    protected void finish() {
        Utils.close(is);
    }
    
    /**
     * Reads a single character from the file.
     * @return character code or -1 if reached the end of file
     * @throws IOException on read error
     */
    protected int readNextChar() throws IOException {
        return is.read();
    }

    /**
     * Reads a fixed number of bytes from the file to the buffer. If the eof or 
     * end-of-line is reached during this operation then stops.
     * 
     * @param cnt
     *            number of bytes to read
     * @param reset whether to zap out the current buffer or not
     * @return true iff number of bytes was read
     * @throws IOException
     *             on read error
     */    
    protected boolean read( int cnt, boolean reset ) throws IOException {
        
        if (reset) { buffPos = 0; }
        
        // The flags persist, so every read returns false until moveToNextLine() clears endOfLine;
        // endOfFile is never cleared.
        if (endOfFile || endOfLine) return false;
        if (0 == cnt) return true;
        
        // Returns false if the buffer fills before cnt bytes are stored. A negative cnt never
        // reaches zero and also ends on a full buffer.
        while (buffPos < buff.length) {
            int next = readNextChar();
            
            endOfFile = EOF == next;
            endOfLine = endOfFile || '\n' == next;
            
            if (endOfFile || endOfLine) return false;
            // Carriage returns are dropped and not counted, so CRLF and LF lines read alike.
            if ('\r' == next) continue;
            
            buff[buffPos++] = (byte) next;
            if (0 == --cnt) return true;
        }
        
        return false;
    }


    /**
     * Reads a fixed number of bytes from the file to the buffer. If the eof or
     * end-of-line is reached during this operation then stops. This method is
     * equivalent (shortcut) to calling read(cnt, true) which removes anything
     * previously set to the buffer.
     * 
     * @param cnt
     *            number of bytes to read
     * @return true iff number of bytes was read
     * @throws IOException
     *             on read error
     */
    protected boolean read( int cnt ) throws IOException {
        return read(cnt, true);
    }

    /**
     * Reads from the file byte by byte until one of the break character is
     * read. When the break is reached, the break character is skipped from the
     * sequence.
     * <p>
     * If the reset parameter is true, the read method reads a new token into
     * the buffer: the buffer is cleared before the read. Otherwise it appends
     * the result to the previous one.
     * 
     * @param stopByte
     *            code of a stop character
     * @param reset
     *            whether to clear the buffer before reading or not
     * @return false when end of file or end of line encountered during read or
     *         the buffer is full. Otherwise returns true.
     * @throws IOException
     *             on transport problem.
     */
    protected boolean readUntil( int stopByte, boolean reset ) throws IOException {
        if( reset ) buffPos = 0;
        
        if( endOfFile || endOfLine ) return false;

        while( buffPos < buff.length ) {
            
            int next = readNextChar();
            
            endOfFile = EOF == next;
            endOfLine = endOfFile || '\n' == next;
            
            // End of file is checked before the stop byte, but the stop byte before end of line,
            // so a stop byte of '\n' ends with true. The stop byte is never stored.
            if( endOfFile ) return false;
            if( stopByte == next ) return true;
            if( endOfLine ) return false;
            
            if( '\r' == next ) continue;
            
            buff[buffPos++] = (byte) next;
        }

        return false;
    }
    
    /**
     * Reads from the file byte by byte until one of the break character is
     * read. When the break is reached, the break character is skipped from the
     * sequence. This method is equivalent to
     * 'readUntil( stopByte ) == readUntil( stopByte, true )'.
     * 
     * @param stopByte
     *            code of a stop character
     * @return false when end of file encountered during read, otherwise true.
     * @throws IOException
     *             on transport problem.
     */
    protected boolean readUntil( int stopByte ) throws IOException {
        return readUntil(stopByte, true);
    }

    /**
     * Moves the read pointer to the next line.
     * 
     * @throws IOException
     *             on transport problem.
     */
    protected void moveToNextLine() throws IOException {
        // Counts characters skipped. The 4097th read on one line throws, given a MAX_LINE_LEN of
        // 4096.
        int guard = 0;
        
        while( !endOfLine ) {
            int next = readNextChar();
            
            endOfFile = EOF == next;
            endOfLine = endOfFile || '\n' == next;
            
            if( MAX_LINE_LEN < ++guard ) {
                throw new ParserException( "Line "+line+" maximum length reached." );
            }
        }
        
        // Clears the end-of-line state so the next line can be read. At end of file endOfFile
        // stays set, so later reads still fail.
        endOfLine = false;
        // no line increase at end of file
        if( !endOfFile ) { line++; }
    }

    /**
     * Answers the question whether content of buffer corresponds to the given 
     * value.
     * @param val value for comparison
     * @return true iff value from the buffer starts itself with given prefix
     */
    protected boolean startsWith( byte[] val ) {
        
        // A buffer holding fewer bytes than val cannot match.
        if( buffPos < val.length ) return false;
        
        for( int i = 0; i < val.length; i++ ) {
            if( buff[i] != val[i] ) return false;
        }
        
        return true;
    }
    
    /**
     * Answers the question whether the buffer content is a token indicated 
     * by given token length and with a value indicated by given token value.
     * @param token value of token expected
     * @return true iff current buffer corresponds to given token
     */
    protected boolean isToken( byte[] token ) {
        // Length must match exactly, so a longer token with the same prefix is rejected.
        return buffPos == token.length && startsWith( token );
    }

    /**
     * Converts the buffer value into upper case.
     */
    protected void toUpper() {
        // to uppper case
        
        for( int i = 0; i < buff.length; i++ ) {
            // Bytes are signed, so non-ASCII bytes are negative and stay unchanged; only ASCII a-z
            // are converted.
            int c = buff[i];
            if( 'a' <= c && c <= 'z' ) {
                buff[i] = (byte) ( c - 'a' + 'A' );
            }
        }
    }

    /**
     * Reads from the buffer to get its content to determine the current token
     * and answers whether this token corresponds to given token.
     * @param token hex representation of the token to be tested for equality
     * @return true iff buffer content corresponds to given token
     * @throws IOException on read error
     */
    protected boolean readToken( byte[] token ) throws IOException {
        // The result is ignored because isToken rejects a short read by its length. The token must
        // be given in upper case, since the buffer is converted.
        read( token.length );
        
        // to uppper case
        
        toUpper();
        
        return isToken(token);
    }
    
    /**
     * Very hardwired and PJL oriented.
     * @param next character code
     * @return true iff given character separates tokens
     */
    protected boolean isTokenBoundary( int next ) {
        return ' '==next || '\t'==next || '='==next || ';'==next || ','==next || ':'==next;
    }
    
    /**
     * Finds the first character in the next token and returns it.
     * @return first character of the next token, '\n' at end of line or -1
     *         at end of file
     */
    protected int findNextToken() throws IOException {
        // The returned character has already been consumed; callers must store it themselves, as
        // readNextToken does.
        if (endOfFile) return EOF;
        if (endOfLine) return '\n';
        
        int next;
        do {
            // '\n' and -1 are not boundaries, so the loop always stops on them.
            next = readNextChar();
        } while (isTokenBoundary(next));
        
        endOfFile = EOF == next;
        endOfLine = endOfFile || '\n' == next;

        return next;
    }
    
    /**
     * Reads the next token, putting only its characters into the buffer.
     * <P>
     * The input stream must not be at the end of file nor at the end of line.
     * The value of end-of-file and end-of-line flags are adapted during the
     * reading. In partical cases they indicate the last character read.
     * <P>
     * When reset is true, this fuction drops away any unevaluated content
     * left in the buffer; otherwise it appends to it.
     * @param reset whether to clear the buffer and skip leading boundaries
     * @return true iff the token was read fully
     * @throws IOException on read error 
     */
    protected boolean readNextToken( boolean reset ) throws IOException {
        if( reset ) buffPos = 0;
        // Appending to a full buffer reads nothing.
        if( endOfFile || endOfLine || buff.length <= buffPos ) return false;
        
        int next;
        if( reset ) {
            next = findNextToken();
        }
        else {
            next = readNextChar();
            
            endOfFile = EOF == next;
            endOfLine = endOfFile || '\n' == next;
        }
        
        // A token ended by end of file returns false, though the buffer keeps its characters. The
        // boundary or newline ending a token is consumed.
        while( !endOfFile ) {
            if( isTokenBoundary(next) || endOfLine ) {
                toUpper();
                return true;
            }
            
            if( '\r' != next ) {
                buff[buffPos++] = (byte) next;
                // A token longer than the buffer stops here with its tail still in the stream and
                // without upper-case conversion.
                if( buff.length <= buffPos ) return false;
            }
            
            next = readNextChar();
            
            endOfFile = EOF == next;
            endOfLine = endOfFile || '\n' == next;
        }
        
        return false;
    }

    /**
     * Reads the next token, putting only its characters into the buffer.
     * <P>
     * The input stream must not be at the end of file nor at the end of line.
     * The value of end-of-file and end-of-line flags are adapted during the
     * reading. In partical cases they indicate the last character read.
     * <P>
     * This function ignores and drops away any unevaluated content left in the 
     * buffer.
     * <P>
     * Usage of this function differs from the readNextToken( boolean reset ) by
     * assuming that reset is always true and hence do not have an argument.
     * @return true iff the token was read fully
     * @throws IOException on read error 
     */
    protected boolean readNextToken() throws IOException {
        return readNextToken( true );
    }
    
    /**
     * Reads a string enclosed in '"'.
     * 
     * @return true iff the string was fully read
     * @throws IOException
     *             on read error
     */
    protected boolean readString() throws IOException {
        buffPos = 0;
        
        int next = findNextToken();
        // A first character other than a quote is consumed and lost, and the buffer stays empty.
        if ('"' != next)
            return false;

        // The buffer receives the text between the quotes, case unchanged.
        boolean result = readUntil( '"' );

        // a string crossing the end of line or file is discarded
        if( endOfLine || endOfFile ) {
            buffPos = 0;
        }
        
        // a full buffer is accepted as a read string as well
        return result || buff.length == buffPos;
    }

    /**
     * Gets the value of the token in the current content of the token buffer
     * @return value of token
     */
    protected String tokenAsString() {
        
        if( buffPos <= 0 ) return "";
        
        // One leading and one trailing quote are stripped: a 4-byte "ab" with quotes gives start
        // 1, len 2, "ab"; a lone quote gives len -1, "".
        int start = '"' == buff[0] ? 1 : 0;
        
        int len = '"' == buff[buffPos-1] ? buffPos-start-1 : buffPos-start;
        if( len <= 0 ) return "";

        String result;

        String encoding = Utils.getCharsetEncoding( buff, start, len );

        try {
            result = new String( buff, start, len, encoding );
        } catch (UnsupportedEncodingException e) {
            // An encoding the platform does not support yields an empty string.
            result = "";
        }
        return result;
    }

    /**
     * Expects that the token contains a number and converts it.
     * @return the parsed number
     * @throws UnsupportedEncodingException
     */
    protected int tokenAsInt() throws UnsupportedEncodingException {
        // An empty or non-numeric token throws NumberFormatException.
        return Integer.parseInt( tokenAsString() );
    }

    /**
     * Expects that the token contains a number and converts it.
     * @param defValue value used in an exceptional case
     * @return the parsed number
     */
    protected int tokenAsInt( int defValue ) {
        try {
            return tokenAsInt();
        } catch (Exception e) {
            // Any conversion failure yields defValue; the token is logged only in verbose mode.
            if( Logger.isVerbose() ) {
                log.verbose( new StringBuffer()
                .append( "ignoring invalid integer token '" )
                .append( tokenAsString() )
                .append( "' on line " )
                .append( line )
                .append( ", using default of " )
                .append( defValue )
                .toString() );
            }
            return defValue;
        }
    }
    
    /**
     * Expects that the token contains a boolean value and converts it.
     * @return true iff the token is "ON", "1" or "TRUE"
     * @throws UnsupportedEncodingException
     */
    protected boolean tokenAsBool() throws UnsupportedEncodingException {
        String s = tokenAsString();
        // The comparison is case-sensitive; tokens from readNextToken are upper-cased already,
        // while strings from readString are not.
        return "ON".equals( s ) || "1".equals( s ) || "TRUE".equals( s );
    }

    
    /* -------------------------------------------------------------------- */
    
    /**
     * Enter method in the parser sequence, called when parser starts working on
     * the source data file. Is responsible for initialization of the parser.
     * 
     * @return false whether parsing should be finished when entering the
     *         parsing.
     * @throws IOException
     *             on read error.
     */
    protected boolean enter() throws IOException {
        // Returning false skips all later steps; the stream is still closed, but no parse time is
        // logged.
        return true;
    }

    /**
     * Header method in the parser sequence, called when parser moves from the
     * enter into the header of the source data file.
     * 
     * @throws IOException
     *             on read error.
     */
    protected void parseHeader() throws IOException {
    }

    /**
     * Body method in the parser sequence, called when parser has parsed the
     * header and moves parsing to the body of the data file.
     * 
     * @throws IOException
     *             on read error.
     */
    protected void parseBody() throws IOException {
    }

    /**
     * Footer method in the parser sequence, called when parser has parsed the
     * body and moves parsing to the footer.
     * 
     * @throws IOException
     *             on read error.
     */
    protected void parseFooter() throws IOException {
    }
    
    /**
     * Reporting method in the parser sequence, called when parser has finished
     * the active parsing and parsed stuff from it should be reported to the
     * log.
     */
    protected void logResults() {
    }
    
    /* -------------------------------------------------------------------- */
    
    /**
     * Parses given file with the given job description.
     * <P>
     * This method is Template like and it subsubquently calls any of
     *  1. enter()
     *  2. parseHeader()
     *  3. parseBody()
     *  4. parseFooter()
     *  5. logResults()
     *  
     * It also measures the total time for execution of those methods and logs it.
     *  
     * @param fn source file
     * @param job related local job description
     * @throws IOException on transport level error
     */
    public void parse(String fn, LocalJob job) throws IOException {
        try {
            long start = System.currentTimeMillis();

            // init() must run first, since it creates log and opens the stream used by every later
            // step.
            init(fn, job);

            log.finer( "parsing started" );
            
            if( !enter() ) return;
            
            parseHeader();
            parseBody();
            parseFooter();
            logResults();
           
            start = System.currentTimeMillis() - start;
            // Logged through the job's own log, not the parser's prefixed one.
            job.log.finer( "parsed in "+start+" ms" );
        }
        finally {
            // The stream is closed whether parsing ends normally, returns early or throws.
            finish();
        }
    }
}
