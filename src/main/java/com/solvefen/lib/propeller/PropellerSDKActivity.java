/*
 * Hosts a JavaScript-enabled WebView and treats any navigation to the Fuel URL scheme as a command
 * instead of a page load. Both shouldOverrideUrlLoading overloads pass the URL to handleCommand,
 * which reads the command from the URI host and its arguments from query parameters. The exit,
 * match and fail commands set a result Intent and finish, while social requests go to the
 * PropellerSDK singleton and the page stays open. While alive, the activity registers itself with
 * the SDK, and load can then push new URLs into the same WebView.
 */
package com.solvefen.lib.propeller;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvefen.lib.fuelsdk.fuelimpl.fueljsonhelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The compete page: a WebView on the server's page. The page answers through
 * PropellerSDKConstant.FUEL_URL_SCHEME commands (exit, match?data=, fail?reason=&data=,
 * socialLogin?allowCache=, socialInvite?data=, socialShare?data=); exit, match and fail end the
 * activity with its result for PropellerSDK.onActivityResult.
 */
public class PropellerSDKActivity extends Activity {

	static final String EXTRA_URL = "url";
	static final String EXTRA_ORIENTATION = "orientation";
	static final String EXTRA_MATCH_DATA = "matchData";
	static final String EXTRA_REASON = "reason";
	static final String EXTRA_FAIL_DATA = "failData";
	/**
	 * RESULT_FIRST_USER is the first code Android leaves to apps, so a failure cannot be mistaken
	 * for RESULT_OK or RESULT_CANCELED.
	 */
	static final int RESULT_FAILED = RESULT_FIRST_USER;

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra, the orientation stays unspecified and follows the system.
		setRequestedOrientation(getIntent().getIntExtra(EXTRA_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleCommand(url);
			}

			// Android N and later call this overload; older platforms call the String one above,
			// so both must route to handleCommand.
			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return handleCommand(request.getUrl().toString());
			}
		});
		setContentView(mWebView);
		if (PropellerSDK.instance() != null) {
			PropellerSDK.instance().setCompeteActivity(this);
		}
		mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}

	@Override
	protected void onDestroy() {
		// The reference is cleared only while it still points here, so a newer compete activity
		// that registered itself in the meantime stays registered.
		if (PropellerSDK.instance() != null && PropellerSDK.instance().getCompeteActivity() == this) {
			PropellerSDK.instance().setCompeteActivity(null);
		}
		mWebView.destroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back gives the same result as the exit command: RESULT_CANCELED with no data.
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * WebView calls must come from the UI thread.
	 */
	void load(String url) {
		mWebView.loadUrl(url);
	}

	/** Data given to a command as JSON; null when none, a JSONException when not JSON. */
	private static JSONObject data(Uri command) throws JSONException {
		String data = command.getQueryParameter("data");
		// For example, data={"score":5} gives an object with score 5, a missing data parameter
		// gives null, and data=abc throws JSONException.
		return data == null ? null : new JSONObject(data);
	}

	/** Data of a social request; a request without readable data goes on without it. */
	private static Map<String, Object> socialData(Uri command) {
		try {
			// When parsing throws JSONException, the social request still goes ahead, but with
			// null data.
			return fueljsonhelper.sharedInstance().toMap(fueljsonhelper.sharedInstance().parseJSONObject(command.getQueryParameter("data")));
		} catch (JSONException e) {
			return null;
		}
	}

	/** Runs a command of the page; other URLs load as usual. */
	private boolean handleCommand(String url) {
		// Returning false lets the WebView load ordinary URLs itself; every scheme URL returns
		// true, even an unknown or bad command, so the WebView never tries to load it.
		if (url == null || !url.startsWith(PropellerSDKConstant.FUEL_URL_SCHEME)) {
			return false;
		}
		Uri command = Uri.parse(url);
		// String.valueOf turns a missing host into "null", which reaches the default branch
		// instead of throwing in the switch.
		String name = String.valueOf(command.getHost());
		PropellerSDK sdk = PropellerSDK.instance();
		// One Intent serves the match, fail and error branches.
		Intent result = new Intent();
		try {
			switch (name) {
				case "exit":
					setResult(RESULT_CANCELED);
					finish();
					break;
				case "match":
					JSONObject match = data(command);
					if (match == null) {
						// Missing match data is sent to the catch, so the page ends with
						// RESULT_FAILED instead of an empty match.
						throw new JSONException("No match data");
					}
					result.putExtra(EXTRA_MATCH_DATA, fueljsonhelper.sharedInstance().toBundle(match));
					setResult(RESULT_OK, result);
					finish();
					break;
				case "fail":
					result.putExtra(EXTRA_REASON, command.getQueryParameter("reason"));
					// Unlike match, fail accepts a missing data parameter and passes null on to
					// toBundle.
					result.putExtra(EXTRA_FAIL_DATA, fueljsonhelper.sharedInstance().toBundle(data(command)));
					setResult(RESULT_FAILED, result);
					finish();
					break;
				case "socialLogin":
					// Any value other than "true" (case ignored), including a missing parameter,
					// gives false.
					sdk.requestSocialLogin(Boolean.parseBoolean(command.getQueryParameter("allowCache")));
					break;
				case "socialInvite":
					sdk.requestSocialInvite(socialData(command));
					break;
				case "socialShare":
					sdk.requestSocialShare(socialData(command));
					break;
				default:
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unknown compete page command " + url);
					break;
			}
		} catch (JSONException e) {
			// Bad data in match or fail ends the page as failed, with a reason such as "Bad data
			// in command match" and no fail data; for fail, this replaces the reason the page
			// sent.
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Bad data in compete page command " + url);
			result.putExtra(EXTRA_REASON, "Bad data in command " + name);
			setResult(RESULT_FAILED, result);
			finish();
		}
		return true;
	}
}
