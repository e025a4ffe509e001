/*
 * Operations on a job store, keyed by a uid string and usually a view id: refreshing and listing
 * jobs with sort and filter lists, printing chosen or all ready jobs, marking favourites,
 * deleting, and starting or cancelling downloads. Both print calls return a WorkItem, and most
 * operations declare Exception.
 */
package cz.obranix.embedded.core.session.job;

import cz.obranix.embedded.core.WorkItem;

import java.util.List;

public interface JobManager {

	String getUidHead();
	void refreshJobs(String uid, int viewId, boolean all) throws Exception;
	List getJobs(String uid, int viewId, boolean refresh, boolean all, List sortBy, List filters);
	WorkItem print(String uid, int sessionId, List jobIds, boolean clone) throws Exception;
	WorkItem printAllReady(String uid, boolean clone, boolean favorite) throws Exception;
	void setFavorite(String uid, int viewId, List jobIds, boolean favorite) throws Exception;
	void delete(String uid, int viewId, List jobIds) throws Exception;
	void download(String uid, int viewId, List jobIds) throws Exception;
	void cancelDownload(String uid, int viewId, List jobIds) throws Exception;
}
