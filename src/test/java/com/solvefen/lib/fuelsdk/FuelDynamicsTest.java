/*
 * Checks, under Robolectric, the link between the game's dynamics calls and the engine running in
 * a WebView. After login the engine view loads an InitEngine call carrying the user's id and the
 * game id, and the dynamics-loaded broadcast goes out once. Calls on fueldynamics then appear as
 * the view's last loaded javascript: URL. The engine's exportData chunks land in fuelstorage, and
 * its sendResponse replies come back as local broadcasts to the game. start, login, listen,
 * engineView, host and idle are statically imported from FuelTestSupport.
 */
package com.solvefen.lib.fuelsdk;

import static com.solvefen.lib.fuelsdk.FuelTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solvefen.lib.fuelsdk.fuelimpl.fuelstorage;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelwebjsconnector;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Dynamics calls reach the engine as ExecMethod(...); the engine's exports and answers come back. */
@RunWith(RobolectricTestRunner.class)
public class FuelDynamicsTest {

    @Test
    public void dynamicsCallsReachTheEngineAndItsExportsAreStored() {
        Activity activity = start();
        // Registered before login, since the loaded broadcast it counts is sent during it.
        List<Intent> loaded = listen(activity, "fuelSDKDynamicsLoaded");
        Bundle user = login("dynamics-player");
        List<Intent> values = listen(activity, "fuelSDKUserValues");
        ShadowWebView web = shadowOf(engineView("dynamics"));
        String init = web.getLastLoadedUrl();
        assertTrue(init, init.startsWith("javascript:ExecMethod(\"InitEngine\", [{"));
        assertTrue(init, init.contains("\"uuid\":\"" + user.getString("userID") + "\"") && init.contains("\"gameID\":\"oddbods\""));
        assertEquals(1, loaded.size());

        // Each call returns true when passed on, and its map arrives as JSON inside the ExecMethod
        // arguments; for example, level 7 becomes [{"level":7}].
        assertTrue(fueldynamics.instance().setUserConditions(Collections.<String, Object>singletonMap("level", 7)));
        assertEquals("javascript:ExecMethod(\"SetUserConditions\", [{\"level\":7}])", web.getLastLoadedUrl());
        assertTrue(fueldynamics.instance().syncUserValues());
        assertEquals("javascript:ExecMethod(\"SyncUserValues\")", web.getLastLoadedUrl());
        // nothing to send: not passed on
        assertFalse(fueldynamics.instance().setUserConditions(Collections.<String, Object>emptyMap()));
        // The last URL still being SyncUserValues shows the empty map never reached the engine.
        assertEquals("javascript:ExecMethod(\"SyncUserValues\")", web.getLastLoadedUrl());

        // the engine's exports are stored by chunk
        fuelwebjsconnector host = host("dynamics");
        // The chunk name picks the store: gv feeds user values, uc user conditions, fv fuel data.
        // The final gv chunk, which has no data, must not wipe the coins stored by the first.
        host.exportData("{\"chunk\":\"gv\",\"data\":{\"coins\":5}}");
        host.exportData("{\"chunk\":\"uc\",\"data\":{\"level\":7}}");
        host.exportData("{\"chunk\":\"fv\",\"data\":{\"dynamicConditions\":{\"tier\":\"gold\",\"tags\":[\"a\",1]}}}");
        host.exportData("{\"chunk\":\"gv\"}");
        assertEquals(5, fuelstorage.sharedInstance().loadDynamicsUserValues().getInt("coins"));
        assertEquals(7, fuelstorage.sharedInstance().loadDynamicsUserConditions().getInt("level"));
        Bundle conditions = fuelstorage.sharedInstance().loadDynamicsFuelData().getBundle("dynamicConditions");
        assertEquals("gold", conditions.getString("tier"));
        // The mixed JSON array ["a",1] comes back as a parcelable list of two items.
        assertEquals(2, conditions.getParcelableArrayList("tags").size());
        // what cannot be written as JSON is refused, and the stored values stay
        Bundle scores = new Bundle();
        scores.putIntArray("scores", new int[] {1, 2});
        // An int array cannot be written as JSON, so the store returns false and coins stays at 5;
        // the analytics cache refuses the same value.
        assertFalse(fuelstorage.sharedInstance().storeDynamicsUserValues(scores));
        assertEquals(5, fuelstorage.sharedInstance().loadDynamicsUserValues().getInt("coins"));
        assertFalse(fuelstorage.sharedInstance().storeCachedAnalyticsEvents(Collections.<Object>singletonList(new int[] {1, 2})));

        // its answers reach the game; a reply that is not JSON is dropped
        host.sendResponse("not json");
        host.sendResponse("{\"notification\":\"fuelSDKUserValues\",\"data\":{\"coins\":5}}");
        idle();
        // idle runs the queued broadcasts; only the valid reply was turned into one, with its data
        // as extras.
        assertEquals(1, values.size());
        assertEquals(5, values.get(0).getIntExtra("coins", 0));
    }
}
