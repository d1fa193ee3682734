// Stand-in for Google Play games' Players: the signed-in local player, named by the client's account.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {

    public String getCurrentPlayerId(GoogleApiClient client) {
        return getCurrentPlayer(client).getPlayerId();
    }

    public Player getCurrentPlayer(GoogleApiClient client) {
        Games.checkConnected(client);
        String name = client.getAccountName();
        return new Player("g" + Integer.toHexString(name.toLowerCase().hashCode()), name);
    }
}
