/*
 * Drives the compete UI from the game side. open launches the page, takes the intent started for a
 * result, builds PropellerSDKActivity from it and picks the WebView out of its content view.
 * command feeds a URL to that view's WebViewClient, as the page's own navigation would. close
 * hands the page's result back through fuel.onActivityResult and resumes the game, so each open is
 * paired with a close. The first test covers the match, fail, bad-data and back-button endings and
 * the requested orientation. The second covers login, invite and share requests raised by the page
 * and the broadcasts the game gets once it resumes.
 */
package com.solvefen.lib.propeller;

import static com.solvefen.lib.fuelsdk.FuelTestSupport.*;
import static com.solvefen.lib.propeller.PropellerTestSupport.*;
import static com.solvefen.lib.propeller.PropellerUserTest.map;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solvefen.lib.fuelsdk.fuel;
import com.solvefen.lib.fuelsdk.fuelcompeteui;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelstorage;
import com.solvefen.lib.fuelsdk.fuelorientationtype;

import gameserver.GameServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Drives the compete page as its web page would: by loading FUEL_URL_SCHEME command URLs. */
@RunWith(RobolectricTestRunner.class)
public class PropellerCompeteTest {

    /**
     * Broadcast actions for the three ways the page can end.
     */
    private static final String MATCH = "fuelSDKCompeteUICompletedMatch";
    private static final String FAIL = "fuelSDKCompeteUICompletedFail";
    private static final String EXIT = "fuelSDKCompeteUICompletedExit";

    /**
     * game stays for the whole test; page and view are replaced by each open.
     */
    private Activity game;
    private PropellerSDKActivity page;
    private WebView view;

