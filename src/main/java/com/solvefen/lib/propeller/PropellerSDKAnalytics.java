/*
 * Lazily creates a single instance that forwards Propeller request errors to fuelanalytics,
 * tagging each with its Event's display name. ErrorDataField gives the key names for the error
 * data map.
 */
package com.solvefen.lib.propeller;

import android.content.Context;

import com.solvefen.lib.fuelsdk.fuelimpl.fuelanalytics;

import java.util.Map;

/** Error analytics of the Propeller requests, sent through fuelanalytics. */
final class PropellerSDKAnalytics {

	enum Event {
		REQUEST_GAME_CONFIG("Propeller Game Config"),
		REQUEST_LOGIN("Propeller Login"),
		REQUEST_USER_VALUES("Propeller User Values"),
		REQUEST_USER_INFO("Propeller User Info"),
		REQUEST_VIRTUAL_GOODS("Propeller Virtual Goods"),
		REQUEST_COMPETE("Propeller Compete"),
		REQUEST_NOTIFICATION_TOKEN("Propeller Notification Token");

		private final String mValue;

		Event(String value) {
			mValue = value;
		}

		String value() {
			return mValue;
		}
	}

	enum ErrorDataField {
		CODE("code"),
		URL("url"),
		DATA("data");

		private final String mValue;

		ErrorDataField(String value) {
			mValue = value;
		}

		String value() {
			return mValue;
		}
	}

	private static PropellerSDKAnalytics sInstance;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	static synchronized PropellerSDKAnalytics instance() {
		if (sInstance == null) {
			sInstance = new PropellerSDKAnalytics();
		}
		return sInstance;
	}

	private PropellerSDKAnalytics() {
	}

	/** Returns false when there is no context to send from, or fuelanalytics neither sent nor cached it. */
	boolean sendErrorAnalytics(Context context, Event event, String message, Map<String, Object> errorData) {
		// The debug log runs before the context check, so an error is logged even when it is not
		// sent.
		if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.ANALYTICS)) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Error analytics " + event.value() + ": " + message + " " + errorData);
		}
		if (context == null) {
			return false;
		}
		// The context is only checked for null and is not passed on.
		return fuelanalytics.sharedInstance().sendErrorAnalytics(event.value(), message, errorData);
	}
}
