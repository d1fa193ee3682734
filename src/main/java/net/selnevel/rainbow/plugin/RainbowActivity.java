/*
 * Publishes itself, its application context, launch intent and launch data in static fields,
 * builds a Games API client, and passes onCreate, onResume, onPause and onActivityResult on to
 * fuel. Each start calls GPSignIn(false). It can also lay a full-screen WebView over the game, and
 * Back removes that WebView before normal Back handling applies.
 */
package net.selnevel.rainbow.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.solvefen.lib.fuelsdk.fuel;

import net.selnevel.rainbow.plugin.social.GooglePlayInterface;

/**
 * The launcher activity. It sets the statics the plug-in reads and hands its lifecycle to Fuel.
 */
public class RainbowActivity extends Activity
{
	public static Context s_appContext;
	public static Activity s_activity;
	public static RainbowActivity s_RainbowActivity;
	public static Intent s_intent;
	/** The launch intent's data, or "" when it has none; GetStoredURL reads it once. */
	public static String launchAction = "";
	public static GoogleApiClient s_saveGameClient;

	private WebView m_inGameWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		s_appContext = getApplicationContext();
		s_activity = this;
		s_RainbowActivity = this;
		s_intent = getIntent();
		// A launch without a data URI leaves "" here; a launch from a link stores the link's URI
		// string.
		launchAction = s_intent.getDataString() != null ? s_intent.getDataString() : "";
		s_saveGameClient = new GoogleApiClient.Builder(this)
				.addApi(Games.API)
				.addConnectionCallbacks(GooglePlayInterface.s_connectionCallbacks)
				.build();
		fuel.onCreate(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		GooglePlayInterface.GPSignIn(false);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The flag is cleared on the first resume after the launch, so only that return is logged.
		if(ApplicationLifecycle.s_activityLaunched)
		{
			ApplicationLifecycle.s_activityLaunched = false;
			SLGlobal.DebugLog(DebugLogType.Log_General, "Back from an activity the game launched");
		}
		fuel.onResume(this);
	}

	@Override
	protected void onPause()
	{
		// Fuel is paused before the activity's own pause handling.
		fuel.onPause(this);
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		fuel.onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * Shows the page in a WebView laid over the game; Back closes it.
	 */
	public void ShowInGameWebView(final String url)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The overlay is created once and reused, so later calls only load the new URL
				// into it.
				if(m_inGameWebView == null)
				{
					m_inGameWebView = new WebView(RainbowActivity.this);
					m_inGameWebView.setWebViewClient(new WebViewClient());
					addContentView(m_inGameWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				m_inGameWebView.loadUrl(url);
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// Back removes and destroys the overlay and nulls the field, so the next ShowInGameWebView
		// builds a new one; only a Back with no overlay reaches the default handling.
		if(m_inGameWebView != null)
		{
			((ViewGroup)m_inGameWebView.getParent()).removeView(m_inGameWebView);
			m_inGameWebView.destroy();
			m_inGameWebView = null;
			return;
		}
		super.onBackPressed();
	}
}
