// Stand-in for Google Play games' LeaderboardScore.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

/**
 * A class here, though Google Play games declares an interface.
 */
public final class LeaderboardScore {
    private final long mRawScore;
    private final Player mScoreHolder;

    LeaderboardScore(long rawScore, Player scoreHolder) {
        mRawScore = rawScore;
        mScoreHolder = scoreHolder;
    }

    public long getRawScore() { return mRawScore; }
    public Player getScoreHolder() { return mScoreHolder; }
    public String getScoreHolderDisplayName() { return mScoreHolder.getDisplayName(); }
    /** Local players have no picture. */
    public String getScoreHolderIconImageUrl() { return ""; }
}
