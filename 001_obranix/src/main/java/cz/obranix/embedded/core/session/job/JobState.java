/*
 * Integer codes for the job lifecycle states that JobBase compares getState against. toString
 * names them for logs, and any unlisted code prints as OTHER.
 */
package cz.obranix.embedded.core.session.job;

public class JobState {

	/**
	 * Here UNKNOWN is 0, unlike the -1 of Job.UNKNOWN.
	 */
	public static final int UNKNOWN = 0;
	public static final int STARTING = 65540;
	public static final int RUNNING = 65541;
	public static final int PAUSED = 65542;
	public static final int TERMINATING = 131073;
	public static final int TERMINATED = 196609;
	public static final int GROUP_MASK = 0xffff0000;
	
	public static String toString(int src) {
		switch(src) {
			case UNKNOWN: return "UNKNOWN";
			case STARTING: return "STARTING";
			case RUNNING: return "RUNNING";
			case PAUSED: return "PAUSED";
			case TERMINATING: return "TERMINATING";
			case TERMINATED: return "TERMINATED";
			default: return "OTHER";
		}
	}
}
