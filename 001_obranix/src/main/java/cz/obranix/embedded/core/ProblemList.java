/*
 * Keeps a short, server-supplied list of problem reports and lets the logged-in GUI user file new
 * ones. refresh asks ServerApi for the list only when the server link is connected and offers
 * problem reports. It keeps at most MAX_PROBLEMS entries and swaps the whole array into a volatile
 * field. getProblems hands out a copy of that array, refreshing it first on request. sendReport
 * posts a report tagged with the GUI session login and then refreshes.
 */
package cz.obranix.embedded.core;

import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.core.net.serverlink.ServerApi;
import cz.obranix.embedded.core.net.serverlink.ServerLink;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemList implements Module{
    // Maximum number of problem reports put in problem list
    public static int MAX_PROBLEMS = 6;
    
    /**
     * Always replaced as a whole, never filled in place, so readers see either the old or the new
     * list; the empty start makes getProblems return a zero-length array before any refresh.
     */
    private volatile Problem[] problems = new Problem[0];

    public class Problem{
        public final String description;
        public final String reportedBy;
        public final String reportDate;
        public final String status;
        
        /**
         * optString turns a missing key into an empty string rather than throwing, so a sparse
         * server item still builds a Problem.
         */
        public Problem(JSONObject source){
            description = source.optString("description");
            reportedBy = source.optString("reportedBy");
            reportDate = source.optString("reportDate");
            status = source.optString("status");
        }

        /**
         * Writes an object literal with unquoted keys and quoted values. The description is
         * truncated to maxDescLen before sanitizing. With guiSanitized each value passes through
         * GuiManager sanitize before JSONObject.quote. Returns the same buffer for chaining.
         */
        public StringBuffer appendToJS(StringBuffer sb, boolean guiSanitized, int maxDescLen){
            String dsc = Utils.truncate(description, maxDescLen);
            return sb.append("{")
                    .append("description:").append(JSONObject.quote(guiSanitized ? GuiManager.getInstance().sanitize(dsc) : dsc))
                    .append(",reportedBy:").append(JSONObject.quote(guiSanitized ? GuiManager.getInstance().sanitize(reportedBy) : reportedBy))
                    .append(",reportDate:").append(JSONObject.quote(guiSanitized ? GuiManager.getInstance().sanitize(reportDate) : reportDate))
                    .append(",status:").append(JSONObject.quote(guiSanitized ? GuiManager.getInstance().sanitize(status) : status))
                    .append("}");
        }
    } 
    
    private static ProblemList instance;
    
    public static ProblemList getInstance() {
        return instance;
    }
    
    /**
     * Leaves the previous list untouched when the link is down, the server lacks problem reports,
     * or the response is null. A response without "items" makes getJSONArray throw to the caller.
     */
    private void refresh() throws Exception{
        ServerLink serverLink = ServerLink.getInstance();
        if(!serverLink.isConnected() || !serverLink.srvProblemReports()){
            return;
        }
        
        JSONObject resp = ServerApi.getInstance().getServiceMessages();
        if(null == resp){
            return;
        }
        
        JSONArray items = resp.getJSONArray("items");
        Logger.info("Received problem reports list length: "+items.length()+".");
        
        // Example: 10 items with MAX_PROBLEMS 6 keeps items 0 to 5.
        int len = Math.min(items.length(), MAX_PROBLEMS);
        Problem[] result = new Problem[len];
        for(int i=0; i<len; i++){
            result[i] = new Problem(items.getJSONObject(i));
        }
        
        // Assigned only after the array is fully built, so no reader sees empty slots.
        problems = result;
    }
    
    public Problem[] getProblems(boolean refresh) throws Exception{
        if(refresh){
            refresh();
        }
        // Callers get their own array, so they cannot replace entries in the shared one; the
        // Problem objects are shared, but their fields are final.
        return problems.clone();
    }
    
    /**
     * A null or empty description, or no GUI session, sends nothing. Terminal.appLock is held only
     * while reading the login, not during the server call.
     */
    public void sendReport(String description) throws Exception{
        if(Utils.isNullOrEmpty(description)){
            return;
        }

        final JSONObject problem;
        synchronized (Terminal.appLock) {
            Session session = SessionManager.getInstance().getGui();
            if(null == session){
                return;
            }

            problem = new JSONObject();
            problem.put("user", session.getLogin());
        }
        
        problem.put("description", description);

        // An exception here propagates and skips the refresh.
        ServerApi.getInstance().reportProblem(problem);

        refresh();
    }

    
    /**
     * Order matters: unplug the old instance, publish the new one, then plug it.
     */
    public static void setInstance(ProblemList inst) {
        if (null != instance) {
            instance.unplug();
        }
        
        instance = inst;

        instance.plug();
        
    }

    @Override
    public void setInstance(Module inst) {
        setInstance((ProblemList)inst); 
    }
    @Override
    public void plug() {}

    @Override
    public void unplug() {}

    @Override
    public void start() {}

    @Override
    public void stop() {}

    @Override
    public void suspend() {}

    @Override
    public void resume() {}

    @Override
    public void reconfigure(Properties last, Properties current) {}

    @Override
    public void restart() {}
}
