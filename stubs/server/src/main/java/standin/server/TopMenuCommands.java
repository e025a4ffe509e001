// Stand-in for the print-management server's commands behind the terminal's top menu, written from the
// terminal's ServerApi, ServerJobManager, ProjectList, PaymentProvider, ProblemList and the session classes
// that read the replies: the user's job lists and job tasks, print all (the credit and quota check, the jobs'
// print data sent to the device's print port), projects, credit recharge by voucher, the profile dialog and its
// datasets, problem reports, the authorisation of the device's own functions (copy) and the job selection.
package standin.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

final class TopMenuCommands {
    /** Job states (ServerJobState). */
    static final int READY = 2, PAUSED = 4, PRINTED = 16, DELETED = 64, REMOTE = 128, RECEIVE_PENDING = 256;
    /** Job task bits (ServerJobManager CMD_*). */
    static final int PRINT = 1, TOGGLE_FAV = 2, DELETE = 4, PAUSE = 8, UNPAUSE = 16, RECEIVE = 32, CANCEL_RECEIVE = 64;
    /** Project task bits (Project.getTasks). */
    static final int PRJ_SELECT = 1, PRJ_FAV = 2, PRJ_UNFAV = 4;
    /** Results (ServerApiResult, PaymentResponse): success, not printed for low credit or quota, failed. */
    static final int OK = 0, RESOURCES_LOW = 1, FAILED = 3;
    /** GUI states the server sets: job selection (top menu), print/copy at the device's panel. */
    static final int JOB_SELECTION = 80, PRINT_COPY = 100;
    /** Quota counters (QuotaSource): total pages, colour pages, cost. */
    static final int TOTAL = 1, COLOR = 2, COST = 4;
    /** The server's paper codes of the page formats (PageFormat): A3, A4, A5, B4, B5, folio... other. */
    static final int[] PAPER = {6, 5, 14, 15, 16, 17, 18, 19, 20, 21, 7};
    /** A roaming job asked for arrives after this long (ms). */
    static final long RECEIVE_TIME = 3000;

    private final Store store;
    private final UdpLink udp;

    private TopMenuCommands(Store store, UdpLink udp) {
        this.store = store;
        this.udp = udp;
    }

    static void register(Map<String, BiFunction<String, Object, JSONObject>> commands, Store store, UdpLink udp) {
        TopMenuCommands c = new TopMenuCommands(store, udp);
        commands.put("getJobList", (t, p) -> c.withUser(t, u -> c.jobList(u, ((JSONArray) p).getString(0))));
        for (String name : new String[] {"performJobTasks", "performJobTasks2", "performJobTasks3"})
            commands.put(name, (t, p) -> c.withUser(t, u -> c.jobTasks(t, u, (JSONObject) p)));
        commands.put("printAll", (t, p) -> c.withUser(t, u -> c.printAll(t, u, (JSONObject) p)));
        commands.put("getProjectList", (t, p) -> c.withUser(t, u -> c.projects(u, ((JSONObject) p).optString("filter"))));
        commands.put("performProjectTasks", (t, p) -> c.withUser(t, u -> c.projectTasks(u, (JSONObject) p)));
        commands.put("copy", (t, p) -> c.withUser(t, u -> c.copy(t, u, (JSONObject) p)));
        commands.put("jobSelection", (t, p) -> c.withUser(t, u -> c.state(t, JOB_SELECTION)));
        commands.put("rechargeCredit", (t, p) -> c.withUser(t, u -> c.recharge(u, (JSONObject) p)));
        commands.put("getUserProfileDialog", (t, p) -> c.withUser(t, c::profileDialog));
        commands.put("submitUserProfileDialog", (t, p) -> c.withUser(t, u -> c.submitProfile(u, (JSONObject) p)));
        commands.put("getDataset", (t, p) -> c.withUser(t, u -> c.dataset((JSONObject) p)));
        commands.put("reportProblem", (t, p) -> c.withUser(t, u -> c.report(u, (JSONObject) p)));
    }

    private interface Command {
        JSONObject run(JSONObject user) throws Exception;
    }

