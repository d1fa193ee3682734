package gameserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the game-server stand-in (see GameServer): the Fuel API under /api/v1 and the compete page.
 * Answers {"success":true,"result":{...}} or {"success":false,"errorcode":"..."}; state in memory.
 */
final class FuelApiRoutes {

    private static final class Game {
        final String id;
        final String secret;
        final List<User> users = new ArrayList<>();
        final List<Match> matches = new ArrayList<>();
        final Map<String, JSONObject> devices = new HashMap<>();

        Game(String id, String secret) {
            this.id = id;
            this.secret = secret;
        }
    }

    private static final class User {
        final String id;
        final Game game;
        final String provider;
        final String socialId;
        final List<String> tokens = new ArrayList<>();
        final Map<String, Integer> goods = new LinkedHashMap<>();
        final Map<String, Map<String, Integer>> transactions = new HashMap<>();
        String nickname;
        String avatarURL;
        int logins;

        User(String id, Game game, String provider, String socialId) {
            this.id = id;
            this.game = game;
            this.provider = provider;
            this.socialId = socialId;
        }

        String token() {
            return tokens.get(tokens.size() - 1);
        }
    }

    private static final class Match {
        final User user;
        final String tournamentId;
        final double score;

        Match(User user, String tournamentId, double score) {
            this.user = user;
            this.tournamentId = tournamentId;
            this.score = score;
        }
    }

    /** An answer {"success":false,"errorcode":code}. */
    private static final class Failure extends Exception {
        Failure(String code) {
            super(code);
        }
    }

    private static final Map<String, Game> GAMES = new HashMap<>();
    private static final Map<String, User> USERS = new HashMap<>();
    private static final Map<String, String> TOURNAMENT_NAMES = new HashMap<>();
    private static int sCounter;

    static {
        TOURNAMENT_NAMES.put("en", "Daily tournament");
        TOURNAMENT_NAMES.put("fr", "Tournoi du jour");
        TOURNAMENT_NAMES.put("de", "Tagesturnier");
        TOURNAMENT_NAMES.put("es", "Torneo del día");
    }

    private FuelApiRoutes() {
    }

