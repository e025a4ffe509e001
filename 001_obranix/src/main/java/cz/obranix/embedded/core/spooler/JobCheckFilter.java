package cz.obranix.embedded.core.spooler;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.session.LoginManager;
import cz.obranix.embedded.core.session.User;

/**
 * Job filter checking various conditions of a job whether to print it or discard.
 */
public class JobCheckFilter
        implements JobManagerBase.JobFilter {

    /**
     * Jobs stamped before this moment are expired. Example: a 3600 s store timeout gives now minus
     * 3,600,000 ms.
     */
    private final long readyOldTimestamp;

    private final long printedOldTimestamp;

    private final boolean userPrintAllowed;

    private final boolean userColorAllowed;

    private final boolean localColorAllowed;

    private final boolean localBigFormatAllowed;

    /**
     * Without a login no user policy applies, only the device and configuration checks.
     */
    public JobCheckFilter() {
        this(null);
    }


    public JobCheckFilter(String login) {
        long now = System.currentTimeMillis();
        long readyTimeout = 1000L * PropManager.getInstance().getReadyJobStoreTimeout();
        long printedTimeout = 1000L * PropManager.getInstance().getPrintedJobStoreTimeout();
        readyOldTimestamp = now - readyTimeout;
        printedOldTimestamp = now - printedTimeout;

        User user = null;
        if (null != login) {
            user = LoginManager.getInstance().getStoredUser(login);
        }
        // A login with no stored user counts as allowed.
        userPrintAllowed = null == user || user.canPrint();
        userColorAllowed = null == user || user.canPrintColor();

        Device device = Device.getInstance();
        PropManager propManager = PropManager.getInstance();

        // On a color device, color needs the user's permission. On a BW device, color is allowed
        // only while the color filter is disabled.
        localColorAllowed = (userColorAllowed && 0 != device.isColor()) ||
                (0 == device.isColor() && ! propManager.isColorFilterEnabled());

        // Big format passes on a big-format device, otherwise only while the color filter is
        // disabled.
        localBigFormatAllowed = 0 != device.isBigFormat() ||
                ! propManager.isColorFilterEnabled();
    }


    private boolean isExpired(SiteJob job) {
        // Printed jobs age from their print time, others from their timestamp.
        return (job.isPrinted()) ? job.getPrintedTime() < printedOldTimestamp : job.getTimestamp() < readyOldTimestamp;
    }


    /**
     * Checks if the given job satisfies various system or user policy conditions that may over-ride its current flags.
     * That is, too-old jobs or printing prohibited an so on.
     *
     * @param job A job to check
     * @return true when this job is not suitable for printing and it probably should be discarded, and false on pass
     */
    public boolean check(SiteJob job) {

        if (! job.isValid()) {
            if (Logger.isDebug()) {
                Logger.debug(job.toString() + " invalid, discarding.");
            }
            return true;
        }

        if (isExpired(job)) {
            if (Logger.isDebug()) {
                Logger.debug(job.toString() + " expired, discarding.");
            }
            return true;
        }

        if (! userPrintAllowed) {
            if (Logger.isDebug()) {
                Logger.debug(job.toString() + " prohibited by user policy 'print disabled', discarding.");
            }
            return true;
        }

        // Local follow-queue jobs use only the user's color right and skip the big-format check.
        boolean localFollowQueue = job.isOnFollowQueue() && ! job.isRemote();

        boolean result = ! job.isColor() || userColorAllowed && localFollowQueue || localColorAllowed && ! localFollowQueue;
        if (! result) {
            Logger.error(job.toString() + " prohibited by user policy 'color print disabled' or by a job filter 'color job on BW device disabled', discarding.");
            return true;
        }

        result = ! job.isBigFormat() || localFollowQueue || localBigFormatAllowed;
        if (! result) {
            Logger.error(job.toString() + " prohibited by a job filter 'big format job on small device disabled', discarding.");
            return true;
        }

        return false;
    }

}
