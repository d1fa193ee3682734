package gameserver;

/** Part of the game-server stand-in (see GameServer). */
final class PnoteRoutes {

    private PnoteRoutes() {
    }

    static GameServer.Response handle(GameServer.Request request) {
        return null;
    }
}
