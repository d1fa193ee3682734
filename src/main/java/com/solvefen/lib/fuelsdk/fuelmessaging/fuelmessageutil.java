/*
 * Builds and posts the SDK's status-bar notifications, and answers the questions that come before
 * a post: which activity handles a tap, whether an incoming bundle is an SDK notification, whether
 * a notification type is enabled, and which icons to show. One lazily created instance caches the
 * resolved handler activity class, while both icons are cached in static fields shared by every
 * caller. postNotification picks a builder by API level, sets the same content either way,
 * attaches the tap intent, and posts under a fixed tag with id 0. Because the tag and id never
 * change, each new post replaces the one already showing. The enabled-type mask and the icon ids
 * are read from fuelstorage.
 */
package com.solvefen.lib.fuelsdk.fuelmessaging;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solvefen.lib.fuelsdk.fuel;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelconstants;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelstorage;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelutil;
import com.solvefen.lib.fuelsdk.fuelnotificationtype;

public class fuelmessageutil
{
    //----------------------------------------------------------------------------------------------
    //
    // Statics
    //
    //----------------------------------------------------------------------------------------------
    private static fuelmessageutil sInstance = null;

    /**
     * Zero means no icon has been resolved yet. getNotificationSmallIconResId then fills it from
     * storage on first use, and setNotificationSmallIconResId can overwrite it at any time.
     */
    private static int mNotificationSmallIconResId = 0;
    /**
     * Decoded once from the application icon and reused afterwards. It stays null while no icon id
     * is stored, so the decode is tried again on each later call.
     */
    private static Bitmap mNotificationLargeIconBitmap = null;
    //----------------------------------------------------------------------------------------------
    //
    // Members
    //
    //----------------------------------------------------------------------------------------------
    private Class<?> mNotificationActivityClass = null;

    //----------------------------------------------------------------------------------------------
    //
    // Lifecycle
    //
    //----------------------------------------------------------------------------------------------
    public static fuelmessageutil sharedInstance()
    {
        // Created on the first call, and every later call returns that same object, so
        // mNotificationActivityClass is resolved only once per process.
        if (sInstance == null)
        {
            sInstance = new fuelmessageutil();
        }

        return sInstance;
    }

    private fuelmessageutil()
    {
    }

    //----------------------------------------------------------------------------------------------
    //
    // Public
    //
    //----------------------------------------------------------------------------------------------
    public Class<?> getNotificationActivityClass(Context context)
    {
        // Resolved once and then cached. The default is fuelmessageactivity, but a subclass
        // declared in the app's manifest replaces it. Manifest activities are scanned in the order
        // the package manager returns them and the first match wins. Because isAssignableFrom is
        // also true for fuelmessageactivity itself, a declaration of the base class placed before
        // a subclass stops the scan on the base class.
        if (mNotificationActivityClass == null)
        {
            Class<?> activityClass;

            activityClass = fuelmessageactivity.class;

            PackageInfo packageInfo = fuelutil.sharedInstance().getPackageInfo(context, context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null && packageInfo.activities != null)
            {
                for (ActivityInfo activityInfo : packageInfo.activities)
                {
                    Class<?> targetActivityClass;
                    try
                    {
                        // Manifest names that cannot be loaded, for example from an unloaded
                        // split, are logged and skipped so the scan can continue.
                        targetActivityClass = Class.forName(activityInfo.name);
                    }
                    catch (ClassNotFoundException e)
                    {
                        Log.d("FuelIgniteEngine", "Invalid activity class " + activityInfo.name);
                        continue;
                    }

                    // True when the declared activity is fuelmessageactivity or extends it. If the
                    // manifest holds only unrelated activities, the default class is kept.
                    if (activityClass.isAssignableFrom(targetActivityClass))
                    {
                        activityClass = targetActivityClass;
                        break;
                    }
                }
            }

            mNotificationActivityClass = activityClass;
        }

        return mNotificationActivityClass;
    }

