package com.solvefen.lib.fuelsdk.fuelmessaging;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.solvefen.lib.fuelsdk.fuelimpl.fuelimpl;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelutil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Manages cloud messaging behavior.
 */
public class fuelcloudmessagemanager {

    /**
     * Logging tag.
     */
    private static final String LOG_TAG = "fuelcloudmessaging";

    /**
     * Suffix for the shared preferences file name.
     */
    private static final String SHARED_PREFERENCES_QUALIFIER = ".psdk.gcm";

    /**
     * The {@link android.content.SharedPreferences} property name for the GCM registration ID.
     */
    private static final String SHARED_PREFERENCES_PROPERTY_REGISTRATION_ID = "registrationId";

    /**
     * The {@link android.content.SharedPreferences} property name for the app build number.
     */
    private static final String SHARED_PREFERENCES_PROPERTY_APPLICATION_VERSION = "appVersion";

    /**
     * Request code for {@link com.google.android.gms.common.GoogleApiAvailability} checks.
     */
    private static final int REQUEST_CODE_GOOGLE_PLAY_SERVICES = 9000;

    /**
     * Indicates whether the singleton has been initialized.
     */
    private static boolean sInitialized = false;

    /**
     * The GCM sender ID.
     */
    private static String sSenderId = null;

    /**
     * Prevent instantiation of this class.
     */
    private fuelcloudmessagemanager() {
        // The constructor is private, but reflection could still reach it, so throwing keeps this
        // class static-only.
        throw new AssertionError("Cannot instantiate " + this.getClass().getSimpleName());
    }

    // region Setup

    /**
     * Initializes the cloud messaging manager singleton, multiple initialization attempts will be
     * ignored.
     *
     * @param context The current application context.
     * @param senderId The GCM sender ID.
     * @return boolean indicating whether the initialization succeeded.
     */
    public static boolean init(Context context, String senderId) {
        boolean initResult = false;

        // The do/while(false) block lets each failed check break out to the single return with
        // initResult still false.
        do {
            // Verify singleton has not been initialized yet
            if (sInitialized) {
                Log.d(LOG_TAG, "Attempting to re-initialize " + fuelcloudmessagemanager.class.getSimpleName());
                break;
            }

            // Verify the context is valid
            if (context == null) {
                Log.d(LOG_TAG, "Undefined context");
                break;
            }

            // Verify the sender ID is valid
            if (senderId == null) {
                Log.d(LOG_TAG, "Undefined sender ID");
                break;
            }

            // A sender ID made only of whitespace trims to empty and is rejected like a blank one;
            // the trimmed value is what gets stored.
            senderId = senderId.trim();
            if (TextUtils.isEmpty(senderId)) {
                Log.d(LOG_TAG, "Invalid sender ID");
                break;
            }

            // Persist the sender ID
            sSenderId = senderId;

            // Verify the Google Play Services APK is available
            if (!hasGooglePlayServices(context, REQUEST_CODE_GOOGLE_PLAY_SERVICES)) {
                // On this path sSenderId stays set but sInitialized stays false, so register and
                // unregister keep refusing and a later init call can try again.
                Log.d(LOG_TAG, "Missing Google Play Services APK");
                break;
            }

            // Mark the singleton as initialized
            sInitialized = true;

            // Register for cloud messaging
            initResult = register(context);
        } while (false);

        return initResult;
    }

