/*
 * Stand-in for the game's servers (Fuel API, CDN, analytics, compete page, PNote push), which are not
 * rebuilt here. One small HTTP server on loopback; state lives in memory and every answer is computed
 * from the requests. The app finds it through the manifest setting "com.pelritec.oddbods.SERVER_URL".
 *
 * Endpoints (paths below the base URL):
 *   /api/v1/...   Fuel API, JSON {success, result | errorcode}      (FuelApiRoutes)
 *       GET  /api/v1/games/<gid>/config?secret=            game config (the first secret seen registers the game)
 *       POST /api/v1/games/  gid, secret, pid, oldToken     token renewal
 *       POST /api/v1/users/login  gid, secret, deviceId, provider, id, [nickname, avatarURL]
 *       POST /api/v1/users/<uid>  nickname, avatarURL       (auth = authuser, authtoken, authgame)
 *       GET  /api/v1/users/<uid>/values                     dynamics result: fuelData, gameData (auth)
 *       GET  /api/v1/users/<uid>/virtualgoods               goods held under a new transaction (auth)
 *       POST /api/v1/users/<uid>/virtualgoods/<tx>  success, [goods]   consume or give back (auth)
 *       GET  /api/v1/users/<uid>/challengecounts            players ahead in today's tournament (auth)
 *       POST /api/v1/matches  tournamentID, matchID, score  (auth)
 *       GET  /api/v1/tournaments/current?gid=&language=
 *       GET  /api/v1/avatars?gid=
 *       POST /api/v1/devices  gid, deviceId, token, pushEnabled;   GET /api/v1/devices?gid=&deviceId=
 *   /compete      the compete page                                   (FuelApiRoutes)
 *       GET  /compete?gid=&language=&login=&invite=&share=[&authuser=&authtoken=]
 *   /cdn/dynamics/coreV1.js, /cdn/ignite/coreV1.js   engine scripts, JSON {success, result: script}  (CdnRoutes)
 *   /cdn/localization/<gameId>.json   localization file computed from the game id  (CdnRoutes)
 *   /analytics/track   POST data (base64 JSON {events}) + token (MD5 of data and salt); events kept  (CdnRoutes)
 *   /pnote/register  POST app_id, secret, guid, platform, package   register a user  (PnoteRoutes)
 *   /pnote/send      POST app_id, secret, guid, to (ids), message, extra -> delivered/unknown ids  (PnoteRoutes)
 *   /pnote/messages  GET app_id, secret, guid   the user's messages  (PnoteRoutes)
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GameServer {

    /** The port that the manifest setting names. */
    public static final int PORT = 18231;

    private static GameServer sInstance;

    private final HttpServer mServer;

    /** One request as the routes see it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers = new LinkedHashMap<>();
        /** Query parameters, then form parameters of the body when it is form encoded. */
        public final Map<String, String> params = new LinkedHashMap<>();
        public final String body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            for (Map.Entry<String, java.util.List<String>> h : exchange.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(), h.getValue().isEmpty() ? "" : h.getValue().get(0));
            }
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            body = readAll(exchange.getRequestBody());
            String type = headers.get("content-type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(body, params);
            }
        }
    }

    /** One answer. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final String body;

        public Response(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(String body) {
            return new Response(200, "application/json", body);
        }
    }

    /** Starts the server once; later calls return the running one. */
    public static synchronized GameServer start() {
        if (sInstance == null) {
            try {
                sInstance = new GameServer();
            } catch (IOException e) {
                throw new IllegalStateException("Game server stand-in could not listen on " + PORT, e);
            }
        }
        return sInstance;
    }

    public static synchronized void stop() {
        if (sInstance != null) {
            sInstance.mServer.stop(0);
            sInstance = null;
        }
    }

    /** The base URL, as the manifest setting gives it. */
    public static String baseUrl() {
        return "http://127.0.0.1:" + PORT;
    }

    private GameServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange);
            String path = request.path;
            if (path.startsWith("/api/") || path.startsWith("/compete")) {
                response = FuelApiRoutes.handle(request);
            } else if (path.startsWith("/cdn/") || path.startsWith("/analytics/")) {
                response = CdnRoutes.handle(request);
            } else if (path.startsWith("/pnote/")) {
                response = PnoteRoutes.handle(request);
            } else {
                response = null;
            }
        } catch (RuntimeException e) {
            response = new Response(500, "text/plain", String.valueOf(e));
        }
        if (response == null) {
            response = new Response(404, "text/plain", "not found");
        }
        byte[] bytes = response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
