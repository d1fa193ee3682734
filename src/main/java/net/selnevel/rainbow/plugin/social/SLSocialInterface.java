/*
 * Static social entry points: Google Play sign-in, sign-out and achievement calls are passed to
 * GooglePlayInterface, and leaderboard requests go through the pending and current lists in
 * Leaderboards. Results go back to Unity through UnitySendMessage to the TARGET object. A
 * leaderboard name moves through RefreshLeaderboard, which starts a fetch only for a name in
 * neither list, then Leaderboards.publishPendingLeaderboard, which calls onRefreshComplete.
 * RefreshLeaderboardFinished then removes it from current so the name can be refreshed again. Text
 * sharing opens an Android chooser on RainbowActivity.s_activity, and push messages go through
 * PnoteUtil.
 */
package net.selnevel.rainbow.plugin.social;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import net.selnevel.rainbow.plugin.DebugLogType;
import net.selnevel.rainbow.plugin.RainbowActivity;
import net.selnevel.rainbow.plugin.SLGlobal;
import net.selnevel.rainbow.plugin.push.PnoteUtil;

public final class SLSocialInterface
{
	public static class Friend
	{
		/**
		 * Stays -1 when the two-argument constructor is used, because it takes no score.
		 */
		long score = -1;
		String id;
		String name;

		public Friend(String id, String name) { this.id = id; this.name = name; }
		public Friend(String id, String name, long score) { this.id = id; this.name = name; this.score = score; }

		@Override
		public boolean equals(Object in_obj)
		{
			if (in_obj == null)
			{
				return false;
			}
			
			if (!(in_obj instanceof Friend))
			{
				return false;
			}

			// Equality uses only id; name and score are ignored, so two Friend objects for the
			// same player with different scores compare equal.
			final Friend in_friend = (Friend)in_obj;
			return (in_friend.id.equals(id));
		}
		
	}

	public static void Initialise(String appID) {}

	public static void Authenticate() {}

	public static void SilentFBLogin() {}

	public static void RequestFacebookAccess() {}

	public static void FacebookLogOut() {}

	public static void GooglePlayLogout() 
	{	
		SLGlobal.DebugLog(DebugLogType.Log_Social, "GooglePlayLogOut");
		GooglePlayInterface.GPLogout();	
	}

	public static void RequestGooglePlusAccess() 
	{	
		SLGlobal.DebugLog(DebugLogType.Log_Social, "RequestGooglePlusAccess");
		GooglePlayInterface.GPSignIn(true); 
	}

	public static boolean IsSignedIntoGooglePlus() { return GooglePlayInterface.GPIsSignedIn(); }

	public static void LoadAchievements() 
	{	SLGlobal.DebugLog(DebugLogType.Log_Social, "LoadAchievements");
		GooglePlayInterface.GPLoadAchievements(); 
	}

	public static void ViewAchievements() 
	{
		SLGlobal.DebugLog(DebugLogType.Log_Social, "ViewAchievements");
		GooglePlayInterface.GPViewAchievements(); 
	}

	public static int GetAchievementProgress(String achievementId)	
	{
		return GooglePlayInterface.GPGetAchievement(achievementId).getCurrentSteps();
	}
	
	public static boolean SetAchievementProgress(String achievementId, int percentComplete) 	
	{
		// Non-positive progress returns false without calling Google Play, so 0 gives false.
		// Positive values are passed on unchanged.
		return percentComplete > 0 ? GooglePlayInterface.GPUpdateAchievement(achievementId, percentComplete) : false;
	}


	/**
	 * Current is checked before pending, so a board that RefreshLeaderboardFinished has not yet
	 * cleared is not fetched again. Only a name in neither list reaches
	 * Leaderboards.refreshLeaderboard, which creates the pending board and starts its fetch.
	 */
	public static void RefreshLeaderboard(String in_boardPathName, int in_boardSize) 
	{
		// is it already in current?
		if (Leaderboards.getLeaderboard(in_boardPathName) != null)
		{
			SLGlobal.DebugLog(DebugLogType.Log_Social, "RefreshLeaderboard - board already processing " + in_boardPathName);			
		}
		// is it already pending?
		else if (Leaderboards.getPendingLeaderboard(in_boardPathName) != null)
		{
			SLGlobal.DebugLog(DebugLogType.Log_Social, "RefreshLeaderboard - board already processing " + in_boardPathName);						
		}
		else
		{
			SLGlobal.DebugLog(DebugLogType.Log_Social, "RefreshLeaderboard - adding board to be refreshed " + in_boardPathName);			
			Leaderboards.refreshLeaderboard(in_boardPathName, in_boardSize);
		}
	}

	/**
	 * Removes the board from the current list only, so a later RefreshLeaderboard with the same
	 * name fetches it again. Pending boards are left alone.
	 */
	public static void RefreshLeaderboardFinished(String in_identifier)
	{
		SLGlobal.DebugLog(DebugLogType.Log_Social, "RefreshLeaderboardFinished " + in_identifier);
		Leaderboards.clearLeaderboard(in_identifier);
	}

	public static void SendScore(String leaderboardID, long scoreValue) {}

	public static void SendPushNotification(String toUserIDs, String message) {
		PnoteUtil.sendMessage(PnoteUtil.PNoteGUID, toUserIDs, message, "");
	}

	public static void InviteFriend(String userID, String heading, String message) {}

	/**
	 * Leaderboards.publishPendingLeaderboard calls this with the promoted board, and the board's
	 * toString text becomes the message payload. A null board sends OnRefreshFailed with an empty
	 * payload instead.
	 */
	public static void onRefreshComplete(Leaderboard in_board)
	{
		if (in_board != null) {
			SLGlobal.DebugLog(DebugLogType.Log_Social, "OnRefreshSuccess");
			UnityPlayer.UnitySendMessage(TARGET, "OnRefreshSuccess", in_board.toString());			
		} else {
			SLGlobal.DebugLog(DebugLogType.Log_Social, "OnRefreshFailed");
			UnityPlayer.UnitySendMessage(TARGET, "OnRefreshFailed", "");			
		}
	}

	public static void SetUnityTargetActive() {
		GooglePlayInterface.SetUnityTargetActive();
	}

	public static void ReaskFBReadPermissions() {}

	public static void ReaskFBWritePermissions() {}

	public static void SocialShareMessage(String subject, String text)
	{
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
		// Shows the system chooser over apps that accept plain-text sends. 11004 is the request
		// code passed back to the activity's result callback.
		RainbowActivity.s_activity.startActivityForResult(Intent.createChooser(sharingIntent, "Share via"), 11004);
	}

	/**
	 * Name of the Unity game object that receives the UnitySendMessage callbacks in
	 * onRefreshComplete.
	 */
	public static final String TARGET = "Community";
	public static final String defaultPushNotifNetwork = "fb";	

	public static class PushNotificationTriggerer
	{
		public PushNotificationTriggerer(String network, long oldScore, long newScore) {
			socialNetwork = network;
			this.oldScore = oldScore;
			this.newScore = newScore;
		}

		public void ScoresGot(List<Friend> friends, String origin) {

		}

		String socialNetwork;
		long oldScore, newScore;
	}
}
