/*
 * Callers ask through these methods whether a job or a kind of print, copy, scan or fax operation
 * is permitted; one isAllowed overload also takes a colorAsMono flag.
 */
package cz.obranix.embedded.core.session;

import cz.obranix.embedded.core.session.job.Job;

public interface RightsProvider
{

    boolean isAllowed(Job job);

    boolean isAllowed(Job job, boolean colorAsMono);

    boolean isHostPrintAllowed();
    boolean isHostPrintColorAllowed();

    boolean isBoxPrintAllowed();
    boolean isBoxPrintColorAllowed();

    boolean isCopyAllowed();
    boolean isCopyColorAllowed();
    boolean isCopySingleColorAllowed();

    boolean isScanAllowed();
    boolean isFaxTxAllowed();

}