    /**
     * Verifies the {@link com.google.android.gms.common.GoogleApiAvailability} is available and
     * prompts the user for error resolution.
     *
     * @param context The calling application context.
     * @param requestCode The request code to pass to {@link android.app.Activity#startActivityForResult(android.content.Intent,
     *                   int)}.
     * @return boolean indicating whether the Google Play Services APK is available.
     */
    private static boolean hasGooglePlayServices(Context context, int requestCode) {
        // requestCode is passed to the error dialog, so the activity's
        // onActivityResult receives it when the dialog's action finishes.
        boolean available = true;
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int googlePlayServicesResult = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (googlePlayServicesResult != ConnectionResult.SUCCESS) {
            // Any result other than SUCCESS returns false, even when a resolution dialog is shown;
            // init must be called again after the user resolves it.
            available = false;
            // The error dialog can only be shown from an activity
            if (context instanceof Activity
                    && googleApiAvailability.isUserResolvableError(googlePlayServicesResult)) {
                googleApiAvailability
                        .getErrorDialog((Activity) context, googlePlayServicesResult, requestCode)
                        .show();
            }
        }
        return available;
    }

    // endregion

    // region Manager Utilities

    /**
     * Gets the application stored {@link android.content.SharedPreferences} object.
     *
     * @param context The active context.
     * @return {@link android.content.SharedPreferences}
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        // The application context gives the same package name and store for any caller; e.g.
        // package com.example.game uses the file com.example.game.psdk.gcm.
        context = context.getApplicationContext();
        String name = context.getPackageName();
        name += SHARED_PREFERENCES_QUALIFIER;
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Gets the cached Google Cloud Messaging registration ID. Null is returned if the registration
     * ID does not exist.
     *
     * @param context The application context.
     * @return The registration ID.
     */
    private static String getCachedGCMRegistrationId(Context context) {
        String result = null;

        do {
            SharedPreferences preferences = getSharedPreferences(context);

            // Get the cached registration ID
            result = preferences.getString(SHARED_PREFERENCES_PROPERTY_REGISTRATION_ID, null);
            // An empty stored string counts as no token, so callers only ever get null or a
            // non-empty ID.
            if (TextUtils.isEmpty(result)) {
                result = null;
                break;
            }

            // Get the cached application version
            Integer cachedAppVersion =
                    preferences.getInt(SHARED_PREFERENCES_PROPERTY_APPLICATION_VERSION, Integer.MIN_VALUE);

            // Get the current application version
            int appVersion = fuelutil.sharedInstance().getApplicationBuildNumber(context);

            // Verify the saved registration ID matches the app version
            if (cachedAppVersion != appVersion) {
                // A token saved under another build number is discarded so a new one is requested
                // after an update; a missing version reads as Integer.MIN_VALUE and differs from
                // any other build number.
                result = null;
                break;
            }
        } while (false);

        return result;
    }

    /**
     * Stores the Google Cloud Messaging registration ID into the application
     * {@link android.content.SharedPreferences}.
     *
     * @param context The application context.
     * @param registrationId The registration ID or null.
     */
    private static boolean setCachedGCMRegistrationId(Context context, String registrationId) {
        boolean result = true;

        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        // Cache the registration ID
        if (registrationId == null) {
            // Null clears the stored token, while the current build number is still written below.
            editor.remove(SHARED_PREFERENCES_PROPERTY_REGISTRATION_ID);
        } else {
            editor.putString(SHARED_PREFERENCES_PROPERTY_REGISTRATION_ID, registrationId);
        }

        // Cache the app version
        editor.putInt(
                SHARED_PREFERENCES_PROPERTY_APPLICATION_VERSION,
                fuelutil.sharedInstance().getApplicationBuildNumber(context));

        // commit writes synchronously and returns whether the write succeeded.
        if (!editor.commit()) {
            result = false;
        }

        return result;
    }

    // endregion

    // region Registration

    /*** Registers for GCM cloud messaging. Assumes already initialized.
     * See {@link #init(android.content.Context, String)} for initialization.
     *
     * @param context The calling application context.
     */
    public static boolean register(Context context) {
        // Reuses a token cached for the current build when one exists.
        return register(context, false);
    }

