package com.solvefen.lib.fuelsdk.fuelmessaging;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.solvefen.lib.fuelsdk.fuelimpl.PrimitiveParcelable;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelconstants;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelimpl;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelproduct;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelstorage;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelutil;
import com.solvefen.lib.fuelsdk.fuellocalnotificationtype;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Manages local notification behavior.
 */
public class fuellocalmessagemanager {

    /**
     * Lazy-loaded local message manager instance.
     */
    private static fuellocalmessagemanager sInstance = null;

    /**
     * Gets the shared local messaging manager instance.
     *
     * @return {@link fuellocalmessagemanager}
     */
    public static fuellocalmessagemanager sharedInstance() {
        if (sInstance == null) {
            sInstance = new fuellocalmessagemanager();
        }
        return sInstance;
    }

    /**
     * Prevent instantiation of this class.
     */
    private fuellocalmessagemanager() {
    }

    // region Manager Utilities

    /**
     * Delimiter used to split key strings into node subkeys
     */
    private static final String LOCAL_NOTIFICATION_MESSAGE_KEY_DELIMITER = "_";

    /**
     * Cached local notification receiver class.
     */
    private static Class<?> sLocalNotificationReceiverClass = null;

    /**
     * Gets the local notification receiver class.
     * @param context The application context.
     * @return The first declared receiver class derived from {@link fuellocalmessagereceiver},
     *         or {@link fuellocalmessagereceiver} itself.
     */
    private Class<?> getLocalNotificationReceiverClass(Context context) {
        // The receiver lookup runs once per process; the result, including the fallback, is kept
        // in a static field.
        if (sLocalNotificationReceiverClass == null) {
            Class<?> localNotificationReceiverClass = fuellocalmessagereceiver.class;

            // Attempt to get the custom local notification receiver
            PackageInfo packageInfo = fuelutil.sharedInstance().getPackageInfo(context,
                    context.getPackageName(), PackageManager.GET_RECEIVERS);
            if (packageInfo != null && packageInfo.receivers != null) {
                // Receivers are checked in manifest order, and the first one that is
                // fuellocalmessagereceiver or a subclass of it is used.
                for (ActivityInfo receiverInfo : packageInfo.receivers) {
                    Class<?> receiver;
                    try {
                        // Declared receivers whose class cannot be loaded are logged and skipped,
                        // not treated as fatal.
                        receiver = Class.forName(receiverInfo.name);
                    } catch (ClassNotFoundException e) {
                        Log.e("FuelIgniteEngine", "Invalid receiver class " + receiverInfo.name, e);
                        continue;
                    }

                    if (localNotificationReceiverClass.isAssignableFrom(receiver)) {
                        localNotificationReceiverClass = receiver;
                        break;
                    }
                }
            }

            sLocalNotificationReceiverClass = localNotificationReceiverClass;
        }
        return sLocalNotificationReceiverClass;
    }

    // endregion

    // region Scheduling Process

    /**
     * Scheme for the local notification intent data.
     */
    private static final String LOCAL_NOTIFICATION_URI_SCHEME = "fuelsdk://";

