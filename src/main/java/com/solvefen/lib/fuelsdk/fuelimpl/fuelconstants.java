package com.solvefen.lib.fuelsdk.fuelimpl;

/**
 * A convenience class for Fuel constants.
 */
public class fuelconstants
{
	// Client version components
    public static String SDK_VERSION = "SDK_VERSION";
    public static String BUILD_NUMBER = "BUILD_NUMBER";
	/**
	 * Built once, when the class is initialized. Reassigning SDK_VERSION or BUILD_NUMBER later
	 * does not change it.
	 */
	public static String CLIENT_VERSION = fuelconstants.SDK_VERSION + "." + fuelconstants.BUILD_NUMBER;

	// The identifying prefix (key) used for any values (besides notifications)
	// passed by Fuel
	public static String FUEL_NOTIFICATION_ID_KEY = "grantooId";
	public static String FUEL_NOTIFICATION_ID_VALUE = "faddface";
	
	// The hour during which scheduling of push notifications should be avoided
	// (default: 12AM-7AM)
	public static int NOTIFICATION_OFF_HOUR_START = 0;
	public static int NOTIFICATION_OFF_HOUR_END = 7;
	
	// The folder within internal storage to use for Fuel
	public static String INTERNAL_STORAGE_FOLDER = "/fsdk";
}
