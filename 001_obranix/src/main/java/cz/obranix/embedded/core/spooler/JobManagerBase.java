/*
 * Defines JobFilter, a one-method boolean test on a SiteJob, and a few small implementations of
 * it: by colour and big-format capability, pass-all, pass-none, by equal id and by tag. What true
 * means depends on the implementation: JobCheckFilter returns true to discard a job, while Filter
 * returns true for jobs it accepts. LongsComparator orders Long ids.
 */
package cz.obranix.embedded.core.spooler;

import java.util.Comparator;

/**
 * Utilities and definitions for job managers.
 */
public class JobManagerBase {

    protected interface JobFilter {

        public boolean check(SiteJob job);
    }


    protected class Filter
            implements JobFilter {

        private boolean color;

        private boolean bigFormat;

        public Filter(boolean color, boolean bigFormat) {
            this.color = color;
            this.bigFormat = bigFormat;
        }


        public boolean check(SiteJob job) {
            // E.g. Filter(false, true) rejects any colour job and accepts a monochrome big-format
            // job.
            return (color || ! job.isColor()) &&
                   (bigFormat || ! job.isBigFormat());
        }
    }


    protected static class LongsComparator
            implements Comparator {

        public int compare(Object o1, Object o2) {
            Long id1 = (Long) o1;
            Long id2 = (Long) o2;
            // Both arguments must be non-null Long values; anything else throws ClassCastException
            // or NullPointerException.
            return id1.compareTo(id2);
        }
    }


    protected class PassAllJobFilter
            implements JobFilter {

        public boolean check(SiteJob onJob) {
            return true;
        }
    }


    protected class PassNoneJobFilter
            implements JobFilter {

        public boolean check(SiteJob job) {
            return false;
        }
    }


    protected class EqJobFilter
            implements JobFilter {

        public Object id;

        public EqJobFilter(Object id) {
            this.id = id;
        }

        public boolean check(SiteJob job) {
            // id must be non-null, since equals is called on it and not on the job's id.
            return id.equals(job.getId());
        }
    }


    protected class TaggedJobFilter
            implements JobFilter {

        public boolean check(SiteJob job) {
            return job.isTagged();
        }
    }



}
