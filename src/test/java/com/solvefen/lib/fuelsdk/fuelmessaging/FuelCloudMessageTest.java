/*
 * Tests Fuel push messaging against the local game server. The first test registers with a sender
 * id and waits until the token is cached in the .psdk.gcm preferences and stored in the server's
 * device record. It then clears the gms.iid preferences and runs the instance-id service, and
 * waits until a new token has replaced the old one in both places. The second test broadcasts a
 * receive intent with and without the Fuel notification id and runs the service each broadcast
 * started. Only the Fuel message may become a notification, its tap must open fuelmessageactivity
 * with the event extra, and nothing is posted once push is disabled.
 */
package com.solvefen.lib.fuelsdk.fuelmessaging;

import static com.solvefen.lib.fuelsdk.FuelTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solvefen.lib.fuelsdk.fuel;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelconstants;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelimpl;
import com.solvefen.lib.fuelsdk.fuelnotificationtype;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push registration and token refresh; a push message becomes a notification. */
@RunWith(RobolectricTestRunner.class)
public class FuelCloudMessageTest {

    /**
     * Queries the devices endpoint for this game and device; a missing result object gives null,
     * so a waitFor comparing it with a token keeps polling until the registration reaches the
     * server.
     */
    private static String serverToken(String deviceId) throws Exception {
        String answer = httpGet("/api/v1/devices?gid=" + GAME_ID + "&deviceId=" + deviceId);
        JSONObject result = new JSONObject(answer).optJSONObject("result");
        return result == null ? null : result.getString("token");
    }

    @Test
    public void registrationAndRefreshSendTheTokenToTheServer() throws Exception {
        Activity activity = start();
        // The analyticsId from the environment is the device id the server files the token under.
        String deviceId = (String) fuelimpl.globalFuelCore().getEnvironmentData().get("analyticsId");
        SharedPreferences cache = activity.getSharedPreferences(activity.getPackageName() + ".psdk.gcm", Context.MODE_PRIVATE);
        // a blank sender id registers nothing
        fuel.initializeGCM(activity, "  ");
        idle();
        assertFalse(cache.contains("registrationId"));

        fuel.initializeGCM(activity, "sender-1");
        waitFor("token", () -> cache.contains("registrationId"));
        String token = cache.getString("registrationId", null);
        // call turns the checked exception of the HTTP request into an AssertionError so the
        // request can run inside the BooleanSupplier.
        waitFor("token on the server", () -> token.equals(call(() -> serverToken(deviceId))));

        // the system renews the instance id and asks for a refresh
        activity.getSharedPreferences("gms.iid", Context.MODE_PRIVATE).edit().clear().commit();
        // The service is created and started as the system would; with gms.iid cleared, the
        // refresh is expected to produce a token different from the cached one.
        Robolectric.buildService(fuelcloudmessageiidservice.class).create().startCommand(0, 1);
        // Defaulting to the old token keeps the condition false while the key is missing, instead
        // of comparing against null.
        waitFor("new token", () -> !token.equals(cache.getString("registrationId", token)));
        String renewed = cache.getString("registrationId", null);
        waitFor("new token on the server", () -> renewed.equals(call(() -> serverToken(deviceId))));
    }

    @Test
    public void pushMessageIsPostedWithTheNotificationActivity() {
        Activity activity = start();
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender-1")
                .putExtra(fuelconstants.FUEL_NOTIFICATION_ID_KEY, fuelconstants.FUEL_NOTIFICATION_ID_VALUE).putExtra("text", "Your turn").putExtra("event", "e9");
        for (boolean fuelMessage : new boolean[] {false, true}) {
            // A copy, so removing the Fuel id on the first pass leaves push intact for the
            // broadcast at the end.
            Intent message = new Intent(push);
            if (!fuelMessage) {
                message.removeExtra(fuelconstants.FUEL_NOTIFICATION_ID_KEY);
            }
            activity.sendBroadcast(message);
            idle();
            // The receiver only starts fuelcloudmessageservice; the test builds and starts the
            // service itself with the captured intent.
            Intent started = shadowOf(activity.getApplication()).getNextStartedService();
            assertEquals(fuelcloudmessageservice.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(fuelcloudmessageservice.class, started).create().startCommand(0, 1);
            // a message without the Fuel id posts nothing
            assertEquals(fuelMessage ? 1 : 0, notifications.size());
        }
        // Only the Fuel message was posted, so the first notification is that one.
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals("Your turn", posted.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent inside the content PendingIntent shows what a tap would launch.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(fuelmessageactivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("e9", tap.getStringExtra("event"));
        // with push notifications switched off nothing is posted
        activity.getSystemService(NotificationManager.class).cancelAll();
        // The earlier notification was cancelled, so any count above zero would come from this
        // broadcast.
        assertTrue(fuel.disableNotification(fuelnotificationtype.push));
        activity.sendBroadcast(push);
        idle();
        Robolectric.buildService(fuelcloudmessageservice.class, shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        assertEquals(0, notifications.size());
    }
}