    /**
     * Creates a {@link android.app.PendingIntent} for the specified alarm.
     * @param context The current context.
     * @param notificationId The notification ID.
     * @param extras The intent extras.
     * @return {@link android.app.PendingIntent}
     */
    private PendingIntent createAlarm(Context context, String notificationId, Bundle extras) {
        final PendingIntent result;

        if (context == null) {
            result = null;
        } else {
            Uri data = Uri.parse(LOCAL_NOTIFICATION_URI_SCHEME +
                    context.getPackageName() + "/" + notificationId);

            // Get the local notification receiver class
            Class<?> localNotificationReceiverClass = getLocalNotificationReceiverClass(context);

            // Create the intent
            Intent intent = new Intent(context, localNotificationReceiverClass);
            intent.setData(data);
            if (extras != null) {
                intent.putExtras(extras);
            }

            // Wrap the intent in a pending intent
            int requestCode = 0;
            // The request code is always 0, so alarms differ only by their data URI;
            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same URI so the new
            // extras are used.
            result = PendingIntent.getBroadcast(context,
                    requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        return result;
    }

    /**
     * Schedule a local notification.
     *
     * @param context The current context.
     * @param notificationId The fuel notification ID.
     * @param extras The intent extras.
     * @param delivery The delivery time.
     */
    private boolean scheduleAlarm(Context context, String notificationId,
                                  Bundle extras, long delivery) {
        boolean result = false;
        do {
            // Create the alarm
            PendingIntent pendingIntent = createAlarm(context, notificationId, extras);
            // createAlarm returns null only when the context is null.
            if (pendingIntent == null) {
                break;
            }

            // Don't schedule if the delivery time has passed
            if (delivery < System.currentTimeMillis()) {
                // A delivery time already in the past is not scheduled, and returning false keeps
                // its ID out of the stored list.
                break;
            }

            // Get the alarm manager
            AlarmManager alarmManager =
                    (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                break;
            }

            // Set the alarm based on the system API level
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // Below API 19 set fires at the given time; from API 19 set may be deferred and
                // batched, so setExact is used there.
                setAlarm1(alarmManager,delivery,pendingIntent);
            } else {
                setAlarm19(alarmManager,delivery,pendingIntent);
            }

            result = true;
        } while (false);
        return result;
    }

    /**
     * @param alarmManager The alarmManager on which the method to set an alarm will be called.
     * @param delivery time for local notification
     * @param pendingIntent the pendingIntent reuested for the local notification.
     */
    private void setAlarm1(AlarmManager alarmManager, long delivery, PendingIntent pendingIntent) {
        // RTC_WAKEUP takes wall-clock milliseconds since the epoch and wakes the device to
        // deliver.
        alarmManager.set(AlarmManager.RTC_WAKEUP, delivery, pendingIntent);
    }

    /**
     * Android 4.4 (API 19) requires the setExact API to set time accurate time based notifications.
     * @param alarmManager The alarmManager on which the method to set an exact alarm will be called.
     * @param delivery time for local notification
     * @param pendingIntent the pendingIntent reuested for the local notification.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setAlarm19(AlarmManager alarmManager, long delivery, PendingIntent pendingIntent) {
        // setExact exists only from API 19, so callers must check SDK_INT first; @TargetApi only
        // silences the lint warning.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, delivery, pendingIntent);
    }

    /**
     * Cancel a local notification.
     *
     * @param context The current context.
     * @param notificationId The fuel notification ID.
     */
    private boolean cancelAlarm(Context context, String notificationId) {
        boolean result = false;
        do {
            // Create the alarm
            PendingIntent pendingIntent = createAlarm(context, notificationId, null);
            // Extras are not needed to cancel, because AlarmManager.cancel matches by intent
            // equality, which ignores extras.
            if (pendingIntent == null) {
                break;
            }

            // Get the alarm manager
            AlarmManager alarmManager =
                    (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                break;
            }

            // Cancel the alarm
            alarmManager.cancel(pendingIntent);

            // True even when no alarm matched the rebuilt intent.
            result = true;
        } while (false);
        return result;
    }

    /**
     * Normalizes the time if it lies within the off-hours window.
     *
     * @param time The time in milliseconds.
     * @return The normalized time.
     */
    private long normalizeNotificationTime(long time) {
        // The calendar is used as a helper date object
        Calendar calendar = Calendar.getInstance();

        // Generate the time bound at the start of the off-time window
        calendar.setTimeInMillis(time);
        // Both bounds fall on the calendar day of time, in the default time zone, and the minutes,
        // seconds and millis are cleared first so each bound is a whole hour; e.g. if START were 1
        // and END 7, a 03:40 time would become 07:00 that same day.
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.HOUR_OF_DAY, fuelconstants.NOTIFICATION_OFF_HOUR_START);
        long timeOff = calendar.getTimeInMillis();

        // Generate the time bound at the end of the off-time window
        calendar.set(Calendar.HOUR_OF_DAY, fuelconstants.NOTIFICATION_OFF_HOUR_END);
        long timeOn = calendar.getTimeInMillis();

        // Move the notification if it is currently set to fire within the off-time window
        if (time >= timeOff && time < timeOn) {
            // Times are only ever moved later, to the end of the window on the same day.
            time = timeOn;
        }

        return time;
    }

