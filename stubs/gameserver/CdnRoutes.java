package gameserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Part of the game-server stand-in (see GameServer): the CDN (engine scripts, localization files) and analytics. */
public final class CdnRoutes {

    private static final Pattern ENGINE = Pattern.compile("/cdn/(dynamics|ignite)/coreV1\\.js");
    private static final Pattern LOCALIZATION = Pattern.compile("/cdn/localization/([^/]+)\\.json");
    private static final String ANALYTICS_SALT = "ANALYTICS_TOKEN_SALT";

    private static final List<JSONObject> sEvents = new ArrayList<>();
    private static int sRejected;

    private CdnRoutes() {
    }

    /** The analytics events accepted so far, oldest first. */
    public static synchronized List<JSONObject> trackedEvents() {
        return new ArrayList<>(sEvents);
    }

    /** How many analytics posts were refused for a wrong token or payload. */
    public static synchronized int rejectedPosts() {
        return sRejected;
    }

    static GameServer.Response handle(GameServer.Request request) {
        Matcher engine = ENGINE.matcher(request.path);
        if (engine.matches() && "GET".equals(request.method)) {
            return GameServer.Response.json(json("success", true, "result", engineScript(engine.group(1))).toString());
        }
        Matcher localization = LOCALIZATION.matcher(request.path);
        if (localization.matches() && "GET".equals(request.method)) {
            String gameId = localization.group(1);
            JSONObject strings = json("title", gameId, "play", "Play " + gameId);
            return GameServer.Response.json(json("gameId", gameId, "strings", strings).toString());
        }
        if ("/analytics/track".equals(request.path) && "POST".equals(request.method)) {
            return track(request.params.get("data"), request.params.get("token"));
        }
        return null;
    }

    /**
     * A tiny engine for one product: the host calls ExecMethod(name, [params]); InitEngine reports ready
     * for the config's user, every other call is answered as a response named after the product and method.
     */
    private static String engineScript(String product) {
        return "function ExecMethod(name, params) {\n"
                + "  params = params || [];\n"
                + "  if (name === 'InitEngine') {\n"
                + "    fuelhost.engineReady(JSON.stringify({success: true, uuid: params[0].uuid}));\n"
                + "  } else {\n"
                + "    fuelhost.sendResponse(JSON.stringify({notification: '" + product + "' + name, data: {method: name, paramCount: params.length}}));\n"
                + "  }\n"
                + "}\n";
    }

    private static synchronized GameServer.Response track(String data, String token) {
        try {
            if (data == null || token == null || !token.equals(md5(data + ANALYTICS_SALT))) {
                throw new IllegalArgumentException("bad token");
            }
            JSONObject payload = new JSONObject(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
            JSONArray events = payload.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                sEvents.add(events.getJSONObject(i));
            }
            return GameServer.Response.json(json("success", true, "result", events.length()).toString());
        } catch (JSONException | IllegalArgumentException e) {
            sRejected++;
            return new GameServer.Response(400, "application/json", json("success", false, "errorcode", "INVALID_DATA").toString());
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
