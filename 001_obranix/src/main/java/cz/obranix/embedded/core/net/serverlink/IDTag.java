package cz.obranix.embedded.core.net.serverlink;

/**
 * The ID slot of the UDP status report: the last credentials read at the terminal.
 * The credentials travel as text in extId; flags say what they are (UdpSrvCommand.SF_ID_*).
 */
public class IDTag {
    /** SF_ID_* bits of the status flags. */
    public int flags;
    /** Slot number, incremented with every new read, so the server sees each read once. */
    public int seqNum;
    /** Internal ID + type; unused, all credentials are in extId. */
    public byte[] id = new byte[8];
    /** Terminal.secondsFromStart() at the time of the read. */
    public int readTime;
    /** Extended internal ID: UTF-8 text, one or two values, each ended by a zero byte. */
    public byte[] extId = new byte[0];
}
