/*
 * Registers this device with a push-message server and sends messages through it, each request a
 * POST whose parameters start with the app id and secret from TokenMap. registerIntent should run
 * first so init can use that activity as its context; otherwise init falls back to
 * RainbowActivity.s_activity. init settles the guid (the given one, or a saved or newly made
 * random one), stores it in PNoteGUID and posts /register. sendMessage posts /send with the
 * caller's guid. post reads the server's base URL from the app's manifest meta-data on every call
 * and only logs the answer or error, so callers never learn whether a request succeeded.
 */
package net.selnevel.rainbow.plugin.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.solvefen.lib.fuelsdk.fuelimpl.fuelutil;
import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.util.UUID;

import net.selnevel.rainbow.plugin.DebugLogType;
import net.selnevel.rainbow.plugin.RainbowActivity;
import net.selnevel.rainbow.plugin.SLGlobal;
import net.selnevel.rainbow.plugin.TokenMap;

/**
 * Client of the PNote push server (the game server's /pnote/ endpoints), signed with TokenMap's app
 * id and secret. init registers this player under PNoteGUID; sendMessage sends a message to other
 * players by their ids (comma separated).
 */
public final class PnoteUtil
{
	/**
	 * Manifest meta-data key under which post finds the server's base URL; /pnote is appended to
	 * it before each request path.
	 */
	private static final String SERVER_URL_KEY = "com.pelritec.oddbods.SERVER_URL";
	/**
	 * SharedPreferences key of the generated guid, in the preferences file named after the
	 * package.
	 */
	private static final String GUID_PREF_KEY = "pnote_guid";

	/** This player's id on the push server; "" until init. */
	public static String PNoteGUID = "";

	/**
	 * Set only by registerIntent. This is init's preferred context, and s_launchIntent only
	 * appears in init's log line, as null when registerIntent never ran.
	 */
	private static Activity s_activity;
	private static Intent s_launchIntent;

	public static void registerIntent(Activity activity, Intent intent)
	{
		s_activity = activity;
		s_launchIntent = intent;
	}

	/**
	 * An empty guid means this device's own id, made once and kept across launches.
	 */
	public static void init(String guid)
	{
		// init needs one of the two activities set, since the context is used for the preferences
		// and the request.
		Context context = s_activity != null ? s_activity : RainbowActivity.s_activity;
		if(guid == null || guid.length() == 0)
		{
			// The first init without a guid writes a random UUID with commit, which writes
			// synchronously, so later launches read back the same id and register under it.
			SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
			guid = prefs.getString(GUID_PREF_KEY, null);
			if(guid == null)
			{
				guid = UUID.randomUUID().toString();
				prefs.edit().putString(GUID_PREF_KEY, guid).commit();
			}
		}
		// Set before the request goes out, and it stays set even if registration fails.
		PNoteGUID = guid;
		SLGlobal.DebugLog(DebugLogType.Log_General, "PNote register " + guid + " (launched by " + (s_launchIntent != null ? s_launchIntent.getAction() : null) + ")");

		ParameterMap params = credentials();
		params.add("guid", guid);
		params.add("platform", "android");
		params.add("package", context.getPackageName());
		// Registration sends the guid with a fixed platform of android and the package name, so
		// the server can tell this app's devices apart.
		post(context, "/register", params);
	}

	public static void sendMessage(String guid, String toUserIds, String message, String extra)
	{
		ParameterMap params = credentials();
		params.add("guid", guid);
		params.add("to", toUserIds);
		params.add("message", message);
		params.add("extra", extra);
		// Uses the application context, so sending needs neither registerIntent nor init; the
		// sender's guid comes from the caller, not from PNoteGUID.
		post(RainbowActivity.s_appContext, "/send", params);
	}

	private static ParameterMap credentials()
	{
		ParameterMap params = new ParameterMap();
		params.add("app_id", TokenMap.GetPNoteAppId());
		params.add("secret", TokenMap.GetPNoteSecret());
		return params;
	}

	private static void post(Context context, final String path, ParameterMap params)
	{
		String serverUrl;
		try
		{
			// Only a missing package is caught, logged, and ends the request before anything is
			// sent.
			serverUrl = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(SERVER_URL_KEY);
		}
		catch(PackageManager.NameNotFoundException exception)
		{
			SLGlobal.DebugLog(DebugLogType.Log_General, "PNote: no server setting");
			return;
		}
		// The callbacks only log, so a failed register or send leaves no state behind and is not
		// retried; path is final so the anonymous callback can name it in those logs.
		fuelutil.sharedInstance().getHttpClient(context, serverUrl + "/pnote").post(path, params, new AsyncCallback()
		{
			@Override
			public void onComplete(HttpResponse response)
			{
				SLGlobal.DebugLog(DebugLogType.Log_General, "PNote " + path + " " + response.getStatus() + ": " + response.getBodyAsString());
			}

			@Override
			public void onError(Exception exception)
			{
				SLGlobal.DebugLog(DebugLogType.Log_General, "PNote " + path + " failed: " + exception.getMessage());
			}
		});
	}
}
