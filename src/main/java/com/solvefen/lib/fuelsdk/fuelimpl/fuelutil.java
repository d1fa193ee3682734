package com.solvefen.lib.fuelsdk.fuelimpl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;

import com.solvefen.lib.propeller.PropellerSDKUtil;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.RequestLogger;
import com.turbomanage.httpclient.android.AndroidHttpClient;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class provides utility methods used by the FuelIgniteSDK Engine.
 */
public class fuelutil {

    /**
     * Utility field to convert byte array into hex string
     */
    private static char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    /**
     * Singleton implementation
     */
    private static fuelutil sInstance = null;

    /**
     * Gets the singleton instance of this class.
     *
     * @return a singleton instance of this class
     */
    public static fuelutil sharedInstance() {
        // The instance is created lazily on the first call and reused after that.
        if (sInstance == null) {
            sInstance = new fuelutil();
        }

        return sInstance;
    }

    /**
     * Private constructor
     */
    private fuelutil() {
    }

    //==============================================================================================
    // BOUND APPLICATION METHODS
    //==============================================================================================

    /**
     * Returns the application icon resource identifier.
     *
     * @param context the context in which the method is called
     * @return the application icon resource identifier or 0 if the application information could not be retrieved
     */
    public int getApplicationIconResId(Context context) {
        // 0 is returned when the application info is missing, because Android never uses 0 as a
        // valid resource identifier.
        int iconResId = 0;

        String packageName = context.getPackageName();

        ApplicationInfo applicationInfo = getApplicationInfo(context, packageName);
        if (applicationInfo == null) {
            Log.e("FuelIgniteEngine", "Unable to retrieve the application icon for " + packageName);
        } else {
            iconResId = applicationInfo.icon;
        }

        return iconResId;
    }

    /**
     * Returns the application label.
     *
     * @param context the context in which the method is called
     * @return the application label or null if the application information could not be retrieved
     */
    public String getApplicationLabel(Context context) {
        String applicationLabel = null;

        // A null context returns null rather than throwing an exception.
        if (context != null) {
            String packageName = context.getPackageName();

            ApplicationInfo applicationInfo = getApplicationInfo(context, packageName);
            if (applicationInfo == null) {
                Log.e("FuelIgniteEngine", "Unable to retrieve the application label for " + packageName);
            } else {
                PackageManager packageManager = context.getPackageManager();

                applicationLabel = packageManager.getApplicationLabel(applicationInfo).toString();
            }
        }

        return applicationLabel;
    }

    /**
     * Gets the application information.
     *
     * @param context     the application context
     * @param packageName the name of the package the application belongs to
     * @return a {@link ApplicationInfo} object encapsulating the application information
     */
    public ApplicationInfo getApplicationInfo(Context context, String packageName) {
        ApplicationInfo applicationInfo = null;

        // A null context or an empty package name returns null without calling the package
        // manager.
        if (context != null && !TextUtils.isEmpty(packageName)) {
            PackageManager packageManager = context.getPackageManager();
            try {
                applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("FuelIgniteEngine", "Unable to find package name " + packageName, e);
            }
        }

        return applicationInfo;
    }

    /**
     * Returns the application build number.
     *
     * @param context the context in which the method is called
     * @return the application build number or -1 if the application information could not be retrieved
     */
    public int getApplicationBuildNumber(Context context) {
        // -1 marks that the package info could not be read.
        int versionCode = -1;

        if (context != null) {
            String packageName = context.getPackageName();

            PackageInfo packageInfo = getPackageInfo(context, packageName);
            if (packageInfo == null) {
                Log.d("FuelIgniteEngine", "Unable to retrieve the application version code for " + packageName);
            } else {
                versionCode = packageInfo.versionCode;
            }
        }

        return versionCode;
    }

    /**
     * Returns the application version number.
     *
     * @param context the context in which the method is called
     * @return the application version name or null if the application information could not be retrieved
     */
    public String getApplicationVersionNumber(Context context) {
        String versionName = null;

        if (context != null) {
            String packageName = context.getPackageName();

            PackageInfo packageInfo = getPackageInfo(context, packageName);
            if (packageInfo != null) {
                versionName = packageInfo.versionName;
            }
        }

        return versionName;
    }

