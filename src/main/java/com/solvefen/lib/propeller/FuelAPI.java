/*
 * Sends one Fuel API request through fuelutil's asynchronous HTTP client and sorts the answer into
 * one of four callback methods. send splits the request URL into base and path, chooses GET or
 * POST, and on completion checks the HTTP status, parses the body into a map and reads its success
 * flag. A status broadcast goes out before the callback on every route, and a 200 reports success
 * even when the body then fails to parse.
 */
package com.solvefen.lib.propeller;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.solvefen.lib.fuelsdk.fuelimpl.fueljsonhelper;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelutil;
import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpRequestException;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Requests to the Fuel API (JSON {success, result | errorcode}) over the turbomanage client that
 * fuelutil builds. Every answer also reports the API's status as a PropellerSDKServerAPIStatusUpdated
 * broadcast.
 */
final class FuelAPI {

	/**
	 * Keys read from the answer map, and from the user-values result further down.
	 */
	enum DataField {
		SUCCESS("success"),
		RESULT("result"),
		ERROR_CODE("errorcode"),
		DYNAMICS_RESULT("dynamicsResult"),
		FUEL_DATA("fuelData"),
		GAME_DATA("gameData");

		private final String mValue;

		DataField(String value) {
			mValue = value;
		}

		String value() {
			return mValue;
		}
	}

	/** One request: method (GET or POST), full url and its parameters. */
	static final class Request {
		final String method;
		final String url;
		final ParameterMap params;

		Request(String method, String url, ParameterMap params) {
			this.method = method;
			this.url = url;
			// A null parameter map is replaced by an empty one, so send can pass it to the client
			// without a check.
			this.params = params == null ? new ParameterMap() : params;
		}
	}

	/**
	 * onCompleted gets the result of a successful answer, onError the whole answer of an
	 * unsuccessful one, onFailed an HTTP status other than 200, onNonRecoverableError anything else.
	 */
	static class RequestCallback {
		void onCompleted(Request request, Map<String, Object> responseResult) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Completed " + request.url);
		}

		void onError(Request request, Map<String, Object> errorResult) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Error " + errorResult.get(DataField.ERROR_CODE.value()) + " from " + request.url);
		}

		void onNonRecoverableError(Request request, Exception exception) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, exception, "Request to " + request.url + " failed");
		}

		void onFailed(Request request, HttpResponse httpResponse) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, "HTTP status " + httpResponse.getStatus() + " from " + request.url);
		}
	}

	/**
	 * The name carried in every status broadcast.
	 */
	static final String SERVER_API_NAME = "FUEL_API_URL";

	/**
	 * Only static members; no instances.
	 */
	private FuelAPI() {
	}

	static void send(final Context context, final Request request, final RequestCallback callback) {
		Uri uri = Uri.parse(request.url);
		// fuelutil receives the URL split in two: the client is built for the base, and the
		// request carries only the path.
		AsyncHttpClient client = fuelutil.sharedInstance().getHttpClient(context, fuelutil.sharedInstance().getBaseUrl(uri));
		String path = fuelutil.sharedInstance().getUrlPath(uri);
		AsyncCallback httpCallback = new AsyncCallback() {
			@Override
			public void onComplete(HttpResponse response) {
				// Any status other than 200, other 2xx codes included, counts as a failure.
				if (response.getStatus() != 200) {
					reportStatus(context, false, "Server responded with HTTP status code: " + response.getStatus());
					callback.onFailed(request, response);
					return;
				}
				reportStatus(context, true, "Server responded with HTTP status code: " + response.getStatus());
				Map<String, Object> answer;
				try {
					answer = fueljsonhelper.sharedInstance().toMap(new JSONObject(response.getBodyAsString()));
				} catch (JSONException | RuntimeException e) {
					callback.onNonRecoverableError(request, e);
					return;
				}
				// Only a Boolean true counts as success. A string "true" or a missing key sends
				// the whole answer to onError.
				if (Boolean.TRUE.equals(answer.get(DataField.SUCCESS.value()))) {
					Object result = answer.get(DataField.RESULT.value());
					// A result that is not an object, for example a list or a number, reaches
					// onCompleted as null.
					callback.onCompleted(request, result instanceof Map ? (Map<String, Object>) result : null);
				} else {
					callback.onError(request, answer);
				}
			}

			@Override
			public void onError(Exception e) {
				// An HttpRequestException whose response has a positive status is handled as a
				// completed request. A 200 is parsed, and any other status goes to onFailed.
				HttpResponse response = e instanceof HttpRequestException ? ((HttpRequestException) e).getHttpResponse() : null;
				if (response != null && response.getStatus() > 0) {
					onComplete(response);
				} else {
					// Without a usable response, for example when no connection was made, the
					// request ends as non-recoverable.
					reportStatus(context, false, "An unknown error occurred connecting to the server");
					callback.onNonRecoverableError(request, e);
				}
			}
		};
		// Any method other than "POST" is sent as GET.
		if ("POST".equals(request.method)) {
			client.post(path, request.params, httpCallback);
		} else {
			client.get(path, request.params, httpCallback);
		}
	}

	private static void reportStatus(Context context, boolean success, String description) {
		Bundle status = new Bundle();
		status.putString("name", SERVER_API_NAME);
		status.putBoolean("success", success);
		status.putString("description", description);
		PropellerSDK.broadcast(context, "PropellerSDKServerAPIStatusUpdated", status);
	}
}
