package net.selnevel.rainbow.plugin.social;

import java.util.HashMap;
import java.util.Map;

import net.selnevel.rainbow.plugin.DebugLogType;
import net.selnevel.rainbow.plugin.SLGlobal;

/**
 * Handles access to lists of leaderboards. There are two lists:
 * <p>
 * <b>Pending</b> - New leaderboards are placed in <em>pending</em> while
 * their controllers refresh their contents.
 * <p>
 * <b>Current</b> - When a pending leaderboard is published, it is moved
 * to the <em>current</em> list.
 * <p>
 * It checks the {@link LeaderboardTypes} enum of what controllers the project
 * has enabled. Each new <em>pending</em> leaderboard gets the enabled
 * controllers added.
 * <p>
 * When required, a new leaderboard will be created in the <em>pending</em>
 * list and fetched. This is an asynchronous process, it may take some time.
 * When the leaderboard is published, it will be moved into the <em>current</em>
 * list.
 */
public final class Leaderboards 
{
	/**
	 * Enum of all controller types this project can have enabled
	 */
	public static enum LeaderboardTypes
	{
		Facebook,
		GooglePlay,
		Max
	};
	
	/**
	 * Only GooglePlay and Facebook report enabled. Max and any other value report false.
	 */
	static boolean isEnabled(LeaderboardTypes in_type)
	{
		boolean checkEnabled = true;
		// toggle enabled status to false as required
		switch (in_type)
		{
			case GooglePlay:
			case Facebook:
				break;
			default:
				checkEnabled = false;
				break;
		}
		
		return checkEnabled;
	}

	/**
	 * List of leaderboards currently displayed to the player
	 */
	private static Map<String, Leaderboard> s_currentLeaderboards = new HashMap<>(8);
	
	/**
	 * List of leaderboards that must be created before being displayed to the player
	 */
	private static Map<String, Leaderboard> s_pendingLeaderboards = new HashMap<>(8);
	
	/**
	 * Returns a value from the <b>Current</b> list or null if not found
	 * @param in_identifier name of leaderboard to return
	 * @return leaderboard instance
	 */
	
	public static Leaderboard getLeaderboard(String in_identifier)
	{
		return s_currentLeaderboards.get(in_identifier);
	}

	/**
	 * Returns a value from the <b>Pending</b> list or null if not found
	 * <p>
	 * The returned leaderboard may not be ready yet, the controllers may not
	 * have refreshed yet. It has not yet been promoted to the <b>Current</b>
	 * list.
	 * @param in_identifier name of leaderboard to return
	 * @return leaderboard instance
	 */
	public static Leaderboard getPendingLeaderboard(String in_identifier)
	{
		return s_pendingLeaderboards.get(in_identifier);		
	}
	
	/**
	 * Add a leaderboard for this name to the Pending list. If it is already
	 * Pending it won't be added. If it is the first time it has been
	 * seen, a new leaderboard will be created with all enabled controllers
	 * added.
	 * <p>
	 * The leaderboard is promoted to the Current list at
	 * {@link #publishPendingLeaderboard(String)}
	 * @param in_boardPathName name of leaderboard to refresh
	 * @param in_boardSize maximum number of entries
	 */
	public static void refreshLeaderboard(String in_boardPathName, int in_boardSize)
	{
		// Boards are keyed by path name. A repeat call while the board is pending does nothing, so
		// its board size is ignored.
		Leaderboard targetLB = 
				s_pendingLeaderboards.get(in_boardPathName);
	
		// is it already pending?
		if (targetLB == null)
		{
			// nope - add it to the queue, so we only call refresh once
			SLGlobal.DebugLog(DebugLogType.Log_Social, "Added leaderboard " + in_boardPathName + " count=" + in_boardSize);
			
			// create a new instance, with the requested options
			Leaderboard newLeaderboard = new Leaderboard(in_boardPathName);
			// in_boardSize is passed on without any range check.
			newLeaderboard.setMaxEntryCount(in_boardSize);
			
			// add each enabled controller type and add to the controller list
			if (isEnabled(LeaderboardTypes.GooglePlay)) {
				newLeaderboard.addController(new GooglePlayLeaderboardController(newLeaderboard));
			}

			SLGlobal.DebugLog(DebugLogType.Log_Social, "Added " + in_boardPathName + " to pending");
			// The board is registered in pending before fetch(), so a publish raised by the fetch
			// can find it here.
			s_pendingLeaderboards.put(in_boardPathName, newLeaderboard);
			newLeaderboard.fetch();
		}
	}

	/**
	 * Remove a leaderboard from the <b>Current</b> list
	 * <p>
	 * This is different to <em>pending</em>, which is a list of leaderboards
	 * still being refreshed.
	 * @param in_boardPathName name of leaderboard to remove
	 */
	public static void clearLeaderboard(String in_boardPathName)
	{
		// An unknown name does nothing, and pending boards are never touched here.
		if (s_currentLeaderboards.containsKey(in_boardPathName))
		{
			SLGlobal.DebugLog(DebugLogType.Log_Social, "Removed " + in_boardPathName + " current!");			
			s_currentLeaderboards.remove(in_boardPathName);
		}
	}

	/**
	 * Move the specified leaderboard from the <b>Pending</b> list to the
	 * <b>Current</b> list and notify Unity.
	 * @param in_identifier name of leaderboard to publish
	 */
	public static void publishPendingLeaderboard(String in_identifier) 
	{
		SLGlobal.DebugLog(DebugLogType.Log_Social, "publishPendingLeaderboard " + in_identifier);			
		Leaderboard leaderboardToPromote = 
				s_pendingLeaderboards.get(in_identifier);

		// An unknown or already-published name is only logged. Unity receives neither a success
		// nor a failure message.
		if (leaderboardToPromote == null)
		{
			SLGlobal.DebugLog(DebugLogType.Log_Social, "publishPendingLeaderboard FAILED");			
		}
		else
		{
			SLGlobal.DebugLog(DebugLogType.Log_Social, "Removed " + in_identifier + " from pending, added to current");		
			// After this the name is only in current. SLSocialInterface.RefreshLeaderboard then
			// refuses it until clearLeaderboard removes it.
			s_pendingLeaderboards.remove(in_identifier);
			// This replaces any current board with the same name.
			s_currentLeaderboards.put(in_identifier, leaderboardToPromote);
			// fire off callback to Unity, that this board is now in the current list
			SLSocialInterface.onRefreshComplete(leaderboardToPromote);
		}
	}

}
