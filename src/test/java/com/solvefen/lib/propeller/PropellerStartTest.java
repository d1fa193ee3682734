/*
 * Tests what fuel.setup and the notification, icon and language settings leave in the environment,
 * in storage and in broadcasts, against the local game server. The core and its statics live on
 * between tests in one run. So the first test checks the state before the config answer only when
 * no core existed yet; otherwise it just waits for the config answer. The other tests begin with
 * startCompete and read results back through fuelstorage or through broadcasts collected by
 * listen. The last test stops the server to see a failure status and restarts it in finally so
 * later tests can still reach it.
 */
package com.solvefen.lib.propeller;

import static com.solvefen.lib.fuelsdk.FuelTestSupport.*;
import static com.solvefen.lib.propeller.PropellerTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.pelritec.oddbods.resources.R;
import com.solvefen.lib.fuelsdk.fuel;
import com.solvefen.lib.fuelsdk.fuelcompete;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelimpl;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelstorage;
import com.solvefen.lib.fuelsdk.fuelmessaging.fuelmessageutil;
import com.solvefen.lib.fuelsdk.fuelnotificationtype;

import gameserver.GameServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PropellerStartTest {

    /**
     * Called anew inside waitFor rather than reusing env, so the check reads the environment as it
     * is on each poll.
     */
    private static Map<String, Object> environment() {
        return fuelimpl.globalFuelCore().getEnvironmentData();
    }

    @Test
    public void startReadiesTheEnvironmentAndTakesTheGameConfig() {
        GameServer.start();
        // A null core means no setup has run in this process yet; later tests in the same run find
        // it already set.
        boolean first = fuelimpl.globalFuelCore() == null;
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        fuel.onCreate(activity);
        fuel.setup(GAME_ID, GAME_SECRET, true, true, true);
        if (first) {
            // the config answer comes on the main looper, not yet run
            assertEquals("default", environment().get("localizationData"));
        }
        String base = GameServer.baseUrl();
        Map<String, Object> env = environment();
        assertEquals(base + "/api/v1", env.get("fuelApiUrl"));
        assertEquals(base + "/cdn/", env.get("cdnApiUrl"));
        assertEquals(base + "/analytics", env.get("analyticsApiUrl"));
        assertEquals(1L, env.get("analyticsSamplingFactor"));
        assertEquals("dynamics", env.get("dynamicsCorePath"));
        assertEquals("ignite", env.get("igniteCorePath"));
        // The analytics id is expected to begin with g2_.
        assertTrue(((String) env.get("analyticsId")).startsWith("g2_"));
        // Running the looper applies the config answer, which replaces "default" with this game's
        // localization path on the CDN.
        waitFor("game config", () -> !"default".equals(environment().get("localizationData")));
        assertEquals(base + "/cdn/localization/" + GAME_ID + ".json", environment().get("localizationData"));
        if (first) {
            assertEquals(75, fuelstorage.sharedInstance().loadDynamicData().getInt("MaxCachedAnalyticsEvents"));
        }
        assertEquals("net.selnevel.rainbow.plugin.RainbowActivity", fuelstorage.sharedInstance().loadApplicationLaunchActivityData(activity));
        assertEquals(R.drawable.app_icon, fuelstorage.sharedInstance().loadApplicationIconData(activity));
        waitFor("dynamics product", () -> product("dynamics") != null);
        // a second setup, with another game, changes nothing
        fuel.setup("other-game", "other-secret", false, false, false);
        // The game id from the first setup remains.
        assertEquals(GAME_ID, fuelimpl.globalFuelCore().gameID());
        assertNotNull(fuel.instance());
    }

    @Test
    public void notificationSwitchesKeepTheMaskAndBroadcast() {
        Activity activity = startCompete();
        List<Intent> got = listen(activity, "fuelSDKNotificationEnabled", "fuelSDKNotificationDisabled");
        assertTrue("all kinds are on before any switch", fuel.isNotificationEnabled(fuelnotificationtype.push));
        assertTrue(fuel.disableNotification(fuelnotificationtype.push));
        // Disabling push broadcasts type 1 and leaves a stored mask of 2; local stays enabled.
        assertEquals(1, await(got, "fuelSDKNotificationDisabled").getIntExtra("notificationType", -1));
        assertEquals(2, fuelstorage.sharedInstance().loadEnabledNotificationsMask(activity));
        assertFalse(fuel.isNotificationEnabled(fuelnotificationtype.push));
        assertTrue(fuel.isNotificationEnabled(fuelnotificationtype.local));
        assertTrue(fuel.enableNotification(fuelnotificationtype.push));
        assertEquals(1, await(got, "fuelSDKNotificationEnabled").getIntExtra("notificationType", -1));
        assertTrue(fuel.disableNotification(fuelnotificationtype.all));
        // With every kind disabled the mask is 0, and local now reports disabled too.
        assertEquals(0, fuelstorage.sharedInstance().loadEnabledNotificationsMask(activity));
        assertFalse(fuel.isNotificationEnabled(fuelnotificationtype.local));
        // switching "none" on changes no kind
        assertTrue(fuel.enableNotification(fuelnotificationtype.none));
        // Enabling none returns true, yet none still reports disabled and the mask stays 0.
        assertFalse(fuel.isNotificationEnabled(fuelnotificationtype.none));
        assertEquals(0, fuelstorage.sharedInstance().loadEnabledNotificationsMask(activity));
    }

    @Test
    public void notificationIconIsStoredByIdOrByName() {
        Activity activity = startCompete();
        assertTrue(fuel.instance().setNotificationIcon(R.drawable.notify_icon));
        assertEquals(R.drawable.notify_icon, fuelstorage.sharedInstance().loadNotificationIcon(activity));
        // The stored id is the small icon fuelmessageutil uses for notifications.
        assertEquals(R.drawable.notify_icon, fuelmessageutil.sharedInstance().getNotificationSmallIconResId(activity));
        // A name is resolved to the drawable's id, here app_icon.
        assertTrue(fuel.instance().setNotificationIcon("app_icon"));
        assertEquals(R.drawable.app_icon, fuelstorage.sharedInstance().loadNotificationIcon(activity));
        // an unknown name and an id that is no drawable are refused and keep the icon
        assertFalse(fuel.instance().setNotificationIcon("no_such_icon"));
        // android.R.string.ok is a string id, not a drawable, so it is refused like the unknown
        // name.
        assertFalse(fuel.instance().setNotificationIcon(android.R.string.ok));
        assertEquals(R.drawable.app_icon, fuelstorage.sharedInstance().loadNotificationIcon(activity));
        // no name: back to the application icon
        assertTrue(fuel.instance().setNotificationIcon(null));
        // A null name stores 0.
        assertEquals(0, fuelstorage.sharedInstance().loadNotificationIcon(activity));
    }

    @Test
    public void languageCodeReachesTheServer() {
        Activity activity = startCompete();
        List<Intent> got = listen(activity, "fuelSDKCompeteTournamentInfo");
        // With "fr" set, the server answers the tournament name in French.
        fuel.instance().setLanguageCode("fr");
        fuelcompete.instance().syncTournamentInfo();
        assertTrue(await(got, "fuelSDKCompeteTournamentInfo").getStringExtra("name").startsWith("Tournoi du jour"));
        // no code: the device's language again
        fuel.instance().setLanguageCode(null);
        // seen counts earlier broadcasts so the French answer is not taken for the new one.
        int seen = got.size();
        fuelcompete.instance().syncTournamentInfo();
        assertTrue(await(got, seen, "fuelSDKCompeteTournamentInfo").getStringExtra("name").startsWith("Daily tournament"));
    }

    @Test
    public void serverApiStatusFollowsTheAnswers() {
        Activity activity = startCompete();
        List<Intent> got = listen(activity, STATUS);
        fuelcompete.instance().syncTournamentInfo();
        Intent up = await(got, STATUS);
        // A successful sync reports the FUEL_API_URL status as up.
        assertEquals("FUEL_API_URL", up.getStringExtra("name"));
        assertTrue(up.getBooleanExtra("success", false));
        // an answer with success false still shows the API up
        login("status-player");
        int seen = got.size();
        Map<String, Object> result = new HashMap<>();
        result.put("tournamentID", "no-such-tournament");
        assertTrue(fuelcompete.instance().submitMatchResult(result));
        assertTrue(await(got, seen, STATUS).getBooleanExtra("success", false));
        // With the server stopped the sync must report failure; finally restarts it even if an
        // assertion fails.
        GameServer.stop();
        try {
            seen = got.size();
            fuelcompete.instance().syncTournamentInfo();
            Intent down = await(got, seen, STATUS);
            assertFalse(down.getBooleanExtra("success", true));
            // The failure status carries this description.
            assertEquals("An unknown error occurred connecting to the server", down.getStringExtra("description"));
        } finally {
            GameServer.start();
        }
    }
}
