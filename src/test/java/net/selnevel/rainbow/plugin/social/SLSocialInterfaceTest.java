/*
 * Exercises the social layer on the on-device games services: Google Play sign-in and the results
 * it sends to Unity's Community object, incremental achievements, sign-in kept over a relaunch
 * until logout, leaderboard refreshes sent as JSON, and text sharing through a chooser. Sign-in
 * and loads finish in main-looper callbacks, so idle() comes between a call and the checks on its
 * result.
 */
package net.selnevel.rainbow.plugin.social;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.unity3d.player.UnityPlayer;

import net.selnevel.rainbow.plugin.RainbowActivity;
import net.selnevel.rainbow.plugin.RainbowTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class SLSocialInterfaceTest extends RainbowTestBase {

    @Test
    public void signInAchievementsAndLogout() {
        SLSocialInterface.SetUnityTargetActive(); // sends what an earlier sign-in left waiting
        // Clearing here makes the sign-in below the first message recorded, so its list reads
        // [true].
        UnityPlayer.messages.clear();
        assertFalse(SLSocialInterface.IsSignedIntoGooglePlus());
        assertFalse(SLSocialInterface.SetAchievementProgress("ach_speed", 50)); // not signed in

        SLSocialInterface.RequestGooglePlusAccess();
        idle();
        assertTrue(SLSocialInterface.IsSignedIntoGooglePlus());
        assertEquals("[true]", unity("Community", "OnGooglePlaySignIn").toString());

        assertTrue(SLSocialInterface.SetAchievementProgress("ach_speed", 40));
        assertFalse(SLSocialInterface.SetAchievementProgress("ach_jump", 0)); // never sent
        idle();
        assertEquals(40, SLSocialInterface.GetAchievementProgress("ach_speed"));
        // An achievement that was never sent reads back as 0.
        assertEquals(0, SLSocialInterface.GetAchievementProgress("ach_jump"));
        SLSocialInterface.ViewAchievements();
        // The achievements screen is started for a result, so it is taken from that queue of the
        // shadow activity.
        ShadowActivity.IntentForResult view = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", view.intent.getAction());

        // A signed-in player is signed in again on the next launch, until logging out
        launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(SLSocialInterface.IsSignedIntoGooglePlus());
        // Progress outlives the relaunch because the games store keeps it in SharedPreferences.
        assertEquals(40, SLSocialInterface.GetAchievementProgress("ach_speed"));
        SLSocialInterface.GooglePlayLogout();
        assertFalse(SLSocialInterface.IsSignedIntoGooglePlus());
        // Index 2 means the relaunch is expected to send one more true before logout sends false.
        assertEquals("false", unity("Community", "OnGooglePlaySignIn").get(2));
        launch(new Intent(Intent.ACTION_MAIN));
        assertFalse(SLSocialInterface.IsSignedIntoGooglePlus());
    }

    /**
     * Parses the OnRefreshSuccess message at that index, counted from 0, and returns its entries
     * array.
     */
    JSONArray entries(int message) throws Exception {
        return new JSONObject(unity("Community", "OnRefreshSuccess").get(message)).getJSONArray("entries");
    }

    @Test
    public void leaderboardRefresh() throws Exception {
        // Even before sign-in, Unity gets an answer: the board name with an empty entries list.
        SLSocialInterface.RefreshLeaderboard("lb_offline", 10);
        assertEquals("{\"name\":\"lb_offline\",\"entries\":[]}", unity("Community", "OnRefreshSuccess").get(0));

        SLSocialInterface.RequestGooglePlusAccess();
        // This client, on a second account, shares the app context, so its score lands in the same
        // store and comes back as a friend.
        GoogleApiClient friend = new GoogleApiClient.Builder(activity).addApi(Games.API).setAccountName("Slick").build();
        friend.connect();
        idle();
        Games.Leaderboards.submitScore(friend, "lb_race", 500);
        // The app's own client is expected to score under the name Player.
        Games.Leaderboards.submitScore(RainbowActivity.s_saveGameClient, "lb_race", 900);

        SLSocialInterface.RefreshLeaderboard("lb_race", 10);
        SLSocialInterface.RefreshLeaderboard("lb_race", 10); // already pending
        idle();
        SLSocialInterface.RefreshLeaderboard("lb_race", 10); // already current
        idle();
        // Only the first of the three refreshes sends a message, which makes two with the offline
        // one.
        assertEquals(2, unity("Community", "OnRefreshSuccess").size());
        JSONArray board = entries(1);
        assertEquals(2, board.length());
        // Entries come highest first, so the player's own 900 comes before the friend's 500.
        assertEquals("Player", board.getJSONObject(0).getString("name"));
        assertEquals("900", board.getJSONObject(0).getString("score"));
        assertTrue(board.getJSONObject(0).getBoolean("isMe"));
        assertEquals("Slick", board.getJSONObject(1).getString("name"));
        assertTrue(board.getJSONObject(1).getBoolean("isFriend"));
        assertEquals("GooglePlay", board.getJSONObject(1).getString("source"));

        SLSocialInterface.RefreshLeaderboardFinished("lb_unknown"); // nothing to clear
        // Finishing the refresh lets the next refresh of this board be sent again.
        SLSocialInterface.RefreshLeaderboardFinished("lb_race");
        // A limit of 1 keeps only the top score, 900.
        SLSocialInterface.RefreshLeaderboard("lb_race", 1);
        idle();
        assertEquals(1, entries(2).length());
        assertEquals("900", entries(2).getJSONObject(0).getString("score"));
    }

    @Test
    public void shareMessage() {
        SLSocialInterface.SocialShareMessage("New record", "I ran 900 m in Oddbods!");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(11004, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The send intent travels inside the chooser as its EXTRA_INTENT.
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("New record", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I ran 900 m in Oddbods!", send.getStringExtra(Intent.EXTRA_TEXT));

        SLSocialInterface.SocialShareMessage(null, "no subject"); // still shared
        send = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("no subject", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
