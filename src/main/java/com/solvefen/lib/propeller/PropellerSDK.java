/*
 * Holds one process-wide SDK instance plus static activity and broadcast state, and turns game
 * calls into Fuel API requests whose answers come back as local broadcasts. The game must call
 * onCreate before initialize, because the instance reads the server URL and device id from that
 * activity, and send refuses every request without both. request() builds each call, adding the
 * game id, the language and the stored user's credentials. ReportingCallback turns failures into
 * analytics events, and its subclasses turn successes into stored data and broadcasts. broadcast()
 * sends at once while the game is resumed and otherwise queues intents, which onResume flushes in
 * order.
 */
package com.solvefen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.solvefen.lib.fuelsdk.fuelimpl.fueljsonhelper;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelutil;
import com.solvefen.lib.fuelsdk.fuelmessaging.fuelmessageutil;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Propeller core: game config and environment, the signed-in user, virtual goods, compete
 * calls and page, notifications. Answers reach the game as local broadcasts "PropellerSDK...".
 */
public class PropellerSDK {

	/**
	 * Manifest meta-data key whose string is the server's base URL. Without it mBaseUrl is null
	 * and send refuses every request.
	 */
	private static final String SERVER_URL_META_DATA = "com.pelritec.oddbods.SERVER_URL";

	/** The activity last handed over by the lifecycle calls. */
	static Activity sActivity;

	/**
	 * Created once by initialize and never replaced; instance() returns null before then.
	 */
	private static PropellerSDK sInstance;
	private static PropellerSDKNotificationListener sNotificationListener;
	/** Broadcasts raised while the game is not resumed, in order; raised by onResume. */
	private static final List<Intent> sPendingBroadcasts = new ArrayList<Intent>();
	/** Between onResume and onPause, when the game listens to broadcasts. */
	private static boolean sResumed;
	private static String sNotificationToken;
	/**
	 * Kept apart from the token because null is a valid token to send. initialize, login and
	 * notification switches send the token only once this is true.
	 */
	private static boolean sNotificationTokenSet;

	private final String mGameId;
	private final String mGameSecret;
	private final boolean mHasLogin;
	private final boolean mHasInvite;
	private final boolean mHasShare;
	private final String mBaseUrl;
	private final String mAnalyticsId;
	/**
	 * Volatile so that a write from the config callback is seen by readers on other threads.
	 */
	private volatile String mLocalizationData = "default";
	/**
	 * Replaced by the config's analyticsSamplingFactor, truncated to a long, so 2.7 becomes 2.
	 */
	private volatile long mAnalyticsSamplingFactor = 1L;
	private String mLanguageCode;
	/**
	 * Always one of the three values setOrientation accepts.
	 */
	private String mOrientation = "currentAuto";
	private PropellerSDKListener mListener;
	private PropellerSDKActivity mCompeteActivity;
	/**
	 * True after the listener accepts an invite or share request. The matching
	 * sdkSocial...Completed call, or the compete page's result, clears it.
	 */
	private boolean mInvitePending;
	private boolean mSharePending;

	private PropellerSDK(Context context, String gameId, String gameSecret, boolean hasLogin, boolean hasInvite, boolean hasShare) {
		mGameId = gameId;
		mGameSecret = gameSecret;
		mHasLogin = hasLogin;
		mHasInvite = hasInvite;
		mHasShare = hasShare;
		// Both are read from the context once and fixed for the instance's life, so a null context
		// leaves the SDK unable to send.
		mBaseUrl = serverUrl(context);
		mAnalyticsId = context == null ? null : fuelutil.sharedInstance().getDeviceID(context);
	}

	// ---------------------------------------------------------------------------------------------
	// Set-up and lifecycle

