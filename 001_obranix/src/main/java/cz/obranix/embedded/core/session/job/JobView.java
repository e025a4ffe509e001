/*
 * Ids of the job-list views passed to JobManager. READY shares 0 with START, so the views run from
 * START up to END, exclusive. isValid checks that range, so 4 is valid and 5 is not, and toString
 * labels 0 as READY.
 */
package cz.obranix.embedded.core.session.job;

public class JobView {

	public static final int START = 0;
	public static final int READY = JobView.START;
	public static final int FAVORITE = 1;
	public static final int PRINTED = 2;
	public static final int SERVER_REMOTE = 3;
	public static final int LOCAL_FOLLOWME = 4;
	public static final int END = 5;
	
	public static boolean isValid(int viewId) {
		return 0 <= viewId && viewId < END;
	}
	
	public static String toString(int src) {
		switch(src) {
			case READY: return "READY";
			case FAVORITE: return "FAVORITE";
			case PRINTED: return "PRINTED";
			case SERVER_REMOTE: return "SERVER_REMOTE";
			case LOCAL_FOLLOWME: return "LOCAL_FOLLOWME";
			default: return "OTHER";
		}
	}
}