    /** Runs a command for the user of the terminal's session, with the store locked; no reply without one. */
    private JSONObject withUser(String terminal, Command command) {
        synchronized (store) {
            JSONObject user = store.sessionUser(terminal);
            try {
                return null == user ? null : command.run(user);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static List<JSONObject> list(JSONArray a) {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; null != a && i < a.length(); i++)
            result.add(a.getJSONObject(i));
        return result;
    }

    private static JSONObject result(int code) {
        return new JSONObject().put("result", code);
    }

    /** Pages of a job, all copies: colour or all. */
    private static int pages(JSONObject job, boolean colorOnly) {
        return job.optInt("copies", 1) * (job.optInt("colorPages") + (colorOnly ? 0 : job.optInt("monoPages")));
    }

    private double cost(JSONObject job) {
        return cost(store.data().optJSONObject("prices", new JSONObject()), job);
    }

    /** The price of a job: its mono and colour pages at the data's prices. */
    private static double cost(JSONObject prices, JSONObject job) {
        return job.optInt("copies", 1) * (job.optInt("monoPages") * prices.optDouble("mono", 0)
                + job.optInt("colorPages") * prices.optDouble("color", 0));
    }

    /** A job as the terminal reads it (ServerJob). */
    private JSONObject wire(JSONObject job, JSONObject user) {
        if (RECEIVE_PENDING == job.getInt("state") && System.currentTimeMillis() - job.optLong("requested") > RECEIVE_TIME)
            job.put("state", READY).put("rcvStatus", 100);
        return new JSONObject(job, JSONObject.getNames(job)).put("owner", user.getString("login"))
                .put("duplex", job.optBoolean("duplex") ? 1 : 0).put("color", job.optBoolean("color") ? 1 : 0)
                .put("fav", job.optBoolean("fav") ? 1 : 0).put("cost", cost(job))
                .put("paper", job.optInt("format", -1) < 0 ? -1 : PAPER[job.getInt("format")]);
    }

    /** getJobList: the jobs of one list (ServerJobManager.JobTable.getListName). */
    private JSONObject jobList(JSONObject user, String name) {
        Predicate<JSONObject> in = switch (name) {
            case "readyNoPaused" -> j -> READY == j.getInt("state");
            case "readyPrjNotSel" -> j -> READY == j.getInt("state") || PAUSED == j.getInt("state");
            case "favorite" -> j -> j.optBoolean("fav") && DELETED != j.getInt("state");
            case "printed" -> j -> PRINTED == j.getInt("state");
            case "roaming" -> j -> 0 != ((REMOTE | RECEIVE_PENDING) & j.getInt("state"));
            default -> j -> false;
        };
        JSONArray jobs = new JSONArray(), projects = new JSONArray();
        for (JSONObject job : list(user.getJSONArray("jobs"))) {
            JSONObject w = wire(job, user);
            if (in.test(job))
                jobs.put(w);
            for (JSONObject p : list(store.data().getJSONArray("projects")))
                if (in.test(job) && p.getInt("id") == job.optInt("project", -1))
                    projects.put(p);
        }
        StandinServer.log(user.getString("login") + " list " + name + ": " + jobs.length() + " jobs");
        return new JSONObject().put(name, jobs).put("projects", projects);
    }

    private static JSONObject job(JSONObject user, Object id) {
        for (JSONObject job : list(user.getJSONArray("jobs")))
            if (String.valueOf(job.get("id")).equals(String.valueOf(id)))
                return job;
        return null;
    }

    /** performJobTasks (v1 {id: tasks}), 2 ({jobs: {id: {id, tasks, project}}}), 3 ({jobs: [...], printOptions}). */
    private JSONObject jobTasks(String terminal, JSONObject user, JSONObject p) throws IOException {
        List<JSONObject> items = new ArrayList<>();
        Object jobs = p.opt("jobs");
        if (jobs instanceof JSONArray a) {
            items = list(a);
        } else if (jobs instanceof JSONObject o) {
            for (String id : o.keySet())
                items.add(o.getJSONObject(id));
        } else {
            for (String id : p.keySet()) // v1; {} only blocks the print subsystem while the terminal prints
                items.add(new JSONObject().put("id", id).put("tasks", p.getInt(id)));
        }
        List<JSONObject> print = new ArrayList<>();
        for (JSONObject item : items) {
            JSONObject job = job(user, item.get("id"));
            int tasks = item.getInt("tasks");
            if (null == job)
                continue;
            if (0 != (tasks & TOGGLE_FAV))
                job.put("fav", !job.optBoolean("fav"));
            if (0 != (tasks & DELETE))
                job.put("state", DELETED);
            if (0 != (tasks & (PAUSE | UNPAUSE)))
                job.put("state", 0 != (tasks & PAUSE) ? PAUSED : READY);
            if (0 != (tasks & RECEIVE) && REMOTE == job.getInt("state"))
                job.put("state", RECEIVE_PENDING).put("rcvStatus", 0).put("requested", System.currentTimeMillis());
            if (0 != (tasks & CANCEL_RECEIVE) && RECEIVE_PENDING == job.getInt("state"))
                job.put("state", REMOTE);
            if (0 != (tasks & PRINT) && 0 != ((READY | PAUSED | PRINTED) & job.getInt("state"))) {
                if (item.has("project"))
                    job.put("project", item.getInt("project"));
                print.add(job);
            }
        }
        StandinServer.log(user.getString("login") + " job tasks " + items);
        return print.isEmpty() ? result(OK) : print(terminal, user, print, p.optJSONObject("printOptions"));
    }

    /** printAll: every ready job, with the chosen project. */
    private JSONObject printAll(String terminal, JSONObject user, JSONObject p) throws IOException {
        List<JSONObject> ready = new ArrayList<>();
        for (JSONObject job : list(user.getJSONArray("jobs")))
            if (READY == job.getInt("state")) {
                if (null != p && p.has("project"))
                    job.put("project", p.getInt("project"));
                ready.add(job);
            }
        return print(terminal, user, ready, null);
    }

    /**
     * Prints jobs if the user's credit and print quotas cover them: marks them printed, charges the credit, counts
     * the pages and sends their print data to the print port of the terminal's device.
     */
    private JSONObject print(String terminal, JSONObject user, List<JSONObject> jobs, JSONObject options)
            throws IOException {
        double cost = 0;
        int total = 0, color = 0;
        for (JSONObject job : jobs) {
            // charged as printed: with the copies the Options dialog sets
            JSONObject printed = null == options ? job
                    : new JSONObject(job.toString()).put("copies", options.optInt("copies", job.optInt("copies", 1)));
            cost += cost(printed);
            total += pages(printed, false);
            color += pages(printed, true);
        }
        if (!allowed(user, cost, total, color, 1)) {
            StandinServer.log(user.getString("login") + " print refused: credit or quota low for " + cost);
            return result(RESOURCES_LOW);
        }
        if (user.has("credit"))
            user.put("credit", Math.round((user.getDouble("credit") - cost) * 100) / 100.0);
        count(user, total, color, cost);
        InetAddress device = udp.address(terminal);
        int port = store.terminalSettings().optInt("printPort", 9100);
        for (JSONObject job : jobs) {
            job.put("state", PRINTED);
            try (Socket s = new Socket(device, port); OutputStream os = s.getOutputStream()) {
                os.write(printData(user, job, options).getBytes(StandardCharsets.UTF_8));
            }
            StandinServer.log(user.getString("login") + " printed job " + job.get("id") + " '" + job.getString("name")
                    + "' project " + job.optInt("project", -1) + " to " + device.getHostAddress() + ":" + port);
        }
        return result(OK);
    }

    /** Whether the credit covers the cost and no quota rule guarding the target (1 print, 2 copy) is spent. */
    private static boolean allowed(JSONObject user, double cost, int total, int color, int target) {
        if (user.has("credit") && cost > user.getDouble("credit") + 0.0001)
            return false;
        for (JSONObject rule : list(user.optJSONArray("quota"))) {
            double value = rule.optDouble("used") + switch (rule.getInt("counter")) {
                case TOTAL -> total;
                case COLOR -> color;
                case COST -> cost;
                default -> 0;
            };
            if (0 != (rule.getInt("denyAccess") & target) && value > rule.getDouble("counterLimit"))
                return false;
        }
        return true;
    }

    private static void count(JSONObject user, int total, int color, double cost) {
        for (JSONObject rule : list(user.optJSONArray("quota")))
            rule.put("used", rule.optDouble("used") + switch (rule.getInt("counter")) {
                case TOTAL -> total;
                case COLOR -> color;
                case COST -> cost;
                default -> 0;
            });
    }

    /** A job's print data as the device's print port takes it: PJL job header, one text line per page. */
    private static String printData(JSONObject user, JSONObject job, JSONObject options) {
        JSONObject o = null == options ? new JSONObject() : options;
        int copies = o.optInt("copies", job.optInt("copies", 1));
        StringBuilder sb = new StringBuilder("\u001b%-12345X@PJL\r\n")
                .append("@PJL JOB NAME=\"").append(job.getString("name")).append("\"\r\n")
                .append("@PJL SET USERNAME=\"").append(user.getString("login")).append("\"\r\n")
                .append("@PJL SET COPIES=").append(copies).append("\r\n")
                .append("@PJL SET DUPLEX=").append(o.optBoolean("duplex", job.optBoolean("duplex")) ? "ON" : "OFF")
                .append("\r\n@PJL SET RENDERMODE=").append(job.optBoolean("color") ? "COLOR" : "GRAYSCALE")
                .append("\r\n@PJL ENTER LANGUAGE=TEXT\r\n");
        int pages = job.optInt("monoPages") + job.optInt("colorPages");
        for (int i = 1; i <= pages; i++)
            sb.append(job.getString("name")).append(": page ").append(i).append(" of ").append(pages).append("\f");
        return sb.append("\u001b%-12345X@PJL EOJ\r\n").toString();
    }

    /**
     * getProjectList: the projects whose name or code holds the filter, the user's favourites marked; without a
     * filter first the choice "without project" (ID 0).
     */
    private JSONObject projects(JSONObject user, String filter) {
        JSONArray result = filter.isEmpty() ? new JSONArray().put(new JSONObject().put("id", 0)) : new JSONArray();
        List<Object> favs = user.optJSONArray("favProjects", new JSONArray()).toList();
        for (JSONObject p : list(store.data().getJSONArray("projects")))
            if ((p.getString("name") + " " + p.optString("code")).toLowerCase().contains(filter.toLowerCase()))
                result.put(new JSONObject(p, "id", "name", "code").put("fav", favs.contains(p.getInt("id")) ? 1 : 0));
        return new JSONObject().put("projects", result);
    }

    /** performProjectTasks {id: tasks}: favourites on or off, and the selection kept as the user's project. */
    private JSONObject projectTasks(JSONObject user, JSONObject p) {
        JSONArray favs = user.optJSONArray("favProjects", new JSONArray());
        for (String id : p.keySet()) {
            int tasks = p.getInt(id);
            List<Object> now = favs.toList();
            if (0 != (tasks & PRJ_FAV) && !now.contains(Integer.parseInt(id)))
                favs.put(Integer.parseInt(id));
            if (0 != (tasks & PRJ_UNFAV) && now.contains(Integer.parseInt(id)))
                favs.remove(now.indexOf(Integer.parseInt(id)));
            if (0 != (tasks & PRJ_SELECT))
                user.put("project", Integer.parseInt(id));
        }
        user.put("favProjects", favs);
        return null;
    }

    /** copy: the device's own functions start with the chosen project ({id: 1}); the panel then goes to them. */
    private JSONObject copy(String terminal, JSONObject user, JSONObject projectTasks) throws Exception {
        int project = -1;
        for (String id : null == projectTasks ? new String[0] : JSONObject.getNames(projectTasks))
            project = Integer.parseInt(id);
        user.put("copyProject", project);
        StandinServer.log(user.getString("login") + " starts the device's functions, project " + project);
        return state(terminal, PRINT_COPY);
    }

    /** Sets the terminal's GUI state over the server link (the terminal waits in PENDING for it). */
    private JSONObject state(String terminal, int state) throws Exception {
        udp.sessionState(terminal, state);
        return result(OK);
    }

    /** rechargeCredit: an unused voucher of the provider with the code adds its amount to the user's credit. */
    private JSONObject recharge(JSONObject user, JSONObject p) {
        String code = p.getJSONObject("params").optString("code").trim();
        for (JSONObject v : list(store.data().optJSONArray("vouchers")))
            if (v.getString("code").equalsIgnoreCase(code) && v.getString("provider").equals(p.getString("provider"))
                    && !v.optBoolean("used")) {
                v.put("used", true);
                user.put("credit", user.getDouble("credit") + v.getDouble("amount"));
                StandinServer.log(user.getString("login") + " recharged " + v.getDouble("amount") + " by voucher " + code);
                return result(OK).put("amount", v.getDouble("amount"));
            }
        return result(FAILED).put("amount", 0).put("msg", "Voucher code " + code + " is not valid");
    }

    /** getUserProfileDialog: the data's profile dialog with the user's values. */
    private JSONObject profileDialog(JSONObject user) {
        JSONObject dialog = new JSONObject(store.data().getJSONObject("profileDialog").toString());
        for (JSONObject f : list(dialog.getJSONArray("fields")))
            if (user.has(f.getString("key")))
                f.put("value", user.get(f.getString("key")));
        return result(OK).put("data", dialog);
    }

    /** submitUserProfileDialog: the values by field ID go to the user; an e-mail without "@" is refused. */
    private JSONObject submitProfile(JSONObject user, JSONObject p) {
        JSONObject values = p.getJSONObject("values");
        for (JSONObject f : list(store.data().getJSONObject("profileDialog").getJSONArray("fields"))) {
            Object v = values.opt(String.valueOf(f.getInt("id")));
            if ("email".equals(f.getString("key")) && null != v && !String.valueOf(v).contains("@"))
                return result(FAILED).put("data", "The e-mail address " + v + " is not valid");
        }
        for (JSONObject f : list(store.data().getJSONObject("profileDialog").getJSONArray("fields"))) {
            Object v = values.opt(String.valueOf(f.getInt("id")));
            // a dataset's items come by ID and go back with the dataset's names, which the terminal shows
            if (f.has("dsReference") && v instanceof JSONObject items)
                for (JSONObject item : list(items.optJSONArray("items")))
                    for (JSONObject ds : list(store.data().getJSONObject("datasets")
                            .optJSONArray(f.getString("dsReference"))))
                        if (ds.getInt("id") == item.optInt("id"))
                            item.put("name", ds.getString("name")).put("value", ds.opt("value"));
            if (null != v && !f.optBoolean("secret"))
                user.put(f.getString("key"), v);
        }
        StandinServer.log(user.getString("login") + " profile " + values);
        return result(OK);
    }

    /** getDataset: the items of a dataset whose name holds the filter, from offset, at most count. */
    private JSONObject dataset(JSONObject p) {
        JSONArray items = new JSONArray();
        String filter = p.optString("filter").toLowerCase();
        List<JSONObject> all = list(store.data().getJSONObject("datasets").optJSONArray(p.getString("reference")));
        all.removeIf(i -> !i.getString("name").toLowerCase().contains(filter));
        for (int i = p.optInt("offset"); i < all.size() && items.length() < p.optInt("count", 50); i++)
            items.put(all.get(i));
        return result(OK).put("data", new JSONObject().put("items", items));
    }

    /** reportProblem: kept with the service messages. */
    private JSONObject report(JSONObject user, JSONObject p) {
        store.data().append("problems", new JSONObject().put("description", p.getString("description"))
                .put("reportedBy", p.getString("user")).put("status", "new")
                .put("reportDate", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date())));
        StandinServer.log(user.getString("login") + " reported a problem: " + p.getString("description"));
        return null;
    }

    /**
     * The session info's parts for the top menu: print-all price and credit check, the price list, payment
     * providers (credit users), quota rules with their counters and the user's rights from the data.
     */
    static JSONObject sessionInfo(JSONObject data, JSONObject user, JSONObject info) {
        JSONObject prices = data.optJSONObject("prices", new JSONObject());
        double cost = 0;
        int total = 0, color = 0;
        boolean projects = true;
        for (JSONObject job : list(user.optJSONArray("jobs")))
            if (READY == job.getInt("state")) {
                projects &= job.has("project");
                cost += cost(prices, job);
                total += pages(job, false);
                color += pages(job, true);
            }
        JSONObject rights = user.optJSONObject("rights", new JSONObject());
        for (String key : rights.keySet())
            info.put(key, rights.get(key));
        JSONArray quota = new JSONArray();
        for (JSONObject rule : list(user.optJSONArray("quota")))
            quota.put(new JSONObject(rule, "name", "counter", "denyAccess", "counterLimit")
                    .put("counterValue", rule.optDouble("used")));
        // priceList (Price): print mono, colour, copy mono, colour, scan, then format surcharges (none)
        double mono = prices.optDouble("mono", 0), colour = prices.optDouble("color", 0);
        JSONArray priceList = new JSONArray().put(mono).put(colour).put(mono).put(colour).put(prices.optDouble("scan", 0));
        while (priceList.length() < 25)
            priceList.put(0);
        boolean credit = user.has("credit");
        return info.put("printAllPrice", cost).put("printAllProjectSelected", projects).put("printAllCreditLow", !allowed(user, cost, total, color, 1))
                .put("priceList", priceList).put("quotaRules", quota).put("credit2", credit ? info.get("credit2") : null)
                .put("pmtProviders", credit ? data.optJSONArray("paymentProviders") : null);
    }
}
