/*
 * The start: does Unity's part and no more. Starts the game-server stand-in, launches RainbowActivity (the
 * manifest's launcher) under Robolectric, calls the plug-ins as the game's Unity scripts would, and prints
 * each Fuel broadcast and Unity message that comes back. Run by the README's start command, not by the tests.
 */

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.solvefen.lib.fuelsdk.fuel;
import com.solvefen.lib.fuelsdk.fuelbroadcastreceiver;
import com.solvefen.lib.fuelsdk.fuelbroadcasttype;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;
import gogame.net.paytm.PayTM;

import net.selnevel.rainbow.plugin.RainbowActivity;
import net.selnevel.rainbow.plugin.SLGlobal;
import net.selnevel.rainbow.plugin.cloud.CloudInterface;
import net.selnevel.rainbow.plugin.social.SLSocialInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs under Robolectric, so Android classes, the main looper and LocalBroadcastManager work on a
 * plain JVM. The one test method drives the whole session in a fixed order.
 */
@RunWith(RobolectricTestRunner.class)
public class OddbodsExample {

    /**
     * Actions of the Fuel broadcasts received so far, in the order they arrived. waitFor polls
     * this list and the closing summary counts it. It fills only when idle lets the main looper
     * run its queued work.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Test
    public void run() {
        // The game server is started before anything else and stopped as the last step, so it is
        // running for every request the session makes.
        GameServer.start();
        // setup() runs create, start and resume, so the activity's lifecycle hooks have all run
        // before any plug-in call below.
        RainbowActivity activity = Robolectric.buildActivity(RainbowActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();

        // Unity's scripts: start Fuel and listen to its answers.
        IntentFilter filter = new IntentFilter();
        // Adds one action per enum constant, taken from its toString, so the receiver hears every
        // kind of Fuel broadcast.
        for (fuelbroadcasttype type : fuelbroadcasttype.values()) {
            filter.addAction(type.toString());
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(new fuelbroadcastreceiver() {
            @Override
            public void onReceive(Context context, String action, Map<String, Object> data) {
                broadcasts.add(action);
                System.out.println("Fuel broadcast " + action + " " + data);
            }
        }, filter);
        fuel.setup("oddbods", "oddbods-secret", true, true, true);

        Map<String, Object> login = new HashMap<>();
        login.put("provider", "example");
        login.put("id", "player-1");
        login.put("nickname", "Pogo");
        // Each call is answered asynchronously. Waiting for the matching broadcast before the next
        // call keeps the steps in order; for example, virtual goods are synced only after the
        // login has produced user values.
        fuel.instance().sdkSocialLoginCompleted(login);
        waitFor(fuelbroadcasttype.FSDK_BROADCAST_USER_VALUES.toString());
        fuel.instance().syncVirtualGoods();
        waitFor(fuelbroadcasttype.FSDK_BROADCAST_VG_LIST.toString());
        fuel.getLocalizationFile();
        waitFor(fuelbroadcasttype.FSDK_BROADCAST_LOCALIZATION_LOADED.toString());

        // Rainbow, as the game's scripts call it.
        System.out.println("GetCurrentLocale -> " + SLGlobal.GetCurrentLocale());
        System.out.println("IsConnected -> " + SLGlobal.IsConnected());
        SLSocialInterface.RefreshLeaderboard("oddbods.highscores", 5);
        CloudInterface.addPair("level", "7");
        CloudInterface.save();

        // PayTM.
        PayTM.Init(false);
        PayTM.RequestPayment(activity, "ODDBODS01", "ORDER-1", "player-1", "10.00", "WAP", "APPSTAGING", "Retail",
                "checksum", "", "", "http://127.0.0.1/callback", "", "");
        // Gives the payment flow and any broadcasts still queued half a second of looper and wall
        // time before the counts are printed.
        idle(500);

        // UnityPlayer.messages holds what the plug-ins sent towards the game's scripts.
        System.out.println(broadcasts.size() + " Fuel broadcasts, " + UnityPlayer.messages.size() + " Unity messages");
        GameServer.stop();
    }

    /**
     * Polls at most 500 times, 20 ms each, so about 10 s of looper time plus the same in wall
     * time. On timeout it returns quietly, and a missing broadcast shows only in the printed
     * output.
     */
    private void waitFor(String action) {
        for (int i = 0; i < 500 && !broadcasts.contains(action); i++) {
            idle(20);
        }
    }

    /**
     * Advances the main looper's clock by millis and runs the tasks that fall due. It then sleeps
     * the same real time so work on other threads can finish and post back.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than losing it.
            Thread.currentThread().interrupt();
        }
    }
}
