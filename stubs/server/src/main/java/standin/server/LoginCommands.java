// Stand-in for the print-management server's side of a terminal's login and session, written from the terminal's
// ServerApi (getSessionDialog, submitSessionDialog), UdpSrvCommand (REQUEST_LOGOUT) and ProblemList: the form (or
// the forms, one after another) a user with "sessionDialog" in the data fills in before the session starts, the
// watch over the session's idle time and the service messages (the data's "problems").
package standin.server;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.json.JSONArray;
import org.json.JSONObject;

final class LoginCommands {
    /** Results: success, a further form, refused; UDP commands SET_SESSION_STATE, REQUEST_LOGOUT; job selection. */
    private static final int OK = 0, NEXT_FORM = 10, FAILED = 3, SET_SESSION_STATE = 0x2D, REQUEST_LOGOUT = 0x31,
            JOB_SELECTION = 80;

    private final Store store;
    private final UdpLink udp;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-idle-watch");
        t.setDaemon(true);
        return t;
    });

    private LoginCommands(Store store, UdpLink udp) {
        this.store = store;
        this.udp = udp;
    }

    static void register(Map<String, BiFunction<String, Object, JSONObject>> commands, Store store, UdpLink udp) {
        LoginCommands c = new LoginCommands(store, udp);
        commands.put("getSessionDialog", (t, p) -> c.dialog(t));
        commands.put("submitSessionDialog", (t, p) -> c.submit(t, (JSONObject) p));
        commands.put("getServiceMessages", (t, p) -> {
            synchronized (store) {
                return new JSONObject().put("items", new JSONArray(store.data().optJSONArray("problems", new JSONArray())));
            }
        });
        udp.sessionStarted = c::watch;
    }

    /** The user's forms: "sessionDialog" is one form or an array of them. */
    private static JSONArray forms(JSONObject user) {
        Object forms = null == user ? null : user.opt("sessionDialog");
        return forms instanceof JSONArray ? (JSONArray) forms : null == forms ? new JSONArray() : new JSONArray().put(forms);
    }

    /** getSessionDialog: the first form of the user whose login waits for it. */
    private JSONObject dialog(String terminal) {
        Object form = forms(store.sessionUser(terminal)).opt(0);
        return null == form ? new JSONObject().put("result", FAILED) : new JSONObject().put("result", OK).put("data", form);
    }

    /** submitSessionDialog: the values by field ID go to the user, then the next form or the session (job selection). */
    private JSONObject submit(String terminal, JSONObject p) {
        JSONObject user = store.sessionUser(terminal);
        if (null == user)
            return new JSONObject().put("result", FAILED);
        user.put("sessionValues", p.getJSONObject("values"));
        StandinServer.log(user.getString("login") + " session dialog " + p.getInt("id") + " " + p.getJSONObject("values"));
        JSONArray forms = forms(user);
        for (int i = 0; i < forms.length() - 1; i++)
            if (p.getInt("id") == forms.getJSONObject(i).getInt("id"))
                return new JSONObject().put("result", NEXT_FORM).put("data", forms.get(i + 1));
        try {
            // the terminal checks the server's state once the reply has come
            udp.call(terminal, SET_SESSION_STATE, new byte[] {(byte) JOB_SELECTION, 0});
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new JSONObject().put("result", OK).put("data", store.sessionInfo(terminal));
    }

    /**
     * Asks the terminal for its idle time (REQUEST_LOGOUT) when the idle timeout has passed, then again when the
     * time it reports is up, while the session lasts; a terminal idle that long logs the user out itself.
     */
    private void watch(String terminal) {
        int session = store.sessionId(terminal);
        timer.schedule(() -> ask(terminal, session), store.terminalSettings().getInt("idleTimeout"), TimeUnit.SECONDS);
    }

    private void ask(String terminal, int session) {
        if (session != store.sessionId(terminal))
            return;
        int left = store.terminalSettings().getInt("idleTimeout");
        try {
            byte[] reply = udp.call(terminal, REQUEST_LOGOUT, new byte[0]);
            left = null == reply ? left : ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
        } catch (Exception e) {
            StandinServer.log("idle watch: " + e);
        }
        timer.schedule(() -> ask(terminal, session), Math.max(1, left), TimeUnit.SECONDS);
    }
}
