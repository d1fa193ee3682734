package gameserver;

/** Part of the game-server stand-in (see GameServer). */
final class CdnRoutes {

    private CdnRoutes() {
    }

    static GameServer.Response handle(GameServer.Request request) {
        return null;
    }
}
