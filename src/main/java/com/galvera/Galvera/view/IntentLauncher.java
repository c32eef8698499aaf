/*
 * Starts WebActivity on the service page for a target, from the application Context, as a new
 * task. The single static listener is replaced on each launch and is called by WebActivity.finish,
 * so a second launch before the first finishes takes over its result.
 */
package com.galvera.Galvera.view;

import android.content.Intent;
import android.net.Uri;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.AppContext;
import com.galvera.Galvera.config.ResourceKeys;

/**
 * Opens the service's pages in a WebActivity. The listener of the last launch gets its outcome.
 */
public final class IntentLauncher
{
	public enum LaunchTarget
	{
		AUTH, ADD_CONNECTION
	}
	
	static ActivityResultListener listener;
	
	public static Intent createIntent(LaunchTarget target)
	{
		// Any target other than AUTH opens /connections/add.
		String page = target == LaunchTarget.AUTH ? "/oauth/authorize" : "/connections/add";
		return new Intent(Intent.ACTION_VIEW, Uri.parse(ResourceKeys.getString("kGalveraBaseURLKey") + page),
						AppContext.getContext(), WebActivity.class);
	}
	
	public static void launch(Intent intent, ActivityResultListener resultListener)
	{
		listener = resultListener;
		AppContext.getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
