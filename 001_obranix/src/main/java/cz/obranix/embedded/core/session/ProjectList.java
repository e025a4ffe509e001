/*
 * Keeps a static, process-wide list of projects keyed by id, filled from the server by load with a
 * filter and cleared on clear. Every access to the map holds Terminal.appLock. Selection and
 * favorite flags live on the shared Project objects. sendTasksToServer sends pending changes
 * through getTaskList, which can commit them.
 */
package cz.obranix.embedded.core.session;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.net.serverlink.ServerApi;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProjectList
{

    /**
     * Holds Integer ids mapped to Project objects, in the order the server listed them.
     */
    private static final LinkedHashMap projects = new LinkedHashMap();
    private static String lastFilter;

    public static String getLastFilter()
    {
        return lastFilter;
    }

    /**
     * Returns an array snapshot taken under the lock; the Project objects in it are the same
     * shared instances.
     */
    public static Project[] getProjects()
    {
        Project[] projects;
        synchronized (Terminal.appLock)
        {
            projects = (Project[]) ProjectList.projects.values().
                toArray(new Project[ProjectList.projects.values().size()]);
        }
        return projects;
    }

    public static Project get(int id)
    {
        synchronized (Terminal.appLock)
        {
            return (Project) projects.get(new Integer(id));
        }
    }

    /**
     * Returns the id of the first selected project in list order.
     */
    public static int getSelectedId()
    {
        synchronized (Terminal.appLock)
        {
            for (Iterator i = projects.values().iterator(); i.hasNext();)
            {
                Project prj = (Project) i.next();
                if (prj.selected) {
                    return prj.id;
                }
            }
        }
        return Project.NOT_SELECTED;
    }

    /**
     * Returns {"<id>": 1} for the first selected project, or null when no project is selected.
     */
    public static JSONObject getSelectedAsTaskList() throws JSONException
    {
        synchronized (Terminal.appLock)
        {
            for (Iterator i = projects.values().iterator(); i.hasNext();)
            {
                Project prj = (Project) i.next();
                if (prj.selected)
                {
                    JSONObject result = new JSONObject();
                    result.put("" + prj.id, 1);
                    return result;
                }
            }
        }
        return null;
    }

    public static void clearSelected()
    {
        synchronized (Terminal.appLock)
        {
            for (Iterator i = projects.values().iterator(); i.hasNext();)
            {
                Project prj = (Project) i.next();
                prj.selected = false;
            }
        }
    }

    /**
     * Only favorite changes count as pending; a selection alone does not.
     */
    public static boolean tasksPending()
    {
        synchronized (Terminal.appLock)
        {
            for (Iterator i = projects.values().iterator(); i.hasNext();)
            {
                Project prj = (Project) i.next();
                if (prj.favorite != prj.wasFavorite) return true;
            }
        }
        return false;
    }

    public static void clearTasks()
    {
        synchronized (Terminal.appLock)
        {
            for (Iterator i = projects.values().iterator(); i.hasNext();)
            {
                Project prj = (Project) i.next();
                prj.favorite = prj.wasFavorite;
            }

        }
    }

    public static void clear()
    {
        synchronized (Terminal.appLock)
        {
            projects.clear();
            lastFilter = null;
        }
    }

    /**
     * The server call runs outside the lock. If the user logged out while it ran, the response is
     * dropped. A missing "projects" array throws before the old list is touched, but a malformed
     * entry throws after the clear, leaving the list partly filled. For a repeated id, the first
     * entry is kept.
     */
    public static void load(String filter) throws Exception
    {
        if (null == filter) filter = "";
        Logger.info("Projects list filter: '" + filter + "'.");
        JSONObject resp = ServerApi.getInstance().getProjectList(filter);
        JSONArray prjList = resp.getJSONArray("projects");
        Logger.info("Received projects list length: " + prjList.length() + '.');
        synchronized (Terminal.appLock)
        {
            if (!GuiState.isUserLoggedIn()) return;
            lastFilter = filter;
            projects.clear();
            for (int i = 0; i < prjList.length(); i++)
            {
                Project prj = new Project(prjList.getJSONObject(i));
                Integer id = new Integer(prj.id);
                if (!projects.containsKey(id)) projects.put(id, prj);
            }
        }
    }

    /**
     * With commitChanges true, each project's favorite state is marked as sent while the list is
     * built.
     */
    public static JSONObject getTaskList(boolean commitChanges) throws JSONException
    {
        JSONObject result = new JSONObject();
        synchronized (Terminal.appLock)
        {
            for (Iterator i = projects.values().iterator(); i.hasNext();)
            {
                Project prj = (Project) i.next();
                int tasks = prj.getTasks(commitChanges);
                if (0 != tasks) result.put("" + prj.id, tasks);
            }
        }
        return result;
    }

    public static void sendTasksToServer() throws Exception
    {
        if (!tasksPending()) return;
        // The changes are committed here, before performProjectTasks runs, so they no longer count
        // as pending even if that call throws. The list also carries the selection bit of any
        // selected project.
        JSONObject taskList = getTaskList(true);
        if (0 < taskList.length()) ServerApi.getInstance().performProjectTasks(taskList);

    }

    public static JSONObject toJSON(boolean guiSanitized)
    {
        return new JSONObject(toJSString(guiSanitized));
    }

    public static String toJSString(boolean guiSanitized)
    {
        StringBuffer result = new StringBuffer(1024);
        synchronized (Terminal.appLock)
        {
            result.append("{items:[");
            for (Iterator i = projects.values().iterator(); i.hasNext();)
            {
                ((Project)i.next()).appendToJS(result, guiSanitized);
                if (i.hasNext()) result.append(",");
            }
            result.append("]}");
        }
        return result.toString();
    }

}
