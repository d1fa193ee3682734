/*
 * Exercises the fuel SDK's user, virtual-goods and compete calls under Robolectric, judging each
 * call by the local broadcasts it produces. Each test starts the SDK with startCompete, registers
 * one listener list for the actions it expects, then fires requests and blocks in await until a
 * matching intent arrives. When an action is expected a second time, the list size before the call
 * is passed as the start index, so an earlier broadcast of the same action is not matched again.
 * All three tests finish by clearing the stored user with storeUserDetails(null) and checking the
 * calls that follow.
 */
package com.solvefen.lib.propeller;

import static com.solvefen.lib.fuelsdk.FuelTestSupport.*;
import static com.solvefen.lib.propeller.PropellerTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.solvefen.lib.fuelsdk.fuel;
import com.solvefen.lib.fuelsdk.fuelcompete;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelstorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PropellerUserTest {

    private static final String VG_LIST = "fuelSDKVirtualGoodList";

    /**
     * Builds a map from alternating key/value arguments: map("a", 1, "b", 2) gives {a=1, b=2}.
     * Keys must be Strings or the cast throws ClassCastException. An odd argument count makes
     * pairs[i + 1] throw ArrayIndexOutOfBoundsException on the last key. A repeated key keeps the
     * later value.
     */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Reads what the SDK's storage holds now, so assertions check what was persisted, not only
     * what was broadcast.
     */
    private static Bundle user() {
        return fuelstorage.sharedInstance().loadUserDetails();
    }

    @Test
    public void userInfoIsReadUpdatedAndAvatarsListed() {
        Activity activity = startCompete();
        // The Bundle returned at login is the stored user; its analytics ID and nickname are what
        // the info broadcast must echo.
        Bundle user = login("info-player");
        List<Intent> got = listen(activity, "fuelSDKUserInfo", "fuelSDKUserUpdated", "fuelSDKUserAvatars");
        assertTrue(fuel.instance().requestUserInfo());
        Intent info = await(got, "fuelSDKUserInfo");
        assertEquals(user.getString("userAnalID"), info.getStringExtra("analyticsID"));
        assertEquals(user.getString("nickname"), info.getStringExtra("nickname"));
        assertTrue(fuel.instance().requestUpdateUserInfo(map("nickname", "Zed")));
        assertEquals("Zed", await(got, "fuelSDKUserUpdated").getStringExtra("nickname"));
        // The update is checked twice: the broadcast carries the new nickname, and storage holds
        // it too.
        assertEquals("Zed", user().getString("nickname"));
        assertTrue(fuel.instance().requestUserAvatars());
        // The avatars broadcast carries a parcelable list under "avatars", which the test expects
        // to hold exactly four entries.
        assertEquals(4, await(got, "fuelSDKUserAvatars").getParcelableArrayListExtra("avatars").size());
        // a blank nickname is refused by the server: nothing changes
        int seen = got.size();
        // The request still returns true, because refusal only comes in the server's reply;
        // answered waits for that status broadcast so the size check below runs after the server
        // has answered.
        answered(activity, () -> assertTrue(fuel.instance().requestUpdateUserInfo(map("nickname", " "))));
        idle();
        assertEquals(seen, got.size());
        assertEquals("Zed", user().getString("nickname"));
        fuelstorage.sharedInstance().storeUserDetails(null);
        // With no stored user the request returns false at once.
        assertFalse("no user, no update", fuel.instance().requestUpdateUserInfo(map("nickname", "Kim")));
    }

    /**
     * Entries of the goods list are Bundles, as the cast below shows.
     */
    private static List<Parcelable> goods(Intent list) {
        return list.getParcelableArrayListExtra("virtualGoods");
    }

    @Test
    public void virtualGoodsAreConsumedOrGivenBack() {
        Activity activity = startCompete();
        login("goods-player");
        List<Intent> got = listen(activity, VG_LIST, "fuelSDKVirtualGoodRollback", "fuelSDKVirtualGoodConsumeSuccess");
        assertTrue(fuel.instance().syncVirtualGoods());
        Intent list = await(got, VG_LIST);
        assertEquals("welcome_pack", ((Bundle) goods(list).get(0)).getString("goodId"));
        String transaction = list.getStringExtra("transactionID");
        // Acknowledging with false rolls the transaction back, and the rollback broadcast names
        // the same transaction ID.
        assertTrue(fuel.instance().acknowledgeVirtualGoods(transaction, false));
        assertEquals(transaction, await(got, "fuelSDKVirtualGoodRollback").getStringExtra("transactionID"));
        int seen = got.size();
        fuel.instance().syncVirtualGoods();
        // Starting at seen skips the first VG_LIST broadcast and returns the one answering this
        // new sync.
        list = await(got, seen, VG_LIST);
        assertEquals("given back", 1, goods(list).size());
        // Acknowledging with true and the consumed good IDs ends in a consume-success broadcast;
        // the third sync after it returns an empty list.
        assertTrue(fuel.instance().acknowledgeVirtualGoods(list.getStringExtra("transactionID"), Collections.singletonList("welcome_pack"), true));
        await(got, "fuelSDKVirtualGoodConsumeSuccess");
        seen = got.size();
        fuel.instance().syncVirtualGoods();
        assertTrue(goods(await(got, seen, VG_LIST)).isEmpty());
        // a transaction the server does not know is rolled back
        seen = got.size();
        fuel.instance().acknowledgeVirtualGoods("tx-unknown", true);
        assertEquals("tx-unknown", await(got, seen, "fuelSDKVirtualGoodRollback").getStringExtra("transactionID"));
        fuelstorage.sharedInstance().storeUserDetails(null);
        assertFalse(fuel.instance().syncVirtualGoods());
        // Without a user both calls return false, even for a transaction ID that existed.
        assertFalse(fuel.instance().acknowledgeVirtualGoods(transaction, true));
    }

    @Test
    public void matchResultsMoveTheChallengeCounts() {
        Activity activity = startCompete();
        List<Intent> got = listen(activity, "fuelSDKCompeteTournamentInfo", "fuelSDKCompeteChallengeCount");
        // Tournament info is synced before any login, and its tournamentID is reused for every
        // result submitted below.
        fuelcompete.instance().syncTournamentInfo();
        String tournament = await(got, "fuelSDKCompeteTournamentInfo").getStringExtra("tournamentID");
        login("compete-player-a");
        answered(activity, () -> assertTrue(fuelcompete.instance().submitMatchResult(map("tournamentID", tournament, "matchID", "m1", "score", 50))));
        fuelcompete.instance().syncChallengeCounts();
        // -1 is only the default for a missing "count" extra.
        int before = await(got, "fuelSDKCompeteChallengeCount").getIntExtra("count", -1);
        login("compete-player-b");
        // Player b posts a far higher score in the same tournament; the test then expects b's own
        // count to be 0 while a's count rises by one.
        answered(activity, () -> fuelcompete.instance().submitMatchResult(map("tournamentID", tournament, "matchID", "m2", "score", 1e12)));
        int seen = got.size();
        fuelcompete.instance().syncChallengeCounts();
        assertEquals(0, await(got, seen, "fuelSDKCompeteChallengeCount").getIntExtra("count", -1));
        login("compete-player-a");
        seen = got.size();
        fuelcompete.instance().syncChallengeCounts();
        assertEquals(before + 1, await(got, seen, "fuelSDKCompeteChallengeCount").getIntExtra("count", -1));
        // a result without its tournament is not counted
        answered(activity, () -> fuelcompete.instance().submitMatchResult(map("matchID", "m3", "score", 1e13)));
        seen = got.size();
        fuelcompete.instance().syncChallengeCounts();
        assertEquals(before + 1, await(got, seen, "fuelSDKCompeteChallengeCount").getIntExtra("count", -1));
        // no user: no result sent, no challenges
        fuelstorage.sharedInstance().storeUserDetails(null);
        assertFalse(fuelcompete.instance().submitMatchResult(map("tournamentID", tournament, "matchID", "m4", "score", 1)));
        seen = got.size();
        fuelcompete.instance().syncChallengeCounts();
        // Sync still broadcasts without a user, with a count of 0.
        assertEquals(0, await(got, seen, "fuelSDKCompeteChallengeCount").getIntExtra("count", -1));
    }
}
