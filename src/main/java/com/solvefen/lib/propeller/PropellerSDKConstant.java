package com.solvefen.lib.propeller;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Used internally as a place for shared constants.  */
final class PropellerSDKConstant {

	/** The internal storage folder name. */
	public static final String INTERNAL_STORAGE_FOLDER = "/psdk";

	/** The value we provide to the server to validate site analytics. */
	public static final String ANALYTICS_SALT = "ANALYTICS_SALT_PLACEHOLDER";

	/** The version of the publish launcher. */
	public static final String LAUNCHER_VERSION = "4.3";

	/** The version of Propeller dynamics. */
	public static final String FUEL_DYNAMICS_VERSION = "1.1";

	/** The build number used in the version strings. */
	public static final String BUILD_NUMBER = "BUILD_NUMBER";

	/** Helper string for SDK version. */
	public static final String SDK_VERSION = "SDK_VERSION";

	/** Expose the version with build number to our analytics. */
	public static final String LIBRARY_VERSION = LAUNCHER_VERSION + "." + BUILD_NUMBER;

	/** Includes SDK version for Propeller Notifications. */
	public static final String CLIENT_VERSION = SDK_VERSION + "." + BUILD_NUMBER;

	/** Analytics field for the operating system type. */
	public static final String OS_TYPE = "Android";

	/** Analytics field for the notification provider. */
	public static final String PUSH_NOTIFICATION_PROVIDER = "gcms";

	/** Analytics field for the notification version. */
	public static final String PUSH_NOTIFICATION_VERSION = "2";

	/** Request code. */
	public static final int REQUEST_CODE = 12345;

	/** If debugging is being done on this build. */
	public static final boolean IS_DEBUG_BUILD = true;

	/** The name of the variable exposed to JavaScript. */
	public static final String JS_INTERFACE = "grantooHostInterface";

	/** The enabled debug modes. */
	public static final PropellerSDKDebug DEBUG = new PropellerSDKDebug(PropellerSDKDebug.Mode.DEFAULT, PropellerSDKDebug.Mode.ANALYTICS);

	/** The prefix of a Propeller user ID. */
	public static final String FUEL_UID_PREFIX = "g2_";

	/** The notification key identifying a Propeller notification. */
	public static final String FUEL_NOTIFICATION_KEY_ID = "grantooId";

	/** The notification value identifying a Propeller notification. */
	public static final String FUEL_NOTIFICATION_VALUE_ID = "faddface";

	/** The scheme used for Propeller URLs. */
	public static final String FUEL_URL_SCHEME = "grantoohost://";

	/** A list of URLs that we should not cache. */
	public static final List<String> NOT_CACHED_ARRAY = Collections.unmodifiableList(Arrays.asList(
			"api",
			"v1",
			"track",
			"socket.io"
	));

	/** Should cause some verbose log messages to be output, even when IS_DEBUG_BUILD is false. */
	public static final boolean VERBOSE_LOGGING_ENABLED = true;

	/** Whether dynamics are included. */
	public static final boolean INCLUDE_DYNAMICS = false;

	/** The string used by shared preferences as the context name and qualifier. */
	public static final String SHARED_PREFERENCES_QUALIFIER = ".psdk";

	/**
	 * This class only holds static constants. The derived versions are joined with a dot. For
	 * example, LAUNCHER_VERSION "4.3" and BUILD_NUMBER give LIBRARY_VERSION "4.3.BUILD_NUMBER".
	 * SDK_VERSION gives CLIENT_VERSION "SDK_VERSION.BUILD_NUMBER" in the same way. These values
	 * are compile-time constants, so code that reads them has the values copied in when it is
	 * built.
	 */
	private PropellerSDKConstant() {
		// Throwing here also blocks creating an instance through reflection, where a private
		// constructor alone would not.
		throw new AssertionError("Cannot instantiate " + this.getClass().getSimpleName());
	}
}
