/*
 * Extends the PJL parser with Ricoh SET options. RENDERMODE sets whether the job is color and QTY
 * gives the copy count. USERID or HOSTLOGINNAME give the owner login when the base user name parse
 * finds none. Each handler checks its pjlParsed flag and its option token, reads the value,
 * updates the job and sets the flag, so only the first accepted value of each kind counts.
 */
package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.spooler.PjlParser;

import java.io.IOException;

public class RicohPjlParser extends PjlParser {
	/**
	 * Takes the next free flag index after the base ones and advances ID_PJL_END, so a further
	 * subclass would get an index after this one.
	 */
	protected static final int ID_COLOR = ID_PJL_END++;

    protected static final byte[] TK_SET_COLOR = Utils.getBytes("RENDERMODE");
    protected static final byte[] TK_SET_QTY = Utils.getBytes("QTY");
    protected static final byte[] TK_SET_HOSTLOGINNAME = Utils.getBytes("HOSTLOGINNAME");
    protected static final byte[] TK_SET_USERID = Utils.getBytes("USERID");
    
    protected boolean parseSetCmd() throws IOException {
    	// RENDERMODE is tried on the option name the base SET parsing has read and not taken.
    	return super.parseSetCmd() || parseColor();
    }

    /**
     * Jina zpusoby jak je mozne udat uzivatele.
     */
    protected boolean parseUserName() throws IOException {
    	boolean result = super.parseUserName();
    	
    	// The first of the three to succeed wins, because each one sets the shared ID_USERNAME
    	// flag that the others check.
    	if (!result) {
    		result = parseUserId();
    	}
    	if (!result) {
    		result = parseHostLoginName();
    	}
    	
    	return result;
    }
    
    private boolean parseUserId() throws IOException {
        if (!pjlParsed[ID_USERNAME] && isToken(TK_SET_USERID)) {
            readString();
            String s = tokenAsString();
            // An empty value returns false without setting the flag, so a later USERID or
            // HOSTLOGINNAME line can still set the owner.
            if (Utils.isNullOrEmpty(s)) {
                return false;
            }
            job.setOwnerLogin(s);
            if (Logger.isDebug()) log.debug("PJL token USERID '" + s + "' on line " + line + " parsed");
            pjlParsed[ID_USERNAME] = true;
            return true;
        }
        return false;
    }
    
    private boolean parseHostLoginName() throws IOException {
        if (!pjlParsed[ID_USERNAME] && isToken(TK_SET_HOSTLOGINNAME)) {
            readString();
            String s = tokenAsString();
            if (Utils.isNullOrEmpty(s)) {
                return false;
            }
            job.setOwnerLogin(s);
            if (Logger.isDebug()) log.debug("PJL token HOSTLOGINNAME '" + s + "' on line " + line + " parsed");
            pjlParsed[ID_USERNAME] = true;
            return true;
        }
        return false;
    }


    /**
     * Parsing set render mode parameter RENDERMODE. The job is color when the value is COLOR.
     */
    protected boolean parseColor() throws IOException {
        if (!pjlParsed[ID_COLOR] && isToken(TK_SET_COLOR)) {
            readNextToken();
            String color = tokenAsString();
            // The comparison is exact and case-sensitive, so color or MONOCHROME both give false.
            // The flag is set either way, so a later RENDERMODE is ignored.
            job.setColor("COLOR".equals(color));
            if (Logger.isDebug()) log.debug("PJL token COLOR '" + tokenAsString() + "' on line " + line + " parsed");
            pjlParsed[ID_COLOR] = true;
            return true;
        }
        return false;
    }

    protected boolean parseCopies() throws IOException {
        // Only QTY is matched; this override does not try the base parser's own copies option
        // name.
        if (!pjlParsed[ID_COPIES] && isToken(TK_SET_QTY)) {
            readNextToken();
            int copies = tokenAsInt(1);
            job.setCopies(copies);
            if (Logger.isDebug()) log.debug("PJL token COPIES '" + tokenAsString() + "' on line " + line + " parsed");
            pjlParsed[ID_COPIES] = true;
            return true;
        }
        return false;
    }
}