    /**
     * Gets the information about a particular package from the set of packages that are installed on the device.
     *
     * @param context     the application context
     * @param packageName the name of the package the application belongs to
     * @return a {@link PackageInfo} object containing information about the package
     */
    public PackageInfo getPackageInfo(Context context, String packageName) {
        return getPackageInfo(context, packageName, 0);
    }

    /**
     * Gets the information about a particular package from the set of packages that are installed on the device.
     *
     * @param context     the application context
     * @param packageName the name of the package the application belongs to
     * @param flags       the combined flags to modify the data (if any) returned in the {@link PackageInfo}
     * @return a {@link PackageInfo} object containing information about the package
     */
    public PackageInfo getPackageInfo(Context context, String packageName, int flags) {
        PackageInfo packageInfo = null;

        // A null context or an empty package name returns null, and so does an unknown package.
        if (context != null && !TextUtils.isEmpty(packageName)) {
            PackageManager packageManager = context.getPackageManager();

            try {
                packageInfo = packageManager.getPackageInfo(packageName, flags);
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("FuelIgniteEngine", "Unable to find package name " + packageName);
            }
        }

        return packageInfo;
    }

    //==============================================================================================
    // URL TOOLS
    //==============================================================================================

    /**
     * Returns the base URL of a specified URL.
     * <p/>
     * This is constructed as follows: [scheme]"://"[authority]
     *
     * @param url the URL to process
     * @return the base URL or null if the URL is null
     */
    public String getBaseUrl(Uri url) {
        String baseUrl;

        if (url == null) {
            baseUrl = null;
        } else {
            baseUrl = "";

            String scheme = url.getScheme();
            // The encoded authority keeps its percent-escapes.
            String authority = url.getEncodedAuthority();

            if (scheme != null) {
                baseUrl += scheme + "://";
            }

            if (authority != null) {
                baseUrl += authority;
            }
        }

        return baseUrl;
    }

    /**
     * Returns the path of a specified URL, i.e. the path segments.
     *
     * @param url the URL to process
     * @return the URL path or null if the URL is null
     */
    public String getUrlPath(Uri url) {
        String path;

        if (url == null) {
            path = null;
        } else {
            path = "";

            List<String> pathSegments = url.getPathSegments();
            // getPathSegments returns decoded segments, so the result is decoded. Query, fragment
            // and any trailing slash are dropped. Segments a and b give "/a/b", and no segments
            // give "".
            for (String pathSegment : pathSegments) {
                path += "/" + pathSegment;
            }
        }

        return path;
    }

    //==============================================================================================
    // DEVICE METHODS
    //==============================================================================================

    /**
     * Checks whether or not a network connection exists.
     *
     * @param context the context to use to get the system services
     * @return a boolean value, true if the device is connected to a network; false otherwise
     */
    public boolean hasNetworkConnection(Context context) {
        boolean hasNetworkConnection = true;

        ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that exists but is not connected, such as one that is still connecting, counts
        // as no connection.
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            hasNetworkConnection = false;
            Log.d("FuelIgniteEngine", "No active network connection found");
        }

