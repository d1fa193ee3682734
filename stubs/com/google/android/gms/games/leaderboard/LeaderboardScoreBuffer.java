// Stand-in for Google Play games' LeaderboardScoreBuffer.
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LeaderboardScoreBuffer implements Iterable<LeaderboardScore> {
    private final List<LeaderboardScore> mItems;

    LeaderboardScoreBuffer(List<LeaderboardScore> items) {
        mItems = new ArrayList<>(items);
    }

    public Iterator<LeaderboardScore> iterator() { return mItems.iterator(); }
    /**
     * An empty release here; the real buffer frees its data.
     */
    public void release() { }
}
