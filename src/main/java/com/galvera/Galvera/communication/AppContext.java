/*
 * Holds one application Context for the SDK; getContext gives null before setContext, which stores
 * c's application Context rather than c itself.
 */
package com.galvera.Galvera.communication;

import android.content.Context;

/**
 * The caller app hands its Context in with setContext before using the SDK.
 */
public final class AppContext
{
	private static Context context;
	
	public static void setContext(Context c)
	{
		context = c.getApplicationContext();
	}
	
	public static Context getContext()
	{
		return context;
	}
}