    /** Opens the page; the game pauses under it, as on a device. */
    private void open() {
        assertTrue(fuelcompeteui.instance().launch());
        // Pausing the game before the page is built matches a device, and the second test relies
        // on it: broadcasts other than social requests are held until onResume in close.
        fuel.onPause(game);
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        // The request code must match, or onActivityResult in close would not treat the result as
        // the page's.
        assertEquals(PropellerSDKConstant.REQUEST_CODE, started.requestCode);
        page = Robolectric.buildActivity(PropellerSDKActivity.class, started.intent).setup().get();
        // The page's WebView is the first child of its content view.
        view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    private boolean command(String url) {
        // true means the client took the URL as a command; false means the WebView loads it
        // normally.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    private String lastUrl() {
        return shadowOf(view).getLastLoadedUrl();
    }

    /** The page's result back to the game, as Android hands it over, then the game resumes. */
    private void close() {
        // The page must already have finished itself; its result code and intent are passed on as
        // Android would on return.
        assertTrue(page.isFinishing());
        fuel.onActivityResult(game, PropellerSDKConstant.REQUEST_CODE, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        fuel.onResume(game);
    }

    @Test
    public void pageEndsInMatchFailOrExit() {
        game = startCompete();
        List<Intent> got = listen(game, MATCH, FAIL, EXIT);
        fuelcompeteui.instance().setOrientation(fuelorientationtype.portrait);
        open();
        // Portrait set before launch becomes the sensor-portrait request on the page.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, page.getRequestedOrientation());
        Uri url = Uri.parse(lastUrl());
        // The page loads the server's /compete path with the game id as gid, compared with the
        // query stripped.
        assertEquals(GameServer.baseUrl() + "/compete", url.buildUpon().clearQuery().build().toString());
        assertEquals(GAME_ID, url.getQueryParameter("gid"));
        assertFalse("one page at a time", fuelcompeteui.instance().launch());
        assertFalse("page links load as usual", command(GameServer.baseUrl() + "/compete"));
        // The match data {"matchID":"m9","params":{"seed":3}} becomes the broadcast extras matchID
        // "m9" and a params bundle holding seed 3.
        assertTrue(command(PropellerSDKConstant.FUEL_URL_SCHEME + "match?data=" + Uri.encode("{\"matchID\":\"m9\",\"params\":{\"seed\":3}}")));
        // A result for request code 1 arrives first; the page's own result must still produce the
        // match broadcast.
        fuel.onActivityResult(game, 1, Activity.RESULT_OK, null); // another request's result: not the page's
        close();
        Intent match = await(got, MATCH);
        assertEquals("m9", match.getStringExtra("matchID"));
        assertEquals(3, match.getBundleExtra("params").getInt("seed"));

        fuelcompeteui.instance().setOrientation(fuelorientationtype.landscape);
        open();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.getRequestedOrientation());
        // The encoded reason comes back decoded as the FAIL broadcast's message extra.
        command(PropellerSDKConstant.FUEL_URL_SCHEME + "fail?reason=" + Uri.encode("no network"));
        close();
        assertEquals("no network", await(got, FAIL).getStringExtra("message"));

        // match data that is not JSON fails the page
        int seen = got.size();
        open();
        command(PropellerSDKConstant.FUEL_URL_SCHEME + "match?data=" + Uri.encode("{oops"));
        close();
        assertEquals("Bad data in command match", await(got, seen, FAIL).getStringExtra("message"));

        open();
        // The back button ends the page with the EXIT broadcast.
        page.onBackPressed();
        close();
        await(got, EXIT);
    }

    @Test
    public void socialRequestsFromThePageReachTheGame() {
        game = startCompete();
        fuelstorage.sharedInstance().storeUserDetails(null);
        List<Intent> got = listen(game, "fuelSDKSocialLoginRequest", "fuelSDKSocialInviteRequest", "fuelSDKSocialShareRequest",
                "fuelSDKUserChanged", "fuelSDKUserValues", STATUS);
        open();
        // allowCache=true from the URL is carried as a boolean extra on the login request.
        assertTrue(command(PropellerSDKConstant.FUEL_URL_SCHEME + "socialLogin?allowCache=true"));
        assertTrue(await(got, "fuelSDKSocialLoginRequest").getBooleanExtra("allowCache", false));
        // the game logs the player in and answers
        assertTrue(fuel.instance().sdkSocialLoginCompleted(map("provider", "test", "id", "page-player", "nickname", "Ann")));
        // After the login the page is loaded again with an authuser query, which must equal the
        // new user's id.
        waitFor("page shows the user", () -> lastUrl().contains("authuser="));
        waitFor("user values stored", () -> fuelstorage.sharedInstance().loadDynamicsUserValues().containsKey("logins"));
        Bundle user = fuelstorage.sharedInstance().loadUserDetails();
        String userId = user.getString("userID");
        assertEquals(userId, Uri.parse(lastUrl()).getQueryParameter("authuser"));
        assertEquals("Ann", user.getString("nickname"));
        assertNotNull(user.getString("userToken"));
        assertNotNull(user.getString("userAnalID"));
        // The new user id is also written into the dynamics fuel data.
        assertEquals(userId, fuelstorage.sharedInstance().loadDynamicsFuelData().getString("userID"));

        command(PropellerSDKConstant.FUEL_URL_SCHEME + "socialInvite?data=" + Uri.encode("{\"subject\":\"Join\"}"));
        assertEquals("Join", await(got, "fuelSDKSocialInviteRequest").getStringExtra("subject"));
        assertTrue(fuel.instance().sdkSocialInviteCompleted());
        // Completing the invite answers the page with this javascript URL; a second completion
        // returns false because no invite is pending.
        assertEquals("javascript:propellerSocialCompleted('invite',true)", lastUrl());
        assertFalse("nothing pending", fuel.instance().sdkSocialInviteCompleted());
        command(PropellerSDKConstant.FUEL_URL_SCHEME + "socialShare?data=" + Uri.encode("{\"message\":\"Hi\"}"));
        assertEquals("Hi", await(got, "fuelSDKSocialShareRequest").getStringExtra("message"));
        assertTrue(fuel.instance().sdkSocialShareCompleted());

        // a login the server refuses (no social id) keeps the user and tells the page
        assertTrue(fuel.instance().sdkSocialLoginCompleted(map("provider", "test")));
        // The refused login is reported to the page as false, and the stored token must stay the
        // same.
        waitFor("refused login", () -> "javascript:propellerSocialCompleted('login',false)".equals(lastUrl()));
        assertEquals(user.getString("userToken"), fuelstorage.sharedInstance().loadUserDetails().getString("userToken"));
        // While paused the game has only received the social request broadcasts; user and status
        // broadcasts wait for the resume in close.
        assertEquals("held while the game is paused", 0, got.stream().filter(i -> !i.getAction().startsWith("fuelSDKSocial")).count());
        command(PropellerSDKConstant.FUEL_URL_SCHEME + "exit");
        close();
        // the game resumes and gets what the login raised, in order
        assertEquals(userId, await(got, "fuelSDKUserChanged").getStringExtra("userID"));
        Intent values = await(got, "fuelSDKUserValues");
        assertEquals(fuelstorage.sharedInstance().loadDynamicsUserValues().getInt("logins"), values.getIntExtra("logins", 0));
        // The status broadcast must come before the user values broadcast.
        assertTrue(got.indexOf(await(got, STATUS)) < got.indexOf(values));
    }
}
