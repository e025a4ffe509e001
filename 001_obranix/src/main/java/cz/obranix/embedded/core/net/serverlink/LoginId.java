package cz.obranix.embedded.core.net.serverlink;

import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * ID transmission buffer of the UDP login: each accepted read fills a new IDTag, which the next
 * status report carries to the server.
 * extId holds the card, the PIN, "name\0password" or "card\0PIN/password" as UTF-8, ended by a zero
 * byte: in the status report the session data follow it directly.
 */
public class LoginId {
    /** The UDP packet holds at most 502 bytes, the status without extId takes the rest. */
    public static final int EXT_ID_MAX = 436;

    private IDTag tag = new IDTag();

    public synchronized void reset() {
        IDTag empty = new IDTag();
        empty.seqNum = tag.seqNum;
        tag = empty;
    }

    public synchronized IDTag getTag() {
        return tag;
    }

    public boolean processCard(Object id) {
        if (id instanceof byte[]) {
            return processCard((byte[]) id);
        }
        return null != id && processCard(id.toString());
    }

    /** Raw card bytes are sent as upper-case hex, the same text a card login sends. */
    public boolean processCard(byte[] id) {
        return null != id && processCard(Utils.byteArrayToHexString(id).toUpperCase(Locale.ENGLISH));
    }

    public boolean processCard(String id) {
        return store(UdpSrvCommand.SF_ID_IS_TEXT, id, null);
    }

    public boolean processCardPasswdPin(String card, String passwd) {
        // PIN or password as in ServerApi.getLoginType: PIN when PIN login is enabled.
        return store(PropManager.getInstance().isPinLoginEnabled() ? UdpSrvCommand.SF_ID_IS_CARD_PIN
                : UdpSrvCommand.SF_ID_IS_CARD_PASSWD, card, passwd);
    }

    /** name is null for a PIN login, else "name[@domain]". */
    public boolean processNamePasswdPin(String name, String passwd) {
        if (null == name) {
            return store(UdpSrvCommand.SF_ID_IS_PIN, passwd, null);
        }
        return store(UdpSrvCommand.SF_ID_IS_NAME_PASSWD, name, passwd);
    }

    private synchronized boolean store(int kind, String first, String second) {
        if (Utils.isNullOrEmpty(first)) {
            return false;
        }
        byte[] ext;
        try {
            ext = ((Utils.isNullOrEmpty(second) ? first : first + '\0' + second) + '\0').getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        if (EXT_ID_MAX < ext.length) {
            return false;
        }
        IDTag next = new IDTag();
        next.flags = kind | UdpSrvCommand.SF_ID_EXTENDED | UdpSrvCommand.SF_ID_IS_TEXT;
        next.seqNum = (tag.seqNum + 1) & 0xFF;
        next.readTime = Terminal.getInstance().secondsFromStart();
        next.extId = ext;
        tag = next;
        return true;
    }
}