    /**
     * Removes local notifications associated with the given array of products from the system
     * scheduler.
     *
     * @param products An array of {@link fuelproduct products} that need to have their local
     *                 notifications removed from the scheduler.
     */
    public void unschedule(List<fuelproduct> products) {
        do {
            // A null or empty list does nothing.
            if (products == null || products.isEmpty()) {
                break;
            }

            // Get the current activity
            Context context = fuelimpl.getActivity();

            // The loaded local notifications bundle is used to determine canceled alarm objects
            Bundle loadedLocalNotifications = fuelstorage.sharedInstance().loadPostedLocalNotifications();

            // Remove alarms for each product
            for (fuelproduct product : products) {
                if (product == null) {
                    continue;
                }

                // Get the cached loaded notifications for this product
                Bundle productLocalNotifications = loadedLocalNotifications.getBundle(product.getProductName());
                // Posted notifications are stored as product name, then notification key, then the
                // list of scheduled IDs, as written by schedule.
                if (productLocalNotifications == null) {
                    continue;
                }

                // Cycle through the cached loaded notifications and cancel each notification
                for (String notificationId : productLocalNotifications.keySet()) {
                    ArrayList<PrimitiveParcelable> fuelNotificationIDs = productLocalNotifications.getParcelableArrayList(notificationId);
                    if (fuelNotificationIDs == null) {
                        continue;
                    }

                    for (PrimitiveParcelable fuelNotificationIDObject : fuelNotificationIDs) {
                        // Each stored entry wraps one notification ID string written by schedule;
                        // null entries are skipped.
                        String fuelNotificationID = (String) fuelNotificationIDObject.value();
                        if (fuelNotificationID != null) {
                            cancelAlarm(context, fuelNotificationID);
                        }
                    }

                    // Clear the posted local notification from the cached product
                    fuelstorage.sharedInstance().storePostedLocalNotifications(product.getProductName(), notificationId, null);
                }
            }
        } while (false);
    }

