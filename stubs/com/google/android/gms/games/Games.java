// Stand-in for Google Play games services: the signed-in local player's snapshots, achievements and
// leaderboard scores are kept on the device (SharedPreferences of the client's context).
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Snapshots Snapshots = new Snapshots();
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Players Players = new Players();

    private Games() {
    }

    public static PendingResult<Status> signOut(GoogleApiClient client) {
        checkConnected(client);
        return new PendingResult<Status>(new Status(0));
    }

    /** The stand-in's store for one kind of data; throws as the real calls do when not signed in. */
    public static SharedPreferences store(GoogleApiClient client, String kind) {
        checkConnected(client);
        return client.getContext().getSharedPreferences("gms_games_" + kind, Context.MODE_PRIVATE);
    }

    static void checkConnected(GoogleApiClient client) {
        if (!client.hasApi(API)) {
            throw new IllegalStateException("GoogleApiClient is not configured to use Games.API");
        }
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