    /**
     * Registers for GCM cloud messaging. Assumes already initialized.
     * See {@link #init(android.content.Context, String)} for initialization.
     *
     * @param context The calling application context.
     * @return boolean indicating whether the registration call succeeds. This excludes asynchronous
     *         completion.
     */
    public static boolean register(Context context, boolean forceGCMUpdate) {
        boolean registerCallResult = false;

        do {
            // Verify context is valid
            if (context == null) {
                Log.d(LOG_TAG, "Undefined calling context");
                break;
            }

            // Verify singleton has been initialized
            if (!sInitialized) {
                Log.d(LOG_TAG, "Fuel Powered SDK cloud message manager has not been initialized");
                break;
            }

            // Check if we already have a token
            String registrationId = getCachedGCMRegistrationId(context);

            // Report registration to fuelimpl if we already have a token
            if (forceGCMUpdate || TextUtils.isEmpty(registrationId)) {
                // A forced refresh or a missing cached token fetches a new one off the main
                // thread; the true result below only means the request was started.
                registerInBackground(context);
            } else {
                // A token cached for the current build is reported at once, without contacting
                // GCM.
                fuelimpl.setNotificationToken(registrationId);
            }

            registerCallResult = true;
        } while (false);

        return registerCallResult;
    }

    /**
     * Registers with GCM asynchronously, caches the resulting token and reports it to the SDK.
     *
     * @param context The application context.
     */
    private static void registerInBackground(final Context context) {
        // getToken does network I/O, so it runs in doInBackground; onPostExecute then caches and
        // reports the token on the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String registrationId = null;
                InstanceID instanceID = InstanceID.getInstance(context);
                try {
                    // The "GCM" scope with the sender ID as the authorized entity requests the
                    // messaging token; an IOException leaves it null.
                    registrationId = instanceID.getToken(sSenderId, "GCM", null);
                } catch (IOException e) {
                    Log.d(LOG_TAG, "Unable to register with the GCM servers");
                }
                return registrationId;
            }

            @Override
            protected void onPostExecute(String registrationId) {
                // On failure nothing is cached or reported, so the previous token state stays as
                // it was.
                if (registrationId != null) {
                    setCachedGCMRegistrationId(context, registrationId);
                    fuelimpl.setNotificationToken(registrationId);
                }
            }
        }.execute();
    }

    // endregion

    // region Unregistration

    /**
     * Unregisters for GCM cloud messaging. Assumes already initialized.
     * See {@link #init(android.content.Context, String)} for initialization.
     * @param context The calling application context.
     * @return boolean indicating whether the unregistration call succeeds. This excludes
     *         asynchronous completion.
     */
    public static boolean unregister(Context context) {
        boolean unregisterCallResult = false;

        do {
            // Verify context is valid
            if (context == null) {
                Log.d(LOG_TAG, "Undefined calling context");
                break;
            }

            // Verify singleton has been initialized
            if (!sInitialized) {
                Log.d(LOG_TAG, "Fuel Powered SDK cloud message manager has not been initialized");
                break;
            }

            // Report unregistration to fuelimpl
            unregisterInBackground(context);

            // True only means the background deletion was started; the cache is cleared later, and
            // only if deletion succeeds.
            unregisterCallResult = true;
        } while (false);

        return unregisterCallResult;
    }

    /**
     * Unregisters with GCM asynchronously, clears the cached token and reports the result to
     * the Fuel Powered SDK.
     *
     * @param context The application context.
     */
    private static void unregisterInBackground(final Context context) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean deleted = true;
                InstanceID instanceID = InstanceID.getInstance(context);
                try {
                    instanceID.deleteToken(sSenderId, "GCM");
                } catch (IOException e) {
                    Log.d(LOG_TAG, "Unable to unregister with the GCM servers");
                    deleted = false;
                }
                return deleted;
            }

            @Override
            protected void onPostExecute(Boolean deleted) {
                // A failed deletion leaves both the cached token and the reported token unchanged.
                if (deleted) {
                    setCachedGCMRegistrationId(context, null);
                    fuelimpl.setNotificationToken(null);
                }
            }
        }.execute();
    }

    // endregion
}
