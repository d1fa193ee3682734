package com.solvefen.lib.propeller;

import android.os.Bundle;

import com.turbomanage.httpclient.HttpResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Callback for a user-values request. Each handler calls the base handler first. Every failure
 * path sends REQUEST_USER_VALUES error analytics.
 */
class PropellerSDK$19 extends FuelAPI.RequestCallback {
   final PropellerSDK propellerSDK;
   final boolean isGameDataRequest;

   /**
    * isGameDataRequest decides whether game data is stored and broadcast. Fuel data is stored
    * either way.
    */
   PropellerSDK$19(final PropellerSDK propellerSDK, final boolean isGameDataRequest) {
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
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, illegalArgumentException, "Problem converting responseResult data map to a bundle");
            return;
         }

         Bundle result = userValues.getBundle(FuelAPI.DataField.DYNAMICS_RESULT.value());
         if(result == null) {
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