    /**
     * Schedules local notifications associated with the given array of {@link fuelproduct Products}.
     * Scheduled notifications that are set to fire during the off-time window (between
     * {@code fuelconstants.NOTIFICATION_OFF_HOUR_START} and
     * {@code fuelconstants.NOTIFICATION_OFF_HOUR_END}) will be moved to the end of the
     * off-time window.
     *
     * @param products An array of {@link fuelproduct products} containing local notifications that
     *                 need to be scheduled in the system scheduler.
     */
    public void schedule(List<fuelproduct> products) {
        do {
            if (products == null || products.isEmpty()) {
                break;
            }

            // Get current activity
            Context context = fuelimpl.getActivity();

            // Get the associated local notifications per product grouped by payload
            Bundle productLocalNotifications = fuelstorage.sharedInstance().loadLocalNotifications();

            // Get the app display name for the notification title
            String appName = fuelutil.sharedInstance().getApplicationLabel(context);
            // A missing app label becomes an empty title rather than null in the extras.
            if (appName == null) {
                appName = "";
            }

            // Cache array used to store unique IDs of scheduled notifications
            List<String> fuelNotificationIDs = new ArrayList<String>();

            // Cycle through each product
            for (fuelproduct product : products) {
                if (product == null) {
                    continue;
                }

                // Get the local notifications bundle for this product
                Bundle localNotifications = productLocalNotifications.getBundle(product.getProductName());
                if (localNotifications == null) {
                    continue;
                }

                // fuelNotificationIDs is cleared for each key, so each stored list holds only the
                // alarms scheduled under that key.
                for (String localNotificationKey : localNotifications.keySet()) {
                    // Remove any existing unique local notification IDs from the cache
                    fuelNotificationIDs.clear();

                    // Store each alarm in a unique bundle
                    ArrayList<Bundle> localNotificationArray = localNotifications.getParcelableArrayList(localNotificationKey);
                    if (localNotificationArray == null) {
                        // A key with no array skips the storage updates below, so its posted IDs
                        // and pending entry are left as they were.
                        continue;
                    }
                    // Each entry gets a random UUID as its notification ID, so its intent data is
                    // unique and no two alarms replace each other.
                    for (Bundle localNotificationData : localNotificationArray) {
                        // Generate a notification ID
                        String fuelNotificationID = UUID.randomUUID().toString();

                        // Get the date
                        Object dateObject = localNotificationData.get("date");
                        // Entries without a date are skipped; the UUID drawn for them is simply
                        // dropped.
                        if (dateObject == null) {
                            continue;
                        }

                        // Get the localized notification string resources
                        String text = localNotificationData.getString("message");
                        if (text == null) {
                            text = "";
                        }
                        String ticker = localNotificationData.getString("subject");
                        if (ticker == null) {
                            // The ticker falls back to the message text, which itself falls back
                            // to an empty string.
                            ticker = text;
                        }
                        // getInt returns 0 when "count" is missing.
                        int count = localNotificationData.getInt("count");

                        // Get the notification payload
                        Bundle extras = localNotificationData.getBundle("payload");
                        if (extras == null) {
                            extras = new Bundle();
                        }

                        // Store the built-in keys into the payload
                        extras.putString("ticker", ticker);
                        // These built-in keys, with the ticker above, overwrite any entries of the
                        // same name in the payload.
                        extras.putString("title", appName);
                        extras.putString("text", text);
                        extras.putInt("number", count);
                        extras.putString("product", product.getProductName());
                        extras.putString(fuelconstants.FUEL_NOTIFICATION_ID_KEY, fuelconstants.FUEL_NOTIFICATION_ID_VALUE);

                        // Get the local notification date
                        long dateValue;
                        try {
                            // The date may be stored as a number or a string; either way toString
                            // must give whole milliseconds since the epoch, e.g. "1500000000000"
                            // parses, but a Double prints as "1.5E12" and is skipped.
                            dateValue = Long.parseLong(dateObject.toString());
                        } catch (NumberFormatException e) {
                            Log.w("FuelIgniteEngine", "Unable to parse local notification date: " +
                                    dateObject.toString(), e);
                            continue;
                        }

                        // Check if we are supposed to normalize the date
                        if (localNotificationData.getBoolean("normalizeDate")) {
                            // Normalize the date
                            dateValue = normalizeNotificationTime(dateValue);
                        }

			            // Only alarms that were actually set are recorded; past or failed ones are
			            // left out.
			            if (scheduleAlarm(context, fuelNotificationID, extras, dateValue)) {
			                // Store the scheduled alarm using a unique identifier
			                fuelNotificationIDs.add(fuelNotificationID);
		                }
                    }

                    // Store the scheduled local notifications per product and notification name
                    fuelstorage.sharedInstance().storePostedLocalNotifications(product.getProductName(), localNotificationKey, fuelNotificationIDs);

                    // Remove the local notifications for this group from memory
                    fuelstorage.sharedInstance().storeLocalNotifications(product.getProductName(), localNotificationKey, null);
                }
            }
        } while (false);
    }

    // endregion

    // region Local Notification State; Activity and Message

