package com.solvefen.lib.fuelsdk.fuelimpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.solvefen.lib.fuelsdk.fuelbroadcasttype;
import com.solvefen.lib.fuelsdk.fuellocalnotificationtype;
import com.solvefen.lib.fuelsdk.fuelmessaging.fuelcloudmessagemanager;
import com.solvefen.lib.fuelsdk.fuelmessaging.fuellocalmessagemanager;
import com.solvefen.lib.fuelsdk.fuelmessaging.fuelmessageutil;
import com.solvefen.lib.fuelsdk.fuelnotificationtype;
import com.solvefen.lib.fuelsdk.fuelpropshim.fuelpropshim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The implementation class for the fuelapi class.  It is intended that all API invocations from external classes be directed to this class.
 * Wrappers and/or special case behavior will be determined here (these may decorate the fuelpropshim calls, if any.)
 *
 */
public class fuelimpl
{
    /**
     * Set by each constructor call, so the last instance built wins. It stays null until one is
     * built, and fuellocalization dereferences it directly.
     */
    private static fuelimpl sGlobalFuelCore = null;
    private static List <fuelproduct> sProductList = new ArrayList <fuelproduct> ();

    private String mGameID;
    private String mGameSecret;

    private static Activity sActivity = null;

    public static Activity getActivity() { return sActivity; }

    public static void setActivity(Activity current) { sActivity = current; }

    /**
     * Duplicates, judged by equals, are ignored. Registration order is the order products get
     * onResume and onPause.
     */
    public static void registerProduct(fuelproduct product) {
        if (!sProductList.contains(product)) {
            sProductList.add(product);
        }
    }

    /**
     * Returns the live registry, not a copy. Changes made by callers alter what the lifecycle
     * hooks iterate.
     */
    public static List <fuelproduct> getProducts() {
        return sProductList;
    }

    /**
     * Constructs a fuelimpl instance with the given id and secret keys.
     * @param gameID The unique identifier for this game.
     * @param gameSecret The security key associated with the provided game ID.
     */
    public fuelimpl(final String gameID, final String gameSecret, final boolean applicationHasSocialLogin, final boolean applicationHasSocialInvite, final boolean applicationHasSocialShare)
    {
        // Remember the singleton...
        sGlobalFuelCore = this;

        mGameID = gameID;
        mGameSecret = gameSecret;

        // initServerAPIMonitor reads environment data through fuelpropshim, so initialize must run
        // first.
        fuelpropshim.initialize(gameID, gameSecret, applicationHasSocialLogin, applicationHasSocialInvite, applicationHasSocialShare);
        initServerAPIMonitor();
        logSDKInfo();
    }

    private void initServerAPIMonitor()
    {
        final Map<String, Object> environmentData = getEnvironmentData();
        // A missing key leaves the monitor with a null URL, and a non-String value throws
        // ClassCastException.
        final String fuelAPIUrl = (String) environmentData.get("fuelApiUrl");
        final fuelserverapi fuelAPI = new fuelserverapi("FUEL_API_URL", fuelAPIUrl);
        final List<fuelserverapi> serverAPIs = new ArrayList <fuelserverapi> ();
        serverAPIs.add(fuelAPI);
        fuelserverapimonitor.initialize(serverAPIs);
    }

    /**
     * Sets the token used for cloud notifications.
     *
     */
    public static void setNotificationToken(final String token)
    {
        fuelpropshim.setNotificationToken(token);
    }

    public static boolean handleCloudMessage(Context context, Intent intent, Intent launchIntent) {

        return fuelpropshim.handleCloudMessage(context, intent, launchIntent);
    }


    public static boolean handleLocalMessage(Context context, Intent intent, Intent launchIntent) {
        boolean bResult = true;
        // A null intent is reported as not handled.
        if (intent == null) {
            bResult = false;
        } else {
            final Bundle payload = intent.getExtras();

            // We know it is time to post a notification locally so let's try to post it
            if (fuelmessageutil.sharedInstance().validateNotification(payload)) {
                // Check if this isn't being handled for a product
                final String productName = payload.getString("product");
                // Payloads without a product name are handed to fuelpropshim unchanged.
                if (TextUtils.isEmpty(productName)) {
                    bResult = fuelpropshim.handleLocalMessage(context, intent, launchIntent);
                } else {
                    // A running app or disabled local notifications count as handled (true)
                    // without posting anything.
                    if (fuelutil.sharedInstance().isApplicationRunning(context, true)) {
                        bResult = true;
                    } else if (!isNotificationEnabled(context, fuelnotificationtype.local)) {
                        bResult = true;
                    } else {
                        // launchIntent must be non-null on this path. NEW_TASK is required when an
                        // activity is started from a non-Activity context.
                        launchIntent.putExtras(payload);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // "number" defaults to 0 when absent.
                        bResult = fuelmessageutil.sharedInstance().postNotification(context, launchIntent, fuelmessageutil.sharedInstance().getNotificationSmallIconResId(context), payload.getString("ticker"), fuelmessageutil.sharedInstance().getNotificationLargeIconBitmap(context), payload.getString("title"), payload.getString("text"), payload.getInt("number", 0));
                        if (!bResult) {
                            Log.w("FuelIgniteEngine", "Problem posting the local notification");
                        }
                    }
                }
            } else {
                bResult = false;
            }
        }
        return bResult;
    }

