/*
 * Runs the ignite product end to end under Robolectric against a test game server. The first test
 * drives every fuelignite call and checks the exact javascript: URL the engine view last loaded.
 * The second feeds the engine host replies, exports and web requests and follows them into
 * broadcasts, per-user storage, the web proxy's fetch and cache, token renewal and error
 * reporting. Its steps build on one another: the cache answer for h2 relies on h1's fetch, and the
 * proxy cache checked on pause must hold that same URL.
 */
package com.solvefen.lib.fuelsdk;

import static com.solvefen.lib.fuelsdk.FuelTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.solvefen.lib.fuelsdk.fuelimpl.fuelstorage;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelwebjsconnector;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelwebproxy;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Every ignite call reaches the engine; its replies reach the game, storage and the web proxy. */
@RunWith(RobolectricTestRunner.class)
public class FuelIgniteTest {

    /**
     * Every engine call starts with this prefix; exec's expected string supplies the method name
     * and JSON arguments after it.
     */
    private static final String EXEC = "javascript:ExecMethod(\"";

    @Test
    public void everyIgniteCallReachesTheEngine() {
        start();
        login("ignite-caller");
        ShadowWebView web = shadowOf(engineView("ignite"));
        fuelignite ignite = fuelignite.instance();
        List<Object> tags = Collections.<Object>singletonList("daily");
        // Arguments become one JSON array; getEvents(null) has no argument list at all, so its URL
        // ends right after the quoted name.
        exec(web, ignite.execMethod("Custom", Arrays.<Object>asList(1, "x")), "Custom\", [1,\"x\"])");
        exec(web, ignite.sendProgress(Collections.<String, Object>singletonMap("score", 3), tags), "SendProgress\", [{\"score\":3},[\"daily\"]])");
        exec(web, ignite.getEvents(tags), "GetEvents\", [[\"daily\"]])");
        exec(web, ignite.getEvents(null), "GetEvents\")");
        exec(web, ignite.getSampleEvents(tags), "GetSampleEvents\", [[\"daily\"]])");
        exec(web, ignite.joinEvent("e1"), "JoinEvent\", [\"e1\"])");
        exec(web, ignite.getLeaderBoard("b1"), "GetLeaderBoard\", [\"b1\"])");
        exec(web, ignite.getMission("m1"), "GetMission\", [\"m1\"])");
        exec(web, ignite.getQuest("q1"), "GetQuest\", [\"q1\"])");
        exec(web, ignite.getOffer("o1"), "GetOffer\", [\"o1\"])");
        exec(web, ignite.acceptOffer("o1"), "AcceptOffer\", [\"o1\"])");
        // a value JSON cannot hold is not passed on
        assertFalse(ignite.execMethod("Custom", Arrays.<Object>asList(new Object())));
        assertEquals(EXEC + "AcceptOffer\", [\"o1\"])", web.getLastLoadedUrl());
    }

    /**
     * Checks both that the call reported it was sent and that its URL equals the expected one
     * exactly.
     */
    private static void exec(ShadowWebView web, boolean sent, String call) {
        assertTrue(call, sent);
        assertEquals(EXEC + call, web.getLastLoadedUrl());
    }

    @Test
    public void engineRepliesReachTheGameStorageAndTheWebProxy() throws Exception {
        Activity activity = start();
        // Used later to log in a second time, which issues a fresh token.
        Map<String, Object> social = new HashMap<>();
        social.put("provider", "test");
        social.put("id", "ignite-player");
        Bundle user = login("ignite-player");
        ShadowWebView web = shadowOf(engineView("ignite"));
        fuelwebjsconnector host = host("ignite");

        // answers are broadcast, exports stored per user and chunk
        List<Intent> events = listen(activity, "fuelSDKIgniteEvents");
        // The notification field names the broadcast action and data becomes its extras, the event
        // list arriving as a parcelable list of bundles.
        host.sendResponse("{\"notification\":\"fuelSDKIgniteEvents\",\"data\":{\"events\":[{\"id\":\"e1\"}]}}");
        // Stored under the logged-in user's id and then under the chunk name missions.
        host.exportData("{\"chunk\":\"missions\",\"data\":{\"done\":2}}");
        idle();
        assertEquals("e1", ((Bundle) events.get(0).getParcelableArrayListExtra("events").get(0)).getString("id"));
        assertEquals(Collections.singletonMap("done", 2),
                fuelstorage.sharedInstance().loadUserIgniteData(user.getString("userID")).get("missions"));

        // the stored token has been replaced since: the request renews it and is retried
        String oldToken = user.getString("userToken");
        fuel.instance().sdkSocialLoginCompleted(social);
        // waitFor polls until storage holds a token other than the first login's.
        waitFor("second login", () -> !oldToken.equals(fuelstorage.sharedInstance().loadUserDetails().getString("userToken")));
        idle();
        // Put back into storage, so the next request starts with a token the server has since
        // replaced.
        user.putString("userToken", oldToken);
        fuelstorage.sharedInstance().storeUserDetails(user);
        // The same user-values URL serves h1 to h4 and is the key looked for in the proxy cache.
        String url = gameserver.GameServer.baseUrl() + "/api/v1/users/" + user.getString("userID") + "/values";
        host.makeRequest("{\"handlerID\":\"h1\",\"request\":{\"method\":\"GET\",\"url\":\"" + url + "\"},"
                + "\"policy\":{\"fetchRespond\":true,\"fetchStore\":true}}");
        // Answers start with RespondToRequest and the handler id, so the test waits on that
        // prefix; success true and dynamicsResult show the retried fetch went through.
        waitFor("answer", () -> web.getLastLoadedUrl().startsWith(EXEC + "RespondToRequest\", [\"h1\","));
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains("\"success\":true") && web.getLastLoadedUrl().contains("dynamicsResult"));
        // The renewed token has replaced the stale one in storage.
        String newToken = fuelstorage.sharedInstance().loadUserDetails().getString("userToken");
        assertNotEquals(oldToken, newToken);

