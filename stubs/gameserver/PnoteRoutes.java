package gameserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the game-server stand-in (see GameServer): the PNote push server. Every call carries the
 * app's app_id and secret (checked against the apps below) and the caller's guid.
 *   POST /pnote/register  guid, platform, package      -> {success, guid, users}
 *   POST /pnote/send      guid, to (ids, comma separated), message, extra
 *                                                      -> {success, delivered[], unknown[]}
 *   GET  /pnote/messages  guid                         -> {success, messages[{from, message, extra}]}
 * State (registered users and their messages, per app) is kept in memory.
 */
final class PnoteRoutes {

    /** The apps the server knows: app id -> secret (the game's development and production apps). */
    private static final Map<String, String> APPS = Map.of(
            "YOUR_PNOTE_APP_ID_DEV", "YOUR_PNOTE_SECRET_KEY_DEV",
            "YOUR_PNOTE_APP_ID_PROD", "YOUR_PNOTE_SECRET_KEY_PROD");

    /** app id -> guid -> the user's messages. */
    private static final Map<String, Map<String, List<JSONObject>>> sUsers = new HashMap<>();

    private PnoteRoutes() {
    }

    static synchronized GameServer.Response handle(GameServer.Request request) {
        try {
            String appId = request.params.get("app_id");
            if (appId == null || !APPS.containsKey(appId) || !APPS.get(appId).equals(request.params.get("secret"))) {
                return error(403, "unknown app id or secret");
            }
            String guid = request.params.get("guid");
            if (guid == null || guid.isEmpty()) {
                return error(400, "guid missing");
            }
            Map<String, List<JSONObject>> users = sUsers.computeIfAbsent(appId, k -> new LinkedHashMap<>());
            String route = request.method + " " + request.path;
            if (route.equals("POST /pnote/register")) {
                users.putIfAbsent(guid, new ArrayList<>());
                return GameServer.Response.json(new JSONObject().put("success", true).put("guid", guid)
                        .put("users", users.size()).toString());
            }
            if (!users.containsKey(guid)) {
                return error(404, "unknown user " + guid);
            }
            if (route.equals("POST /pnote/send")) {
                JSONArray delivered = new JSONArray();
                JSONArray unknown = new JSONArray();
                for (String to : request.params.getOrDefault("to", "").split(",")) {
                    to = to.trim();
                    if (to.isEmpty()) {
                        continue;
                    }
                    if (users.containsKey(to)) {
                        users.get(to).add(new JSONObject().put("from", guid)
                                .put("message", request.params.getOrDefault("message", ""))
                                .put("extra", request.params.getOrDefault("extra", "")));
                        delivered.put(to);
                    } else {
                        unknown.put(to);
                    }
                }
                return GameServer.Response.json(new JSONObject().put("success", delivered.length() > 0)
                        .put("delivered", delivered).put("unknown", unknown).toString());
            }
            if (route.equals("GET /pnote/messages")) {
                return GameServer.Response.json(new JSONObject().put("success", true)
                        .put("messages", new JSONArray(users.get(guid))).toString());
            }
            return null;
        } catch (JSONException e) {
            return error(500, e.getMessage());
        }
    }

    private static GameServer.Response error(int status, String message) {
        try {
            return new GameServer.Response(status, "application/json",
                    new JSONObject().put("success", false).put("error", message).toString());
        } catch (JSONException e) {
            return new GameServer.Response(status, "text/plain", message);
        }
    }
}
