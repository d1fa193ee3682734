/*
 * Checks two Fuel services against the local game server that FuelTestSupport.start brings up. The
 * first test covers the localization JSON: it is downloaded into storage, its path is broadcast as
 * fuelSDKLocalizationLoaded, and it is fetched again after the cached file is deleted. The second
 * covers analytics sent through the dynamics engine's host interface: they are posted, held in
 * storage while the connectivity shadow reports no network, and flushed before the next event.
 * Downloads, broadcasts and posts finish on the main looper, so every result is read only after
 * waitFor has run it.
 */
package com.solvefen.lib.fuelsdk;

import static com.solvefen.lib.fuelsdk.FuelTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solvefen.lib.fuelsdk.fuelimpl.fuellocalization;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelstorage;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelwebjsconnector;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

/** The localization file; analytics posted with a valid token, cached while offline. */
@RunWith(RobolectricTestRunner.class)
public class FuelLocalizationAnalyticsTest {

    @Test
    public void localizationFileIsDownloadedAndItsPathBroadcast() throws Exception {
        Activity activity = start();
        // The receiver is registered before setup runs so that the first broadcast is collected
        // rather than lost.
        List<Intent> loaded = listen(activity, "fuelSDKLocalizationLoaded");
        // the fetch fuel.setup starts (run again: this test's device storage is new)
        fuellocalization.sharedInstance().setup();
        // Localization data appearing in storage shows the download finished; only then is
        // getLocalizationFile asked, and exactly one broadcast is expected.
        waitFor("download", () -> !fuelstorage.sharedInstance().loadLocalizationData().isEmpty());
        assertTrue(fuel.getLocalizationFile());
        waitFor("broadcast", () -> loaded.size() == 1);
        File file = new File(loaded.get(0).getStringExtra("fileName"));
        assertEquals("oddbods.json", file.getName());
        // The broadcast path must point at the JSON the server serves for this game, read as
        // UTF-8.
        assertEquals(GAME_ID, new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getString("gameId"));

        // a cached file that has gone is fetched again on the next start; asked for at once, the
        // name is broadcast once the file is there
        assertTrue(file.delete());
        // Setup runs again with the file gone, and getLocalizationFile is called before any
        // download completes; the second broadcast must still come, with the same path, once the
        // file is back.
        fuellocalization.sharedInstance().setup();
        assertTrue(fuel.getLocalizationFile());
        waitFor("second broadcast", () -> loaded.size() == 2);
        assertEquals(file.getPath(), loaded.get(1).getStringExtra("fileName"));
        assertTrue(file.exists());
    }

    /**
     * Returns the properties of every recorded event whose event name or properties.errorName
     * equals name, so one helper finds both ordinary analytics and reported exceptions.
     */
    private static List<String> tracked(String name) {
        List<String> found = new ArrayList<>();
        for (JSONObject event : gameserver.CdnRoutes.trackedEvents()) {
            JSONObject properties = event.optJSONObject("properties");
            if (name.equals(event.optString("event")) || name.equals(properties.optString("errorName"))) {
                found.add(properties.toString());
            }
        }
        return found;
    }

    @Test
    public void analyticsArePostedWithAValidTokenAndCachedWhileOffline() {
        Activity activity = start();
        fuelwebjsconnector engine = host("dynamics");
        // Rejected posts so far, taken first so the last assertion can show this test added none.
        int rejected = gameserver.CdnRoutes.rejectedPosts();
        engine.sendAnalytic("{\"isError\":false,\"event\":\"levelWon\",\"data\":{\"level\":3}}");
        waitFor("event", () -> tracked("levelWon").size() == 1);
        String properties = tracked("levelWon").get(0);
        assertTrue(properties, properties.contains("\"level\":3") && properties.contains("\"gameId\":\"oddbods\""));

        // offline the event is kept, then sent ahead of the next one
        ShadowConnectivityManager network = shadowOf(activity.getSystemService(ConnectivityManager.class));
        // The current network info is kept so it can be restored after the offline step.
        NetworkInfo online = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        engine.sendAnalytic("{\"isError\":false,\"event\":\"levelLost\",\"data\":{\"level\":4}}");
        idle();
        // Exactly one event, levelLost, is held while there is no network.
        assertEquals(1, fuelstorage.sharedInstance().loadCachedAnalyticsEvents().size());
        network.setActiveNetworkInfo(online);
        engine.sendAnalytic("{\"isError\":false,\"event\":\"levelStarted\",\"data\":{\"level\":5}}");
        waitFor("events", () -> tracked("levelStarted").size() == 1);
        // Once levelStarted has arrived, the held levelLost must have been posted exactly once and
        // the cache left null, not merely empty.
        assertEquals(1, tracked("levelLost").size());
        assertNull(fuelstorage.sharedInstance().loadCachedAnalyticsEvents());

        // an analytic that is not JSON is reported as an error
        engine.sendAnalytic("oops");
        // The non-JSON payload shows up as a tracked event whose errorName is this text.
        waitFor("error", () -> tracked("Fuel Send Analytic Exception").size() == 1);
        assertEquals(rejected, gameserver.CdnRoutes.rejectedPosts());
    }
}
