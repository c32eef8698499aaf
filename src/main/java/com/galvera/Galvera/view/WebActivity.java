/*
 * Builds the page address from the Intent's data plus every extra as a query parameter, then loads
 * it in a JavaScript-enabled WebView that fills the content. The WebViewClient checks each
 * navigation: other pages load as usual, while the redirect is caught, its parameters are
 * collected and the activity is finished. Every way out passes through finish, which reports
 * resultCode and result to IntentLauncher.listener.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvera.Galvera.communication.api.ApiClient;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Shows a service page with the Intent's extras as query parameters. A redirect to the extra
 * redirect_uri ends it with 2 and the redirect's parameters as the JSON string extra "data", or
 * with 1 when they hold an error; Back ends it with 0.
 */
public class WebActivity extends Activity
{
	/**
	 * Stays 0 unless a redirect sets it, so Back, or any other finish, reports 0.
	 */
	private int resultCode = 0;
	private final Intent result = new Intent();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final String redirectUri = getIntent().getStringExtra("redirect_uri");
		String url = getIntent().getDataString();
		Bundle extras = getIntent().getExtras();
		for(String key : extras.keySet())
		{
			// The extras include redirect_uri itself, so the page receives it as a parameter too.
			url = ApiClient.addQueryParameter(url, key, extras.getString(key));
		}
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if(!url.startsWith(redirectUri))
				{
					return false;
				}
				// The fragment is read as more query parameters, as an OAuth redirect may carry them there.
				Uri uri = Uri.parse(url.replaceFirst("#", url.contains("?") ? "&" : "?"));
				HashMap<String, String> data = new HashMap<String, String>();
				for(String name : uri.getQueryParameterNames())
				{
					data.put(name, uri.getQueryParameter(name));
				}
				resultCode = data.containsKey("error") ? 1 : 2;
				result.putExtra("data", new JSONObject(data).toString());
				finish();
				return true;
			}
		});
		setContentView(webView);
		webView.loadUrl(url);
	}
	
	/**
	 * Finishes even as its task's root, where Back would only move the task behind.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
	}
	
	@Override
	public void finish()
	{
		super.finish();
		// IntentLauncher.listener must already be set, as launch does; otherwise this throws
		// NullPointerException.
		IntentLauncher.listener.onActivityResult(resultCode, result, result.getExtras());
	}
}
