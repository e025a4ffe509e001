/*
 * Defines integer codes for job sources and destinations and turns each code back into its
 * upper-case name.
 */
package cz.obranix.embedded.core.session.job;

/**
 * Enumeration of source and destination values.
 *
 */
public class SrcDst {
    public static final int OTHER = 0;
    public static final int SCANNER = 1;
    public static final int PRINTER = 2;
    public static final int FAX = 3;
    public static final int REPORT = 4;
    public static final int HOST = 5;
    public static final int BOX = 6;
    
    /**
     * Any code outside 0 to 6, for example 9 or -1, falls through to the default branch and yields
     * "OTHER", the same text as OTHER itself.
     */
    public static String toString(final int src)
    {
        switch(src) {
        case SCANNER:
            return "SCANNER";
        case PRINTER:
            return "PRINTER";
        case FAX:
            return "FAX";
        case REPORT:
            return "REPORT";
        case HOST:
            return "HOST";
        case BOX:
            return "BOX";
        case OTHER:
        default:
            return "OTHER";
        }
    }
}
