/*
 * Loads the top all-time scores of the signed-in player's social collection for one board and adds
 * each as an entry, marking the row whose player id matches the current player as Me and every
 * other row as Friend. Whether the client is missing or disconnected, or the load fails or
 * succeeds, refresh ends in Leaderboards.publishPendingLeaderboard with the board's name. A failed
 * load therefore publishes the board with whatever entries it already held.
 */
package net.selnevel.rainbow.plugin.social;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards.LoadScoresResult;

import net.selnevel.rainbow.plugin.DebugLogType;
import net.selnevel.rainbow.plugin.RainbowActivity;
import net.selnevel.rainbow.plugin.SLGlobal;

/**
 * Fills a leaderboard with the all-time scores of the player's Play games circle (the player's own
 * row is Me, the others Friend), then publishes it. Without a signed-in player the board is published
 * empty.
 */
public class GooglePlayLeaderboardController
{
	/**
	 * The board this controller fills: it supplies the id and entry limit and receives the
	 * entries.
	 */
	private final Leaderboard m_leaderboard;

	GooglePlayLeaderboardController(Leaderboard leaderboard)
	{
		m_leaderboard = leaderboard;
	}

	void refresh()
	{
		GoogleApiClient client = RainbowActivity.s_saveGameClient;
		// With no client or no connection the board is published at once, empty of new rows, so
		// nothing is left waiting for it.
		if (client == null || !client.isConnected())
		{
			SLGlobal.DebugLog(DebugLogType.Log_Social, "GooglePlay leaderboard " + m_leaderboard.getName() + ": not signed in");
			Leaderboards.publishPendingLeaderboard(m_leaderboard.getName());
			return;
		}

		// Read before the asynchronous load and kept final so the callback can compare each score
		// holder with it.
		final String myId = Games.Players.getCurrentPlayerId(client);
		// The board's name serves as the leaderboard id, and getMaxEntryCount caps how many rows
		// come back.
		Games.Leaderboards.loadTopScores(client, m_leaderboard.getName(), LeaderboardVariant.TIME_SPAN_ALL_TIME,
				LeaderboardVariant.COLLECTION_SOCIAL, m_leaderboard.getMaxEntryCount()).setResultCallback(new ResultCallback<LoadScoresResult>()
		{
			@Override
			public void onResult(LoadScoresResult result)
			{
				if (result.getStatus().isSuccess())
				{
					LeaderboardScoreBuffer scores = result.getScores();
					// Entries are appended, not replaced, so each refresh adds its rows after any
					// already on the board.
					for (LeaderboardScore score : scores)
					{
						String id = score.getScoreHolder().getPlayerId();
						m_leaderboard.addEntry(new LeaderboardEntry(id, score.getScoreHolderDisplayName(), score.getRawScore(),
								id.equals(myId) ? Leaderboard.EntryType.Me : Leaderboard.EntryType.Friend,
								Leaderboard.EntrySource.GooglePlay, score.getScoreHolderIconImageUrl()));
					}
					// Released once copied, since each entry keeps only strings and the raw score
					// taken from the buffer.
					scores.release();
				}
				else
				{
					SLGlobal.DebugLog(DebugLogType.Log_Social, "GooglePlay leaderboard " + m_leaderboard.getName() + " failed: " + result.getStatus());
				}
				Leaderboards.publishPendingLeaderboard(m_leaderboard.getName());
			}
		});
	}
}