    static synchronized GameServer.Response handle(GameServer.Request request) {
        String[] path = request.path.replaceAll("/+$", "").split("/");
        Map<String, String> p = request.params;
        try {
            if (path.length == 2 && path[1].equals("compete")) {
                return new GameServer.Response(200, "text/html", competePage(p));
            }
            if (path.length < 4 || !path[1].equals("api") || !path[2].equals("v1")) {
                return null;
            }
            String method = request.method.equals("POST") ? "POST " : "GET ";
            String route = method + String.join("/", Arrays.copyOfRange(path, 3, path.length));
            JSONObject result;
            if (path.length == 6 && path[3].equals("games") && path[5].equals("config") && method.equals("GET ")) {
                result = config(game(path[4], p.get("secret")));
            } else if (route.equals("POST games")) {
                result = renewToken(p);
            } else if (route.equals("POST users/login")) {
                result = login(p);
            } else if (path.length >= 5 && path[3].equals("users")) {
                result = userRoute(method, path, authorized(path[4], p), p);
            } else if (route.equals("POST matches")) {
                result = submitMatch(authorized(p.get("authuser"), p), p);
            } else if (route.equals("GET tournaments/current")) {
                result = tournament(knownGame(p.get("gid")), p.get("language"));
            } else if (route.equals("GET avatars")) {
                result = new JSONObject().put("avatars", new JSONArray(avatars(knownGame(p.get("gid")))));
            } else if (route.equals("POST devices")) {
                result = registerDevice(knownGame(p.get("gid")), p);
            } else if (route.equals("GET devices")) {
                result = knownGame(p.get("gid")).devices.get(p.get("deviceId"));
                if (result == null) {
                    throw new Failure("UNKNOWN_DEVICE");
                }
            } else {
                return null;
            }
            return GameServer.Response.json(new JSONObject().put("success", true).put("result", result).toString());
        } catch (Failure failure) {
            return GameServer.Response.json("{\"success\":false,\"errorcode\":" + JSONObject.quote(failure.getMessage()) + "}");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- games and users ----------------------------------------------------------------------

    /** The game; the first secret given for an id registers it. */
    private static Game game(String id, String secret) throws Failure {
        if (id == null || id.isEmpty() || secret == null || secret.isEmpty()) {
            throw new Failure("MISSING_GAME");
        }
        Game game = GAMES.computeIfAbsent(id, key -> new Game(key, secret));
        if (!game.secret.equals(secret)) {
            throw new Failure("INVALID_SECRET");
        }
        return game;
    }

    private static Game knownGame(String id) throws Failure {
        Game game = id == null ? null : GAMES.get(id);
        if (game == null) {
            throw new Failure("UNKNOWN_GAME");
        }
        return game;
    }

    private static JSONObject config(Game game) throws JSONException {
        return new JSONObject()
                .put("gameId", game.id)
                .put("localizationData", GameServer.baseUrl() + "/cdn/localization/" + game.id + ".json")
                .put("analyticsSamplingFactor", 1)
                .put("dynamicData", new JSONObject().put("MaxCachedAnalyticsEvents", 75).put("players", game.users.size()));
    }

    /** The user named by uid when the request carries that user's current token. */
    private static User authorized(String uid, Map<String, String> p) throws Failure {
        User user = uid == null ? null : USERS.get(uid);
        if (user == null) {
            throw new Failure("UNKNOWN_USER");
        }
        if (!uid.equals(p.get("authuser")) || !user.game.id.equals(p.get("authgame")) || !user.token().equals(p.get("authtoken"))) {
            throw new Failure("INVALID_TOKEN");
        }
        return user;
    }

    private static String newToken(User user) {
        String token = UUID.randomUUID().toString();
        user.tokens.add(token);
        return token;
    }

    /** A new token for a user holding any token issued to it; the older ones stop working. */
    private static JSONObject renewToken(Map<String, String> p) throws Failure, JSONException {
        Game game = game(p.get("gid"), p.get("secret"));
        User user = USERS.get(p.get("pid"));
        if (user == null || user.game != game) {
            throw new Failure("UNKNOWN_USER");
        }
        if (!user.tokens.contains(p.get("oldToken"))) {
            throw new Failure("INVALID_TOKEN");
        }
        return new JSONObject().put("token", newToken(user));
    }

    /** Finds or creates the user of a social account; each login issues a new token. */
    private static JSONObject login(Map<String, String> p) throws Failure, JSONException {
        Game game = game(p.get("gid"), p.get("secret"));
        String provider = p.get("provider");
        String socialId = p.get("id");
        if (provider == null || provider.isEmpty() || socialId == null || socialId.isEmpty()) {
            throw new Failure("MISSING_SOCIAL_ID");
        }
        User user = null;
        for (User known : game.users) {
            if (known.provider.equals(provider) && known.socialId.equals(socialId)) {
                user = known;
            }
        }
        if (user == null) {
            user = new User("u" + (++sCounter), game, provider, socialId);
            user.nickname = p.containsKey("nickname") ? p.get("nickname") : "Player " + sCounter;
            List<String> avatars = avatars(game);
            user.avatarURL = p.containsKey("avatarURL") ? p.get("avatarURL") : avatars.get(sCounter % avatars.size());
            user.goods.put("welcome_pack", 1);
            game.users.add(user);
            USERS.put(user.id, user);
        }
        user.logins++;
        newToken(user);
        return userJson(user).put("token", user.token());
    }

    private static JSONObject userJson(User user) throws JSONException {
        return new JSONObject().put("id", user.id).put("nickname", user.nickname).put("avatarURL", user.avatarURL)
                .put("analyticsId", md5(user.game.id + ":" + user.id).substring(0, 16));
    }

    private static List<String> avatars(Game game) {
        List<String> avatars = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            avatars.add(GameServer.baseUrl() + "/cdn/avatars/" + game.id + "/" + i + ".png");
        }
        return avatars;
    }

    private static JSONObject userRoute(String method, String[] path, User user, Map<String, String> p) throws Failure, JSONException {
        String rest = method + String.join("/", Arrays.copyOfRange(path, 5, path.length));
        if (rest.equals("POST ")) {
            String nickname = p.get("nickname");
            if (nickname != null) {
                if (nickname.trim().isEmpty()) {
                    throw new Failure("INVALID_NICKNAME");
                }
                user.nickname = nickname.trim();
            }
            if (p.containsKey("avatarURL")) {
                user.avatarURL = p.get("avatarURL");
            }
            return userJson(user);
        } else if (rest.equals("GET values")) {
            return values(user);
        } else if (rest.equals("GET virtualgoods")) {
            return holdGoods(user);
        } else if (path.length == 7 && rest.startsWith("POST virtualgoods/")) {
            return settleGoods(user, path[6], p);
        } else if (rest.equals("GET challengecounts")) {
            return new JSONObject().put("count", playersAhead(user));
        }
        throw new Failure("UNKNOWN_REQUEST");
    }

    /** The user's values, from the logins, matches and goods the server has seen. */
    private static JSONObject values(User user) throws JSONException {
        int matches = 0;
        double best = 0;
        for (Match match : user.game.matches) {
            if (match.user == user) {
                matches++;
                best = Math.max(best, match.score);
            }
        }
        int goods = 0;
        for (int quantity : user.goods.values()) {
            goods += quantity;
        }
        JSONObject conditions = new JSONObject().put("logins", user.logins).put("matchesPlayed", matches);
        JSONObject fuelData = new JSONObject().put("userID", user.id).put("dynamicConditions", conditions);
        JSONObject gameData = new JSONObject().put("logins", user.logins).put("matchesPlayed", matches)
                .put("bestScore", best).put("virtualGoods", goods);
        return new JSONObject().put("dynamicsResult", new JSONObject().put("fuelData", fuelData).put("gameData", gameData));
    }

    // --- virtual goods --------------------------------------------------------------------------

    /** The goods the user holds, reserved under a new transaction until it is settled. */
    private static JSONObject holdGoods(User user) throws JSONException {
        String transaction = "tx" + (++sCounter);
        Map<String, Integer> held = new LinkedHashMap<>(user.goods);
        user.transactions.put(transaction, held);
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Integer> good : held.entrySet()) {
            list.put(new JSONObject().put("goodId", good.getKey()).put("quantity", good.getValue()));
        }
        return new JSONObject().put("transactionID", transaction).put("virtualGoods", list);
    }

