package com.solvefen.lib.propeller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.solvefen.lib.fuelsdk.fuelimpl.fuelstorage;

/**
 * What Propeller keeps on the device. Types fuelstorage can write go through it; the others are
 * written here in fuelstorage's version 0 layout (one entry per key) so that fuelstorage reads them.
 */
final class PropellerSDKStorage {

	private static final String APPLICATION = ".application";
	private static final String DYNAMIC_DATA = ".dynamic_data";
	private static final String NOTIFICATION_ICON = ".notification_icon";
	private static final String ENABLED_NOTIFICATIONS_MASK = ".enabled_notifications_mask";
	private static final String KEY_DATA = "data";

	private PropellerSDKStorage() {
	}

	private static SharedPreferences preferences(Context context, String qualifier) {
		Context application = context.getApplicationContext();
		return application.getSharedPreferences(application.getPackageName() + PropellerSDKConstant.SHARED_PREFERENCES_QUALIFIER + qualifier, Context.MODE_PRIVATE);
	}

	/** Replaces the whole file with the bundle's String, Integer, Long, Float and Boolean entries. */
	private static boolean replace(Context context, String qualifier, Bundle data) {
		if (context == null) {
			return false;
		}
		SharedPreferences.Editor editor = preferences(context, qualifier).edit().clear();
		if (data != null) {
			for (String key : data.keySet()) {
				Object value = data.get(key);
				if (value instanceof String) {
					editor.putString(key, (String) value);
				} else if (value instanceof Integer) {
					editor.putInt(key, (Integer) value);
				} else if (value instanceof Long) {
					editor.putLong(key, (Long) value);
				} else if (value instanceof Double) {
					editor.putFloat(key, ((Double) value).floatValue());
				} else if (value instanceof Float) {
					editor.putFloat(key, (Float) value);
				} else if (value instanceof Boolean) {
					editor.putBoolean(key, (Boolean) value);
				} else if (value != null) {
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Not storing " + key + " of type " + value.getClass().getSimpleName());
				}
			}
		}
		return editor.commit();
	}

	static boolean storeFuelData(Context context, Bundle fuelData) {
		return fuelstorage.sharedInstance().storeDynamicsFuelData(fuelData);
	}

	static boolean storeUserValues(Context context, Bundle userValues) {
		return fuelstorage.sharedInstance().storeDynamicsUserValues(userValues);
	}

	/** The user's userID, userToken, nickname, avatarURL and userAnalID replace any earlier user; null clears. */
	static boolean storeUserDetails(Context context, Bundle userDetails) {
		boolean cleared = fuelstorage.sharedInstance().storeUserDetails(null);
		return userDetails == null ? cleared : fuelstorage.sharedInstance().storeUserDetails(userDetails);
	}

	static Bundle loadUserDetails(Context context) {
		return context == null ? null : fuelstorage.sharedInstance().loadUserDetails();
	}

	static boolean storeDynamicData(Context context, Bundle dynamicData) {
		return replace(context, DYNAMIC_DATA, dynamicData);
	}

	static boolean storeApplication(Context context, String launchActivity, int icon) {
		Bundle bundle = new Bundle();
		bundle.putString("applicationLaunchActivity", launchActivity);
		bundle.putInt("applicationIcon", icon);
		return replace(context, APPLICATION, bundle);
	}

	/** 0 removes the icon, so the application icon is used. */
	static boolean storeNotificationIcon(Context context, int icon) {
		Bundle bundle = new Bundle();
		if (icon != 0) {
			bundle.putInt(KEY_DATA, icon);
		}
		return replace(context, NOTIFICATION_ICON, bundle);
	}

	static boolean storeEnabledNotificationsMask(Context context, int mask) {
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_DATA, mask);
		return replace(context, ENABLED_NOTIFICATIONS_MASK, bundle);
	}

	/** -1 when no mask has been stored yet. */
	static int loadEnabledNotificationsMask(Context context) {
		if (context == null || !preferences(context, ENABLED_NOTIFICATIONS_MASK).contains(KEY_DATA)) {
			return -1;
		}
		return fuelstorage.sharedInstance().loadEnabledNotificationsMask(context);
	}
}
