package net.selnevel.rainbow.plugin.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.AchievementEntity;
import com.google.android.gms.games.achievement.Achievements;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import net.selnevel.rainbow.plugin.DebugLogType;
import net.selnevel.rainbow.plugin.RainbowActivity;
import net.selnevel.rainbow.plugin.SLGlobal;
import net.selnevel.rainbow.plugin.cloud.CloudInterface;

/**
 * Google Play games sign-in and achievements, on RainbowActivity's client. Each sign-in change goes to
 * CloudInterface.GPNotifySignIn and to Unity ("OnGooglePlaySignIn", "true"/"false"); Unity messages
 * wait until SetUnityTargetActive says the target object is there. A player who signed in is signed in
 * again silently on later launches, until GPLogout.
 */
public final class GooglePlayInterface
{
	private static final String SIGNED_IN_PREF_KEY = "gp_signed_in";
	public static final int RC_ACHIEVEMENTS = 9003;

	private static boolean s_unityTargetActive = false;
	private static String s_pendingSignInMessage = null;
	private static final Map<String, Achievement> s_achievements = new HashMap<>();

	public static final GoogleApiClient.ConnectionCallbacks s_connectionCallbacks = new GoogleApiClient.ConnectionCallbacks()
	{
		@Override
		public void onConnected(Bundle connectionHint)
		{
			SLGlobal.DebugLog(DebugLogType.Log_Social, "GooglePlay signed in");
			prefs().edit().putBoolean(SIGNED_IN_PREF_KEY, true).commit();
			notifySignIn(true);
			GPLoadAchievements();
		}

		@Override
		public void onConnectionSuspended(int cause)
		{
			SLGlobal.DebugLog(DebugLogType.Log_Social, "GooglePlay connection suspended, reconnecting");
			RainbowActivity.s_saveGameClient.connect();
		}
	};

	/**
	 * Unasked (userRequested false), it signs in only a player who had signed in and not out.
	 */
	public static void GPSignIn(boolean userRequested)
	{
		GoogleApiClient client = RainbowActivity.s_saveGameClient;
		if (client.isConnected() || (!userRequested && !prefs().getBoolean(SIGNED_IN_PREF_KEY, false)))
		{
			return;
		}
		SLGlobal.DebugLog(DebugLogType.Log_Social, "GooglePlay signing in");
		client.connect();
	}

	public static void GPLogout()
	{
		GoogleApiClient client = RainbowActivity.s_saveGameClient;
		prefs().edit().putBoolean(SIGNED_IN_PREF_KEY, false).commit();
		if (client.isConnected())
		{
			Games.signOut(client);
			client.disconnect();
			s_achievements.clear();
			notifySignIn(false);
		}
	}

	public static boolean GPIsSignedIn()
	{
		return RainbowActivity.s_saveGameClient != null && RainbowActivity.s_saveGameClient.isConnected();
	}

	/**
	 * Loads the player's achievements for GPGetAchievement, then tells Unity how many there are
	 * ("OnAchievementsLoaded").
	 */
	public static void GPLoadAchievements()
	{
		if (!GPIsSignedIn())
		{
			SLGlobal.DebugLog(DebugLogType.Log_Social, "LoadAchievements: not signed in");
			return;
		}
		Games.Achievements.load(RainbowActivity.s_saveGameClient, false).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>()
		{
			@Override
			public void onResult(Achievements.LoadAchievementsResult result)
			{
				if (!result.getStatus().isSuccess())
				{
					SLGlobal.DebugLog(DebugLogType.Log_Social, "LoadAchievements failed: " + result.getStatus());
					return;
				}
				AchievementBuffer achievements = result.getAchievements();
				s_achievements.clear();
				for (Achievement achievement : achievements)
				{
					s_achievements.put(achievement.getAchievementId(), achievement);
				}
				achievements.release();
				UnityPlayer.UnitySendMessage(SLSocialInterface.TARGET, "OnAchievementsLoaded", Integer.toString(s_achievements.size()));
			}
		});
	}

	public static void GPViewAchievements()
	{
		if (!GPIsSignedIn())
		{
			SLGlobal.DebugLog(DebugLogType.Log_Social, "ViewAchievements: not signed in");
			return;
		}
		RainbowActivity.s_activity.startActivityForResult(Games.Achievements.getAchievementsIntent(RainbowActivity.s_saveGameClient), RC_ACHIEVEMENTS);
	}

	/**
	 * The achievement as last loaded; one not loaded (or unknown) has no steps yet.
	 */
	public static Achievement GPGetAchievement(String achievementId)
	{
		Achievement achievement = s_achievements.get(achievementId);
		return achievement != null ? achievement : new AchievementEntity(achievementId, 0);
	}

	/**
	 * Sets the achievement's steps to the percentage (steps never go down), then reloads. False when
	 * not signed in.
	 */
	public static boolean GPUpdateAchievement(String achievementId, int percentComplete)
	{
		if (!GPIsSignedIn())
		{
			return false;
		}
		Games.Achievements.setSteps(RainbowActivity.s_saveGameClient, achievementId, percentComplete);
		GPLoadAchievements();
		return true;
	}

	public static void SetUnityTargetActive()
	{
		s_unityTargetActive = true;
		if (s_pendingSignInMessage != null)
		{
			UnityPlayer.UnitySendMessage(SLSocialInterface.TARGET, "OnGooglePlaySignIn", s_pendingSignInMessage);
			s_pendingSignInMessage = null;
		}
	}

	private static void notifySignIn(boolean signedIn)
	{
		CloudInterface.GPNotifySignIn(signedIn);
		if (s_unityTargetActive)
		{
			UnityPlayer.UnitySendMessage(SLSocialInterface.TARGET, "OnGooglePlaySignIn", Boolean.toString(signedIn));
		}
		else
		{
			s_pendingSignInMessage = Boolean.toString(signedIn);
		}
	}

	private static SharedPreferences prefs()
	{
		return RainbowActivity.s_appContext.getSharedPreferences(RainbowActivity.s_appContext.getPackageName(), Context.MODE_PRIVATE);
	}
}
