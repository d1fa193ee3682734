package com.solvefen.lib.propeller;

import android.content.Context;
import android.os.Bundle;

import com.solvefen.lib.fuelsdk.fuelimpl.fuelstorage;

/**
 * What Propeller keeps on the device, stored through fuelstorage so that the Fuel files read it.
 */
final class PropellerSDKStorage {

	private PropellerSDKStorage() {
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
		return fuelstorage.sharedInstance().storeDynamicData(context, dynamicData);
	}

	static boolean storeApplication(Context context, String launchActivity, int icon) {
		return fuelstorage.sharedInstance().storeApplicationData(context, launchActivity, icon);
	}

	/** 0 removes the icon, so the application icon is used. */
	static boolean storeNotificationIcon(Context context, int icon) {
		return fuelstorage.sharedInstance().storeNotificationIcon(context, icon);
	}

	static boolean storeEnabledNotificationsMask(Context context, int mask) {
		return fuelstorage.sharedInstance().storeEnabledNotificationsMask(context, mask);
	}

	/** -1 when no mask has been stored yet. */
	static int loadEnabledNotificationsMask(Context context) {
		if (context == null || !context.getApplicationContext().getSharedPreferences(context.getPackageName()
				+ PropellerSDKConstant.SHARED_PREFERENCES_QUALIFIER + ".enabled_notifications_mask", Context.MODE_PRIVATE).contains("data")) {
			return -1;
		}
		return fuelstorage.sharedInstance().loadEnabledNotificationsMask(context);
	}
}