    /**
     * Sets the predefined local notification message string.
     *
     * @param localNotificationType The {@link fuellocalnotificationtype notificationType} to set
     *                              the state of.
     * @return The outcome of the set message operation.
     */
    public boolean setMessage(fuellocalnotificationtype localNotificationType, String message) {
        boolean result;
        do {
            if (localNotificationType == null) {
                result = false;
                break;
            }

            Bundle rootMessageBundle = fuelstorage.sharedInstance().loadLocalNotificationMessages();
            if (rootMessageBundle == null) {
                rootMessageBundle = new Bundle();
            }

            Bundle stateBundle = rootMessageBundle;

            // The type key is split on "_" into a path of nested bundles, e.g. key a_b_c stores
            // the message at root[a][b][c].
            String[] keyParts = localNotificationType.key().split(LOCAL_NOTIFICATION_MESSAGE_KEY_DELIMITER);
            final int stateBundleCount = keyParts.length;
            Bundle[] recursedStateBundles = new Bundle[stateBundleCount];
            // recursedStateBundles[i] holds the bundle at depth i, so empty levels can be trimmed
            // afterwards.
            recursedStateBundles[0] = rootMessageBundle;
            for (int loop = 0; loop < stateBundleCount; ++loop) {
                String key = keyParts[loop];

                // Store the message if this is the last key, otherwise descend
                if (loop == stateBundleCount - 1) {
                    // A null or empty message removes the entry rather than storing an empty
                    // string.
                    if (TextUtils.isEmpty(message)) {
                        stateBundle.remove(key);
                    } else {
                        stateBundle.putString(key, message);
                    }
                } else {
                    // Get or create another child bundle
                    Bundle childStateBundle = stateBundle.getBundle(key);
                    if (childStateBundle == null) {
                        childStateBundle = new Bundle();
                        stateBundle.putBundle(key, childStateBundle);
                    }
                    stateBundle = childStateBundle;
                    recursedStateBundles[loop + 1] = stateBundle;
                }
            }

            // Trim back any empty bundles
            for (int loop = stateBundleCount - 1; loop > 0; --loop) {
                // Going from the deepest level to the root, each now-empty child is removed from
                // its parent; e.g. clearing a_b_c drops b from a, then a from the root, if nothing
                // else is stored under them.
                Bundle recursedStateBundle = recursedStateBundles[loop];
                if (recursedStateBundle.isEmpty()) {
                    String trimmedKey = keyParts[loop - 1];
                    recursedStateBundles[loop - 1].remove(trimmedKey);
                }
            }

            // The whole root bundle is written back, not just the changed path.
            result = fuelstorage.sharedInstance().storeLocalNotificationMessages(rootMessageBundle);
        } while (false);

        return result;
    }

    /**
     * Gets the predefined local notification message string.
     *
     * @param localNotificationType The {@link fuellocalnotificationtype notificationType} to get
     *                              the state of.
     * @return The local notification message string.
     */
    public String getMessage(fuellocalnotificationtype localNotificationType) {
        String result = null;
        do {
            if (localNotificationType == null) {
                result = null;
                break;
            }

            Bundle stateBundle = fuelstorage.sharedInstance().loadLocalNotificationMessages();
            // Nothing stored means no message.
            if (stateBundle == null || stateBundle.isEmpty()) {
                result = null;
                break;
            }

            String[] keyParts = localNotificationType.key().split(LOCAL_NOTIFICATION_MESSAGE_KEY_DELIMITER);
            final int stateBundleCount = keyParts.length;
            for (int loop = 0; loop < stateBundleCount; ++loop) {
                String key = keyParts[loop];

                // Fetch the final object
                if (loop == stateBundleCount - 1) {
                    // Get the value from the bundle
                    String message = stateBundle.getString(key);

                    // Make sure we return NULL instead of empty string
                    if (TextUtils.isEmpty(message)) {
                        // Empty strings come back as null, matching setMessage, which never stores
                        // them.
                        message = null;
                    }

                    result = message;
                    break;
                }

                // Try to get the next recursed bundle
                Bundle childStateBundle = stateBundle.getBundle(key);
                // A missing level on the path means no message.
                if (childStateBundle == null) {
                    result = null;
                    break;
                }

                // Set the next bundle within the bundle hierarchy to search
                stateBundle = childStateBundle;
            }
        } while (false);
        return result;
    }

