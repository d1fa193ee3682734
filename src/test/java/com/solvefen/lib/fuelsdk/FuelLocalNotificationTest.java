/*
 * Covers local notifications from the engine's list to the user's tap. The first test sets
 * per-type active flags and texts, then feeds engine notification lists through the ignite host
 * and checks which end up stored under their source. The second schedules them on pause, fires the
 * alarm with the game in the background, checks the posted notification, and follows its tap
 * through fuelmessageactivity into the game and the implicit-launch broadcast. Some steps change
 * stored settings or clear private static fields, and the later steps of the same test rely on
 * those changes.
 */
package com.solvefen.lib.fuelsdk;

import static com.solvefen.lib.fuelsdk.FuelTestSupport.*;
import static com.solvefen.lib.fuelsdk.fuellocalnotificationtype.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.solvefen.lib.fuelsdk.fuelimpl.fuelstorage;
import com.solvefen.lib.fuelsdk.fuelmessaging.fuellocalmessagereceiver;
import com.solvefen.lib.fuelsdk.fuelmessaging.fuelmessageactivity;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Texts and active states; scheduling on pause; the alarm fires; the notification is tapped. */
@RunWith(RobolectricTestRunner.class)
public class FuelLocalNotificationTest {

    /**
     * One engine notification of the given type and date, with engine text as its message and a
     * payload naming event e7, which later shows up in storage, the launch intent and the
     * broadcast.
     */
    private static String notification(String type, long date) {
        return "{\"type\":\"" + type + "\",\"message\":\"engine text\",\"date\":" + date + ",\"payload\":{\"event\":\"e7\"}}";
    }

    /**
     * Stored notifications are kept per product and then per source; null when ignite has nothing
     * stored, or nothing under that source.
     */
    private static List<Bundle> stored(String source) {
        Bundle product = fuelstorage.sharedInstance().loadLocalNotifications().getBundle("ignite");
        return product == null ? null : product.<Bundle>getParcelableArrayList(source);
    }

    @Test
    public void textsAndActiveStatesShapeTheEngineNotifications() {
        start();
        // Defaults differ by type: the mission start-now type starts active and the tournament
        // warning inactive, and setting each flips it.
        assertTrue(fuel.isLocalNotificationActive(IGNITE_EVENT_MISSION_START_NOW));
        assertFalse(fuel.isLocalNotificationActive(COMPETE_TOURNAMENT_START_WARN));
        assertTrue(fuel.setLocalNotificationActive(COMPETE_TOURNAMENT_START_WARN, true));
        assertTrue(fuel.setLocalNotificationActive(IGNITE_EVENT_MISSION_START_NOW, false));
        assertTrue(fuel.isLocalNotificationActive(COMPETE_TOURNAMENT_START_WARN));
        assertFalse(fuel.isLocalNotificationActive(IGNITE_EVENT_MISSION_START_NOW));
        // a type sharing part of the key path keeps its default; no type, nothing stored
        assertTrue(fuel.isLocalNotificationActive(COMPETE_TOURNAMENT_START_NOW));
        assertFalse(fuel.setLocalNotificationActive(null, true));
        assertFalse(fuel.setLocalNotificationMessage(null, "x"));

        assertTrue(fuel.setLocalNotificationMessage(IGNITE_EVENT_OFFER_START_NOW, "Offer for you"));
        assertTrue(fuel.setLocalNotificationMessage(IGNITE_EVENT_OFFER_END_WARN, "Offer ends"));
        // Only the offer item is stored: the mission type was switched off above, NO_SUCH_TYPE is
        // no known type, and 7 is not an object; the stored text is the one set for the type, not
        // the engine's.
        String engineNotifications = "{\"source\":\"events\",\"data\":[" + notification("IGNITE_EVENT_OFFER_START_NOW", 1)
                + "," + notification("IGNITE_EVENT_MISSION_START_NOW", 1) + "," + notification("NO_SUCH_TYPE", 1) + ",7]}";
        host("ignite").sendNotifications(engineNotifications);
        List<Bundle> events = stored("events");
        assertEquals(1, events.size());
        assertEquals("Offer for you", events.get(0).getString("message"));
        assertEquals("e7", events.get(0).getBundle("payload").getString("event"));
        // an emptied text gives the engine's own text back
        assertTrue(fuel.setLocalNotificationMessage(IGNITE_EVENT_OFFER_START_NOW, ""));
        host("ignite").sendNotifications(engineNotifications);
        assertEquals("engine text", stored("events").get(0).getString("message"));
        // with local notifications off the engine's notifications are dropped
        assertTrue(fuel.disableNotification(fuelnotificationtype.local));
        // A new source name shows that the dropped list was never stored, rather than the earlier
        // events list being found again.
        host("ignite").sendNotifications(engineNotifications.replace("events", "later"));
        assertNull(stored("later"));
    }