    public static boolean handleMessage(Context context, Bundle extras, boolean newLaunch) {
        boolean bResult = fuelpropshim.sharedInstance().handleMessage(context, extras, newLaunch);
        if (!bResult) {
            // A payload fuelpropshim does not claim still counts as handled if it is a valid
            // notification.
            bResult = fuelmessageutil.sharedInstance().validateNotification(extras);
        }
        return bResult;
    }


    public static boolean enableNotification(fuelnotificationtype notification) {
        return fuelpropshim.enableNotification(notification);
    }


    public static boolean disableNotification(fuelnotificationtype notification) {
        return fuelpropshim.disableNotification(notification);
    }


    public static boolean isNotificationEnabled(fuelnotificationtype notification) {
        // Relies on the activity recorded by the lifecycle hooks, which may be null before
        // onCreate, onResume or setActivity.
        return  (isNotificationEnabled(getActivity(), notification));
    }

    private static boolean isNotificationEnabled(Context app, fuelnotificationtype notification)
    {
        // Notifications count as enabled if either fuelpropshim or fuelmessageutil reports them
        // enabled.
        boolean propShimResult = fuelpropshim.isNotificationEnabled(app, notification);
        if (propShimResult) {
            return propShimResult;
        }

        return fuelmessageutil.sharedInstance().isNotificationEnabled(app, notification);
    }



    public static boolean setLocalNotificationMessage(final fuellocalnotificationtype notification, final String message) {
        return fuellocalmessagemanager.sharedInstance().setMessage(notification, message);
    }

    public static boolean setLocalNotificationActive(final fuellocalnotificationtype notification, final boolean active) {
        return fuellocalmessagemanager.sharedInstance().setActive(notification, active);
    }

    public static boolean isLocalNotificationActive(final fuellocalnotificationtype notification) {
        return fuellocalmessagemanager.sharedInstance().isActive(notification);
    }


    /**
     * Log some information helpful for debugging. Should be called at
     * initialization.
     */

    private void logSDKInfo()
    {
        Log.i("FuelSDK", "Client Version: " + fuelconstants.CLIENT_VERSION);
    }

    /**
     * Sets the current language setting.
     * @param languageCode The ISO 639-1 language code for the language setting desired.
     */
    public void setLanguageCode(final String languageCode)
    {
        fuelpropshim.sharedInstance().setLanguageCode(languageCode);
    }


    /**
     * Sets the icon resource ID to be used for notifications.
     * @param resId The resource ID of the icon.
     * @return true for success, false for failure
     */
    public boolean setNotificationIcon(final int resId)
    {
        // Both components must accept the id. If the second fails, the first keeps the new id,
        // because nothing is rolled back.
        if (!fuelpropshim.sharedInstance().setNotificationIcon(resId)) {
            return false;
        } else if (!fuelmessageutil.sharedInstance().setNotificationSmallIconResId(resId)) {
            return false;
        }
        return true;
    }

    /**
     * Sets the icon to be used for notifications based on the resource name.
     * @param resName The name of the icon resource or null to use default icon
     * @return true for success, false for failure
     */
    public boolean setNotificationIcon(final String resName)
    {
        // fuelpropshim receives the name before the lookup, so a failed lookup below still leaves
        // it updated.
        if (!fuelpropshim.sharedInstance().setNotificationIcon(resName)) {
            return false;
        }

        int iconResId = 0;
        if (resName != null) {
            // Requires setActivity to have run, since sActivity is dereferenced here.
            final String packageName = sActivity.getPackageName();
            iconResId = sActivity.getResources().getIdentifier(resName, "drawable", packageName);
            // getIdentifier returns 0 when no drawable has that name.
            if (iconResId == 0) {
                Log.w("FuelIgniteEngine", "Unable to retrieve the drawable resource ID for " + resName);
                return false;
            }
        }

        // A null name reaches here as id 0, which selects the default icon.
        return setNotificationIcon(iconResId);
    }


    /**
     * Synchronizes virtual goods owned on the device with entitlements stored in the cloud services.
     *
     */
    public boolean syncVirtualGoods()
    {
        return fuelpropshim.sharedInstance().syncVirtualGoods();
    }


    /**
     * Acknowledges the receipt of virtual goods obtained through the cloud services
     * @param fulfilledProductReceipt The receipt from the transaction for the fulfilled product
     * @param acknowledgementTokens A list of strings that contains the acknowledgement token or tokens (if bundled) received for successfully processing the related virtual goods transaction
     * @param consumable Indicates whether or not the product to be acknowledged is consumable
     * @return return value (Success or Failure)
     */
    public boolean acknowledgeVirtualGoods(final String fulfilledProductReceipt, final List<String> acknowledgementTokens, final boolean consumable)
    {
        return fuelpropshim.sharedInstance().acknowledgeVirtualGoods(fulfilledProductReceipt, acknowledgementTokens, consumable);
    }

