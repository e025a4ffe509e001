// Stand-in for the print-management server's HTTP commands the terminal's local spooler uses, written from the
// terminal's ServerApi and LoginManager: getUserInfo (the owner of a spooled job) and the non-interactive login of
// direct print (login type 6), both answered from the users of the data file.
package standin.server;

import java.util.Map;
import java.util.function.BiFunction;

import org.json.JSONObject;

final class SpoolerCommands {
    /** ServerApiResult: success, unknown user, access denied. */
    private static final int OK = 0, UNKNOWN_USER = 100, DENIED = 120;
    /** LoginType.DIRECT_PRINT: a user named alone, without the panel. */
    private static final int DIRECT_PRINT = 6;

    private SpoolerCommands() {
    }

    /** Adds the commands; a login command added before keeps the other login types. */
    static void register(Map<String, BiFunction<String, Object, JSONObject>> commands, Store store) {
        commands.put("getUserInfo", (terminal, p) -> {
            JSONObject u = store.user(((JSONObject) p).getString("loginName"));
            return null == u ? result(UNKNOWN_USER) : result(OK).put("data", new JSONObject()
                    .put("loginName", u.getString("login")).put("user", u.getString("name"))
                    .put("userId", u.getInt("id")).put("email", u.optString("email")));
        });
        BiFunction<String, Object, JSONObject> other = commands.get("login");
        commands.put("login", (terminal, p) -> {
            JSONObject info = ((JSONObject) p).getJSONObject("loginInfo");
            if (DIRECT_PRINT != info.getInt("type"))
                return null == other ? result(DENIED) : other.apply(terminal, p);
            JSONObject u = store.loginByName(terminal, info.getString("user"));
            StandinServer.log("terminal " + terminal + " direct print login " + (null == u ? "failed" : u.getString("login")));
            return null == u ? result(UNKNOWN_USER) : result(OK).put("data", store.sessionInfo(terminal));
        });
    }

    private static JSONObject result(int code) {
        return new JSONObject().put("result", code);
    }
}
