/*
 * Keeps a local cache of print jobs fetched from a server and sorted into views (ready, favorite,
 * printed, roaming). The views share one id-keyed job map, so a job listed in several views is one
 * object. A view is fetched only when it is flagged as pending and a user is logged in; callers
 * then read its jobs and projects. Job actions build a JSON task list from a view's cached jobs,
 * send it through ServerApi, and flag the affected views for another fetch. All cached state is
 * guarded by jobLock, and every method that takes a user name first checks it against the GUI
 * session.
 */
package cz.obranix.embedded.core.net.serverlink;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.WorkItem;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.session.Project;
import cz.obranix.embedded.core.session.ProjectList;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionManager;
import cz.obranix.embedded.core.session.job.JobManager;
import cz.obranix.embedded.core.session.job.JobProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerJobManager implements Module, JobManager {

    // job without project
    protected static final int PRJ_WITHOUT = 0;

    // print job
    protected static final int CMD_PRINT = 1;
    // set/unset 'favorite' attribute
    protected static final int CMD_TOGGLE_FAV = 2;
    // delete job
    protected static final int CMD_DELETE = 4;
    // pause job
    protected static final int CMD_PAUSE = 8;
    // unpause job
    protected static final int CMD_UNPAUSE = 16;
    // receive job (roaming only)
    protected static final int CMD_RECEIVE = 32;
    // cancel receiving job (roaming only)
    protected static final int CMD_CANCEL_RECEIVE = 64;

    /**
     * Shared map from job id to ServerJob for all views. initJobs merges fetched data into an
     * existing entry, so a local change such as favorite or srvState is seen in every view that
     * holds the job.
     */
    private final Hashtable jobList = new Hashtable();

    /**
     * The group numbers match the viewId values taken by getView and the cases in getListName.
     */
    private final JobTable readyView = new JobTable(0);
    private final JobTable favoriteView = new JobTable(1);
    private final JobTable printedView = new JobTable(2);
    private final JobTable srvRemoteView = new JobTable(3);

    /**
     * Group 5 has no list name of its own and maps to "empty", so its loadOrUpdate returns at
     * once. getView hands it out for unknown view ids.
     */
    private final JobTable emptyView = new JobTable(5);

    /**
     * A single monitor guards jobList and every view's maps. Methods that lock it and then call
     * view methods that lock it again rely on Java monitors being reentrant.
     */
    public final Object jobLock = new Object();

    protected static ServerJobManager instance;

    public static ServerJobManager getInstance() {
        return instance;
    }

    /**
     * The previous instance is unplugged before the new one is stored and plugged.
     */
    public static void setInstance(ServerJobManager impl) {
        if (null != instance) {
            instance.unplug();
        }
        instance = impl;
        instance.plug();
    }

    /**
     * Module-typed overload; an argument that is not a ServerJobManager throws ClassCastException.
     */
    public void setInstance(Module inst) {
        setInstance((ServerJobManager)inst);
    }

    public void plug() {
    }

    public void unplug() {
    }

    public void start() {
    }

    public void stop() {
    }

    public void suspend() {
    }

    public void resume() {
    }

    public void reconfigure(Properties last, Properties current) {
    }

    public void restart() {
    }

    /**
     * One server list. jobs keeps the response order (LinkedHashMap), and projects is keyed by
     * Integer project id. updatePending starts true, so the first loadOrUpdate fetches.
     */
    private class JobTable {

        private final int jobGroup;
        private volatile boolean updatePending = true;
        private final LinkedHashMap jobs = new LinkedHashMap();
        private final HashMap projects = new HashMap();

        public JobTable(int jobGroup) {
            this.jobGroup = jobGroup;
        }

        /**
         * Replaces this view's content. A job whose id is already known updates the cached object,
         * which stays in the view, so the same ServerJob is shared across views. Paused jobs are
         * dropped only when skipPaused is true.
         */
        private void initJobs(JSONArray src, boolean skipPaused) throws JSONException {
            synchronized (jobLock) {
                jobs.clear();
                for (int i = 0; i < src.length(); i++) {
                    ServerJob job = new ServerJob(src.getJSONObject(i));
                    if (!job.isPaused() || !skipPaused) {
                        if (!jobList.containsKey(job.getId())) {
                            jobList.put(job.getId(), job);
                        } else {
                            // merges updateable fields
                            ServerJob oldJob = (ServerJob)jobList.get(job.getId());
                            oldJob.updateFrom(job);
                            job = oldJob;
                        }
                        jobs.put(job.getId(), job);
                    }
                }
            }
        }

        private void initProjects(JSONArray src) throws JSONException {
            synchronized (jobLock) {
                projects.clear();
                for (int i = 0; i < src.length(); i++) {
                    Project prj = new Project(src.getJSONObject(i));
                    Integer id = new Integer(prj.id);
                    projects.put(id, prj);
                }
            }
        }

        /**
         * Projects count as active when bit 0 of the device's extended capability flags is set.
         */
        private boolean projectsActive() {
            return ((1 & Device.getInstance().getExtendedCapabilityFlags()) != 0);
        }

        /**
         * The name is both the list requested from the server and the key of the job array in the
         * response. Group 0 asks for "readyPrjNotSel" when projects are active and "readyNoPaused"
         * otherwise.
         */
        private String getListName() {
            switch (jobGroup) {
                case 0:
                    return (projectsActive() ? "readyPrjNotSel" : "readyNoPaused");
                case 1:
                    return "favorite";
                case 2:
                    return "printed";
                case 3:
                    return "roaming";
            }
            return "empty";
        }

        /**
         * The request runs outside jobLock, so other threads can read the cache during network
         * I/O. Only the flag check and the final merge are locked.
         */
        public void loadOrUpdate() throws Exception {

            String listName = getListName();
            if ("empty".equals(listName)) {
                return;
            }

            // load on demand
            synchronized (jobLock) {
                // The flag is read and cleared under the lock before the request, so concurrent
                // callers do not both fetch. It is kept when no user is logged in, so a later
                // refresh still fetches.
                boolean pending = updatePending;
                updatePending = false;
                if (!pending || !GuiState.isUserLoggedIn()) {
                    updatePending = pending;
                    return;
                }
            }

            Logger.info("Updating server job list for group ID " + jobGroup + ".");
            JSONObject resp;
            JSONArray jobsSrc;
            try {
                resp = ServerApi.getInstance().getJobList(listName);
                // A response without projects gets an empty array, so initProjects still clears
                // the old projects.
                if (!resp.has("projects")) {
                    resp.put("projects", new JSONArray());
                }
                // A missing list key throws JSONException here. The catch then flags the view
                // again so the next refresh retries, and rethrows.
                jobsSrc = resp.getJSONArray(listName);
            } catch (Exception e) {
                markForUpdate();
                throw e;
            }
            Logger.info("Received jobs list length: " + jobsSrc.length() + ".");

            synchronized (jobLock) {
                // The login is checked again because the user may have logged out during the
                // request; in that case the fetched data is discarded.
                if (GuiState.isUserLoggedIn()) {
                    initJobs(jobsSrc, false);
                    initProjects(resp.getJSONArray("projects"));
                }
            }
        }

        /**
         * Sets the pending flag so that the next loadOrUpdate fetches the list again.
         */
        public void clear() {
            synchronized (jobLock) {
                markForUpdate();
                jobs.clear();
                projects.clear();
            }
        }

        /**
         * Appends to dst without clearing it first.
         */
        public void getJobs(List dst) {
            synchronized (jobLock) {
                dst.addAll(jobs.values());
            }
        }

        public void getProjects(List dst) {
            synchronized (jobLock) {
                dst.addAll(projects.values());
            }
        }

        /**
         * A project of -1 leaves out the "project" field. Otherwise, for a job in project 7 with
         * project=3: changeProject false sends 7, changeProject true sends 3. A job whose project
         * is -1 also gets 3.
         */
        private JSONObject getJobTasks(ServerJob job, int tasks, int project, boolean changeProject) throws JSONException {
            JSONObject result = new JSONObject();
            result.put("id", job.getId());
            result.put("tasks", tasks);
            if (-1 != project) {
                int prj = (changeProject || (-1 == job.getProject()) ? project : job.getProject());
                result.put("project", prj);
            }
            return result;
        }

        /**
         * Version 2 format: "jobs" is an object keyed by the job id string. Ids not in this view
         * are skipped, and the filter runs only on jobs that are present.
         */
        private JSONObject getTaskList2(List ids, JobFilter filter, int tasks, int project,
                boolean changeProject) throws JSONException {

            JSONObject items = new JSONObject();
            int size = ids.size();
            for (int i = 0; i < size; i++) {
                ServerJob job = (ServerJob)jobs.get(ids.get(i));
                if ((null != job) && ((null == filter) || filter.check(job))) {
                    JSONObject item = getJobTasks(job, tasks, project, changeProject);
                    items.put(job.getId().toString(), item);
                }
            }

            JSONObject result = new JSONObject();
            result.put("version", 2);
            result.put("jobs", items);
            return result;
        }

        /**
         * Version 3 format: "jobs" is an array of entries in the order of ids.
         */
        private JSONObject getTaskList3(List ids, JobFilter filter, int tasks, int project,
                boolean changeProject) throws JSONException {

            JSONArray items = new JSONArray();
            int size = ids.size();
            for (int i = 0; i < size; i++) {
                ServerJob job = (ServerJob)jobs.get(ids.get(i));
                if ((null != job) && ((null == filter) || filter.check(job))) {
                    JSONObject item = getJobTasks(job, tasks, project, changeProject);
                    items.put(item);
                }
            }

            JSONObject result = new JSONObject();
            result.put("version", 3);
            result.put("jobs", items);
            return result;
        }

        /**
         * The format is chosen by whether ServerLink reports support for job tasks version 3.
         */
        public JSONObject getTaskList(List ids, JobFilter filter, int tasks, int project, boolean changeProject) throws JSONException {
            synchronized (jobLock) {
                return (ServerLink.getInstance().srvJobTasksV3())
                        ? getTaskList3(ids, filter, tasks, project, changeProject)
                        : getTaskList2(ids, filter, tasks, project, changeProject);
            }
        }

        /**
         * A flat object mapping each matching job id to the tasks value, with no version or
         * project.
         */
        public JSONObject getTaskList(List ids, JobFilter filter, int tasks) throws JSONException {
            JSONObject result = new JSONObject();
            synchronized (jobLock) {
                int size = ids.size();
                for (int i = 0; i < size; i++) {
                    ServerJob job = (ServerJob)jobs.get(ids.get(i));
                    if ((null != job) && ((null == filter) || filter.check(job))) {
                        result.put(job.getId().toString(), tasks);
                    }
                }
            }
            return result;
        }

        /**
         * Removes the ids only from this view; jobList is handled by removeJobs.
         */
        public void remove(List ids) {
            synchronized (jobLock) {
                int size = ids.size();
                for (int i = 0; i < size; i++) {
                    jobs.remove(ids.get(i));
                }
            }
        }

        protected boolean isUpdatePending() {
            synchronized (jobLock) {
                return updatePending;
            }
        }

        protected void markForUpdate() {
            synchronized (jobLock) {
                updatePending = true;
            }
        }
    }

    /**
     * check decides whether a job goes into a task list and may change the job as it does. It runs
     * while jobLock is held.
     */
    protected static interface JobFilter {
        public boolean check(ServerJob job);
    }

    protected static interface JobAction {
        public void apply(ServerJob job);
    }

    /**
     * Empties the shared map and every view. Each view is also flagged, so its next refresh
     * fetches again.
     */
    public void clear() {
        synchronized (jobLock) {
            jobList.clear();
            readyView.clear();
            favoriteView.clear();
            printedView.clear();
            srvRemoteView.clear();
        }
    }

    /**
     * Drops the ids from every view and from the shared map under one lock hold, so no view keeps
     * a job the map lacks.
     */
    private void removeJobs(List ids) {
        synchronized (jobLock) {
            readyView.remove(ids);
            favoriteView.remove(ids);
            printedView.remove(ids);
            srvRemoteView.remove(ids);
            int size = ids.size();
            for (int i = 0; i < size; i++) {
                jobList.remove(ids.get(i));
            }
        }
    }

    public void markForUpdate(boolean ready, boolean favorite, boolean printed, boolean remote) {
        synchronized (jobLock) {
            if (ready) {
                readyView.markForUpdate();
            }
            if (favorite) {
                favoriteView.markForUpdate();
            }
            if (printed) {
                printedView.markForUpdate();
            }
            if (remote) {
                srvRemoteView.markForUpdate();
            }
        }
    }

    public boolean canWaitForResponse() {
        return false;
    }

    public String getUidHead() {
        return "SRV";
    }

    /**
     * A null user skips the check. Otherwise the name must match the GUI session's login and that
     * session must have a printer assigned; if not, the caller gets a no-op.
     */
    private boolean checkUser(String user) {
        if (null == user) return true;
        Session session = SessionManager.getInstance().getGui();
        if ((null != session) && user.equals(session.getLogin())) {
            if (!session.isPrint()) {
                Logger.debug("GUI session user " + user + " has not the printer assigned, aborting.");
                return false;
            }
        } else {
            Logger.debug("GUI session not active for user " + user + ", aborting.");
            return false;
        }
        return true;
    }

    private JobTable getView(int viewId) {
        switch (viewId) {
            case 0:
                return readyView;
            case 1:
                return favoriteView;
            case 2:
                return printedView;
            case 3:
                return srvRemoteView;
        }
        return emptyView;
    }

    /**
     * reload forces a fetch. Without it, the view fetches only if it is still flagged from an
     * earlier change or failure.
     */
    public void refreshJobs(String user, int viewId, boolean reload) throws Exception {
        if (!checkUser(user)) return;
        JobTable view = getView(viewId);
        if (reload) {
            view.markForUpdate();
        }
        view.loadOrUpdate();
    }

    /**
     * Returns the jobs list, which is created if null. On a failed user check, nothing is added.
     */
    public List getJobs(String user, int viewId, boolean color, boolean bigFormat, List jobs, List projects) {
        if (null == jobs) {
            jobs = new ArrayList();
        }
        if (!checkUser(user)) return jobs;
        JobTable view = getView(viewId);
        synchronized (jobLock) {
            view.getJobs(jobs);
            if (null != projects) {
                view.getProjects(projects);
            }
        }
        return jobs;
    }

    public WorkItem print(String user, int viewId, List ids, boolean changeProject) throws Exception {
        return print(user, viewId, ids, changeProject, null);
    }

    /**
     * The selected project from ProjectList is applied as described in getJobTasks. Any server
     * message is shown in the GUI. Afterwards the printed view is always flagged; printing from
     * another view also flags ready and roaming, whose contents change. The method always returns
     * null.
     */
    public WorkItem print(String user, int viewId, List ids, boolean changeProject, JobProperties properties) throws Exception
    {
        if (!checkUser(user)) return null;

        JobTable view = getView(viewId);
        JSONObject taskList = view.getTaskList(ids, null, CMD_PRINT, ProjectList.getSelectedId(), changeProject);

        if (properties != null) {
            taskList.put("printOptions", properties.toJSON());
        }

        Language.Msg result = ServerApi.getInstance().performPrintJobTasks(taskList);
        if (result != null) {
            GuiManager.getInstance().showMessage(result);
        }

        SessionManager.getInstance().markGuiSessionForUpdate(false, false, true, false, true, false, false);
        synchronized (jobLock) {
            printedView.markForUpdate();
            if (!view.equals(printedView)) {
                readyView.markForUpdate();
                srvRemoteView.markForUpdate();
            }
        }

        return null;
    }

    /**
     * Prints all ready jobs with one server call. color and bigFormat are not used. The ready and
     * printed views are then flagged.
     */
    public WorkItem printAllReady(String user, boolean color, boolean bigFormat) throws Exception {
        if (!checkUser(user)) return null;
        Language.Msg result = ServerApi.getInstance().printAll();
        if (result != null) {
            GuiManager.getInstance().showMessage(result);
        }
        readyView.markForUpdate();
        printedView.markForUpdate();
        return null;
    }

    public void setFavorite(String user, int viewId, List ids, final boolean favorite) throws Exception {
        if (!checkUser(user)) return;
        // Jobs that already have the requested state are left out. The rest get the flag flipped
        // locally before sending, so only real changes reach the server.
        JobFilter filter = new JobFilter() {
            public boolean check(ServerJob job) {
                if (favorite == job.isFavorite()) return false;
                job.setFavorite(favorite);
                return true;
            }
        };
        JobTable view = getView(viewId);
        JSONObject taskList = view.getTaskList(ids, filter, CMD_TOGGLE_FAV, -1, false);
        ServerApi.getInstance().performPrintJobTasks(taskList);
        favoriteView.markForUpdate();
    }

    public void delete(String user, int viewId, List ids) throws Exception {
        if (!checkUser(user)) return;
        final List deleted = new ArrayList();
        // Collects only deletable jobs. The ids are removed from the cache in the same lock hold
        // that builds the task list, before the server call.
        JobFilter filter = new JobFilter() {
            public boolean check(ServerJob job) {
                if (!job.isDeletable()) return false;
                deleted.add(job.getId());
                return true;
            }
        };
        JobTable view = getView(viewId);
        JSONObject taskList;
        synchronized (jobLock) {
            taskList = view.getTaskList(ids, filter, CMD_DELETE, -1, false);
            removeJobs(deleted);
        }
        ServerApi.getInstance().performPrintJobTasks(taskList);
        // The GUI session is refreshed only when deleting outside the printed view.
        if (!view.equals(printedView)) {
            SessionManager.getInstance().markGuiSessionForUpdate(false, false, true, false, false, false, false);
        }
    }

    public void download(String user, int viewId, List ids) throws Exception {
        if (!checkUser(user)) return;
        // Jobs in REMOTE state are shown locally as RECEIVE_PENDING right away. Every job of the
        // view that is in ids is sent, whatever its state.
        JobFilter filter = new JobFilter() {
            public boolean check(ServerJob job) {
                if (ServerJobState.REMOTE == job.getSrvState()) {
                    job.setSrvState(ServerJobState.RECEIVE_PENDING);
                }
                return true;
            }
        };
        JobTable view = getView(viewId);
        JSONObject taskList = view.getTaskList(ids, filter, CMD_RECEIVE, -1, false);
        ServerApi.getInstance().performPrintJobTasks(taskList);
    }

    /**
     * No filter is applied and no local state is changed; the cancel request is sent for every job
     * of the view that is in ids.
     */
    public void cancelDownload(String user, int viewId, List ids) throws Exception {
        if (!checkUser(user)) return;
        JobTable view = getView(viewId);
        JSONObject taskList = view.getTaskList(ids, null, CMD_CANCEL_RECEIVE, -1, false);
        ServerApi.getInstance().performPrintJobTasks(taskList);
    }
}
