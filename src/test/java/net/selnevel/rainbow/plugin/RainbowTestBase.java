package net.selnevel.rainbow.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Launches RainbowActivity as the game starts; AsyncTasks run at once, their results on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class RainbowTestBase {
    protected RainbowActivity activity;

    @Before
    public void launchRainbow() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        UnityPlayer.messages.clear();
        activity = launch(new Intent(Intent.ACTION_MAIN));
    }

    protected RainbowActivity launch(Intent intent) {
        RainbowActivity launched = Robolectric.buildActivity(RainbowActivity.class, intent).setup().get();
        idle();
        return launched;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (at most 10 s). */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
    }

    /** The texts of the Unity messages sent to obj.method so far. */
    protected static List<String> unity(String obj, String method) {
        List<String> found = new ArrayList<>();
        synchronized (UnityPlayer.messages) {
            for (UnityPlayer.Message m : UnityPlayer.messages) {
                if (m.obj.equals(obj) && m.method.equals(method)) {
                    found.add(m.msg);
                }
            }
        }
        return found;
    }
}
