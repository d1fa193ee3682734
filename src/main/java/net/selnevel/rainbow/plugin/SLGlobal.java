/*
 * Static helpers that an embedded Unity game calls into for Android services: a locale code,
 * connectivity, debug-only logging, opening URLs, storage paths, the clipboard, push setup and
 * screen state. All of them reach the platform through the static activity and context fields on
 * RainbowActivity, so those fields must be set before any helper runs. The advertising ID and its
 * limit-tracking flag are shared static state. Either SetAdvertisingID or RestoreAdvertisingID
 * fills them and SharedPreferences persists them, so GetDeviceID returns null until one of those
 * two has run. Logging goes to logcat and, if asked, to a Unity debug menu, but only in
 * Development builds.
 */
package net.selnevel.rainbow.plugin;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Locale;

import net.selnevel.rainbow.plugin.push.PnoteUtil;

public final class SLGlobal
{
	/**
	 * GetCurrentLocale returns these constants' ordinals, so Other is 0, US 1, Brazil 2, Japan 3,
	 * Korea 4 and China 5. Reordering or inserting entries changes the numbers the caller
	 * receives.
	 */
	private enum GameLocaleID
	{
		LocaleID_Other,
		LocaleID_US,
		LocaleID_Brazil,
		LocaleID_Japan,
		LocaleID_Korea,
		LocaleID_China,
	}
	
	public static final String UseCustomPushSound = "use_custom_push_sound";
	
	public static boolean isDEBUG()
	{
		BuildInfo.Build buildType = BuildInfo.GetBuildType();
		return buildType == BuildInfo.Build.Development;
	}

	
	/**
	 * Locale.equals compares language, country and variant together, so only exact matches count.
	 * For example, ja_JP matches Locale.JAPAN and gives 3, a bare "ja" matches Locale.JAPANESE,
	 * and en_GB falls through to 0.
	 */
	public static int GetCurrentLocale()
	{
		Locale curLocale = Locale.getDefault();
		GameLocaleID gameLocale = GameLocaleID.LocaleID_Other;
		
		if(curLocale.equals(Locale.US))
		{
			gameLocale = GameLocaleID.LocaleID_US;
		}
		else if(curLocale.equals(Locale.JAPAN) || curLocale.equals(Locale.JAPANESE))
		{
			gameLocale = GameLocaleID.LocaleID_Japan;
		}
		else if(curLocale.equals(Locale.KOREA) || curLocale.equals(Locale.KOREAN))
		{
			gameLocale = GameLocaleID.LocaleID_Korea;
		}
		else if(curLocale.equals(Locale.CHINA) || curLocale.equals(Locale.CHINESE) || curLocale.equals(Locale.TAIWAN) || curLocale.equals(Locale.TRADITIONAL_CHINESE))
		{
			gameLocale = GameLocaleID.LocaleID_China;
		}
		return gameLocale.ordinal();
	}
	
	public static String GetISOLocale_ThreeDigit()
	{
		Locale curLocale = Locale.getDefault();
		
		String ISOCountry = "";
		// getISO3Country throws MissingResourceException when the country has no three-letter
		// code, and the result then stays empty. A US default locale yields "USA".
		try
		{
			ISOCountry =  curLocale.getISO3Country();
		}
		catch(Exception filler)
		{
		}
		
		return ISOCountry;
	}
	
	/**
	 * Holds the result of the most recent IsConnected call and is updated on every call.
	 */
	private static boolean s_hasConnection = false;
	
	public static boolean IsConnected()
	{		
		ConnectivityManager con_man = (ConnectivityManager) RainbowActivity.s_appContext.getSystemService(Context.CONNECTIVITY_SERVICE);	
		NetworkInfo activeNetwork = con_man.getActiveNetworkInfo();
		
	    // A network that is merely available counts as connected even if it is not connecting. The
	    // nested checks below end with the flag equal to this whole condition.
	    if(activeNetwork != null && (activeNetwork.isConnectedOrConnecting() || activeNetwork.isAvailable()))
	    {
	    	if(!s_hasConnection)
	    	{
	    		s_hasConnection = true;
	    	}
	    }
	    else if(s_hasConnection)
    	{
	    	s_hasConnection = false;
    	}
		return s_hasConnection;
	}
	
	public static void DebugLog(DebugLogType pLogType, String pLogString)
	{
		DebugLog(pLogType, pLogString, false);
	}

	/**
	 * Nothing is logged outside Development builds, and forwarding to Unity is a second opt-in on
	 * top of that gate.
	 */
	public static void DebugLog(DebugLogType pLogType, String pLogString, boolean pLogInUnity)
	{
		if(isDEBUG())
		{
			String tag = pLogType.toString();
			Log.d(tag,pLogString);
			
			if(pLogInUnity)
			{
				LogToUnityDebugMenu(tag+": "+pLogString);
			}
		}
	}
	
	public static void LogToUnityDebugMenu(String pMessageToSend)
	{
		if(isDEBUG())
		{
			UnityPlayer.UnitySendMessage("NativeLogReceiver","NativeLogToDebugMenu",pMessageToSend);
		}
	}
	
