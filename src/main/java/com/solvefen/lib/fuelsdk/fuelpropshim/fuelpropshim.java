/*
 * Bridges the game-facing fuel API and the propeller SDK in both directions. Outbound calls are
 * static or instance pass-throughs to PropellerSDK; notification enums are translated on the way,
 * and a few non-public SDK methods are reached through reflection. Inbound events arrive by two
 * paths: the SDK calls this object as its listener and notification listener, and local broadcasts
 * are caught by a receiver registered from onResume until onPause. Both paths turn each event into
 * a fuelbroadcasttype name plus a Bundle and pass them to fuelresponder's shared instance.
 */
package com.solvefen.lib.fuelsdk.fuelpropshim;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.solvefen.lib.fuelsdk.fuelbroadcasttype;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelresponder;
import com.solvefen.lib.fuelsdk.fuelnotificationtype;
import com.solvefen.lib.fuelsdk.fuelorientationtype;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class fuelpropshim extends com.solvefen.lib.propeller.PropellerSDKListener implements com.solvefen.lib.propeller.PropellerSDKNotificationListener {
  
  /**
   * Stays null until sharedInstance first runs, and until then this class is not registered as the
   * SDK's notification listener, because only the constructor registers it.
   */
  private static fuelpropshim sInstance = null;
    
  /**
   * The first call builds the instance, and with it the notification-listener registration; every
   * later call returns that same object.
   */
  public static fuelpropshim sharedInstance() {
    if (sInstance == null) {
      sInstance = new fuelpropshim();
    }
    return sInstance;
  }

  public static void initialize(String gameId, String secretKey, boolean hasLogin, boolean hasInvite, boolean hasShare) {
    com.solvefen.lib.propeller.PropellerSDK.initialize(gameId, secretKey, hasLogin, hasInvite, hasShare);
  }

  public static void setNotificationToken(String token) {
    com.solvefen.lib.propeller.PropellerSDK.setNotificationToken(token);
  }

  public static boolean handleCloudMessage(Context context, Intent intent, Intent launchIntent) {
    return com.solvefen.lib.propeller.PropellerSDK.handleGCMNotification(context, intent, launchIntent);
  }

  public static boolean handleLocalMessage(Context context, Intent intent, Intent launchIntent) {
    return com.solvefen.lib.propeller.PropellerSDK.handleLocalNotification(context, intent, launchIntent);
  }

  public static boolean handleMessage(Context context, Bundle data, boolean alwaysCreate) {
    return com.solvefen.lib.propeller.PropellerSDK.handleNotification(context, data, alwaysCreate);
  }

  /**
   * The enum cases map one to one, and "all" or any value without its own case falls through to
   * ALL. A null argument throws NullPointerException at the switch, as a Java switch on an enum
   * does.
   */
  private static com.solvefen.lib.propeller.PropellerSDKNotificationType convertFtoPNotificationType(fuelnotificationtype fType) {
    com.solvefen.lib.propeller.PropellerSDKNotificationType pType;
    switch(fType) {
      case none:
        pType = com.solvefen.lib.propeller.PropellerSDKNotificationType.NONE;
        break;
      case push:
        pType = com.solvefen.lib.propeller.PropellerSDKNotificationType.PUSH;
        break;
      case local:
        pType = com.solvefen.lib.propeller.PropellerSDKNotificationType.LOCAL;
        break;
      case all:
      default:
        pType = com.solvefen.lib.propeller.PropellerSDKNotificationType.ALL;
        break;
    };
    return pType;
  }
  
  /**
   * The returned boolean comes from the SDK unchanged; this method only converts the enum first.
   */
  public static boolean enableNotification(fuelnotificationtype notificationType) {
    com.solvefen.lib.propeller.PropellerSDKNotificationType pType = convertFtoPNotificationType(notificationType);
    return com.solvefen.lib.propeller.PropellerSDK.enableNotification(pType);
  }
  
  public static boolean disableNotification(fuelnotificationtype notificationType) {
    com.solvefen.lib.propeller.PropellerSDKNotificationType pType = convertFtoPNotificationType(notificationType);
    return com.solvefen.lib.propeller.PropellerSDK.disableNotification(pType);
  }
  
  public static boolean isNotificationEnabled(Context context, fuelnotificationtype notificationType) {
    com.solvefen.lib.propeller.PropellerSDKNotificationType pType = convertFtoPNotificationType(notificationType);
    return com.solvefen.lib.propeller.PropellerSDK.isNotificationEnabled(context, pType);
  }

  /**
   * Being private, the constructor runs only through sharedInstance, and it registers this object
   * so that sdkOnNotificationEnabled and sdkOnNotificationDisabled below receive the SDK's
   * callbacks.
   */
  private fuelpropshim() {
    com.solvefen.lib.propeller.PropellerSDK.setNotificationListener(this);
  }

  // Reads the SDK's non-public environment through reflection; null when unavailable.
  public Map<String, Object> getEnvironmentData() {
    com.solvefen.lib.propeller.PropellerSDK propInstance = com.solvefen.lib.propeller.PropellerSDK.instance();
    Method m;
    try{
      // getDeclaredMethod searches PropellerSDK itself, not its superclasses, and a missing method
      // gives null instead of an exception.
      m = com.solvefen.lib.propeller.PropellerSDK.class.getDeclaredMethod("getPropellerEnvironment");
    } catch(NoSuchMethodException e) {
      return null;
    }
    // Needed because the target is non-public; without it invoke throws IllegalAccessException,
    // which would also end in null.
    m.setAccessible(true);
    try {
      // InvocationTargetException wraps anything thrown inside the SDK method. The generic type of
      // the cast is unchecked, so only a non-Map result fails here, with a ClassCastException that
      // is not caught.
      return (Map<String, Object>)m.invoke(propInstance);
    } catch(IllegalAccessException ie) {
      return null;
    } catch(InvocationTargetException iv) {
      return null;
    }
  }

  public void setLanguageCode(String languageCode) {
    com.solvefen.lib.propeller.PropellerSDK.instance().setLanguageCode(languageCode);
  }

  public boolean setNotificationIcon(int icon) {
    return com.solvefen.lib.propeller.PropellerSDK.instance().setNotificationIcon(icon);
  }

  public boolean setNotificationIcon(String iconUrl) {
    return com.solvefen.lib.propeller.PropellerSDK.instance().setNotificationIcon(iconUrl);
  }

  public boolean syncVirtualGoods() {
    return com.solvefen.lib.propeller.PropellerSDK.instance().syncVirtualGoods();
  }

  public boolean acknowledgeVirtualGoods(String transactionId, List<String> transactionIdList, boolean success) {
    return com.solvefen.lib.propeller.PropellerSDK.instance().acknowledgeVirtualGoods(transactionId, transactionIdList, success);
  }

  public boolean sdkSocialLoginCompleted(Map<String, Object> data) {
    return com.solvefen.lib.propeller.PropellerSDK.instance().sdkSocialLoginCompleted(data);
  }

  public boolean sdkSocialInviteCompleted() {
    return com.solvefen.lib.propeller.PropellerSDK.instance().sdkSocialInviteCompleted();
  }

  public boolean sdkSocialShareCompleted() {
    return com.solvefen.lib.propeller.PropellerSDK.instance().sdkSocialShareCompleted();
  }

  public boolean submitMatchResult(Map<String, Object> data) {
    return com.solvefen.lib.propeller.PropellerSDK.instance().submitMatchResult(data);
  }

  public void syncChallengeCounts() {
    com.solvefen.lib.propeller.PropellerSDK.instance().syncChallengeCounts();
  }

  public void syncTournamentInfo() {
    com.solvefen.lib.propeller.PropellerSDK.instance().syncTournamentInfo();
  }

  public void setOrientation(fuelorientationtype orientation) {
    // auto becomes "currentAuto"; any other constant gets "Auto" appended to its toString, so a
    // constant printing as X yields "XAuto". A null orientation throws NullPointerException at
    // equals.
    if( orientation.equals(fuelorientationtype.auto) )
      com.solvefen.lib.propeller.PropellerSDK.instance().setOrientation("currentAuto");
    else
      com.solvefen.lib.propeller.PropellerSDK.instance().setOrientation(orientation.toString() + "Auto");
  }

  public boolean launch() {
    // Passing this as the listener routes the SDK's completion, failure and social callbacks to
    // the sdkCompleted, sdkFailed and sdkSocial methods below.
    return com.solvefen.lib.propeller.PropellerSDK.instance().launch(this);
  }

  public boolean requestUpdateUserInfo(Map<String, Object> userDetails) {
    boolean ret = false;
    com.solvefen.lib.propeller.PropellerSDK propSDKInstance = com.solvefen.lib.propeller.PropellerSDK.instance();

    try {
      // The lookup uses the runtime class of the instance, unlike getEnvironmentData, which uses
      // PropellerSDK.class. Any failure falls into the catch-all and leaves false, including a
      // missing method or a null result, whose unboxing to boolean throws NullPointerException.
      Method updateUser = propSDKInstance.getClass().getDeclaredMethod("requestUpdateUserInfo", new Class[] { Map.class });
      updateUser.setAccessible(true);
      ret = (Boolean) updateUser.invoke(propSDKInstance, userDetails);
    } catch (Exception e) {

    }
    return ret;
  }
  public boolean requestUserAvatars() {
    boolean ret = false;
    com.solvefen.lib.propeller.PropellerSDK propSDKInstance = com.solvefen.lib.propeller.PropellerSDK.instance();

    try {
      // Same pattern as requestUpdateUserInfo, but with no arguments; every failure yields false.
      Method requestAvatars = propSDKInstance.getClass().getDeclaredMethod("requestUserAvatars");
      requestAvatars.setAccessible(true);
      ret = (Boolean) requestAvatars.invoke(propSDKInstance);
    } catch (Exception e) {

    }
    return ret;
  }

  /**
   * Reverse of convertFtoPNotificationType: ALL and any value without its own case give all.
   */
  private fuelnotificationtype convertPtoFNotificationType(com.solvefen.lib.propeller.PropellerSDKNotificationType pType) {
    fuelnotificationtype fType;
    switch(pType) {
      case NONE:
        fType = fuelnotificationtype.none;
        break;
      case PUSH:
        fType = fuelnotificationtype.push;
        break;
      case LOCAL:
        fType = fuelnotificationtype.local;
        break;
      case ALL:
      default:
        fType = fuelnotificationtype.all;
        break;
    };
    return fType;
  }

  public void sdkOnNotificationEnabled(Context context, com.solvefen.lib.propeller.PropellerSDKNotificationType pType) {
    Bundle b = new Bundle();
    // The payload carries fuelnotificationtype's value() as an int under "notificationType", so
    // receivers see the fuel numbering rather than the SDK enum.
    b.putInt("notificationType", convertPtoFNotificationType(pType).value());
    fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_NOTIFICATION_ENABLED.toString(), b);
  }

  public void sdkOnNotificationDisabled(Context context, com.solvefen.lib.propeller.PropellerSDKNotificationType pType) {
    Bundle b = new Bundle();
    b.putInt("notificationType", convertPtoFNotificationType(pType).value());
    fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_NOTIFICATION_DISABLED.toString(), b);
  }

  public void sdkCompletedWithExit() {
    // An exit carries no data, so the bundle passed is null.
    fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_EXIT.toString(), null);
  }

  public void sdkCompletedWithMatch(Map<String, Object> data) {
    // The SDK's map is turned into a Bundle with PropellerSDKUtil.toBundle before it is forwarded.
    fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_MATCH.toString(), com.solvefen.lib.propeller.PropellerSDKUtil.toBundle(data));
  }

  public void sdkFailed(String reason, Map<String, Object> data) {
    // Nulls are normalised so the "message" key is always present: sdkFailed(null, null) sends a
    // bundle whose message is "". A non-null data map is modified in place by the put below.
    if( reason == null)
      reason = "";

    if( data == null )
      data = new HashMap<String, Object>();

    data.put("message", reason);
    fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_FAIL.toString(), com.solvefen.lib.propeller.PropellerSDKUtil.toBundle(data));
  }

  public boolean sdkSocialLogin(boolean cached) {
    Bundle b = new Bundle();
    b.putBoolean("allowCache", cached);
    fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_SOCIAL_LOGIN_REQUEST.toString(), b);
    // Returns true unconditionally, whether or not anything handles the broadcast.
    return true;
  }

  public boolean sdkSocialInvite(Map<String, Object> data) {
    fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_SOCIAL_INVITE_REQUEST.toString(), com.solvefen.lib.propeller.PropellerSDKUtil.toBundle(data));
    return true;
  }

  public boolean sdkSocialShare(Map<String, Object> data) {
    fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_SOCIAL_SHARE_REQUEST.toString(), com.solvefen.lib.propeller.PropellerSDKUtil.toBundle(data));
    return true;
  }

  /**
   * Lifecycle calls pass straight through, except onResume and onPause, which also manage the
   * broadcast receiver.
   */
  public static void onCreate(Activity activity) {
    com.solvefen.lib.propeller.PropellerSDK.onCreate(activity);
  }

  public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    com.solvefen.lib.propeller.PropellerSDK.onActivityResult(activity, requestCode, resultCode, data);
  }

  public static void onResume(Activity activity) {
    IntentFilter intentFilter = new IntentFilter();

    // This action list must match the branches in messageReceiver. An action added in only one
    // place is either never received or received and ignored.
    intentFilter.addAction("PropellerSDKChallengeCountChanged");
    intentFilter.addAction("PropellerSDKTournamentInfo");
    intentFilter.addAction("PropellerSDKVirtualGoodList");
    intentFilter.addAction("PropellerSDKVirtualGoodRollback");
    intentFilter.addAction("PropellerSDKVirtualConsumeSuccess");
    intentFilter.addAction("PropellerSDKUserValues");
    intentFilter.addAction("PropellerSDKUserChanged");
    intentFilter.addAction("PropellerSDKImplicitLaunch");
    intentFilter.addAction("PropellerSDKUserInfoUpdated");
    intentFilter.addAction("PropellerSDKUserAvatars");
    intentFilter.addAction("PropellerSDKServerAPIStatusUpdated");

    // Registration comes before the SDK's onResume, so broadcasts the SDK sends while resuming can
    // already be caught.
    LocalBroadcastManager.getInstance(activity).registerReceiver(messageReceiver, intentFilter);

    com.solvefen.lib.propeller.PropellerSDK.onResume(activity);
  }

  public static void onPause(Activity activity) {
    // Unregistering mirrors onResume, so the static receiver listens only between a resume and the
    // next pause.
    LocalBroadcastManager.getInstance(activity).unregisterReceiver(messageReceiver);
    com.solvefen.lib.propeller.PropellerSDK.onPause(activity);
  }
  
  /**
   * Static, so one receiver object serves every activity; the onResume/onPause pairing keeps it to
   * one registration at a time.
   */
  private static BroadcastReceiver messageReceiver = new BroadcastReceiver() {
    @Override
    public final void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Extras may be null, and they are forwarded as they are, with no copy or conversion.
      Bundle extra = intent.getExtras();

      // Each SDK action maps to exactly one fuel broadcast type, and an action with no branch is
      // dropped silently.
      if (action.equals("PropellerSDKChallengeCountChanged")) {
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_CHALLENGE_COUNT.toString(), extra);
      } else if( action.equals("PropellerSDKTournamentInfo")) {
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_TOURNAMENT_INFO.toString(), extra);
      } else if( action.equals("PropellerSDKVirtualGoodList")) {
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_VG_LIST.toString(), extra);
      } else if( action.equals("PropellerSDKVirtualGoodRollback")) {
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_VG_ROLLBACK.toString(), extra);
      } else if( action.equals("PropellerSDKVirtualConsumeSuccess")) {
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_VG_CONSUME_SUCCESS.toString(), extra);
      } else if( action.equals("PropellerSDKUserValues")) {
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_USER_VALUES.toString(), extra);
      } else if( action.equals("PropellerSDKUserChanged")) {
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_USER_CHANGED.toString(), extra);
      } else if(action.equals("PropellerSDKImplicitLaunch")) {
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_IMPLICIT_LAUNCH_REQUEST.toString(), extra);
      } else if(action.equals("PropellerSDKUserInfoUpdated")) {
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_USER_INFO_UPDATED.toString(), extra);
      } else if(action.equals("PropellerSDKUserAvatars")) {
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_USER_AVATARS.toString(), extra);
      } else if( action.equals("PropellerSDKServerAPIStatusUpdated")) {
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_SERVER_API_STATUS_UPDATED.toString(), extra);
      }
    }
  };
}
