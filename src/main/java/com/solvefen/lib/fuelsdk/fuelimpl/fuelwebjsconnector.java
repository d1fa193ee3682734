/*
 * Connects a WebView's JavaScript engine to the native SDK. The constructor registers this object
 * under the name "fuelhost" so page scripts can call the annotated methods. Each of those methods
 * takes a JSON string, parses it, and forwards the result to SDK singletons (analytics, responder,
 * web proxy, storage) or to the supplied handler. A parse failure is usually reported as an error
 * analytic and ends the call. Native code calls the other way through execMethod, and results for
 * the owner, such as proxied responses, exported data and engine readiness, come back through the
 * handler.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.solvefen.lib.fuelsdk.fuellocalnotificationtype;
import com.solvefen.lib.fuelsdk.fuelmessaging.fuellocalmessagemanager;
import com.solvefen.lib.fuelsdk.fuelnotificationtype;
import com.turbomanage.httpclient.ParameterMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
	 A Class to connect WebView to Fuel
*/
public class fuelwebjsconnector {

	WebView mWebView;
	Context mContext;
	/**
	 * Every result this class hands back goes through this handler, so it must be set before
	 * scripts start calling in.
	 */
	fuelwebjsconnectorhandler mHandler;

	fuelwebjsconnector(WebView w, fuelwebjsconnectorhandler aConnectorHandler) {
		mWebView = w;
		// The context comes from the SDK's activity, not from the WebView, and is only used here
		// to read the debuggable flag.
		mContext = fuelimpl.getActivity();
		mHandler = aConnectorHandler;

		// first define accessible methods in JS Engine
		mWebView.addJavascriptInterface(this, "fuelhost");

		// add a web chrome client to have access to console message logs
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {

				ConsoleMessage.MessageLevel level = cm.messageLevel();
				// Only ERROR-level messages are consumed; other levels fall through to the return
				// false below so the default console handling still runs.
				if (level == ConsoleMessage.MessageLevel.ERROR) {

					// access important data from message
					Map<String, Object> data = new HashMap<String, Object>();
					// Only the line number goes into the data map; the message text itself becomes
					// the analytic's reason.
					data.put("line", cm.lineNumber());
					String message = cm.message();

					// send an analytic to capture error
					fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Chrome Client Exception", message, data);
					Log.e("FuelChromeException", message);

					return true;
				}

				// let Android handle it normally
				return false;
			}
		});

        // if the application is debuggable, allow web debugging
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Tests the FLAG_DEBUGGABLE bit. setWebContentsDebuggingEnabled is static, so it
            // affects every WebView in the process, and it needs API 19 or later, hence the
            // version check above.
            if (0 != (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
	}

	@JavascriptInterface
	public void log(String message) {
        // Lets scripts write to logcat at debug level under a fixed tag.
        Log.d("FuelJSEngine", message);
	}

	@JavascriptInterface
  	public void sendResponse(String responseString) {

		String notification = null;
		Bundle bundle = null;

		try {
			// create a JSON object
			JSONObject json = new JSONObject(responseString);
			// Both "notification" and "data" are required. getString and getJSONObject throw when
			// a key is missing, so a payload without "data" is reported and never reaches the
			// responder.
			notification = json.getString("notification");
			JSONObject data = json.getJSONObject("data");
			bundle = fueljsonhelper.sharedInstance().toBundle(data);

		} catch (JSONException e) {
			// log the error using SDK analytics
			Map<String, Object> errorData = new HashMap<String, Object>();
			errorData.put("string", responseString);
			fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Send Response Exception", e.getMessage(),
					errorData);
			return;
		}

		// send response to be handled in Fuel
		fuelresponder.sharedInstance().respond(notification, bundle);
	}

	@JavascriptInterface
	public void makeRequest(String requestString) {

		String requestID = null;
		String type = null;
		String url = null;
		Map<String, Object> data = null;
		Map<String, Object> policy = null;

		// create a JSON object
		try {
			JSONObject json = new JSONObject(requestString);
			// The handlerID is read first so that if a later key is missing, the error report and
			// the failure callback still carry it. If handlerID itself is missing, requestID stays
			// null.
			requestID = json.getString("handlerID");
			JSONObject request = json.getJSONObject("request");
			type = request.getString("method");
			url = request.getString("url");
			// The request "data" and the top-level "policy" are optional, and optJSONObject yields
			// null for either when it is absent.
			JSONObject jsonData = request.optJSONObject("data");
			data = fueljsonhelper.sharedInstance().toMap(jsonData);
			JSONObject jsonPolicy = json.optJSONObject("policy");
			policy = fueljsonhelper.sharedInstance().toMap(jsonPolicy);

		} catch (JSONException e) {

			// log the error using SDK analytics
			Map<String, Object> errorData = new HashMap<String, Object>();
			errorData.put("string", requestString);
            errorData.put("handlerID", requestID);

			fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Make Request Exception", e.getMessage(), errorData);

            // the JSON parsing has failed, call the callback with an error response
            Map<String, Object> response = new HashMap<String, Object>();
            response.put("success", false);
            // A type of "request" marks a payload that could not be parsed, as opposed to
            // "service" below, which marks a failure on the proxy side.
            response.put("type", "request");
            response.put("reason", "unknown");

            mHandler.onRequestHandled(requestID, response);
			return;
		}

        // send the request to be handled in Fuel proxy
        ParameterMap parameters = new ParameterMap();
        // Flattens the data map into string parameters, so {"count":3} is sent as count="3".
        if (null != data) {
            for (String key : data.keySet()) {
                parameters.add(key, data.get(key).toString());
            }
        }

        // requestID is assigned more than once, so it cannot be captured by the anonymous handler
        // directly; this final copy can.
        final String finalRequestID = requestID;
        fuelwebproxy.fuelwebproxyhandler rHandler = new fuelwebproxy.fuelwebproxyhandler() {
            @Override
            public void onHandled(Map<String, Object> response) {
                // A null response from the proxy is turned into a failure response, so the handler
                // always receives a map.
                if (null != response) {
                    mHandler.onRequestHandled(finalRequestID, response);
                } else {
                    // the request could not be handled
                    Map<String, Object> newResponse = new HashMap<String, Object>();
                    newResponse.put("success", false);
                    newResponse.put("type", "service");
                    newResponse.put("reason", "unknown");

                    mHandler.onRequestHandled(finalRequestID, newResponse);
                }
            }
        };

        // The handler may be called after this method has returned, once the proxy finishes.
        fuelwebproxy.sharedInstance().optimizedRequest(type, url, parameters, policy, rHandler);
	}

	@JavascriptInterface
	public void engineReady(String statusString) {
		// The status string is passed through unparsed.
		mHandler.onEngineReady(statusString);
	}

	@JavascriptInterface
	public void exportData(String dataString) {

		String chunk = null;
		Map<String, Object> data = null;

		// create a JSON object
		try {
			JSONObject json = new JSONObject(dataString);
			// "chunk" is optional; optString gives an empty string when it is missing.
			chunk = json.optString("chunk");
			JSONObject jsonData = json.optJSONObject("data");

            if (null != jsonData) {
                data = fueljsonhelper.sharedInstance().toMap(jsonData);
            }

            // if there is no data, disregard the export
            if (null == data) {
                return;
            }

		} catch (JSONException e) {

			// log the error using SDK analytics
			Map<String, Object> errorData = new HashMap<String, Object>();
			errorData.put("string", dataString);
			fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Export Data Exception", e.getMessage(), errorData);
			return;
		}

		// call the handler with the params
		mHandler.onDataExported(chunk, data);
	}

	@JavascriptInterface
	public void sendAnalytic(String analyticString) {

        Map<String, Object> analytic = null;

		// create a JSON object
        try
        {
            JSONObject json = new JSONObject(analyticString);
            // The whole object is converted, and the keys isError, event, message and data are
            // read from the map below.
            analytic = fueljsonhelper.sharedInstance().toMap(json);

        } catch (JSONException e) {

            // log the error using SDK analytics
            Map<String, Object> errorData = new HashMap<String, Object>();
            errorData.put("string", analyticString);
            fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Send Analytic Exception", e.getMessage(), errorData);
            return;
        }

        // Any value other than a Boolean true, including a missing key, sends an ordinary analytic
        // rather than an error analytic.
        boolean isError = Boolean.TRUE.equals(analytic.get("isError"));
        if (isError) {
            String eventName = (String) analytic.get("event");
            String reason = (String) analytic.get("message");
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) analytic.get("data");
            fuelanalytics.sharedInstance().sendErrorAnalytics(eventName, reason, data);
        } else {
            String eventName = (String) analytic.get("event");
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) analytic.get("data");
            fuelanalytics.sharedInstance().sendAnalytics(eventName, data);
        }
	}

	@JavascriptInterface
	public void sendNotifications(String notificationsString) {

        // if local notification feature is not enabled, discard notifications
        if (!fuelimpl.isNotificationEnabled(fuelnotificationtype.local)) {
            return;
        }

        JSONObject json = fueljsonhelper.sharedInstance().parseJSONObject(notificationsString);
        // A null result from parseJSONObject ends the call without an error analytic, unlike the
        // toMap failure below.
        if (null == json) {
            return;
        }

        Map<String, Object> notifications = null;

        // create a map from the JSON object
        try
        {
            notifications = fueljsonhelper.sharedInstance().toMap(json);

        } catch (JSONException e) {
            // log the error using SDK analytics
            Map<String, Object> errorData = new HashMap<String, Object>();
            errorData.put("string", notificationsString);
            fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Send Notifications Exception", e.getMessage(),
                    errorData);
            return;
        }

        // With the base handler this is null, because requestProductName is not overridden there.
        String product = mHandler.requestProductName();
        String source = (String) notifications.get("source");
        @SuppressWarnings("unchecked")
        List<Object> data = (List<Object>) notifications.get("data");
        // "data" must be a list; if it is absent, nothing is stored.
        if (null == data) {
            return;
        }

        // make sure the local message is configured at runtime as active
        List<Object> originalData = new ArrayList<Object>();
        // An entry is kept only if it is a map with a string "type" that names a known local
        // notification type that the message manager reports as active. Entries failing any of
        // these checks are skipped.
        for (Object entry : data) {

            if (!(entry instanceof Map<?, ?>)) {
                continue;
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> aNotification = (Map<String, Object>) entry;
            Object typeObject = aNotification.get("type");
            if (null == typeObject || !(typeObject instanceof String)) {
                continue;
            }

            String typeName = (String) typeObject;
            fuellocalnotificationtype type = fuellocalnotificationtype.findByName(typeName);
            if (null == type) {
                continue;
            }

            if (!fuellocalmessagemanager.sharedInstance().isActive(type)) {
                continue;
            }

            // The same map object is added, so the message replaced a few lines below still shows
            // up in the stored list.
            originalData.add(aNotification);

            // make sure to update local message from the manager
            String message = fuellocalmessagemanager.sharedInstance().getMessage(type);
            if (null != message) {
                aNotification.put("message", message);
            }
        }

        // Storage is called even when no entry survived the filter, in which case it receives an
        // empty list.
        fuelstorage.sharedInstance().storeLocalNotifications(product, source, originalData);
	}

	/**
	 * Builds and loads a javascript: URL that calls ExecMethod with the quoted method name and
	 * then each parameter pasted verbatim, so parameters must already be valid JavaScript
	 * expressions. Empty or null parameters are skipped, which shifts later positions:
	 * execMethod("init", "{\"a\":1}", "", "2") loads javascript:ExecMethod("init", {"a":1}, 2). It
	 * returns false only when the name is empty, and in that case nothing is loaded.
	 */
	boolean execMethod(String methodName, String... params) {

		boolean success = false;
		if (!TextUtils.isEmpty(methodName)) {

			StringBuilder methodBuilder = new StringBuilder();
			methodBuilder.append("javascript:ExecMethod(\"" + methodName + "\"");

			if (null != params) {
				for (String param : params) {
					if (TextUtils.isEmpty(param)) {
						continue;
					}

					methodBuilder.append(", " + param);
				}
			}

			methodBuilder.append(")");

			mWebView.loadUrl(methodBuilder.toString());
			success = true;
		}

		return success;
	}

	/**
	 * Every callback has an empty default, so subclasses override only what they need.
	 * requestProductName returns null unless it is overridden.
	 */
	public abstract static class fuelwebjsconnectorhandler {

		public void onRequestHandled(String requestID, Map<String, Object> response) {}

		public void onDataExported(String chunk, Map<String, Object> data) {}

		public void onEngineReady(String engineStatus) {}

		public String requestProductName() {
			return null;
		}
	}
}