	public static void OpenURL(String pURL)
	{
		try
		{
			// This runs before the intent is built, so it has already happened even if
			// startActivity then throws.
			ApplicationLifecycle.RegisterActivityLaunch();
			Intent browserActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(pURL));
			RainbowActivity.s_activity.startActivity(browserActivity);
		}
		catch(Exception exception)
		{
			// Any failure, such as no app being able to handle the URI, is swallowed; it is only
			// visible in debug logs.
			DebugLog(DebugLogType.Log_General, "Failed to OpenURL - " + exception.getMessage());
		}
	}
	
	public static void OpenURLInGameWebView(String pURL)
	{
		try
		{
			RainbowActivity.s_RainbowActivity.ShowInGameWebView(pURL);
		}
		catch(Exception exception)
		{
			DebugLog(DebugLogType.Log_General, "Failed to OpenURL - " + exception.getMessage());
		}
	}
	
	/**
	 * Stays null until SetAdvertisingID or RestoreAdvertisingID runs, which is the condition
	 * DeviceIdReady tests.
	 */
	private static String ADVERTISING_ID = null;
	private final static String vAdvertisingIDKey = "advertising_id_key";
	/**
	 * Starts true and is reset to true whenever no stored value is found.
	 */
	public static boolean ADVERTISING_LAT = true;
	private final static String vAdvertisingLATKey = "advertising_lat_key";
	

	public static boolean DeviceIdReady()
	{	
		return ADVERTISING_ID != null;
	}
	
	public static String GetDeviceID()
	{
		DebugLog(DebugLogType.Log_General,"DeviceID = "+ADVERTISING_ID);

		return ADVERTISING_ID;
	}
	
	public static String GetDeviceIMEI()
	{
	    TelephonyManager telephonyManager = (TelephonyManager)RainbowActivity.s_appContext.getSystemService (Context.TELEPHONY_SERVICE);

	    String imei = null;
	    
	    if (telephonyManager != null)
	    {
	        // getDeviceId needs the phone-state permission and can return null, which is passed
	        // straight back to the caller.
	        imei = telephonyManager.getDeviceId();
	    }
	
	    if(isDEBUG())
	    {
		    if(imei != null)
	    	{
	    		DebugLog(DebugLogType.Log_General, "IMEI = " + imei);
	    	}
	    	else
	    	{
	    		DebugLog(DebugLogType.Log_General, "IMEI = null");
	    	}
	    }
	    	
	    return imei;
	}
	

	/**
	 * Prefers a folder on the external storage root when media is mounted, and otherwise uses the
	 * app's private files directory. The result of mkdirs is ignored; the exists check decides the
	 * outcome. It returns the path with a trailing separator, or null if the folder could not be
	 * created.
	 */
	public static String FindWallpaperSaveDir()
	{
		String folderName = "Oddbods";
		
		String saveLocation = "";
		
		if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED))
		{
			saveLocation = Environment.getExternalStorageDirectory().getPath() + File.separator + folderName + File.separator;
		}
		else
		{
			saveLocation = RainbowActivity.s_appContext.getFilesDir().getPath() + File.separator + folderName + File.separator;
		}
		
		File testLocation = new File(saveLocation);
		testLocation.mkdirs();
		
		if( !testLocation.exists())
		{
			DebugLog(DebugLogType.Log_General,"Unable to find a location for wallpaper!");
			saveLocation = null;
		}
		else
		{
			DebugLog(DebugLogType.Log_General,"Returning wallpaper save location at " + saveLocation);
		}

		return saveLocation;
	}
	
	public static String GetInternalStoragePath()
	{ 
		return RainbowActivity.s_appContext.getFilesDir().getPath();
	}
	
	public static String GetExternalStoragePath()
	{
		String savePath = null; 
		
		if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED))
		{
			 // Returns the app-specific external directory, not the storage root; the result stays
			 // null when media is not mounted.
			 savePath = RainbowActivity.s_appContext.getExternalFilesDir( null).getPath();
		}
		
		return savePath;
	}
	
	public static void UpdateWallpaperMedia( String pWallpaperPath)
	{
		DebugLog(DebugLogType.Log_General,"Adding wallpaper to media");
		
		if( pWallpaperPath != null )
		{
			String wallpaperArray[] = {pWallpaperPath};
			// Passing null MIME types lets the scanner infer the type from the file extension; the
			// null callback means completion is not observed.
			MediaScannerConnection.scanFile( RainbowActivity.s_activity, wallpaperArray, null, null);
		}
	}

	/**
	 * Updates the in-memory values first, then commits them synchronously so a later
	 * RestoreAdvertisingID finds them under the same keys.
	 */
	public static void SetAdvertisingID(String pAdvertisingID, boolean pAdvertisingLAT)
	{
		DebugLog(DebugLogType.Log_General,"Fetched Advertising ID, saving to preferences = "+pAdvertisingID);
		ADVERTISING_ID = pAdvertisingID;
		ADVERTISING_LAT = pAdvertisingLAT;
		
		SharedPreferences prefs = RainbowActivity.s_activity.getSharedPreferences(RainbowActivity.s_appContext.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		
		prefEditor.putString(vAdvertisingIDKey,ADVERTISING_ID);
		prefEditor.putBoolean(vAdvertisingLATKey,ADVERTISING_LAT);
		prefEditor.commit();
	}
	
	public static void RestoreAdvertisingID()
	{
		SharedPreferences prefs = RainbowActivity.s_activity.getSharedPreferences(RainbowActivity.s_appContext.getPackageName(), Context.MODE_PRIVATE);
		// ANDROID_ID is read even when a stored ID exists, because it also serves as the getString
		// default.
		String DefaultID = Settings.Secure.getString(RainbowActivity.s_appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		if(prefs.contains(vAdvertisingIDKey))
		{
			ADVERTISING_ID = prefs.getString(vAdvertisingIDKey, DefaultID);
			ADVERTISING_LAT = prefs.getBoolean(vAdvertisingLATKey, true);
			DebugLog(DebugLogType.Log_General,"Restored advertising ID from prefs, ID = "+ADVERTISING_ID);
		}
		else
		{
			DebugLog(DebugLogType.Log_General,"Failed to restore advertising ID, using defaults.");
			ADVERTISING_ID = DefaultID;
			ADVERTISING_LAT = true;
		}
	}
	
	public static void SetPushSoundTestValue( boolean pValue)
	{
		// Stored in the same package-named preferences file as the advertising ID, under the
		// public UseCustomPushSound key.
		SharedPreferences prefs = RainbowActivity.s_activity.getSharedPreferences(RainbowActivity.s_appContext.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		
		prefEditor.putBoolean(UseCustomPushSound,pValue);
		prefEditor.commit();
	}
	
	public static void ForceMinimize()
	{
		DebugLog(DebugLogType.Log_General, "ForceMinimize");

		// Launching the home screen as a new task sends the game to the background without
		// finishing it.
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		RainbowActivity.s_activity.startActivity(startMain);
	}
	
	public static String GetStoredURL()
	{
		// Only %20 is decoded, so "a%20b" becomes "a b". Clearing launchAction makes this
		// one-shot: a second call returns the cleared value.
		String returnString = RainbowActivity.launchAction.replace("%20", " ");
		RainbowActivity.launchAction = "";
		return returnString;
	}
	
	public static boolean IsTablet()
	{
		// A device counts as a tablet when its screen is at least 728dp wide
		DisplayMetrics metrics = new DisplayMetrics();
		RainbowActivity.s_activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// For example, at density 2.0 the threshold is 1456 px, so a 1440 px wide screen is not a
		// tablet.
		float width = metrics.widthPixels;
		
		if( width >= (728.0f * metrics.density))
		{
			return true;
		}
		
		return false;
	}
	
	public static void CopyToClipboard(String pDataToCopy)
	{
		// The clipboard is set on the UI thread through the runnable below rather than on the
		// calling thread.
		RainbowActivity.s_activity.runOnUiThread(new MyClipboardRunnable(pDataToCopy));
	}
	
	private static class MyClipboardRunnable implements Runnable
	{
		private String text;
		public MyClipboardRunnable(String textToCopy)
		{
			text = textToCopy;
		}
		public void run()
		{
			ClipboardManager clipboard = (ClipboardManager)RainbowActivity.s_activity.getSystemService("clipboard");
			// subSequence over the full length passes the whole text unchanged.
			clipboard.setPrimaryClip(ClipData.newPlainText("Sonic Dash clipboard data", text.subSequence(0,text.length())));
		}
	}
	
	public static void LogFromUnityToLogCat(String pString)
	{
		DebugLog(DebugLogType.Log_Unity,pString);
	}
	
	private static String calculatePNoteGUID()
	{
		return "";
	}
	
	public static void SLRequestNotificationPermissions()
	{
		// The launch intent is registered before init runs.
		PnoteUtil.registerIntent(RainbowActivity.s_activity, RainbowActivity.s_intent);
		SetPushNotif();
	}
	
	public static void SetPushNotif() 
	{
		PnoteUtil.init(calculatePNoteGUID());
	}

	
	public static boolean IsDevicePortrait()
	{
	    return RainbowActivity.s_activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Used when the system setting is missing; 1 means auto-rotate is on, so a missing setting
	 * reads as unlocked.
	 */
	private static int DEFAULT_ACCELEROMETER_ROTATION = 1;
	
	/**
	 * Check if the Android device has the rotation locked or not
	 * @return true if accelerometer-based auto-rotation is turned off, false if it is turned on.
	 */
	public static boolean IsRotationLocked(){
		int rotationSetting = Settings.System.getInt(
				RainbowActivity.s_appContext.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION,
				DEFAULT_ACCELEROMETER_ROTATION);
		return (rotationSetting != 1);
	}
}
