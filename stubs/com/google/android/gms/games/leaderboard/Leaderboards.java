// Stand-in for Google Play games' Leaderboards: scores of the local players of this device, kept on
// it; every local player counts as a friend in the social collection. Higher scores rank first.
package com.google.android.gms.games.leaderboard;

import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class Leaderboards {

    public interface LoadScoresResult extends Result {
        LeaderboardScoreBuffer getScores();
    }

    /** Keeps the player's best score. */
    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        synchronized (Leaderboards.class) {
            SharedPreferences store = Games.store(client, "leaderboards");
            Player me = Games.Players.getCurrentPlayer(client);
            String key = leaderboardId + "\n" + me.getPlayerId();
            // A higher score always wins here; a real leaderboard can be set so that lower scores
            // rank first.
            store.edit().putLong(key, Math.max(score, store.getLong(key, Long.MIN_VALUE)))
                    .putString("name\n" + me.getPlayerId(), me.getDisplayName()).commit();
        }
    }

    /**
     * span and leaderboardCollection are ignored, so every stored score of the board is ranked
     * whatever the time span or collection; the real call filters by both.
     */
    public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span,
                                                         int leaderboardCollection, int maxResults) {
        SharedPreferences store = Games.store(client, "leaderboards");
        final List<Map.Entry<String, ?>> rows = new ArrayList<>();
        for (Map.Entry<String, ?> e : store.getAll().entrySet()) {
            if (e.getKey().startsWith(leaderboardId + "\n")) {
                rows.add(e);
            }
        }
        Collections.sort(rows, new Comparator<Map.Entry<String, ?>>() {
            public int compare(Map.Entry<String, ?> a, Map.Entry<String, ?> b) {
                int byScore = Long.compare((Long) b.getValue(), (Long) a.getValue());
                return byScore != 0 ? byScore : a.getKey().compareTo(b.getKey());
            }
        });
        final List<LeaderboardScore> scores = new ArrayList<>();
        for (int i = 0; i < rows.size() && i < maxResults; i++) {
            String playerId = rows.get(i).getKey().substring(leaderboardId.length() + 1);
            Player holder = new Player(playerId, store.getString("name\n" + playerId, playerId));
            scores.add(new LeaderboardScore((Long) rows.get(i).getValue(), holder));
        }
        return new PendingResult<LoadScoresResult>(new LoadScoresResult() {
            public Status getStatus() { return new Status(0); }
            public LeaderboardScoreBuffer getScores() { return new LeaderboardScoreBuffer(scores); }
        });
    }
}