    /**
     * Sets the predefined local notification activity state.
     *
     * @param localNotificationType The {@link fuellocalnotificationtype localNotificationType} to set
     *                              the active state of.
     * @return The outcome of the set state operation.
     */
    public boolean setActive(fuellocalnotificationtype localNotificationType, boolean active) {
        boolean result;
        do {
            if (localNotificationType == null) {
                result = false;
                break;
            }

            Bundle rootStateBundle = fuelstorage.sharedInstance().loadLocalNotificationActiveStates();
            if (rootStateBundle == null) {
                rootStateBundle = new Bundle();
            }

            Bundle stateBundle = rootStateBundle;

            String[] keyParts = localNotificationType.key().split(LOCAL_NOTIFICATION_MESSAGE_KEY_DELIMITER);
            final int stateBundleCount = keyParts.length;
            for (int loop = 0; loop < stateBundleCount; ++loop) {
                String key = keyParts[loop];

                // Put the active state into the bundle if this is the last key
                if (loop == stateBundleCount - 1) {
                    // Unlike setMessage, false is stored explicitly rather than removed, so it
                    // overrides a true default; empty bundles are never trimmed here.
                    stateBundle.putBoolean(key, active);
                } else {
                    // Get or create another child bundle
                    Bundle childStateBundle = stateBundle.getBundle(key);
                    if (childStateBundle == null) {
                        childStateBundle = new Bundle();
                        stateBundle.putBundle(key, childStateBundle);
                    }
                    // Set the next bundle hierarchy
                    stateBundle = childStateBundle;
                }
            }

            // The whole root bundle is written back, not just the changed path.
            result = fuelstorage.sharedInstance().storeLocalNotificationActiveStates(rootStateBundle);
        } while (false);
        return result;
    }

    /**
     * Gets the predefined local notification activity state.
     *
     * @param localNotificationType The {@link fuellocalnotificationtype notificationType} to get
     *                              the active state of.
     * @return The activity state.
     */
    public boolean isActive(fuellocalnotificationtype localNotificationType) {
        boolean result;
        do {
            if (localNotificationType == null) {
                result = false;
                break;
            }

            Bundle stateBundle = fuelstorage.sharedInstance().loadLocalNotificationActiveStates();
            if (stateBundle == null || stateBundle.isEmpty()) {
                // Nothing stored means the type's default state.
                result = localNotificationType.defaultActiveState();
                break;
            }

            // If the search completes prematurely, the default value is returned
            result = localNotificationType.defaultActiveState();

            // Any missing level or key yields defaultActiveState; containsKey is needed because
            // getBoolean returns false for a missing key, which would hide a true default.
            String[] keyParts = localNotificationType.key().split(LOCAL_NOTIFICATION_MESSAGE_KEY_DELIMITER);
            final int stateBundleCount = keyParts.length;
            for (int loop = 0; loop < stateBundleCount; ++loop) {
                String key = keyParts[loop];

                // Fetch the final object
                if (loop == stateBundleCount - 1) {
                    // Get the active state from the bundle
                    result = stateBundle.containsKey(key)
                            ? stateBundle.getBoolean(key)
                            : localNotificationType.defaultActiveState();
                    break;
                }

                // Try to get the next recursed bundle
                Bundle childStateBundle = stateBundle.getBundle(key);
                if (childStateBundle == null) {
                    result = localNotificationType.defaultActiveState();
                    break;
                }

                // Set the next bundle within the bundle hierarchy to search
                stateBundle = childStateBundle;
            }
        } while (false);
        return result;
    }

    // endregion

}
