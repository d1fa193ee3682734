package gameserver;

/** Part of the game-server stand-in (see GameServer). */
final class FuelApiRoutes {

    private FuelApiRoutes() {
    }

    static GameServer.Response handle(GameServer.Request request) {
        return null;
    }
}
