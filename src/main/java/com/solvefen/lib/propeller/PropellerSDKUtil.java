package com.solvefen.lib.propeller;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;

import com.solvefen.lib.fuelsdk.fuelimpl.fuelutil;

import java.util.Map;

/** Logging and conversions for the Propeller classes; conversions are fuelutil's. */
public final class PropellerSDKUtil {

	public enum LogLevel {
		DEBUG(Log.DEBUG),
		WARN(Log.WARN),
		ERROR(Log.ERROR);

		private final int mPriority;

		LogLevel(int priority) {
			mPriority = priority;
		}
	}

	private static final String TAG = "PropellerSDK";

	private PropellerSDKUtil() {
	}

	public static void log(LogLevel level, String message) {
		log(level, null, message);
	}

	/** Debug messages are written only on debug builds or with verbose logging on. */
	public static void log(LogLevel level, Throwable throwable, String message) {
		boolean debug = PropellerSDKConstant.IS_DEBUG_BUILD && PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEFAULT);
		if (level.mPriority < Log.INFO && !debug && !PropellerSDKConstant.VERBOSE_LOGGING_ENABLED) {
			return;
		}
		Log.println(level.mPriority, TAG, throwable == null ? message : message + "\n" + Log.getStackTraceString(throwable));
	}

	/** @throws IllegalArgumentException for a value a Bundle cannot hold */
	public static Bundle toBundle(Map<String, Object> map) throws IllegalArgumentException {
		return fuelutil.sharedInstance().toBundle(map);
	}

	/** @throws IllegalArgumentException for a value JSON cannot hold */
	public static Map<String, Object> toMap(Bundle bundle) throws IllegalArgumentException {
		return fuelutil.sharedInstance().toMap(bundle);
	}

	public static PackageInfo getPackageInfo(Context context, String packageName, int flags) {
		return fuelutil.sharedInstance().getPackageInfo(context, packageName, flags);
	}
}