        return hasNetworkConnection;
    }

    /**
     * Generates a MD5 encoded hash.
     *
     * @param s the string on which to operate
     * @return a MD5 encoded hash for the specified string
     */
    public String md5(String s) {
        final String MD5 = "MD5";
        String stringHash = null;

        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
            // The bytes come from the platform default charset, so the same string gives the same
            // hash only where that charset is the same.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            stringHash = bytesToHex(messageDigest);
        } catch (NoSuchAlgorithmException e) {
        }

        return stringHash;
    }

    /**
     * Converts a byte array to an hex string.
     *
     * @param bytes the array of bytes to convert
     * @return an hex string representing the specified array of bytes
     */
    private String bytesToHex(byte[] bytes) {
        String hex;

        if (bytes == null) {
            hex = null;
        } else {
            int size = bytes.length;
            // Each byte takes two hex characters, so the 16-byte MD5 digest becomes a 32-character
            // lowercase string.
            char[] hexChars = new char[size * 2];

            for (int i = 0; i < size; i++) {
                // Masking turns the signed byte into 0..255, so both nibble indexes stay within
                // 0..15. Byte -1 becomes 255 and yields "ff"; without the mask, -1 >>> 4 would
                // index far past the table.
                int v = bytes[i] & 0xFF;

                hexChars[i * 2] = HEX_ARRAY[v >>> 4];
                hexChars[i * 2 + 1] = HEX_ARRAY[v & 0x0F];
            }

            hex = new String(hexChars);
        }

        return hex;
    }

    /**
     * Creates an HTTP client object.
     *
     * @param context the application context to get the HTTP client
     * @param baseUrl the base URL
     * @return an HTTP client object
     */
    public AsyncHttpClient getHttpClient(Context context, String baseUrl) {
        AsyncHttpClient httpClient = new AndroidHttpClient(context, baseUrl);
        // The connect and read timeouts are 45000 ms, or 45 s, each, and a request is retried up
        // to 3 times.
        httpClient.setConnectionTimeout(45000);
        httpClient.setReadTimeout(45000);
        httpClient.setMaxRetries(3);

        // The logger reports logging as disabled and has empty bodies, so no request or response
        // is logged.
        RequestLogger requestLogger = new RequestLogger() {
            @Override
            public void log(String message) {
            }

            @Override
            public boolean isLoggingEnabled() {
                return false;
            }

            @Override
            public void logRequest(HttpURLConnection uc, Object content) throws IOException {
            }

            @Override
            public void logResponse(HttpResponse res) {
            }
        };
        httpClient.setRequestLogger(requestLogger);

        return httpClient;
    }

    /**
     * Converts a bundle value into a map.
     *
     * @param extra the bundle value
     * @return a map or null if the bundle is null
     * @throws IllegalArgumentException if data type is not supported by JSON notation
     */
    public Map<String, Object> toMap(Bundle extra) throws IllegalArgumentException {
        Map<String, Object> map;

        if (extra == null) {
            map = null;
        } else {
            map = new HashMap<>();
            for (String key : extra.keySet()) {
                Object value = extra.get(key);
                // Nested bundles become nested maps through recursion, so the depth of the
                // structure is kept.
                if (value instanceof Bundle) {
                    Map<String, Object> valueAsMap = this.toMap((Bundle) value);
                    map.put(key, valueAsMap);
                } else if (value instanceof ArrayList) {
                    // Only lists whose elements are Bundles, PrimitiveParcelable values or nulls
                    // convert. Any other element type raises an exception.
                    List<Object> valueAsArray = this.toList((ArrayList<Parcelable>) value);
                    map.put(key, valueAsArray);
                } else if (value == null
                        || value instanceof Boolean
                        || value instanceof Byte
                        || value instanceof Float
                        || value instanceof Double
                        || value instanceof Integer
                        || value instanceof Long
                        || value instanceof String) {
                    map.put(key, value);
                } else {
                    // Any other type, such as Short, Character or an array, is rejected rather
                    // than silently dropped.
                    throw new IllegalArgumentException("Unsupported data type " + value.getClass().getSimpleName());
                }
            }
        }

        return map;
    }

    /**
     * Converts an array list of parcelable values into a list.
     *
     * @param array the array list of parcelable values
     * @return a list or null if the array list is null
     * @throws IllegalArgumentException if data type is not supported by JSON notation
     */
    public List<Object> toList(ArrayList<Parcelable> array) throws IllegalArgumentException {
        List<Object> list;

        if (array == null) {
            list = null;
        } else {
            list = new ArrayList<>();
            for (Parcelable parcelable : array) {
                if (parcelable == null) {
                    list.add(null);
                } else if (parcelable instanceof Bundle) {
                    Map<String, Object> valueAsMap = this.toMap((Bundle) parcelable);
                    list.add(valueAsMap);
                } else if (parcelable instanceof PrimitiveParcelable) {
                    // PrimitiveParcelable values created by toParcelableArrayList are unwrapped
                    // back to their boxed value here.
                    list.add(((PrimitiveParcelable) parcelable).value());
                } else {
                    throw new IllegalArgumentException("Unsupported data type " + parcelable.getClass().getSimpleName());
                }
            }
        }

        return list;
    }

    /**
     * Converts a map value into a bundle.
     *
     * @param map the map value
     * @return a bundle or null if the map is null
     * @throws IllegalArgumentException if data type is not supported by JSON notation
     */
    public Bundle toBundle(Map<String, Object> map) throws IllegalArgumentException {
        Bundle bundle;

        if (map == null) {
            bundle = null;
        } else {
            bundle = new Bundle();
            for (String key : map.keySet()) {
                Object value = map.get(key);
                // Null map values are dropped, so a map-to-bundle-to-map round trip loses those
                // keys. Nulls inside lists are kept by toParcelableArrayList, so list positions
                // survive.
                if (value == null) {
                    // Null values are skipped
                } else if (value instanceof Map) {
                    Bundle valueAsBundle = this.toBundle((Map<String, Object>) value);
                    bundle.putBundle(key, valueAsBundle);
                } else if (value instanceof List) {
                    // Lists become parcelable array lists. Primitives inside them are wrapped in
                    // PrimitiveParcelable, because a Bundle list can only hold Parcelable values.
                    ArrayList<Parcelable> valueAsParcelableArray = this.toParcelableArrayList((List<Object>) value);
                    bundle.putParcelableArrayList(key, valueAsParcelableArray);
                } else if (value instanceof Boolean) {
                    // Each boxed type goes to the matching typed put, so the type survives a round
                    // trip through toMap. An Integer stays an Integer rather than becoming a Long.
                    bundle.putBoolean(key, ((Boolean) value));
                } else if (value instanceof Byte) {
                    bundle.putByte(key, ((Byte) value));
                } else if (value instanceof Float) {
                    bundle.putFloat(key, ((Float) value));
                } else if (value instanceof Double) {
                    bundle.putDouble(key, ((Double) value));
                } else if (value instanceof Integer) {
                    bundle.putInt(key, ((Integer) value));
                } else if (value instanceof Long) {
                    bundle.putLong(key, ((Long) value));
                } else if (value instanceof String) {
                    bundle.putString(key, ((String) value));
                } else {
                    throw new IllegalArgumentException("Unsupported data type " + value.getClass().getSimpleName());
                }
            }
        }

        return bundle;
    }

    /**
     * Converts a list of values into an array list of parcelable values.
     *
     * @param list the list of values
     * @return an array list or null if the list is null
     * @throws IllegalArgumentException if data type is not supported by JSON notation
     */
    public ArrayList<Parcelable> toParcelableArrayList(List<Object> list) throws IllegalArgumentException {
        ArrayList<Parcelable> array;

        if (list == null) {
            array = null;
        } else {
            array = new ArrayList<>();
            for (Object value : list) {
                // Nulls are kept so that list indexes line up after conversion.
                if (value == null) {
                    array.add(null);
                } else if (value instanceof Map) {
                    Bundle valueAsBundle = this.toBundle((Map<String, Object>) value);
                    array.add(valueAsBundle);
                } else if (value instanceof Boolean
                        || value instanceof Byte
                        || value instanceof Float
                        || value instanceof Double
                        || value instanceof Integer
                        || value instanceof Long
                        || value instanceof String) {
                    array.add(new PrimitiveParcelable(value));
                } else {
                    throw new IllegalArgumentException("Unsupported data type " + value.getClass().getSimpleName());
                }
            }
        }

        return array;
    }

    /**
     * Checks whether or not the application is running.
     *
     * @param context    the context to use to get the system services
     * @param foreground true to consider foreground processes only, false to consider all processes
     * @return a boolean value, true if the application is running; false otherwise
     */
    public boolean isApplicationRunning(Context context, boolean foreground) {
        boolean isIncluded = false;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
            // An empty process list gives false.
            if (!runningProcesses.isEmpty()) {
                String packageName = context.getPackageName();
                for (ActivityManager.RunningAppProcessInfo info : runningProcesses) {
                    // A process matches only when its name equals the package name, which is the
                    // default name of the main process. The search stops at the first match.
                    if (packageName.equals(info.processName)) {
                        if (foreground) {
                            // In foreground mode only IMPORTANCE_FOREGROUND counts. Visible or
                            // service importance gives false.
                            isIncluded = (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                        } else {
                            isIncluded = true;
                        }
                        break;
                    }
                }
            }
        }

        return isIncluded;
    }

    /**
     * Gets the device model name.
     *
     * @return the device model name
     */
    public String getPlatform() {
        return android.os.Build.MODEL;
    }

    /**
     * Gets the version of the OS, e.g. level 19.
     *
     * @return the version of the OS
     */
    public String getOSVersion() {
        // Produces text such as "level 19", not the release name.
        return "level " + android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Gets the country of the OS, e.g. CA.
     *
     * @return the country of the OS
     */
    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    //==============================================================================================
    // DEVICE ID METHODS
    //==============================================================================================

    /**
     * Generates a string that is as unique for each device as possible.
     * <p/>
     * We have to guarantee it gives the same value for the same device everytime it is called.
     *
     * @param context the context object to use
     * @return a device ID, i.e. a unique identifier for the device
     */
    public String getDeviceID(Context context) {
        // The ID is "g2_", then the Android ID, then 32 hex characters hashed from the account
        // name and the MAC address. It stays the same across calls only while those three inputs
        // stay the same.
        StringBuilder uid = new StringBuilder();
        uid.append("g2_");

        // A null Android ID is also appended as the text "null".
        uid.append(this.getAndroidId(context));

        StringBuilder data = new StringBuilder();
        String accountName = getGoogleAccountName(context);
        // A Google account with an e-mail name is preferred. If there is none, the first account
        // of any type whose name is an e-mail address is used.
        if (TextUtils.isEmpty(accountName)) {
            Pair<String, String> deviceAccount = getDeviceAccount(context);
            if (deviceAccount != null) {
                accountName = deviceAccount.first;
            }
        }
        // StringBuilder writes a null account name as the text "null", so a missing account still
        // adds a fixed string to the hashed data. A null MAC address is treated the same way.
        data.append(accountName);
        data.append(this.getMACAddress(context));

        // md5 returns null only when the MD5 digest is unavailable. The ID then ends right after
        // the Android ID.
        String md5 = this.md5(data.toString());
        if (md5 != null) {
            uid.append(md5);
        }

        return uid.toString();
    }

    /**
     * Gets the MAC address of the WiFi network adapter, if it exists.
     *
     * @param context the context object to use
     * @return the MAC address of the WiFi network adapter or null if it's not found
     */
    public String getMACAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        return wifiInfo.getMacAddress();
    }

    /**
     * Gets the Android ID of the device.
     *
     * @param context the context object to use
     * @return Android's device id
     */
    public String getAndroidId(Context context) {
        // The application context is used for the content resolver rather than the given context.
        return Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    //==============================================================================================
    // PERMISSION METHODS
    //==============================================================================================

    /**
     * Checks whether or not the specified permission is defined in the application manifest file.
     *
     * @param context              the context object to use
     * @param manifestPermissionId the permission id as defined in the manifest file
     * @return a boolean value, true if the permission is defined; false otherwise
     */
    private boolean hasDefinedPermission(Context context, String manifestPermissionId) {
        boolean hasPermission = false;

        if (context != null && !TextUtils.isEmpty(manifestPermissionId)) {
            // GET_PERMISSIONS is required for requestedPermissions to be filled in.
            PackageInfo packageInfo = PropellerSDKUtil.getPackageInfo(context, context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo != null) {
                // requestedPermissions is null when the manifest requests no permissions.
                if (packageInfo.requestedPermissions != null) {
                    for (String permission : packageInfo.requestedPermissions) {
                        if (permission.equals(manifestPermissionId)) {
                            hasPermission = true;
                            break;
                        }
                    }
                }
            }
        }

        return hasPermission;
    }

    /**
     * Checks whether or not the specified permission has been granted by the user.
     *
     * @param context              the context object to use
     * @param manifestPermissionId the permission id as defined in the manifest file
     * @return a boolean value, true if the permission has been granted; false otherwise
     */
    private boolean hasGrantedPermission(Context context, String manifestPermissionId) {
        boolean hasPermission;

        // Before API 23 permissions are granted at install time, so a declared permission counts
        // as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            hasPermission = true;
        } else {
            // checkSelfPermission is reached only on API 23 and above, which is what the TargetApi
            // annotation on the helper assumes.
            hasPermission = this.hasGrantedPermission23(context, manifestPermissionId);
        }

        return hasPermission;
    }

    /**
     * Sub-method whose content we're safe to leave if it's not always going to be run
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasGrantedPermission23(Context context, String manifestPermissionId) {
        int permissionStatus = ActivityCompat.checkSelfPermission(context, manifestPermissionId);

        return (permissionStatus == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Checks whether or not the application has the specified permission.
     *
     * @param context              the context object to use
     * @param manifestPermissionId the permission id as defined in the manifest file
     * @return a boolean value, true if the permission exists and is accepted; false otherwise
     */
    public boolean hasPermission(Context context, String manifestPermissionId) {
        // The manifest check runs first, and the && operator skips the runtime check for a
        // permission the app never declared.
        return (this.hasDefinedPermission(context, manifestPermissionId) && this.hasGrantedPermission(context, manifestPermissionId));
    }

    /**
     * Gets the accounts of a specific type of the device.
     *
     * @param context the context object to use
     * @param type    The account type or null to get all the accounts of each type
     * @return Collections of found accounts on the device, empty if the GET_ACCOUNTS permission is missing
     */
    private Account[] getDeviceAccounts(Context context, String type) {
        Account[] accounts;

        // An account lookup needs the permission both declared in the manifest and granted at
        // runtime. Otherwise an empty array, never null, is returned, so callers can always
        // iterate over it.
        if (!this.hasPermission(context, "android.permission.GET_ACCOUNTS")) {
            accounts = new Account[0];
        } else {
            AccountManager manager = AccountManager.get(context);
            if (TextUtils.isEmpty(type)) {
                accounts = manager.getAccounts();
            } else {
                accounts = manager.getAccountsByType(type);
            }
        }

        return accounts;
    }

    /**
     * Gets the Google account of the device.
     *
     * @param context Used to provide access to the application accessible permissions
     * @return A Google account of the device or null if none were useable
     */
    public String getGoogleAccountName(Context context) {
        String accountname = null;
        Account[] googleAccounts = getDeviceAccounts(context, "com.google");
        // The name is cleared after every account that fails the check. The first Google account
        // with an e-mail name wins, and null is returned if none qualifies.
        for (Account account : googleAccounts) {
            accountname = account.name;
            if (!TextUtils.isEmpty(accountname)
                    && Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                break;
            }
            accountname = null;
        }
        return accountname;
    }

    /**
     * Gets the first account of the device whose name is an e-mail address.
     *
     * @param context used to provide access to the application accessible permissions
     * @return A pair of account name and type, or null if there isn't one
     */
    public Pair<String, String> getDeviceAccount(Context context) {
        Pair<String, String> deviceAccount = null;

        Account[] accounts = getDeviceAccounts(context, null);
        for (Account account : accounts) {
            String accountName = account.name;
            String accountType = account.type;
            // The account type must also be non-empty, because it is returned as the second half
            // of the pair.
            if (!TextUtils.isEmpty(accountName)
                    && !TextUtils.isEmpty(accountType)
                    && Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                deviceAccount = new Pair<String, String>(accountName, accountType);
                break;
            }
        }

        return deviceAccount;
    }

    /**
     * Gets the total raw resolution if accessible or a system specific maximum.
     *
     * @param context is used to determine metrics
     * @return A point indicating the total height and width of the display
     */
    public Point getRawDisplaySize(Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();

        Point rawSize;

        // Each helper is called only on the API levels it targets. API 13 uses getSize, API 14 to
        // 16 read the raw size through reflection, and API 17 and above use getRealSize.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            rawSize = getRawDisplaySize(display);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            rawSize = getRawDisplaySizePost13(display);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rawSize = getRawDisplaySizePost14(display);
        } else {
            rawSize = getRawDisplaySizePost17(display);
        }

        //take the display metric into account
        final Resources resource = context.getResources();
        final DisplayMetrics displayMetrics = resource.getDisplayMetrics();
        // The result is clamped to the display metrics, so it never exceeds them. A raw size of
        // 1080x1920 with metrics of 1080x1794 returns 1080x1794.
        rawSize.x = Math.min(rawSize.x, displayMetrics.widthPixels);
        rawSize.y = Math.min(rawSize.y, displayMetrics.heightPixels);

        return rawSize;
    }

    /**
     * Sub-method whose content we're safe to leave if it's not always going to be run
     */
    @SuppressWarnings("deprecation")
    private Point getRawDisplaySize(Display display) {
        return new Point(display.getWidth(), display.getHeight());
    }

    /**
     * Sub-method whose content we're safe to leave if it's not always going to be run
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private Point getRawDisplaySizePost13(Display display) {
        final Point outSize = new Point();
        display.getSize(outSize);
        return outSize;
    }

    /**
     * Sub-method whose content we're safe to leave if it's not always going to be run.
     * Falls back to Display.getSize(Point) if the raw size cannot be read by reflection.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private Point getRawDisplaySizePost14(Display display) {
        final Point outSize = new Point();
        try {
            // getRawWidth and getRawHeight are looked up by name through reflection. Any failure,
            // including a missing method or a failed cast, drops to getSize below.
            final Method getRawWidth = Display.class.getMethod("getRawWidth");
            final Method getRawHeight = Display.class.getMethod("getRawHeight");
            // invoke returns an Object, which is unboxed through the Integer cast.
            outSize.x = (Integer) getRawWidth.invoke(display);
            outSize.y = (Integer) getRawHeight.invoke(display);
        } catch (Exception e) {
            display.getSize(outSize);
        }

        return outSize;
    }

    /**
     * Sub-method whose content we're safe to leave if it's not always going to be run
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private Point getRawDisplaySizePost17(Display display) {
        final Point outSize = new Point();
        display.getRealSize(outSize);
        return outSize;
    }

    //==============================================================================================
    // FILE METHODS
    //==============================================================================================

    /* Downloads the file to the specified path and name in the internal storage folder.
     *
     * @param context  the context object to use
     * @param url      the URL of the file to download
     * @param path     the relative path of the file, e.g. "subdir1/subdir2"
     * @param name     the filename with extension, e.g. "filename.ext"
     * @param listener the listener notified by the downloader
     */
    public void downloadFile(Context context, String url, String path, String name, fueldownloader.fuelDownloaderListener listener) {
        StringBuilder filePath = new StringBuilder();
        filePath.append(context.getFilesDir().getAbsolutePath());
        // No separator is added between the files directory, the storage folder constant and the
        // relative path, so each part must carry its own slashes. The File constructor adds the
        // separator before the name.
        filePath.append(fuelconstants.INTERNAL_STORAGE_FOLDER);
        if (!TextUtils.isEmpty(path)) {
            filePath.append(path);
        }

        File file = new File(filePath.toString(), name);
        fueldownloader fuelSDKDownloader = new fueldownloader(true, listener);
        fuelSDKDownloader.execute(new fueldownloader.fueldownloaderitem(url, file));
    }
}
