// Stand-in for the print-management server's scan side, written from the terminal's ServerApi (getProfile,
// setPrintCopyState): the scan profiles of the data file (getScanProfiles) and the start of a scan with the
// user's profile values (scan, scan2), after which the terminal's session goes to PRINT_COPY over the UDP link.
// The scanned files come by mail (MailDrop).
package standin.server;

import java.util.Map;
import java.util.function.BiFunction;

import org.json.JSONObject;

final class ScanCommands {
    /** The GUI state the server sets (GuiState) and the result code of a refused request. */
    private static final int PRINT_COPY = 100, REFUSED = 1;

    private ScanCommands() {
    }

    static void register(Map<String, BiFunction<String, Object, JSONObject>> commands, Store store, UdpLink udp) {
        commands.put("getScanProfiles", (terminal, p) -> profiles(store, (JSONObject) p));
        commands.put("scan", (terminal, p) -> scan(store, udp, terminal, (JSONObject) p));
        commands.put("scan2", commands.get("scan"));
    }

    /** {"profiles": [id...], "lang"}: the profiles found, by their ID as text; refused when none is. */
    private static JSONObject profiles(Store store, JSONObject p) {
        JSONObject found = new JSONObject();
        for (Object id : p.getJSONArray("profiles")) {
            JSONObject profile = store.scanProfile(((Number) id).intValue());
            if (null != profile)
                found.put(id.toString(), profile);
        }
        return found.isEmpty() ? refused("Unknown scan profile")
                : new JSONObject().put("result", 0).put("data", new JSONObject().put("profiles", found));
    }

    /** {"scanProfile": {id, userId, privates, format, fields}, "projectTasks", "lang"} of the session's user. */
    private static JSONObject scan(Store store, UdpLink udp, String terminal, JSONObject p) {
        JSONObject session = store.sessionInfo(terminal);
        JSONObject scan = null == p ? null : p.optJSONObject("scanProfile");
        if (null == session || null == scan || scan.optInt("userId") != session.getInt("userId"))
            return refused("No session");
        if (null == store.scanProfile(scan.optInt("id")))
            return refused("Unknown scan profile");
        StandinServer.log("scan of " + session.getString("loginName") + " with profile " + scan.getInt("id")
                + ", format " + scan.opt("format") + ", values " + scan.optJSONObject("fields"));
        try {
            udp.sessionState(terminal, PRINT_COPY);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new JSONObject().put("result", 0);
    }

    private static JSONObject refused(String why) {
        return new JSONObject().put("result", REFUSED).put("data", why);
    }
}