    /** success=true consumes the transaction's goods (or those listed in goods); false gives them back. */
    private static JSONObject settleGoods(User user, String transaction, Map<String, String> p) throws Failure, JSONException {
        Map<String, Integer> held = user.transactions.remove(transaction);
        if (held == null) {
            throw new Failure("UNKNOWN_TRANSACTION");
        }
        JSONArray consumed = new JSONArray();
        if (Boolean.parseBoolean(p.get("success"))) {
            String listed = p.get("goods");
            List<String> ids = listed == null ? new ArrayList<>(held.keySet()) : Arrays.asList(listed.split(","));
            for (String id : ids) {
                Integer quantity = held.get(id);
                Integer owned = user.goods.get(id);
                if (quantity != null && owned != null) {
                    if (owned > quantity) {
                        user.goods.put(id, owned - quantity);
                    } else {
                        user.goods.remove(id);
                    }
                    consumed.put(id);
                }
            }
        }
        return new JSONObject().put("transactionID", transaction).put("consumed", consumed);
    }

    // --- compete --------------------------------------------------------------------------------

    private static String tournamentId(Game game) {
        return game.id + "-" + LocalDate.now(ZoneOffset.UTC).toEpochDay();
    }

    /** Today's tournament of the game (UTC day), its name in the asked language. */
    private static JSONObject tournament(Game game, String language) throws JSONException {
        LocalDate day = LocalDate.now(ZoneOffset.UTC);
        String name = TOURNAMENT_NAMES.get(language);
        return new JSONObject().put("tournamentID", tournamentId(game))
                .put("name", (name == null ? TOURNAMENT_NAMES.get("en") : name) + " " + day)
                .put("startDate", day.atStartOfDay().toEpochSecond(ZoneOffset.UTC))
                .put("endDate", day.plusDays(1).atStartOfDay().toEpochSecond(ZoneOffset.UTC));
    }

    /** A result of today's tournament; each one earns the player a match reward good. */
    private static JSONObject submitMatch(User user, Map<String, String> p) throws Failure, JSONException {
        if (!tournamentId(user.game).equals(p.get("tournamentID"))) {
            throw new Failure("INVALID_TOURNAMENT");
        }
        if (p.get("matchID") == null || p.get("matchID").isEmpty()) {
            throw new Failure("INVALID_MATCH");
        }
        double score;
        try {
            score = Double.parseDouble(p.get("score"));
        } catch (NullPointerException | NumberFormatException e) {
            throw new Failure("INVALID_SCORE");
        }
        user.game.matches.add(new Match(user, p.get("tournamentID"), score));
        user.goods.merge("match_reward", 1, Integer::sum);
        return new JSONObject().put("matchID", p.get("matchID")).put("rank", playersAhead(user) + 1);
    }

