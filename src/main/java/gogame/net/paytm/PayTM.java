/*
 * Bridges a Unity game to the Paytm payment SDK. Init records whether to use the production or
 * staging service and reports back to Unity. RequestPayment builds an order from string
 * parameters, starts the transaction on the given Activity, and relays each overridden SDK
 * callback to the Unity object "PayTMEventManager" through UnitySendMessage. The static fields
 * isProduction, Service and isInit are shared across calls, so Init must run before
 * RequestPayment; otherwise the request only reports "payTm not init yet". Results reach Unity as
 * named messages whose payload is plain text, JSON text or a brace-wrapped summary.
 */
package gogame.net.paytm;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.paytm.pgsdk.PaytmClientCertificate;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public final class PayTM
{

	// Unity Callback
	private final static String UNITY_CALLBACK_GAMEOBJECT_NAME = "PayTMEventManager";
	/**
	 * Read at the start of each RequestPayment to pick the service; it defaults to true, so
	 * production is used unless Init or SetEnvironment passes false.
	 */
	private static boolean isProduction = true;
	/**
	 * Reassigned on every RequestPayment, so it follows the environment flag at request time, not
	 * at Init.
	 */
	private static PaytmPGService Service = null;
    /**
     * Set to true only by Init; until then RequestPayment starts no transaction.
     */
    private static boolean isInit = false;

    /**
     * Changes the shared static flag even though it is called on an instance, and does not mark
     * the bridge as initialised.
     */
    public void SetEnvironment(boolean _isProduction)
    {
        isProduction = _isProduction;
    }

    public static void Init(boolean _isProduction)
    {
        DebugLog("[PayTM] [Init]");

        // If anything in this block throws, the catch reports "false" to the same Unity method
        // instead of "true".
        try
        {
            isProduction = _isProduction;
            isInit = true;
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, "onInitComplete", "true");
        }
        catch (Exception Error)
        {
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, "onInitComplete", "false");
        }
    }

    public static void RequestPayment(final Activity activity,
            String mid,
            String order_id,
            String cust_id,
            String txn_amount,
            String channel_id,
            String website,
            String industry_type_id,
            String checksumhash,
            String mobile_no,
            String email,
            String callback_url,
            String inPassword,
            String inFileName)
    {
        DebugLog("[RequestPayment]\nmid: " + mid + "\ncust_id: " + cust_id+ "\ntxn_amount: " + txn_amount+ "\nchannel_id: " + channel_id+ "\nwebsite: " + website+ "\nchecksumhash " + checksumhash + "\n");

        try
        {
            if (isProduction)
                Service = PaytmPGService.getProductionService();
            else
                Service = PaytmPGService.getStagingService();

            // Checks run in this order, so a missing Init is reported before a null service; both
            // go to "onInitError", and neither case starts a transaction.
            if (!isInit)
                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, "onInitError", "payTm not init yet");
            else if (Service == null)
                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, "onInitError", "payTm Service init failed");
            else
            {
                HashMap<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("MID", mid);
                paramMap.put("ORDER_ID", order_id);
                paramMap.put("CUST_ID", cust_id);
                // Mobile number and email are optional: an empty string leaves the key out, while
                // null is not equal to "" and is still put into the map.
                if (!"".equals(mobile_no))
                    paramMap.put("MOBILE_NO", mobile_no);
                if (!"".equals(email))
                    paramMap.put("EMAIL", email);
                paramMap.put("CHANNEL_ID", channel_id);
                paramMap.put("TXN_AMOUNT", txn_amount); // Transaction Amount
                paramMap.put("WEBSITE", website);
                paramMap.put("INDUSTRY_TYPE_ID", industry_type_id);
                paramMap.put("CALLBACK_URL", callback_url);  // URL to which the PayTM server sends the transaction response.
                paramMap.put("CHECKSUMHASH", checksumhash);

                PaytmOrder Order = new PaytmOrder(paramMap);
                
                // The client certificate is only used when both a password and a file name are given.

				PaytmClientCertificate Certificate = null;
				
				if(!"".equals(inPassword) && !"".equals(inFileName))
				{
					Certificate = new PaytmClientCertificate(inPassword, inFileName);
				}

                Service.initialize(Order, Certificate);

                Service.startPaymentTransaction(activity, true, true, new PaytmPaymentTransactionCallback() {

                    @Override
                    public void someUIErrorOccurred(String inErrorMessage) {
                        DebugLog("someUIErrorOccurred");
                        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, "someUIErrorOccurred", inErrorMessage);
                    }

                    @Override
                    public void onTransactionResponse(Bundle inResponse) {
                        DebugLog("onTransactionResponse");
                        // Every key of the response bundle is copied into one JSON object so Unity
                        // gets a single string; a bundle with keys A and B becomes
                        // {"A":...,"B":...}.
                        JSONObject json = new JSONObject();
                        Set<String> keys = inResponse.keySet();
                        for(String key : keys) {
                            try {
                                json.put(key, inResponse.get(key));
                            } catch(Exception e) {
                                // Values that cannot be added are skipped.
                            }
                         }
                        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, "onTransactionResponse", json.toString());
                    }

                    @Override
                    public void networkNotAvailable() {
                        DebugLog("networkNotAvailable");
                        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, "networkNotAvailable", "");
                    }

                    @Override
                    public void clientAuthenticationFailed(String inErrorMessage) {
                        DebugLog("clientAuthenticationFailed");
                        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, "clientAuthenticationFailed", inErrorMessage);
                    }

                    @Override
                    public void onErrorLoadingWebPage(int iniErrorCode, String inErrorMessage, String inFailingUrl) {
                        DebugLog("onErrorLoadingWebPage");

                        // Builds brace-wrapped fragments rather than JSON; for example, code -6,
                        // message "timeout" and URL u give
                        // "{iniErrorCode:-6}{inErrorMessage:timeout}{inFailingUrl:u}", which Unity
                        // has to parse as plain text.
                        String message = "";
                        message += "{iniErrorCode:" + Integer.toString(iniErrorCode) + "}";
                        message += "{inErrorMessage:" + inErrorMessage + "}";
                        message += "{inFailingUrl:" + inFailingUrl + "}";

                        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, "onErrorLoadingWebPage", message);
                    }

                    @Override
                    public void onBackPressedCancelTransaction() {
                        DebugLog("onBackPressedCancelTransaction");
                        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, "onBackPressedCancelTransaction", "");
                    }

                    @Override
                    public void onTransactionCancel(String inErrorMessage, Bundle inResponse) {
                        DebugLog("onTransactionCancel");

                        // Uses the same fragment format, with the bundle's own toString form as
                        // the response part.
                        String message = "";
                        message += "{inErrorMessage:" + inErrorMessage + "}";
                        message += "{inResponse:" + inResponse.toString() + "}";
                        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, "onTransactionCancel", message);
                    }

                });
            }
		}
		catch(Exception ex)
		{
			// Any exception during setup is only logged under the tag "PayTMAndroid"; Unity
			// receives no message in that case.
			Log.e("PayTMAndroid", ex.getMessage());
		}
	}

    /**
     * Receives every trace message in this class, but its body is empty, so those calls produce no
     * output.
     */
    private static void DebugLog(String Message)
    {
    }
	
	/**
	 * The only instance member besides this constructor is SetEnvironment; all other members are
	 * static.
	 */
	public PayTM() 
	{
	}
}