        // the same URL from the cache only, then the cache is written on pause
        host.makeRequest("{\"handlerID\":\"h2\",\"request\":{\"method\":\"GET\",\"url\":\"" + url + "\"},"
                + "\"policy\":{\"cacheRespond\":true,\"cacheRespondTime\":0,\"fetchRespond\":false}}");
        // With fetchRespond false and a cacheRespondTime of 0, only the entry h1 cached can
        // answer, and it comes back marked cached true.
        waitFor("cached answer", () -> web.getLastLoadedUrl().startsWith(EXEC + "RespondToRequest\", [\"h2\","));
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains("\"cached\":true"));
        // a request that is not JSON gets a failure answer
        host.makeRequest("{not json");
        // With no handler id to read, the failure answer carries null as its id and an error of
        // type request.
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith(EXEC + "RespondToRequest\", [null,{"));
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains("\"type\":\"request\""));

        // Products listen while resumed only; the proxy cache is written on pause
        fuel.onPause(activity);
        // onPause writes the proxy cache, which now holds h1's URL as a key.
        assertTrue(new JSONObject(fuelstorage.sharedInstance().loadWebProxyCache()).has(url));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("fuelSDKUserValues"));
        idle();
        // While paused the broadcast does not reach the engine, so the last call is still a
        // RespondToRequest; after onResume the same broadcast turns into an UpdateEngine call.
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith(EXEC + "RespondToRequest\""));
        fuel.onResume(activity);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("fuelSDKUserValues"));
        idle();
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith(EXEC + "UpdateEngine\", [{"));

        // a stored cache that is not JSON: the proxy, built anew as on the next start, begins empty
        fuelstorage.sharedInstance().storeWebProxyCache("{not json");
        // Clearing the singleton field makes the next request build the proxy again from the
        // broken stored cache.
        Field proxy = fuelwebproxy.class.getDeclaredField("sInstance");
        proxy.setAccessible(true);
        proxy.set(null, null);
        host.makeRequest("{\"handlerID\":\"h3\",\"request\":{\"method\":\"GET\",\"url\":\"" + url + "\"},"
                + "\"policy\":{\"cacheRespond\":true,\"cacheRespondTime\":0,\"fetchRespond\":false}}");
        waitFor("cache miss", () -> web.getLastLoadedUrl().startsWith(EXEC + "RespondToRequest\", [\"h3\","));
        // h3 allows only a cache answer, so the empty rebuilt cache gives a cachemiss failure.
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains("\"type\":\"cachemiss\""));

        // no user stored: the token cannot be renewed, the request gets a failure answer, and the
        // error report names the request
        fuelstorage.sharedInstance().storeUserDetails(null);
        host.makeRequest("{\"handlerID\":\"h4\",\"request\":{\"method\":\"GET\",\"url\":\"" + url + "\"}}");
        // The error is found among the events the test server tracked, matched by message; its
        // errorData then names the request's url.
        waitFor("error report", () -> errorData("Undefined user ID and/or user token") != null);
        waitFor("failure answer", () -> web.getLastLoadedUrl().startsWith(EXEC + "RespondToRequest\", [\"h4\","));
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains("\"success\":false"));
        assertEquals(url, errorData("Undefined user ID and/or user token").optString("url"));
    }

    /**
     * Returns the parsed errorData of the first tracked event whose errorMessage matches, or null
     * so waitFor keeps polling; a missing errorData parses as an empty object.
     */
    private static JSONObject errorData(String message) {
        for (JSONObject event : gameserver.CdnRoutes.trackedEvents()) {
            JSONObject properties = event.optJSONObject("properties");
            if (message.equals(properties.optString("errorMessage"))) {
                return call(() -> new JSONObject(properties.optString("errorData", "{}")));
            }
        }
        return null;
    }
}