    /** Other players whose best score today beats the user's best (all who played, if the user has not). */
    private static int playersAhead(User user) {
        String tournament = tournamentId(user.game);
        Map<User, Double> best = new HashMap<>();
        for (Match match : user.game.matches) {
            if (match.tournamentId.equals(tournament)) {
                best.merge(match.user, match.score, Math::max);
            }
        }
        Double mine = best.get(user);
        int ahead = 0;
        for (Map.Entry<User, Double> entry : best.entrySet()) {
            if (entry.getKey() != user && (mine == null || entry.getValue() > mine)) {
                ahead++;
            }
        }
        return ahead;
    }

    private static JSONObject registerDevice(Game game, Map<String, String> p) throws Failure, JSONException {
        String deviceId = p.get("deviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            throw new Failure("MISSING_DEVICE");
        }
        String token = p.get("token");
        if (token == null || token.isEmpty()) {
            game.devices.remove(deviceId);
            return new JSONObject().put("deviceId", deviceId).put("registered", false);
        }
        JSONObject device = new JSONObject().put("deviceId", deviceId).put("token", token)
                .put("pushEnabled", Boolean.parseBoolean(p.get("pushEnabled"))).put("registered", true);
        User user = USERS.get(p.get("authuser"));
        if (user != null && user.token().equals(p.get("authtoken"))) {
            device.put("userID", user.id);
        }
        game.devices.put(deviceId, device);
        return device;
    }

    /** The scheme of the commands the page answers through: the app's PropellerSDKConstant.FUEL_URL_SCHEME. */
    private static final String HOST_SCHEME = hostScheme();

    private static String hostScheme() {
        try {
            java.lang.reflect.Field field = Class.forName("com.solvefen.lib.propeller.PropellerSDKConstant").getField("FUEL_URL_SCHEME");
            field.setAccessible(true);
            return (String) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page: links to the FUEL_URL_SCHEME commands it answers through. */
    private static String competePage(Map<String, String> p) throws JSONException {
        Game game = GAMES.get(p.get("gid"));
        if (game == null) {
            return page(p.get("language"), "<p>Unknown game</p><a href=\"" + HOST_SCHEME + "fail?reason=" + encode("unknown game") + "\">Close</a>");
        }
        User user = USERS.get(p.get("authuser"));
        if (user != null && !user.token().equals(p.get("authtoken"))) {
            user = null;
        }
        JSONObject tournament = tournament(game, p.get("language"));
        StringBuilder body = new StringBuilder();
        body.append("<h1>").append(escape(tournament.getString("name"))).append("</h1>");
        if (user != null) {
            JSONObject match = new JSONObject().put("tournamentID", tournament.getString("tournamentID"))
                    .put("matchID", "m" + (++sCounter)).put("params", new JSONObject().put("seed", sCounter));
            body.append("<p>").append(escape(user.nickname)).append(", ").append(playersAhead(user)).append(" players ahead</p>")
                    .append(link("match?data=" + encode(match.toString()), "Play"));
        } else if ("true".equals(p.get("login"))) {
            body.append(link("socialLogin?allowCache=true", "Log in"));
        }
        if ("true".equals(p.get("invite"))) {
            body.append(link("socialInvite?data=" + encode(new JSONObject().put("subject", tournament.getString("name")).toString()), "Invite"));
        }
        if ("true".equals(p.get("share"))) {
            body.append(link("socialShare?data=" + encode(new JSONObject().put("message", tournament.getString("name")).toString()), "Share"));
        }
        body.append(link("exit", "Exit"));
        body.append("<p id=\"status\"></p><script>function propellerSocialCompleted(kind, ok) {"
                + " document.getElementById('status').textContent = kind + (ok ? ' done' : ' failed'); }</script>");
        return page(p.get("language"), body.toString());
    }

    private static String page(String language, String body) {
        return "<!DOCTYPE html><html lang=\"" + escape(language == null ? "en" : language) + "\"><head><meta charset=\"utf-8\">"
                + "<title>Compete</title></head><body>" + body + "</body></html>";
    }

    private static String link(String command, String text) {
        return "<p><a href=\"" + HOST_SCHEME + escape(command) + "\">" + text + "</a></p>";
    }

    private static String encode(String text) {
        return java.net.URLEncoder.encode(text, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