    public boolean postNotification(Context context,
            Intent intent, int iconId, String tickerText, Bitmap expandedViewIcon,
                                    String collapsedViewTitle, String collapsedViewText, int number)
    {
        // Below API 11 the platform Notification.Builder does not exist, so the support-library
        // builder is used. Both paths post with the same tag and id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            return postNotification1(context,intent,iconId,tickerText,expandedViewIcon,collapsedViewTitle,collapsedViewText,number);
        }
        else
        {
            return postNotification11(context,intent,iconId,tickerText,expandedViewIcon,collapsedViewTitle,collapsedViewText,number);
        }
    }

    private boolean postNotification1(Context context, Intent intent, int iconId, String tickerText, Bitmap expandedViewIcon, String collapsedTitle, String collapsedText, int number)
    {
        NotificationManager manager;
        NotificationCompat.Builder notificationBuilder;
        String key;

        notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setTicker(tickerText);
        notificationBuilder.setSmallIcon(iconId);
        notificationBuilder.setContentTitle(collapsedTitle);
        notificationBuilder.setContentText(collapsedText);
        notificationBuilder.setLargeIcon(expandedViewIcon);
        notificationBuilder.setNumber(number);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);

        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);

        if (intent != null)
        {
            // Every post uses request code 0 with FLAG_UPDATE_CURRENT. An earlier pending intent
            // for the same target is reused with its extras replaced, so tapping an older
            // notification delivers the newest data.
            int requestCode = 0;
            // On KitKat, cancel any existing pending intent before creating the new one.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
            {
                // Cancelling here makes the following getActivity create a fresh PendingIntent
                // rather than update the existing one.
                PendingIntent pending = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                pending.cancel();
            }

            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        manager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        // The fuel class name as tag, together with id 0, identifies the single SDK notification
        // slot. Posting again replaces what is showing instead of adding a second entry.
        key = fuel.class.getName();
        manager.notify(key, 0, notificationBuilder.build());

        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private boolean postNotification11(Context context, Intent intent, int iconId, String tickerText, Bitmap expandedViewIcon, String collapsedTitle, String collapsedText, int number)
    {
        NotificationManager manager;
        Notification.Builder notificationBuilder;
        String key;

        notificationBuilder = new Notification.Builder(context);
        notificationBuilder.setTicker(tickerText);
        notificationBuilder.setSmallIcon(iconId);
        notificationBuilder.setContentTitle(collapsedTitle);
        notificationBuilder.setContentText(collapsedText);
        notificationBuilder.setLargeIcon(expandedViewIcon);
        notificationBuilder.setNumber(number);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);

        if (intent != null)
        {
            int requestCode = 0;
            // On KitKat, cancel any existing pending intent before creating the new one.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
            {
                PendingIntent pending = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                pending.cancel();
            }

            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // These checks add up: on Lollipop and later both initNotification16 and
        // initNotification21 run, so priority and visibility are both set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            initNotification16(notificationBuilder, context, intent, iconId, tickerText, expandedViewIcon, collapsedText, collapsedTitle, number);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            initNotification21(notificationBuilder, context, intent, iconId, tickerText, expandedViewIcon, collapsedText, collapsedTitle, number);
        }

        manager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        key = fuel.class.getName();
        // Built through buildNotification because build() is not available on API levels 11 to 15.
        manager.notify(key, 0, buildNotification(notificationBuilder));

        return true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initNotification16(Notification.Builder notificationBuilder, Context context, Intent intent, int iconId, String tickerText, Bitmap expandedViewIcon, String collapsedTitle, String collapsedText, int number)
    {
        // Notification.setPriority arrived in API 16. That is why it sits behind the Jelly Bean
        // check and @TargetApi rather than in postNotification11.
        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initNotification21(Notification.Builder notificationBuilder, Context context, Intent intent, int iconId, String tickerText, Bitmap expandedViewIcon, String collapsedTitle, String collapsedText, int number)
    {
        // Public visibility shows the full content on the lock screen. The call exists only from
        // API 21.
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
    }

    private Notification buildNotification(Notification.Builder builder)
    {
        Notification notification;

        // getNotification is the API 11 to 15 way to build. From API 16 onward build() is used
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            notification = buildNotification11(builder);
        }
        else
        {
            notification = buildNotification16(builder);
        }

        return notification;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Notification buildNotification11(Notification.Builder builder)
    {
        return builder.getNotification();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Notification buildNotification16(Notification.Builder builder)
    {
        return builder.build();
    }

    /**
     * Returns true only when the bundle carries the id key with exactly the expected constant
     * value. A null bundle returns false without a log, a missing id logs a warning, and any other
     * value returns false silently.
     */
    public boolean validateNotification(Bundle data)
    {
        boolean isValidNotification = false;

        if (data != null)
        {
            String notificationId = data.getString(fuelconstants.FUEL_NOTIFICATION_ID_KEY);

            if (notificationId == null)
            {
                Log.w("FuelIgniteEngine", "Notification ID is missing");
            }
            else if (notificationId.equals(fuelconstants.FUEL_NOTIFICATION_ID_VALUE))
            {
                isValidNotification = true;
            }
        }

        return isValidNotification;
    }

    /**
     * Bit test against the stored mask. For example, a mask of 5 (binary 101) with a key value of
     * 4 leaves 4, so the type is enabled. The same mask with a key value of 2 leaves 0, so it is
     * disabled. A null context or key counts as disabled.
     */
    public boolean isNotificationEnabled(Context context, fuelnotificationtype key)
    {
        int mask;
        int keyValue;

        if (context == null)
        {
            return false;
        }
        if (key == null)
        {
            return false;
        }

        mask = fuelstorage.sharedInstance().loadEnabledNotificationsMask(context);
        keyValue = key.value();

        if ((mask & keyValue) == 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Zero is accepted and clears the override, so the next getNotificationSmallIconResId call
     * looks the icon up from storage again. Negative ids are rejected and leave the current value
     * unchanged.
     */
    public boolean setNotificationSmallIconResId(int resId)
    {
        if (resId < 0)
        {
            return false;
        }

        mNotificationSmallIconResId = resId;
        return true;
    }

    // Falls back to the application icon when no notification icon is stored
    public int getNotificationSmallIconResId(Context context)
    {
        int iconResId;

        // Falls back first to the stored notification icon and then to the stored application
        // icon. For example, if the stored notification icon is 0 and the app icon id is 42, the
        // result is 42 and it is cached. A result of 0 is cached too, but because of the <= 0 test
        // it is looked up again on the next call.
        if (mNotificationSmallIconResId <= 0)
        {
            if (context == null)
            {
                return 0;
            }
            iconResId = fuelstorage.sharedInstance().loadNotificationIcon(context);
            if (iconResId <= 0)
            {
                iconResId = fuelstorage.sharedInstance().loadApplicationIconData(context);
            }
            mNotificationSmallIconResId = iconResId;
        }

        return mNotificationSmallIconResId;
    }

    // The large app icon can be hidden through the application's meta-data
    public Bitmap getNotificationLargeIconBitmap(Context context)
    {
        int iconResId;

        if (context == null)
        {
            return null;
        }

        // The decode is cached, but the meta-data check below runs on every call. Turning the flag
        // on therefore makes this return null while the decoded bitmap stays cached.
        if (mNotificationLargeIconBitmap == null)
        {
            iconResId = fuelstorage.sharedInstance().loadApplicationIconData(context);
            if (iconResId <= 0)
            {
                mNotificationLargeIconBitmap = null;
            }
            else
            {
                mNotificationLargeIconBitmap = BitmapFactory.decodeResource(context.getResources(), iconResId);
            }
        }

        Boolean applicationIconDisable = false;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                // Bundle.getBoolean returns false when the key is absent, so the icon is shown
                // unless the flag is explicitly true.
                applicationIconDisable = ai.metaData.getBoolean("com.solvefen.notification.application.icon.disable");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info cannot be found, the flag keeps its false default and the cached
            // bitmap is returned.
            e.printStackTrace();
        }

        if (applicationIconDisable) {
            return null;
        } else {
            return mNotificationLargeIconBitmap;
        }
    }
}