    @Test
    public void pausedGameSchedulesNotificationsThatFireAndOpenTheGame() throws Exception {
        Activity activity = start();
        // A day ahead, so it lies in the future, while the date 1000 lies long in the past and is
        // skipped.
        long date = System.currentTimeMillis() + 86_400_000L;
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // Two rounds: each pause leaves exactly one alarm, at that round's date, and the stored
        // list is gone once scheduled.
        for (long when : new long[] {date, date + 60_000}) {
            // the one in the past is not scheduled; the next pause takes the earlier alarm down
            fuel.onResume(activity);
            host("ignite").sendNotifications("{\"source\":\"events\",\"data\":[" + notification("IGNITE_EVENT_OFFER_START_NOW", when)
                    + "," + notification("IGNITE_EVENT_OFFER_START_NOW", 1000) + "]}");
            fuel.onPause(activity);
            assertEquals(1, alarms.getScheduledAlarms().size());
            assertEquals(when, alarms.getScheduledAlarms().get(0).triggerAtTime);
            assertNull(stored("events"));
        }
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);

        // The alarm fires while the game is not in front
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, null);
        // The process is reported as cached, so the fired alarm finds the game out of the
        // foreground and posts a system notification.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        alarms.fireAlarm(alarm);
        idle();
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        Notification posted = notifications.getAllNotifications().get(0);
        // No text was set for this type in this test, so the engine's own text is shown.
        assertEquals("engine text", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Oddbods", posted.extras.getString(Notification.EXTRA_TITLE));
        // an alarm whose payload lacks the Fuel id posts nothing
        activity.getSystemService(NotificationManager.class).cancelAll();
        // Sent by hand without the Fuel id extra; cancelAll cleared the first notification, so a
        // count of zero shows this one posted nothing.
        activity.sendBroadcast(new Intent(activity, fuellocalmessagereceiver.class).putExtra("product", "ignite").putExtra("text", "x"));
        idle();
        assertEquals(0, notifications.size());

        // The tap opens the message activity, which starts the game and hands the payload on
        List<Intent> launches = listen(activity, "fuelSDKImplicitLaunchRequest");
        // The intent behind the notification's tap, replayed into a newly built message activity.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        fuelmessageactivity message = Robolectric.buildActivity(fuelmessageactivity.class, tap).create().get();
        // As task root, the message activity starts RainbowActivity with the payload as extras and
        // finishes itself.
        Intent game = shadowOf(message).getNextStartedActivity();
        assertEquals("net.selnevel.rainbow.plugin.RainbowActivity", game.getComponent().getClassName());
        assertEquals("e7", game.getStringExtra("event"));
        assertTrue(message.isFinishing());
        // The implicit-launch broadcast is only checked once the game has resumed.
        fuel.onResume(activity);
        idle();
        assertEquals("e7", launches.get(0).getStringExtra("event"));
        // a tap while the game runs: the game pauses under the message activity, then resumes
        fuel.onPause(activity);
        ActivityController<fuelmessageactivity> warm = Robolectric.buildActivity(fuelmessageactivity.class, tap);
        // Not being task root means the game is already underneath, so no activity starts, yet a
        // second launch broadcast still arrives after resume.
        shadowOf(warm.get()).setIsTaskRoot(false);
        assertNull(shadowOf(warm.create().get()).getNextStartedActivity());
        fuel.onResume(activity);
        idle();
        assertEquals(2, launches.size());
        // a stored launch activity that can't be loaded: the tap opens the game's launch activity
        fuelstorage.sharedInstance().storeApplicationData(activity, "com.pelritec.oddbods.Removed", fuelstorage.sharedInstance().loadApplicationIconData(activity));
        Field launchClass = fuelmessageactivity.class.getDeclaredField("mLaunchActivityClass");
        launchClass.setAccessible(true);
        // Clearing the cached launch class makes the next message activity read the stored name;
        // it cannot load it and starts the game's launch activity instead.
        launchClass.set(null, null);
        message = Robolectric.buildActivity(fuelmessageactivity.class, tap).create().get();
        assertEquals("net.selnevel.rainbow.plugin.RainbowActivity", shadowOf(message).getNextStartedActivity().getComponent().getClassName());
    }
}