	/** Only the first call takes effect; the game's config is then asked from the server. */
	public static void initialize(String gameId, String secretKey, boolean hasLogin, boolean hasInvite, boolean hasShare) {
		// Later calls are ignored, even ones with another game id.
		if (sInstance != null) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Already initialized");
			return;
		}
		if (sActivity == null) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, "Initialized before onCreate: no server requests can be made");
		}
		sInstance = new PropellerSDK(sActivity, gameId, secretKey, hasLogin, hasInvite, hasShare);
		// A negative stored mask means nothing has been stored yet. Seeding it with ALL enables
		// every kind.
		if (sActivity != null && PropellerSDKStorage.loadEnabledNotificationsMask(sActivity) < 0) {
			PropellerSDKStorage.storeEnabledNotificationsMask(sActivity, PropellerSDKNotificationType.ALL.value());
		}
		// Config is requested at once, and its callback also requests user values when a user is
		// already stored.
		sInstance.requestGameConfig();
		// A token given before initialize could only be stored then, so it is sent now.
		if (sNotificationTokenSet) {
			sInstance.sendNotificationToken();
		}
	}

	public static PropellerSDK instance() {
		return sInstance;
	}

	/** Keeps the activity and stores the app's launch activity and icon for notifications. */
	public static void onCreate(Activity activity) {
		sActivity = activity;
		// Falls back to this activity's own class when the package has no launch intent with a
		// component.
		String launchActivity = activity.getClass().getName();
		Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		if (launchIntent != null && launchIntent.getComponent() != null) {
			launchActivity = launchIntent.getComponent().getClassName();
		}
		PropellerSDKStorage.storeApplication(activity, launchActivity, fuelutil.sharedInstance().getApplicationIconResId(activity));
	}

	public static void onResume(Activity activity) {
		sActivity = activity;
		// The flag and the queue change under the same lock broadcast() takes, so no intent is
		// queued after the flush while the flag is still false.
		synchronized (sPendingBroadcasts) {
			sResumed = true;
			for (Intent intent : sPendingBroadcasts) {
				// Queued intents go out in the order they were raised.
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
			}
			sPendingBroadcasts.clear();
		}
	}

	public static void onPause(Activity activity) {
		sActivity = activity;
		synchronized (sPendingBroadcasts) {
			// From here on, broadcast() queues instead of sending.
			sResumed = false;
		}
	}

	/** Hands the compete page's result to the listener given to launch(). */
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		sActivity = activity;
		// Acts only on the compete page's request code, and only while a launch() listener is
		// waiting; other results are ignored.
		if (requestCode != PropellerSDKConstant.REQUEST_CODE || sInstance == null || sInstance.mListener == null) {
			return;
		}
		PropellerSDKListener listener = sInstance.mListener;
		// The listener is cleared before it is called, so launch() can be called again from inside
		// the callback.
		sInstance.mListener = null;
		sInstance.mInvitePending = sInstance.mSharePending = false;
		Bundle extras = data == null ? null : data.getExtras();
		// RESULT_OK with extras gives the match data, and RESULT_FAILED with extras gives the
		// reason and fail data. Anything else, including OK with no extras, counts as an exit.
		if (resultCode == Activity.RESULT_OK && extras != null) {
			listener.sdkCompletedWithMatch(PropellerSDKUtil.toMap(extras.getBundle(PropellerSDKActivity.EXTRA_MATCH_DATA)));
		} else if (resultCode == PropellerSDKActivity.RESULT_FAILED && extras != null) {
			listener.sdkFailed(extras.getString(PropellerSDKActivity.EXTRA_REASON), PropellerSDKUtil.toMap(extras.getBundle(PropellerSDKActivity.EXTRA_FAIL_DATA)));
		} else {
			listener.sdkCompletedWithExit();
		}
	}

	/**
	 * Returns null without a context, without meta-data, or when the package lookup fails.
	 */
	private static String serverUrl(Context context) {
		if (context == null) {
			return null;
		}
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData == null ? null : info.metaData.getString(SERVER_URL_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** The environment the Fuel products read; localizationData is "default" until the game's config has come. */
	Map<String, Object> getPropellerEnvironment() {
		Map<String, Object> environment = new HashMap<>();
		// All three URLs come from the one base: a base B gives B/api/v1, B/cdn/ and B/analytics.
		environment.put("fuelApiUrl", mBaseUrl + "/api/v1");
		environment.put("cdnApiUrl", mBaseUrl + "/cdn/");
		environment.put("analyticsApiUrl", mBaseUrl + "/analytics");
		environment.put("analyticsId", mAnalyticsId);
		environment.put("analyticsSamplingFactor", mAnalyticsSamplingFactor);
		environment.put("osType", PropellerSDKConstant.OS_TYPE);
		environment.put("osVersion", fuelutil.sharedInstance().getOSVersion());
		environment.put("platform", fuelutil.sharedInstance().getPlatform());
		environment.put("clientBuildVersion", PropellerSDKConstant.CLIENT_VERSION);
		environment.put("buildNumber", PropellerSDKConstant.BUILD_NUMBER);
		environment.put("competeHostVersion", PropellerSDKConstant.LAUNCHER_VERSION);
		environment.put("dynamicsCorePath", "dynamics");
		environment.put("igniteCorePath", "ignite");
		environment.put("localizationData", mLocalizationData);
		return environment;
	}

	// ---------------------------------------------------------------------------------------------
	// Requests

	private String languageCode() {
		// A value from setLanguageCode wins. Otherwise the device's default locale is read on each
		// call, so a locale change shows up in the next request.
		return mLanguageCode != null ? mLanguageCode : Locale.getDefault().getLanguage();
	}

	private Bundle currentUser() {
		Bundle user = PropellerSDKStorage.loadUserDetails(sActivity);
		// A user counts as signed in only with a non-empty userID and a non-empty userToken. A
		// partial record is treated as no user.
		return user == null || TextUtils.isEmpty(user.getString("userID")) || TextUtils.isEmpty(user.getString("userToken")) ? null : user;
	}

	/** A request to the Fuel API with the game, the language and, when a user is signed in, the user's credentials. */
	private FuelAPI.Request request(String method, String path, Map<String, Object> data) {
		ParameterMap params = new ParameterMap();
		if (data != null) {
			for (Map.Entry<String, Object> entry : data.entrySet()) {
				// Null keys and values are skipped, and the rest are sent as their String.valueOf
				// text, so Boolean true becomes "true".
				if (entry.getKey() != null && entry.getValue() != null) {
					params.add(entry.getKey(), String.valueOf(entry.getValue()));
				}
			}
		}
		// Added to every request, whatever the caller passed.
		params.add("gid", mGameId);
		params.add("language", languageCode());
		Bundle user = currentUser();
		if (user != null) {
			params.add("authuser", user.getString("userID"));
			params.add("authtoken", user.getString("userToken"));
			params.add("authgame", mGameId);
		}
		// A path such as "/avatars" becomes the base plus "/api/v1/avatars".
		return new FuelAPI.Request(method, mBaseUrl + "/api/v1" + path, params);
	}

	private boolean send(FuelAPI.Request request, FuelAPI.RequestCallback callback) {
		// Sends nothing and returns false without an activity or server URL. The public calls pass
		// this result back to the game.
		if (sActivity == null || mBaseUrl == null) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, "No activity or server URL for " + request.url);
			return false;
		}
		FuelAPI.send(sActivity, request, callback);
		return true;
	}

	/** Reports the failures of a request to analytics; subclasses handle the answers. */
	private static class ReportingCallback extends FuelAPI.RequestCallback {
		private final PropellerSDKAnalytics.Event mEvent;

		ReportingCallback(PropellerSDKAnalytics.Event event) {
			mEvent = event;
		}

		/**
		 * Runs after each failure report. Subclasses use it to tell the game or the page, and the
		 * login callback also calls it directly on an unusable result.
		 */
		void failed() {
		}

		@Override
		void onError(FuelAPI.Request request, Map<String, Object> errorResult) {
			super.onError(request, errorResult);
			// Each of the three failure paths goes through report, so each sends one error
			// analytics event with the URL plus either a code or the exception text.
			report(request, PropellerSDKAnalytics.ErrorDataField.CODE, errorResult.get(FuelAPI.DataField.ERROR_CODE.value()), "Server application error");
		}

		@Override
		void onNonRecoverableError(FuelAPI.Request request, Exception exception) {
			super.onNonRecoverableError(request, exception);
			report(request, PropellerSDKAnalytics.ErrorDataField.DATA, exception.toString(), "Request exception");
		}

		@Override
		void onFailed(FuelAPI.Request request, HttpResponse httpResponse) {
			super.onFailed(request, httpResponse);
			report(request, PropellerSDKAnalytics.ErrorDataField.CODE, Integer.toString(httpResponse.getStatus()), "HTTP request error");
		}

		private void report(FuelAPI.Request request, PropellerSDKAnalytics.ErrorDataField field, Object value, String message) {
			Map<String, Object> errorData = new HashMap<>();
			errorData.put(field.value(), value);
			errorData.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), request.url);
			// Uses sActivity as it is when the answer arrives, not when the request was made.
			PropellerSDKAnalytics.instance().sendErrorAnalytics(sActivity, mEvent, message, errorData);
			failed();
		}
	}

	/** A callback that broadcasts the result under one action. */
	private static class BroadcastCallback extends ReportingCallback {
		private final String mAction;

		BroadcastCallback(PropellerSDKAnalytics.Event event, String action) {
			super(event);
			mAction = action;
		}

		@Override
		void onCompleted(FuelAPI.Request request, Map<String, Object> responseResult) {
			super.onCompleted(request, responseResult);
			// A null result is broadcast as an empty Bundle, so listeners always receive extras.
			broadcast(sActivity, mAction, PropellerSDKUtil.toBundle(responseResult == null ? new HashMap<String, Object>() : responseResult));
		}
	}

	/**
	 * Callback for a user-values request. Each handler calls the base handler first. Every failure
	 * path sends REQUEST_USER_VALUES error analytics.
	 */
	private static class UserValuesCallback extends FuelAPI.RequestCallback {
		final PropellerSDK propellerSDK;
		final boolean isGameDataRequest;

		/**
		 * isGameDataRequest decides whether game data is stored and broadcast. Fuel data is stored
		 * either way.
		 */
		UserValuesCallback(final PropellerSDK propellerSDK, final boolean isGameDataRequest) {
			super();
			this.propellerSDK = propellerSDK;
			this.isGameDataRequest = isGameDataRequest;
		}

		@Override
		public void onCompleted(FuelAPI.Request request, Map<String, Object> responseResult) {
			super.onCompleted(request, responseResult);
			// A null or empty result is only logged as a warning. Nothing is stored, broadcast or sent
			// to analytics.
			if(responseResult != null && !responseResult.isEmpty()) {
				Bundle userValues;
				try {
					userValues = PropellerSDKUtil.toBundle(responseResult);
				} catch (IllegalArgumentException illegalArgumentException) {
					// A result that cannot become a Bundle is only logged: nothing is stored or
					// broadcast.
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, illegalArgumentException, "Problem converting responseResult data map to a bundle");
					return;
				}

				// Both data sets sit under dynamicsResult, as in {dynamicsResult:{fuelData:{...},
				// gameData:{...}}}.
				Bundle result = userValues.getBundle(FuelAPI.DataField.DYNAMICS_RESULT.value());
				if(result == null) {
					// A non-empty result without dynamicsResult is reported to analytics, but
					// nothing is stored or broadcast.
					PropellerSDKAnalytics.instance().sendErrorAnalytics(PropellerSDK.sActivity, PropellerSDKAnalytics.Event.REQUEST_USER_VALUES, "Server returned result is null", null);
				} else {
					Bundle fuelData = result.getBundle(FuelAPI.DataField.FUEL_DATA.value());
					if(fuelData != null) {
						PropellerSDKStorage.storeFuelData(PropellerSDK.sActivity, fuelData);
					}

					if(isGameDataRequest) {
						Bundle gameData = result.getBundle(FuelAPI.DataField.GAME_DATA.value());
						if(gameData != null) {
							PropellerSDKStorage.storeUserValues(PropellerSDK.sActivity, gameData);
						}

						// The broadcast runs even when gameData is null, so listeners can receive null.
						this.propellerSDK.broadcastUserValues(gameData);
					}

				}
			} else {
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Missing conditions info request result");
			}
		}

		@Override
		public void onError(FuelAPI.Request request, Map<String, Object> errorResult) {
			super.onError(request, errorResult);
			Map<String, Object> errorData = new HashMap<>();
			// The code is cast to String. If the entry is absent, null goes into the analytics map.
			String errorCode = (String)errorResult.get(FuelAPI.DataField.ERROR_CODE.value());
			errorData.put(PropellerSDKAnalytics.ErrorDataField.CODE.value(), errorCode);
			errorData.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), request.url);
			PropellerSDKAnalytics.instance().sendErrorAnalytics(PropellerSDK.sActivity, PropellerSDKAnalytics.Event.REQUEST_USER_VALUES, "Server application error", errorData);
		}

		@Override
		public void onNonRecoverableError(FuelAPI.Request request, Exception exception) {
			super.onNonRecoverableError(request, exception);
			Map<String, Object> errorData = new HashMap<>();
			errorData.put(PropellerSDKAnalytics.ErrorDataField.DATA.value(), exception.toString());
			errorData.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), request.url);
			PropellerSDKAnalytics.instance().sendErrorAnalytics(PropellerSDK.sActivity, PropellerSDKAnalytics.Event.REQUEST_USER_VALUES, "Request exception", errorData);
		}

		@Override
		public void onFailed(FuelAPI.Request request, HttpResponse httpResponse) {
			super.onFailed(request, httpResponse);
			Map<String, Object> errorData = new HashMap<>();
			// The numeric status is sent as text, so 404 becomes "404".
			String errorCode = Integer.toString(httpResponse.getStatus());
			errorData.put(PropellerSDKAnalytics.ErrorDataField.CODE.value(), errorCode);
			errorData.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), request.url);
			PropellerSDKAnalytics.instance().sendErrorAnalytics(PropellerSDK.sActivity, PropellerSDKAnalytics.Event.REQUEST_USER_VALUES, "HTTP request error", errorData);
		}
	}

	private void requestGameConfig() {
		Map<String, Object> data = new HashMap<>();
		data.put("secret", mGameSecret);
		// The game secret travels as a request parameter, and failures are reported under
		// REQUEST_GAME_CONFIG.
		send(request("GET", "/games/" + Uri.encode(mGameId) + "/config", data), new ReportingCallback(PropellerSDKAnalytics.Event.REQUEST_GAME_CONFIG) {
			@Override
			void onCompleted(FuelAPI.Request request, Map<String, Object> result) {
				super.onCompleted(request, result);
				if (result == null) {
					return;
				}
				Object dynamicData = result.get("dynamicData");
				// Only a map-shaped dynamicData is stored; any other shape leaves the stored data
				// as it was.
				if (dynamicData instanceof Map) {
					PropellerSDKStorage.storeDynamicData(sActivity, PropellerSDKUtil.toBundle((Map<String, Object>) dynamicData));
				}
				Object samplingFactor = result.get("analyticsSamplingFactor");
				if (samplingFactor instanceof Number) {
					mAnalyticsSamplingFactor = ((Number) samplingFactor).longValue();
				}
				Object localizationData = result.get("localizationData");
				// A missing or non-string localizationData sets the value to "", so the "default"
				// placeholder is replaced either way.
				mLocalizationData = localizationData instanceof String ? (String) localizationData : "";
				// Values are requested here only when a user is already stored. A later login
				// requests them itself.
				if (currentUser() != null) {
					requestUserValues(true);
				}
			}
		});
	}

	/** Asks for the user's values; UserValuesCallback stores them and, for game data, broadcasts them. */
	private boolean requestUserValues(boolean isGameDataRequest) {
		// Returns false without a signed-in user.
		Bundle user = currentUser();
		if (user == null) {
			return false;
		}
		return send(request("GET", "/users/" + Uri.encode(user.getString("userID")) + "/values", null), new UserValuesCallback(this, isGameDataRequest));
	}

	void broadcastUserValues(Bundle userValues) {
		broadcast(sActivity, "PropellerSDKUserValues", userValues);
	}

	/** Sends at once while the game is resumed; otherwise holds the broadcast for onResume. */
	static void broadcast(Context context, String action, Bundle extras) {
		// Never forces a hold, unlike handleNotification.
		broadcast(context, action, extras, false);
	}

	private static void broadcast(Context context, String action, Bundle extras, boolean holdForResume) {
		Intent intent = new Intent(action);
		if (extras != null) {
			intent.putExtras(extras);
		}
		synchronized (sPendingBroadcasts) {
			// holdForResume queues the intent even while the game is resumed, so it waits for the
			// next onResume.
			if (holdForResume || !sResumed) {
				sPendingBroadcasts.add(intent);
				return;
			}
		}
		// The caller's context is used first and sActivity second. With neither, the intent is
		// dropped.
		Context target = context != null ? context : sActivity;
		if (target != null) {
			LocalBroadcastManager.getInstance(target).sendBroadcast(intent);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Notifications

	public static void setNotificationListener(PropellerSDKNotificationListener listener) {
		sNotificationListener = listener;
	}

	/** Keeps the push token and registers it with the server; null unregisters. */
	public static void setNotificationToken(String token) {
		// Stored even before initialize, so initialize can send it once the instance exists.
		sNotificationToken = token;
		sNotificationTokenSet = true;
		if (sInstance != null) {
			sInstance.sendNotificationToken();
		}
	}

	private void sendNotificationToken() {
		Map<String, Object> data = new HashMap<>();
		data.put("deviceId", mAnalyticsId);
		// A null token is sent as "", and pushEnabled reflects the PUSH bit at the moment of
		// sending.
		data.put("token", sNotificationToken == null ? "" : sNotificationToken);
		data.put("pushEnabled", isNotificationEnabled(sActivity, PropellerSDKNotificationType.PUSH));
		send(request("POST", "/devices", data), new ReportingCallback(PropellerSDKAnalytics.Event.REQUEST_NOTIFICATION_TOKEN));
	}

	private static int enabledMask(Context context) {
		int mask = PropellerSDKStorage.loadEnabledNotificationsMask(context);
		// Negative means nothing is stored yet, which counts as every kind enabled.
		return mask < 0 ? PropellerSDKNotificationType.ALL.value() : mask;
	}

	public static boolean enableNotification(PropellerSDKNotificationType type) {
		return switchNotification(type, true);
	}

	public static boolean disableNotification(PropellerSDKNotificationType type) {
		return switchNotification(type, false);
	}

	private static boolean switchNotification(PropellerSDKNotificationType type, boolean enable) {
		Context context = sActivity;
		if (context == null || type == null) {
			return false;
		}
		int mask = enabledMask(context);
		// With a mask of 3 and a type value of 1, disabling gives 2 and enabling leaves 3. Either
		// way the mask is stored and the listener is told.
		mask = enable ? mask | type.value() : mask & ~type.value();
		// If storing fails, the listener is not told and false is returned.
		if (!PropellerSDKStorage.storeEnabledNotificationsMask(context, mask)) {
			return false;
		}
		if (sNotificationListener != null) {
			if (enable) {
				sNotificationListener.sdkOnNotificationEnabled(context, type);
			} else {
				sNotificationListener.sdkOnNotificationDisabled(context, type);
			}
		}
		// Switching any type that includes the PUSH bit resends the token, so the server's
		// pushEnabled follows the switch.
		if ((type.value() & PropellerSDKNotificationType.PUSH.value()) != 0 && sInstance != null && sNotificationTokenSet) {
			sInstance.sendNotificationToken();
		}
		return true;
	}

	/** True when any of the type's kinds is enabled; before anything is stored every kind is. */
	public static boolean isNotificationEnabled(Context context, PropellerSDKNotificationType type) {
		if (context == null || type == null) {
			return false;
		}
		return (enabledMask(context) & type.value()) != 0;
	}

	private static boolean isPropellerNotification(Bundle data) {
		// Only payloads carrying the marker value under the marker key count as Propeller
		// messages.
		return data != null && PropellerSDKConstant.FUEL_NOTIFICATION_VALUE_ID.equals(data.getString(PropellerSDKConstant.FUEL_NOTIFICATION_KEY_ID));
	}

	/** Posts a push message from the server; false when it is not a Propeller message. */
	public static boolean handleGCMNotification(Context context, Intent intent, Intent launchIntent) {
		return handleIncoming(context, intent, launchIntent, PropellerSDKNotificationType.PUSH);
	}

	public static boolean handleLocalNotification(Context context, Intent intent, Intent launchIntent) {
		return handleIncoming(context, intent, launchIntent, PropellerSDKNotificationType.LOCAL);
	}

	private static boolean handleIncoming(Context context, Intent intent, Intent launchIntent, PropellerSDKNotificationType type) {
		Bundle payload = intent == null ? null : intent.getExtras();
		if (context == null || !isPropellerNotification(payload)) {
			return false;
		}
		// A Propeller message of a disabled kind still returns true: it is consumed, just not
		// shown.
		if (!isNotificationEnabled(context, type)) {
			return true;
		}
		// The text falls back to "message" and the title to the application label.
		String text = payload.getString("text", payload.getString("message"));
		String title = payload.getString("title", fuelutil.sharedInstance().getApplicationLabel(context));
		int number = 0;
		try {
			// A missing count gives the text "null", which fails to parse, so number stays 0.
			number = Integer.parseInt(String.valueOf(payload.get("number")));
		} catch (NumberFormatException e) {
			// no count given
		}
		Intent target = launchIntent != null ? launchIntent : new Intent(context, fuelmessageutil.sharedInstance().getNotificationActivityClass(context));
		target.putExtras(payload);
		// NEW_TASK is required to start an activity from a context that is not an activity, such
		// as a receiver.
		target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		fuelmessageutil messageUtil = fuelmessageutil.sharedInstance();
		return messageUtil.postNotification(context, target, messageUtil.getNotificationSmallIconResId(context), payload.getString("ticker", text),
				messageUtil.getNotificationLargeIconBitmap(context), title, text, number);
	}

	/**
	 * A tapped notification: the game gets it as an implicit launch, at once while it is resumed,
	 * otherwise (paused under the tap, or started by it) when it resumes.
	 */
	public static boolean handleNotification(Context context, Bundle data, boolean alwaysCreate) {
		if (!isPropellerNotification(data)) {
			return false;
		}
		// The copy keeps later changes to the caller's Bundle out of the queued intent.
		// alwaysCreate forces the hold even while resumed.
		broadcast(context, "PropellerSDKImplicitLaunch", new Bundle(data), alwaysCreate);
		return true;
	}

	public void setLanguageCode(String languageCode) {
		// Null or empty goes back to the device language.
		mLanguageCode = TextUtils.isEmpty(languageCode) ? null : languageCode;
	}

	/** A drawable id, or 0 for the application icon. */
	public boolean setNotificationIcon(int icon) {
		// 0 skips the lookup and means the application icon; negative ids are rejected.
		if (sActivity == null || icon < 0) {
			return false;
		}
		if (icon != 0) {
			try {
				String type = sActivity.getResources().getResourceTypeName(icon);
				// Only drawable and mipmap resources are accepted.
				if (!"drawable".equals(type) && !"mipmap".equals(type)) {
					return false;
				}
			} catch (Resources.NotFoundException e) {
				return false;
			}
		}
		return PropellerSDKStorage.storeNotificationIcon(sActivity, icon);
	}

	/** A drawable's name, or null for the application icon. */
	public boolean setNotificationIcon(String iconName) {
		if (sActivity == null) {
			return false;
		}
		int icon = 0;
		if (!TextUtils.isEmpty(iconName)) {
			// Looks only among drawables, so the name of a mipmap is not found and the call
			// returns false.
			icon = sActivity.getResources().getIdentifier(iconName, "drawable", sActivity.getPackageName());
			if (icon == 0) {
				return false;
			}
		}
		return PropellerSDKStorage.storeNotificationIcon(sActivity, icon);
	}

	// ---------------------------------------------------------------------------------------------
	// User

	/** Signs the user the game logged in into the server; the user is stored and broadcast, then the values. */
	public boolean sdkSocialLoginCompleted(Map<String, Object> data) {
		// A null login tells the page at once that it failed.
		if (data == null) {
			notifyPage("login", false);
			return false;
		}
		// Copied so that adding secret and deviceId does not change the caller's map.
		Map<String, Object> login = new HashMap<>(data);
		login.put("secret", mGameSecret);
		login.put("deviceId", mAnalyticsId);
		return send(request("POST", "/users/login", login), new ReportingCallback(PropellerSDKAnalytics.Event.REQUEST_LOGIN) {
			@Override
			void onCompleted(FuelAPI.Request request, Map<String, Object> result) {
				super.onCompleted(request, result);
				// Without both an id and a token no user is stored, and failed() tells the page.
				if (result == null || result.get("id") == null || result.get("token") == null) {
					failed();
					return;
				}
				Bundle user = new Bundle();
				// id and token may arrive as numbers, so they are stored as text.
				user.putString("userID", String.valueOf(result.get("id")));
				user.putString("userToken", String.valueOf(result.get("token")));
				user.putString("nickname", (String) result.get("nickname"));
				user.putString("avatarURL", (String) result.get("avatarURL"));
				user.putString("userAnalID", (String) result.get("analyticsId"));
				PropellerSDKStorage.storeUserDetails(sActivity, user);
				Bundle changed = new Bundle();
				changed.putString("userID", user.getString("userID"));
				// The user is stored first, so the token send, the user-values request and the
				// compete URL below all use the new credentials.
				broadcast(sActivity, "PropellerSDKUserChanged", changed);
				if (sNotificationTokenSet) {
					sendNotificationToken();
				}
				requestUserValues(true);
				if (mCompeteActivity != null) {
					// An open compete page reloads with the new user's auth parameters.
					mCompeteActivity.load(competeUrl());
				}
			}

			@Override
			void failed() {
				notifyPage("login", false);
			}
		});
	}

	public boolean sdkSocialInviteCompleted() {
		// Returns the flag and clears it, so a second call, or a call with nothing pending,
		// returns false and leaves the page alone.
		boolean pending = mInvitePending;
		mInvitePending = false;
		if (pending) {
			notifyPage("invite", true);
		}
		return pending;
	}

	public boolean sdkSocialShareCompleted() {
		boolean pending = mSharePending;
		mSharePending = false;
		if (pending) {
			notifyPage("share", true);
		}
		return pending;
	}

	boolean requestUpdateUserInfo(Map<String, Object> userInfo) {
		Bundle user = currentUser();
		if (user == null || userInfo == null || userInfo.isEmpty()) {
			return false;
		}
		return send(request("POST", "/users/" + Uri.encode(user.getString("userID")), userInfo), new ReportingCallback(PropellerSDKAnalytics.Event.REQUEST_USER_INFO) {
			@Override
			void onCompleted(FuelAPI.Request request, Map<String, Object> result) {
				super.onCompleted(request, result);
				Bundle stored = currentUser();
				// The answer is applied only when it is for the user still stored, with the ids
				// compared as text.
				if (result == null || stored == null || !stored.getString("userID").equals(String.valueOf(result.get("id")))) {
					return;
				}
				stored.putString("nickname", (String) result.get("nickname"));
				stored.putString("avatarURL", (String) result.get("avatarURL"));
				PropellerSDKStorage.storeUserDetails(sActivity, stored);
				Bundle info = new Bundle();
				info.putString("nickname", stored.getString("nickname"));
				info.putString("avatarURL", stored.getString("avatarURL"));
				info.putString("analyticsID", stored.getString("userAnalID"));
				broadcast(sActivity, "PropellerSDKUserInfoUpdated", info);
			}
		});
	}

	boolean requestUserAvatars() {
		// Failures are reported under the REQUEST_USER_INFO event.
		return send(request("GET", "/avatars", null), new BroadcastCallback(PropellerSDKAnalytics.Event.REQUEST_USER_INFO, "PropellerSDKUserAvatars"));
	}

	// ---------------------------------------------------------------------------------------------
	// Virtual goods

	/** The signed-in user's goods not yet consumed, broadcast with the transaction that holds them. */
	public boolean syncVirtualGoods() {
		Bundle user = currentUser();
		if (user == null) {
			return false;
		}
		return send(request("GET", "/users/" + Uri.encode(user.getString("userID")) + "/virtualgoods", null),
				new BroadcastCallback(PropellerSDKAnalytics.Event.REQUEST_VIRTUAL_GOODS, "PropellerSDKVirtualGoodList"));
	}

	/** Consumes the transaction's goods (or only those listed) when success, else gives them back. */
	public boolean acknowledgeVirtualGoods(final String transactionId, List<String> goods, final boolean success) {
		Bundle user = currentUser();
		if (user == null || TextUtils.isEmpty(transactionId)) {
			return false;
		}
		Map<String, Object> data = new HashMap<>();
		data.put("success", success);
		if (goods != null) {
			// ["a","b"] is sent as "a,b". With null goods the parameter is left out.
			data.put("goods", TextUtils.join(",", goods));
		}
		String path = "/users/" + Uri.encode(user.getString("userID")) + "/virtualgoods/" + Uri.encode(transactionId);
		return send(request("POST", path, data), new ReportingCallback(PropellerSDKAnalytics.Event.REQUEST_VIRTUAL_GOODS) {
			@Override
			void onCompleted(FuelAPI.Request request, Map<String, Object> result) {
				super.onCompleted(request, result);
				// A completed request reports what the game asked for: consumed when success is
				// true, a rollback when it is false.
				answer(success);
			}

			@Override
			void failed() {
				// Any failure reports a rollback, whatever success was.
				answer(false);
			}

			private void answer(boolean consumed) {
				Bundle transaction = new Bundle();
				transaction.putString("transactionID", transactionId);
				broadcast(sActivity, consumed ? "PropellerSDKVirtualConsumeSuccess" : "PropellerSDKVirtualGoodRollback", transaction);
			}
		});
	}

	// ---------------------------------------------------------------------------------------------
	// Compete

	public boolean submitMatchResult(Map<String, Object> matchResult) {
		if (currentUser() == null || matchResult == null) {
			return false;
		}
		Map<String, Object> data = new HashMap<>();
		for (Map.Entry<String, Object> entry : matchResult.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Map) {
				try {
					// Nested maps are sent as JSON text, so {"meta":{"x":1}} sends meta as
					// {"x":1}. Other values go through String.valueOf in request().
					value = fueljsonhelper.sharedInstance().toJSONObject((Map<String, Object>) value).toString();
				} catch (JSONException e) {
					// A map that cannot be converted aborts the whole call with false, and nothing
					// is sent.
					return false;
				}
			}
			data.put(entry.getKey(), value);
		}
		return send(request("POST", "/matches", data), new ReportingCallback(PropellerSDKAnalytics.Event.REQUEST_COMPETE));
	}

	/** Broadcasts how many challenges wait for the user (none without a user). */
	public void syncChallengeCounts() {
		Bundle user = currentUser();
		if (user == null) {
			Bundle none = new Bundle();
			none.putInt("count", 0);
			// Without a user, a count of zero is broadcast at once instead of asking the server.
			broadcast(sActivity, "PropellerSDKChallengeCountChanged", none);
			return;
		}
		send(request("GET", "/users/" + Uri.encode(user.getString("userID")) + "/challengecounts", null),
				new BroadcastCallback(PropellerSDKAnalytics.Event.REQUEST_COMPETE, "PropellerSDKChallengeCountChanged"));
	}

	public void syncTournamentInfo() {
		// Sent with or without a signed-in user.
		send(request("GET", "/tournaments/current", null), new BroadcastCallback(PropellerSDKAnalytics.Event.REQUEST_COMPETE, "PropellerSDKTournamentInfo"));
	}

	/** "landscapeAuto", "portraitAuto" or "currentAuto" (the orientation the game has when launching). */
	public void setOrientation(String orientation) {
		// Any other value keeps the current orientation.
		if ("landscapeAuto".equals(orientation) || "portraitAuto".equals(orientation) || "currentAuto".equals(orientation)) {
			mOrientation = orientation;
		} else {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unknown orientation " + orientation);
		}
	}

	private int requestedOrientation() {
		// currentAuto reads sActivity's configuration at launch time. Any orientation other than
		// landscape, square or undefined included, counts as portrait.
		boolean landscape = "landscapeAuto".equals(mOrientation) || ("currentAuto".equals(mOrientation)
				&& sActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		return landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
	}

	String competeUrl() {
		// The page gets the game id, the language and the three social switches as query
		// parameters, plus the user's credentials when one is signed in.
		Uri.Builder url = Uri.parse(mBaseUrl + "/compete").buildUpon()
				.appendQueryParameter("gid", mGameId)
				.appendQueryParameter("language", languageCode())
				.appendQueryParameter("login", Boolean.toString(mHasLogin))
				.appendQueryParameter("invite", Boolean.toString(mHasInvite))
				.appendQueryParameter("share", Boolean.toString(mHasShare));
		Bundle user = currentUser();
		if (user != null) {
			url.appendQueryParameter("authuser", user.getString("userID")).appendQueryParameter("authtoken", user.getString("userToken"));
		}
		return url.build().toString();
	}

	/** Opens the compete page; its outcome reaches the listener through onActivityResult. */
	public boolean launch(PropellerSDKListener listener) {
		// One launch at a time: a waiting listener blocks another launch until onActivityResult
		// clears it.
		if (listener == null || sActivity == null || mBaseUrl == null || mListener != null) {
			return false;
		}
		Intent intent = new Intent(sActivity, PropellerSDKActivity.class);
		intent.putExtra(PropellerSDKActivity.EXTRA_URL, competeUrl());
		intent.putExtra(PropellerSDKActivity.EXTRA_ORIENTATION, requestedOrientation());
		// Set before the activity starts, so the page's requests and the result can reach the
		// listener.
		mListener = listener;
		sActivity.startActivityForResult(intent, PropellerSDKConstant.REQUEST_CODE);
		return true;
	}

	void setCompeteActivity(PropellerSDKActivity activity) {
		mCompeteActivity = activity;
	}

	PropellerSDKActivity getCompeteActivity() {
		return mCompeteActivity;
	}

	private void notifyPage(String kind, boolean success) {
		if (mCompeteActivity != null) {
			// Calls the page's propellerSocialCompleted script with the kind and the outcome, for
			// example ('login',false). Without an open page nothing happens.
			mCompeteActivity.load("javascript:propellerSocialCompleted('" + kind + "'," + success + ")");
		}
	}

	/** The page asks the game to log a user in; the game answers with sdkSocialLoginCompleted. */
	void requestSocialLogin(boolean allowCache) {
		// Fails at once unless login is enabled, a launch listener is waiting and it accepts the
		// request. After acceptance the page waits for sdkSocialLoginCompleted.
		if (!(mHasLogin && mListener != null && mListener.sdkSocialLogin(allowCache))) {
			notifyPage("login", false);
		}
	}

	void requestSocialInvite(Map<String, Object> data) {
		// Pending only when invite is enabled and the listener accepts; sdkSocialInviteCompleted
		// later reports success to the page.
		mInvitePending = mHasInvite && mListener != null && mListener.sdkSocialInvite(data);
		if (!mInvitePending) {
			notifyPage("invite", false);
		}
	}

	void requestSocialShare(Map<String, Object> data) {
		// Same rule as invite: pending only when share is enabled and the listener accepts, and
		// sdkSocialShareCompleted later reports success.
		mSharePending = mHasShare && mListener != null && mListener.sdkSocialShare(data);
		if (!mSharePending) {
			notifyPage("share", false);
		}
	}
}
