package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.device.MfpState;
import cz.obranix.embedded.core.session.Accounting;
import cz.obranix.embedded.core.session.Counter;
import cz.obranix.embedded.core.session.job.Job;
import cz.obranix.embedded.core.session.job.JobBase;
import cz.obranix.embedded.core.session.job.JobType;
import cz.obranix.embedded.ricoh.system.CounterManager;

/**
 * Accounting of the Ricoh device: the global counter is the one the detection events feed.
 */
public class RicohAccounting extends Accounting {

    private static final Job PRINT = new DeviceJob(10);
    private static final Job COPY = new DeviceJob(20);
    private static final Job SCAN = new DeviceJob(30);

    /** A copy: the callers keep it as a snapshot or subtract from it. */
    public Counter getGlobalCount() {
        return new Counter(CounterManager.getInstance().getGlobal());
    }

    /**
     * The job the device runs now, from the blocks the detection events put on the MFP state: a
     * copy blocks the scanner and the printer, a scan the scanner, a print the printer.
     */
    public Job getActiveJob() {
        MfpState state = MfpState.getInstance();
        boolean scan = state.isScanBlocked();
        boolean print = state.isPrintBlocked();
        return scan && print ? COPY : scan ? SCAN : print ? PRINT : null;
    }

    public int getDefaultFormat() {
        return ((RicohProperties) PropManager.getInstance().getStoredProperties()).defaultFormat;
    }

    private static class DeviceJob extends JobBase {
        private final int type;

        DeviceJob(int type) {
            super(JobType.toString(type));
            this.type = type;
        }

        public int getState() {
            return UNKNOWN;
        }

        public int getType() {
            return type;
        }

        public boolean isRemote() {
            return false;
        }
    }
}
