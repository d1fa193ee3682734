// Stand-in for Google Play games' Achievements: the local player's incremental achievements kept on
// the device. An achievement is known once steps were set for it; it is unlocked at TOTAL_STEPS.
package com.google.android.gms.games.achievement;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Achievements {
    /**
     * All achievements here share one fixed total; in the real service each achievement has its
     * own total steps.
     */
    public static final int TOTAL_STEPS = 100;

    public interface LoadAchievementsResult extends Result {
        AchievementBuffer getAchievements();
    }

    /**
     * forceReload is ignored, and only achievements with steps set are listed; the real call lists
     * every achievement defined for the game.
     */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        String prefix = Games.Players.getCurrentPlayerId(client) + "/";
        final List<Achievement> items = new ArrayList<>();
        for (Map.Entry<String, ?> e : new TreeMap<>(Games.store(client, "achievements").getAll()).entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                items.add(new AchievementEntity(e.getKey().substring(prefix.length()), (Integer) e.getValue()));
            }
        }
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            public Status getStatus() { return new Status(0); }
            public AchievementBuffer getAchievements() { return new AchievementBuffer(items); }
        });
    }

    /** Steps never go down, and stop at TOTAL_STEPS. */
    public void setSteps(GoogleApiClient client, String id, int numSteps) {
        SharedPreferences store = Games.store(client, "achievements");
        String key = Games.Players.getCurrentPlayerId(client) + "/" + id;
        store.edit().putInt(key, Math.min(TOTAL_STEPS, Math.max(numSteps, store.getInt(key, 0)))).commit();
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        Games.Players.getCurrentPlayerId(client);
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }
}
