// Stand-in for the print-management server's data: users (PIN, password, cards, credit) with their print jobs,
// projects, scan profiles and the top-menu items, loaded from a JSON data file (the bundled data.json by
// default) and changed while the server runs; one session per terminal, named by the terminal's UID.
package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

class Store {
    /** The ID kinds of the terminal's status report (UdpSrvCommand.SF_ID_*); none of them is a card. */
    static final int SF_ID_IS_PIN = 0x1, SF_ID_IS_NAME_PASSWD = 0x80, SF_ID_IS_CARD_PIN = 0x200,
            SF_ID_IS_CARD_PASSWD = 0x400;
    /** SessionCredit.ACCOUNT_MYQ: the credit account kept by the server. */
    private static final int ACCOUNT_SERVER = 1;

    private record Session(int id, JSONObject user) {}

    private final JSONObject data;
    private final Map<String, Session> sessions = new HashMap<>();
    /** The direct print session of each terminal, until the server finishes it (FINISH_SESSION_V2). */
    private final Map<String, Integer> directPrints = new HashMap<>();
    private int nextSessionId = 1;

    private Store(JSONObject data) {
        this.data = data;
    }

    static Store load(String file) throws IOException {
        try (InputStream is = null == file ? Store.class.getResourceAsStream("data.json")
                : Files.newInputStream(Path.of(file))) {
            return new Store(new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /** The terminal settings the server announces: idleTimeout (s), language, configFlags (SET_SERVER_INFO). */
    JSONObject terminalSettings() {
        return data.getJSONObject("terminal");
    }

    /** The configuration the terminals get on INITIALIZE (getConfig): site, qrCode, authServers, outgoingSmtp. */
    JSONObject config() {
        return data.optJSONObject("config", new JSONObject());
    }

    /** Checks the credentials of a login (kind = SF_ID_* bits) and starts the terminal's session. */
    synchronized JSONObject login(String terminal, int kind, String first, String second) {
        JSONObject u = users().filter(x -> matches(x, kind, first, second)).findFirst().orElse(null);
        if (null != u)
            sessions.put(terminal, new Session(nextSessionId++, u));
        return u;
    }

    /** The user of a login name (any case), null when there is none. */
    synchronized JSONObject user(String login) {
        return users().filter(u -> u.getString("login").equalsIgnoreCase(login)).findFirst().orElse(null);
    }

    /** Starts the terminal's session for a user named alone (the direct print login); null for an unknown name. */
    synchronized JSONObject loginByName(String terminal, String login) {
        JSONObject u = user(login);
        if (null != u) {
            sessions.put(terminal, new Session(nextSessionId, u));
            directPrints.put(terminal, nextSessionId++);
        }
        return u;
    }

    /** Ends the terminal's direct print session: its ID, 0 when there is none. */
    synchronized int endDirectPrint(String terminal) {
        Integer id = directPrints.remove(terminal);
        if (null == id)
            return 0;
        sessions.computeIfPresent(terminal, (t, s) -> id == s.id() ? null : s);
        return id;
    }

    private Stream<JSONObject> users() {
        JSONArray users = data.getJSONArray("users");
        return IntStream.range(0, users.length()).mapToObj(users::getJSONObject);
    }

    private static boolean hasCard(JSONObject u, String card) {
        return u.getJSONArray("cards").toList().contains(card);
    }

    private static boolean matches(JSONObject u, int kind, String first, String second) {
        if (0 != (kind & SF_ID_IS_PIN))
            return is(first, u, "pin");
        if (0 != (kind & SF_ID_IS_NAME_PASSWD))
            return is(first, u, "login") && is(second, u, "password");
        boolean card = hasCard(u, first);
        if (0 != (kind & SF_ID_IS_CARD_PIN))
            return card && is(second, u, "pin");
        if (0 != (kind & SF_ID_IS_CARD_PASSWD))
            return card && is(second, u, "password");
        return card;
    }

    private static boolean is(String given, JSONObject u, String key) {
        return !given.isEmpty() && given.equals(u.optString(key));
    }

    /** The ID of the terminal's session, 0 without one. */
    synchronized int sessionId(String terminal) {
        Session s = sessions.get(terminal);
        return null == s ? 0 : s.id();
    }

    /** Ends the terminal's session; returns its ID, 0 when it had none. */
    synchronized int endSession(String terminal) {
        Session s = sessions.remove(terminal);
        return null == s ? 0 : s.id();
    }

    /** Adds a card to the user of the terminal's session, unless some user has it already. */
    synchronized boolean registerCard(String terminal, String card) {
        Session s = sessions.get(terminal);
        if (null == s || users().anyMatch(u -> hasCard(u, card)))
            return false;
        s.user().getJSONArray("cards").put(card);
        return true;
    }

    /** The session info of the terminal's session as the terminal reads it, null without a session. */
    synchronized JSONObject sessionInfo(String terminal) {
        Session s = sessions.get(terminal);
        if (null == s)
            return null;
        JSONObject u = s.user();
        int ready = 0;
        for (Object job : u.getJSONArray("jobs")) {
            ready += 2 == ((JSONObject) job).getInt("state") ? 1 : 0;
        }
        double credit = u.optDouble("credit", 0);
        return TopMenuCommands.sessionInfo(data, u, new JSONObject().put("loginName", u.getString("login")).put("user", u.getString("name"))
                .put("userId", u.getInt("id")).put("userSessionId", s.id()).put("email", u.optString("email"))
                .put("readyJobsCount", ready)
                .put("credit2", new JSONObject().put("accountType", ACCOUNT_SERVER).put("total", credit)
                        .put("current", credit))
                .put("menu", new JSONObject().put("items", data.getJSONArray("menu"))));
    }

    /** The data and its state, for the commands: use it while holding the store's lock. */
    JSONObject data() {
        return data;
    }

    /** The user of the terminal's session, null without one. */
    synchronized JSONObject sessionUser(String terminal) {
        Session s = sessions.get(terminal);
        return null == s ? null : s.user();
    }

    /** The scan profile of this ID as the terminal reads it (getScanProfiles), null when there is none. */
    synchronized JSONObject scanProfile(int id) {
        JSONArray profiles = data.optJSONArray("scanProfiles", new JSONArray());
        return IntStream.range(0, profiles.length()).mapToObj(profiles::getJSONObject)
                .filter(p -> p.getInt("id") == id).findFirst().orElse(null);
    }
}
