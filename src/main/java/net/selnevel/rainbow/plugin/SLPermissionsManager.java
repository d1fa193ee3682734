/*
 * Requests Android runtime permissions for a Unity game and reports the results back to a Unity
 * GameObject. The game names permissions by integer codes 1 to 9, which map to and from manifest
 * permission strings. Public requests go through RequestPermissions. Below API 23, everything is
 * reported as granted; on newer versions, a single permission already held is reported at once.
 * Any other request adds a FragmentClassExtern, which asks in onStart, receives the answer in
 * onRequestPermissionsResult, sends optional per-permission dialog callbacks and then the combined
 * result, and finally removes itself. Results travel as "code:grant," pairs.
 */
package net.selnevel.rainbow.plugin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public final class SLPermissionsManager {
	
	/**
	 * Gates every DebugLog in this class; it starts true and SetDebugging changes it.
	 */
	public static boolean s_isDebug = true;
	
	private static final String LOG_TAG = "SL_PERMISSIONS_MANAGER";
	private static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "SLAndroidPermissionsManager";
	private static final String UNITY_CALLBACK_METHOD_NAME = "PermissionRequestCallbackFromNative";
	private static final String UNITY_DIALOG_APP_SETTINGS_METHOD_NAME = "DialogAppSettingsRequestCallbackFromNative";
	private static final String UNITY_DIALOG_RETRY_METHOD_NAME = "DialogRetryRequestCallbackFromNative";
	
	/**
	 * The fragment ignores permission results carrying any other request code.
	 */
	private static final int REQUEST_CODE = 100;
	
	/**
	 * These match PackageManager's granted (0) and denied (-1) values, so system grant arrays can
	 * be passed to Unity unchanged.
	 */
	private static final int PERMISSION_GRANTED = 0;
	private static final int PERMISSION_DENIED = -1;
	
	public static void OpenPermissionSettings() {
		// Opens the app's system details screen, addressed by a "package:" URI, where the user can
		// switch permissions on by hand.
		Intent permissionsSettingsActivity = new Intent();
		permissionsSettingsActivity.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );

		Uri uri = Uri.fromParts( "package", RainbowActivity.s_appContext.getPackageName(), null);
		permissionsSettingsActivity.setData( uri );
		RainbowActivity.s_activity.startActivity( permissionsSettingsActivity );
	}
	
	public static void RequestPermission( Activity parentActivity, int permissionsEnum, boolean isDialogRequest) {
		String permission = ParsePermissionEnumIntToString(permissionsEnum);		
		RequestPermission(parentActivity, permission, isDialogRequest);
	}
	
	public static void RequestPermissions( Activity parentActivity, int[] permissionsEnums, boolean isDialogRequest) {
		String[] permission = ParsePermissionEnumIntToString(permissionsEnums);		
		RequestPermissions(parentActivity, permission, isDialogRequest);
	}
	
	public static void RequestPermission( Activity parentActivity, String permission, boolean isDialogRequest) {
		RequestPermissions( parentActivity, new String[]{permission}, isDialogRequest);
	}
	
	public static void RequestPermissions( Activity parentActivity, String[] permissions, boolean isDialogRequest) {
		// Rejected requests only log; Unity receives no callback in this case.
		if( permissions == null || parentActivity == null ) {
			SLPermissionsManager.DebugLog("Failed to request permissions.");
			return;
		}
		
		// Before API 23, permissions are granted at install time, so each one is reported as 0
		// without asking the user.
		if(Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			SLPermissionsManager.DebugLog("Build.VERSION.SDK_INT < 23 (" + Build.VERSION.SDK_INT + ")");
			if (s_isDebug) {
				for(int i=0; i<permissions.length; i++){
					SLPermissionsManager.DebugLog(String.format("Permission for {0}" + permissions[i] + " has been already granted."));
				}
			}
			String permissionsResult = CreatePermissionsResultString(permissions, PERMISSION_GRANTED);
			UnityPlayer.UnitySendMessage(	UNITY_CALLBACK_GAMEOBJECT_NAME,
											UNITY_CALLBACK_METHOD_NAME,
											permissionsResult);
			return;
		}
		
		
		if (s_isDebug) {
			for(int i=0; i<permissions.length; i++){
				SLPermissionsManager.DebugLog("Requesting permission for " + permissions[i]);
			}
		}
		
		// Only a single permission gets the already-granted shortcut; several always go to the
		// fragment.
		if(permissions.length > 1){
			MakeRequest(parentActivity, permissions, isDialogRequest);
			return;
		}
		
		String permission = permissions[0];
		// For example, a single CAMERA permission already granted is sent as "1:0,".
		if( ContextCompat.checkSelfPermission( parentActivity, permission) == PackageManager.PERMISSION_GRANTED) {
			SLPermissionsManager.DebugLog("Permission has been already granted");
			String permissionsResult = CreatePermissionsResultString(permission, PERMISSION_GRANTED);
			UnityPlayer.UnitySendMessage(	UNITY_CALLBACK_GAMEOBJECT_NAME,
											UNITY_CALLBACK_METHOD_NAME,
											permissionsResult);
		}
		else {
			MakeRequest(parentActivity, permissions, isDialogRequest);
		}
		
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private static void MakeRequest( Activity parentActivity, String[] permissionsToRequest, boolean isDialogRequest) {
		try {
			FragmentManager fragmentManager = parentActivity.getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			FragmentClassExtern request = new FragmentClassExtern();
			request.config(permissionsToRequest, isDialogRequest, fragmentManager);

			fragmentTransaction.add(0, request);
			fragmentTransaction.commit();
		}
		catch(Exception error) {
			// On failure every permission is reported as -1, so Unity still receives a callback.
			DebugLog("Unable to request permission: " + error.getMessage());
			String permissionsResult = CreatePermissionsResultString(permissionsToRequest, PERMISSION_DENIED);
			UnityPlayer.UnitySendMessage(	UNITY_CALLBACK_GAMEOBJECT_NAME,
					UNITY_CALLBACK_METHOD_NAME,
					permissionsResult);			
		}
	}
	
	/**
	 * An unknown code yields false without querying the system.
	 */
	public static boolean IsPermissionGranted( Activity parentActivity, int permissionsEnum) {
		String permission = ParsePermissionEnumIntToString( permissionsEnum);
		return permission != null && ContextCompat.checkSelfPermission( parentActivity, permission) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Headless fragment used for one request: it holds the permission list, asks for it and
	 * removes itself once the result arrives.
	 */
	public static class FragmentClassExtern extends Fragment {
		private String[] currentPermissionsToRequest;
		private boolean currentRequestDialog;
		private FragmentManager currentFragmentManager;
		
		public void config(String[] permissionsToRequest, boolean requestDialog, FragmentManager fragmentManager) {
			currentPermissionsToRequest = permissionsToRequest;
			currentRequestDialog = requestDialog;
			currentFragmentManager = fragmentManager;			
			// Kept as arguments too: a fragment that the system recreates (after a rotation, say)
			// starts without these fields and takes them back in onCreate.
			Bundle arguments = new Bundle();
			arguments.putStringArray("permissions", permissionsToRequest);
			arguments.putBoolean("requestDialog", requestDialog);
			setArguments(arguments);
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Runs for both a freshly configured instance and a recreated one, so the arguments
			// are the single source of the request.
			currentPermissionsToRequest = getArguments().getStringArray("permissions");
			currentRequestDialog = getArguments().getBoolean("requestDialog");
			// The manager is taken from the fragment itself, so later removal goes through the
			// manager that currently hosts it.
			currentFragmentManager = getFragmentManager();
		}
		
		@Override
        public void onStart() {
            super.onStart();
            SLPermissionsManager.DebugLog("Fragment started requesting permissions");
            // Runs once the fragment is attached to a started activity; the answer arrives in
            // onRequestPermissionsResult.
            requestPermissions( currentPermissionsToRequest,
                                REQUEST_CODE);		            
        }
		
		@Override
        public void onRequestPermissionsResult(int requestCode,
        									   String[] permissions,
        									   int[] grantResults) {
        	SLPermissionsManager.DebugLog("Received a result with requestCode: " + requestCode);
            if( requestCode == REQUEST_CODE ) {
            	if(s_isDebug){
	            	for( int i=0; i< permissions.length; ++i){
	            		String result = grantResults[i] == PackageManager.PERMISSION_GRANTED ? "Granted" : "Denied";
	            		SLPermissionsManager.DebugLog("Permission " + permissions[i] + ": " + result);
	            	}
            	}
            	
            	// Only dialog requests send these extra messages: one per denied permission,
            	// carrying its code, all before the combined result.
            	if(this.currentRequestDialog){
            		SLPermissionsManager.DebugLog("Check request dialog");
            		for(int i=0; i< permissions.length; ++i) {
            			String permission = permissions[i];
	           			if(	grantResults[i] == PERMISSION_DENIED) {
	           				// Without a rationale the system won't ask again, so the user has to go to app settings
	           				boolean canShowRationale = shouldShowRequestPermissionRationale(permission);
	           				// For example, CAMERA denied with rationale unavailable sends "1" to
	           				// the app-settings method, while a plain denial sends it to the retry
	           				// method.
	           				if( !canShowRationale) {
	           					UnityPlayer.UnitySendMessage(	UNITY_CALLBACK_GAMEOBJECT_NAME,
	           													UNITY_DIALOG_APP_SETTINGS_METHOD_NAME,
	           													Integer.toString(ParsePermissionStringToEnumInt(permission)));
	           				}
	           				else {
	           					UnityPlayer.UnitySendMessage(	UNITY_CALLBACK_GAMEOBJECT_NAME,
	           													UNITY_DIALOG_RETRY_METHOD_NAME,
	           													Integer.toString(ParsePermissionStringToEnumInt(permission)));
	           				}
            			}
	            	}
            	}
            	
                // The system's grant array is forwarded as-is, pairing each code with 0 or -1.
                String permissionsResult = CreatePermissionsResultString(permissions, grantResults);
    			UnityPlayer.UnitySendMessage(	UNITY_CALLBACK_GAMEOBJECT_NAME,
    											UNITY_CALLBACK_METHOD_NAME,
    											permissionsResult);
    			
    			// Removing the fragment after reporting ensures each request is handled by its own
    			// fragment instance.
    			FragmentTransaction fragmentTransaction = currentFragmentManager.beginTransaction();
    			fragmentTransaction.remove(this);
    			fragmentTransaction.commit();
            }
        }
	}

	private static String ParsePermissionEnumIntToString(int permissionsEnum){
		String[] permissionsString = ParsePermissionEnumIntToString(new int[]{permissionsEnum});
		// Wraps the array version, returning the first mapped string or null.
		return permissionsString != null && permissionsString.length > 0 ? permissionsString[0] : null;		
	}
		
	/**
	 * Maps codes 1 to 9 to manifest strings. An unknown code is logged and leaves its slot null,
	 * so the array keeps its length and order.
	 */
	private static String[] ParsePermissionEnumIntToString(int[] permissionsEnum){
		if( permissionsEnum == null || permissionsEnum.length == 0)
			return null;
		
		String[] permissionsString = new String[permissionsEnum.length];
		for(int i=0; i<permissionsEnum.length; i++){
			switch( permissionsEnum[i]){
				case 1:
					permissionsString[i] = Manifest.permission.CAMERA;
					break;
					
				case 2:
					permissionsString[i] = Manifest.permission.GET_ACCOUNTS;
					break;
					
				case 3:
					permissionsString[i] = Manifest.permission.ACCESS_FINE_LOCATION;
					break;
					
				case 4:
					permissionsString[i] = Manifest.permission.ACCESS_COARSE_LOCATION;
					break;
					
				case 5:
					permissionsString[i] = Manifest.permission.RECORD_AUDIO;
					break;
					
				case 6:
					permissionsString[i] = Manifest.permission.READ_PHONE_STATE;
					break;
				
				case 7:
					permissionsString[i] = Manifest.permission.BODY_SENSORS;
					break;
					
				case 8:
					permissionsString[i] = Manifest.permission.READ_EXTERNAL_STORAGE;
					break;
					
				case 9:
					permissionsString[i] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
					break;
					
				default:
					SLPermissionsManager.DebugLog("Unknown permission enum: " + permissionsEnum[i]);
					break;
			}
		}
		
		return permissionsString;
	}
		
	private static int ParsePermissionStringToEnumInt(String permissionString){
		// -1 signals failure here and is the value callers test for.
		if( permissionString == null || permissionString.equals("")) {
			SLPermissionsManager.DebugLog("Permission string is null");
			return -1;
		}
		
		int[] permissionsEnum = ParsePermissionStringToEnumInt(new String[]{permissionString});
		if( permissionsEnum != null && permissionsEnum.length > 0) {
			return permissionsEnum[0];
		}
		else {
			SLPermissionsManager.DebugLog("Failed to parse string to enum int");
			return -1;
		}
	}
	
	/**
	 * Reverse of the code table. An unknown string is logged and its slot keeps the default 0.
	 */
	private static int[] ParsePermissionStringToEnumInt(String[] permissionsString){
		if( permissionsString == null || permissionsString.length == 0)
			return null;
		
		int[] permissionsEnum = new int[permissionsString.length];
		for(int i=0; i<permissionsEnum.length; i++){
			switch( permissionsString[i]){
				case Manifest.permission.CAMERA:
					permissionsEnum[i] = 1;
					break;
					
				case Manifest.permission.GET_ACCOUNTS:
					permissionsEnum[i] = 2;
					break;
					
				case Manifest.permission.ACCESS_FINE_LOCATION:
					permissionsEnum[i] = 3;
					break;
					
				case Manifest.permission.ACCESS_COARSE_LOCATION:
					permissionsEnum[i] = 4;
					break;
					
				case Manifest.permission.RECORD_AUDIO:
					permissionsEnum[i] = 5;
					break;
					
				case Manifest.permission.READ_PHONE_STATE:
					permissionsEnum[i] = 6;
					break;
				
				case Manifest.permission.BODY_SENSORS:
					permissionsEnum[i] = 7;
					break;
					
				case Manifest.permission.READ_EXTERNAL_STORAGE:
					permissionsEnum[i] = 8;
					break;
					
				case Manifest.permission.WRITE_EXTERNAL_STORAGE:
					permissionsEnum[i] = 9;
					break;
					
				default:
					SLPermissionsManager.DebugLog("Unknown permission string: " + permissionsString[i]);
					break;
			}
		}
		
		return permissionsEnum;
	}
	
	private static String CreatePermissionsResultString(String permissionString, int grantResult) {
		// For example, CAMERA with grant 0 gives "1:0,". A null or empty string gives the error
		// text instead.
		int permissionEnumInt = SLPermissionsManager.ParsePermissionStringToEnumInt(permissionString);
		if(permissionEnumInt == -1) {
			return "Error creating a result";
		}
		else {
			return permissionEnumInt + ":" + grantResult + ",";
		}
	}
	
	private static String CreatePermissionsResultString(String[] permissions, int grantResult) {
		if( permissions == null || permissions.length == 0)
			return "Error creating a result";
		
		// Every permission receives the same grant value, as used when all are granted or all
		// failed.
		int[] grantResults = new int[permissions.length];
		for(int i=0; i<grantResults.length; i++) {
			grantResults[i] = grantResult;
		}
		return CreatePermissionsResultString(permissions, grantResults);
	}

	/**
	 * Example: {CAMERA, RECORD_AUDIO} with {0, -1} gives "1:0,5:-1,". Each pair ends with a comma,
	 * and grants must be at least as long as permissions.
	 */
	private static String CreatePermissionsResultString(String[] permissions, int[] grants) {
		if( permissions == null || grants == null) {
			return "Error creating a result";
		}
		
		String result = "";
		int[] permissionEnumInts = ParsePermissionStringToEnumInt(permissions);
		if(permissionEnumInts == null || permissionEnumInts.length == 0) {
			return "Error creating a result";
		}
		else {
			for(int i=0; i< permissions.length; ++i){
				result += 	permissionEnumInts[i] + 
							":" + grants[i] + 
							",";
			}
			
			return result;
		}
	}

	
	/**
	 * Turns on or off all logging from this class, including inside the fragment.
	 */
	public static void SetDebugging(boolean isDebug){
		s_isDebug = isDebug;
	}
	
	public static void DebugLog(String message){
		if(s_isDebug){
			Log.d(LOG_TAG, message);
		}
	}
	
}
