/*
 * Common contract for device jobs: a non-null identity, colour and page-format summaries,
 * lifecycle-state and job-type queries, and processPage, through which each page updates those
 * summaries. JobBase implements every method here except getState, getType and isRemote.
 */
package cz.obranix.embedded.core.session.job;

public interface Job {
	
	/**
	 * Shared "not known" value; JobBase starts colour and format at it until a page or parsed data
	 * sets them.
	 */
	public static final int UNKNOWN = -1;
	
	public Object getId();
	public int getColor();
	public boolean isColor();
	public int getSingleColor();
	public boolean isSingleColor();
	public int getFormat();
	public boolean isBigFormat();
	public int getState();
	public int getType();
	public boolean isRemote();
	public boolean isStarting();
	public boolean isRunning();
	public boolean isPaused();
	public boolean isTerminating();
	public boolean isTerminated();
	public boolean isPrint();
	public boolean isCopy();
	public boolean isPrintCopy();
	public boolean isScan();
	public boolean isFaxTx();
	public boolean isFaxRx();
	public boolean isReport();
	public boolean isReserved();
	public void processPage(Page page);

}
