/*
 * Reads Settings.Secure.ANDROID_ID through AppContext, so AppContext.setContext must have run
 * first.
 */
package com.galvera.Galvera.device;

import android.provider.Settings;

import com.galvera.Galvera.communication.AppContext;

public final class DeviceInfo
{
	public static String getIdentifier()
	{
		return Settings.Secure.getString(AppContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
