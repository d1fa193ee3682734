/*
 * Entry point to the SDK, built as a pair of static singletons. setup() builds one fuelimpl from
 * the game settings and one fuel object, then initialises fueldynamics and the localization
 * singleton. Instance methods reach the fuelimpl through instance(), which fails until setup() has
 * run. Static methods, including the activity lifecycle hooks, call fuelimpl's static methods
 * directly and do not depend on setup(). The host app should call setup() before instance() or any
 * feature class's setup(), since each of those checks for the fuel instance.
 */
package com.solvefen.lib.fuelsdk;

import android.app.Activity;
import android.content.Intent;

import com.solvefen.lib.fuelsdk.fuelimpl.fuelimpl;
import com.solvefen.lib.fuelsdk.fuelimpl.fuellocalization;

import java.util.List;
import java.util.Map;

import junit.framework.Assert;

public class fuel
{
    /**
     * Set only by setup(), together with sImplementation, and returned by instance().
     */
    private static fuel sInstance = null;
    /**
     * Shared by every instance method below, which use it without a null check.
     */
    private static fuelimpl sImplementation = null;

    public static fuel instance()
    {
        // junit's Assert throws AssertionFailedError with this message when sInstance is null, so
        // a call before setup() fails at once and does not return null.
        Assert.assertNotNull("You must init fuel first", sInstance);
        return sInstance;
    }

    public static void setNotificationToken(String notificationToken)
    {
        fuelimpl.setNotificationToken(notificationToken);
    }

    public static void setup(String gameId, String gameSecret, boolean gameHasLogin, boolean gameHasInvite, boolean gameHasShare)
    {
        // Only the first call has an effect; a later call with other ids or flags is ignored, and
        // the first values stay.
        if (sImplementation == null && sInstance == null)
        {
            sImplementation = new fuelimpl(gameId, gameSecret, gameHasLogin, gameHasInvite, gameHasShare);
            // sInstance must be assigned before fueldynamics.setup() runs, because that method
            // calls fuel.instance(), which would fail the assertion if the order were reversed.
            sInstance = new fuel();
            fueldynamics.setup();
            fuellocalization.sharedInstance().setup();
        }
    }

    public static boolean enableNotification(fuelnotificationtype notificationType)
    {
        return fuelimpl.enableNotification(notificationType);
    }

    public static boolean disableNotification(fuelnotificationtype notificationType)
    {
        return fuelimpl.disableNotification(notificationType);
    }

    public static boolean isNotificationEnabled(fuelnotificationtype notificationType)
    {
        return fuelimpl.isNotificationEnabled(notificationType);
    }

    public static boolean setLocalNotificationMessage(fuellocalnotificationtype localNotificationType, String message)
    {
        return fuelimpl.setLocalNotificationMessage(localNotificationType, message);
    }

    public static boolean setLocalNotificationActive(fuellocalnotificationtype localNotificationType, boolean active)
    {
        return fuelimpl.setLocalNotificationActive(localNotificationType, active);
    }

    public static boolean isLocalNotificationActive(fuellocalnotificationtype localNotificationType)
    {
        return fuelimpl.isLocalNotificationActive(localNotificationType);
    }

    private fuel()
    {
    }

    public void setLanguageCode(String languageCode)
    {
        sImplementation.setLanguageCode(languageCode);
    }

    public boolean setNotificationIcon(int resID)
    {
        return sImplementation.setNotificationIcon(resID);
    }

    public boolean setNotificationIcon(String resourceName)
    {
        return sImplementation.setNotificationIcon(resourceName);
    }

    public boolean syncVirtualGoods()
    {
        return sImplementation.syncVirtualGoods();
    }

    public boolean acknowledgeVirtualGoods(String purchaseListKey, boolean success)
    {
        // Passes a null deletion list to the same fuelimpl method that the three-argument overload
        // uses.
        return sImplementation.acknowledgeVirtualGoods(purchaseListKey, null, success);
    }

    public boolean acknowledgeVirtualGoods(String purchaseListKey, List<String> deletionList, boolean success)
    {
        return sImplementation.acknowledgeVirtualGoods(purchaseListKey, deletionList, success);
    }

    public boolean sdkSocialLoginCompleted(Map<String, Object> userInfo)
    {
        return sImplementation.sdkSocialLoginCompleted(userInfo);
    }

    public boolean sdkSocialInviteCompleted()
    {
        return sImplementation.sdkSocialInviteCompleted();
    }

    public boolean sdkSocialShareCompleted()
    {
        return sImplementation.sdkSocialShareCompleted();
    }

    /**
     * Does not require setup(); the actual initialisation is posted to the activity's UI thread
     * through runOnUiThread, which runs it immediately if the caller is already on that thread.
     */
    public static void initializeGCM(final Activity activity, final String senderID)
    {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                fuelimpl.initializeGCM(activity, senderID);
            }
        });
    }

    /**
     * Returns the boolean result of the localization singleton's getFileName().
     */
    public static boolean getLocalizationFile()
    {
        return fuellocalization.sharedInstance().getFileName();
    }

    public boolean requestUpdateUserInfo(Map<String, Object> userInfo)
    {
        return sImplementation.requestUpdateUserInfo(userInfo);
    }

    public boolean requestUserAvatars()
    {
        return sImplementation.requestUserAvatars();
    }

    public boolean requestUserInfo()
    {
        return sImplementation.requestUserInfo();
    }

    /**
     * The four lifecycle hooks below pass the activity straight to fuelimpl and do not check that
     * setup() has run.
     */
    public static void onCreate(Activity activity)
    {
        fuelimpl.onCreate(activity);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        fuelimpl.onActivityResult(activity, requestCode, resultCode, data);
    }

    public static void onResume(Activity activity)
    {
        fuelimpl.onResume(activity);
    }

    public static void onPause(Activity activity)
    {
        fuelimpl.onPause(activity);
    }
}