    /**
    * Indicates that an SDK triggered login has completed
    * @param PropellerCurrentUserInfo A dictionary of values the current user's information
    * @return Success or Failure
    */
    public boolean sdkSocialLoginCompleted(final Map<String, Object> PropellerCurrentUserInfo)
    {
        return fuelpropshim.sharedInstance().sdkSocialLoginCompleted(PropellerCurrentUserInfo);
    }

    /**
    * Indicates that an SDK triggered social invite has completed
    * @return Success or Failure
    */
    public boolean sdkSocialInviteCompleted()
    {
        return fuelpropshim.sharedInstance().sdkSocialInviteCompleted();
    }

    /**
    * Indicates that an SDK triggered social share has completed
    * @return Success or Failure
    */
    public boolean sdkSocialShareCompleted()
     {
        return fuelpropshim.sharedInstance().sdkSocialShareCompleted();
    }

    /**
     * Gets the fuelid game identifier for this game.
     *
     */
    public String gameID()
    {
        return mGameID;
    }

    /**
     * Gets the fuelid game secret for this game.
     */
    public String  gameSecret()
    {
        return mGameSecret;
    }

    /**
     * Gets the application environment data as a map.
     *
     */
    public Map<String, Object> getEnvironmentData()
    {
        return fuelpropshim.sharedInstance().getEnvironmentData();
    }

    public  static fuelimpl globalFuelCore ()
    {
        return sGlobalFuelCore;
    }

    /**
     * Requests update of User Info
     * @param userInfo A structure containing user properties to update
     * @return return value (Success or Failure)
     */
    public boolean requestUpdateUserInfo(final Map<String, Object> userInfo)
    {
        return fuelpropshim.sharedInstance().requestUpdateUserInfo(userInfo);
    }

    /**
    * Requests refresh of the available user avatars
    * @return Success or Failure
    */
    public boolean requestUserAvatars()
    {
        return fuelpropshim.sharedInstance().requestUserAvatars();
    }


    /**
    * Requests the current user info
    * @return Success or Failure
    */
    public boolean requestUserInfo()
    {
        // Answered from local storage, not the server. The result arrives through the USER_INFO
        // broadcast, so the return value is always true.
        final Bundle loadedUserInfo = fuelstorage.sharedInstance().loadUserDetails();

        Map <String, Object> userInfo = new HashMap<String, Object>();
        userInfo.put("nickname", loadedUserInfo.getString("nickname"));
        userInfo.put("avatarURL", loadedUserInfo.getString("avatarURL"));
        // The stored key "userAnalID" is published as "analyticsID".
        userInfo.put("analyticsID", loadedUserInfo.getString("userAnalID"));


        final Bundle userBundle = fuelutil.sharedInstance().toBundle(userInfo);
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_USER_INFO.toString(), userBundle);

        return true;
    }


    /**
     * Notifies the system that your application has been created.
     * This is an optional step. Only call this if your application has it's own interaction with the API.
     * @param activity
     */
    public static void onCreate(Activity activity) {
        setActivity(activity);
        fuelpropshim.onCreate(activity);
    }

    public static void initializeGCM(Activity activity, String senderID) {
        fuelcloudmessagemanager.init(activity, senderID);
    }

    /**
     * Notifies the system that an activity has completed.
     * This is an optional step. Only call this if your application has it's own interaction with the API.
     * @param activity
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public static void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data)
    {
        setActivity(activity);
        fuelpropshim.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Notifies the system that your application has been resumed.
     * This is an optional step. Only call this if your application has it's own interaction with the API.
     * @param activity
     */
    public static void onResume(Activity activity)
    {
        // Say we are now in the foreground...
        setActivity(activity);

        // Let our onResume hook into product onResume here
        final List <fuelproduct> productList = getProducts();
        // Products resume before fuelpropshim. onPause uses the reverse order.
        for (fuelproduct product : productList) {
            product.onResume(activity);
        }
        fuelpropshim.onResume(activity);
    }

    /**
    * Notifies the system that your application has been paused.
    * This is an optional step. Only call this if your application has it's own interaction with the API.
    */
    public static void onPause(Activity activity)
    {
        setActivity(activity);

        // Let our onPause hook into product onPause here
        fuelpropshim.onPause(activity); // Hook into propeller first...
        final List <fuelproduct> productList = getProducts();
        for (fuelproduct product : productList) {
            product.onPause(activity);
        }

        // All product messages are unscheduled first, so disabling local notifications leaves
        // nothing scheduled after a pause.
        fuellocalmessagemanager.sharedInstance().unschedule(getProducts());
        // Flush file cache if running
        fuelwebproxy.sharedInstance().flushCache();

        final boolean messageEnabled = isNotificationEnabled(activity, fuelnotificationtype.local);
        if (messageEnabled) {
            fuellocalmessagemanager.sharedInstance().schedule(getProducts());
        }
    }

}  // fuelimpl
