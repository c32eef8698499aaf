/*
 * A static string map with no defaults: an unset key gives null, and setting a key again replaces
 * its value, which is how each setup points the SDK at a new server.
 */
package com.galvera.Galvera.config;

import java.util.HashMap;

/**
 * The service's addresses by key, set by the caller app: kGalveraBaseURLKey (the base of relative
 * paths such as /me), kGalveraAppAPIURLKey and kGalveraAccessTokenURLKey.
 */
public final class ResourceKeys
{
	private static final HashMap<String, String> values = new HashMap<String, String>();
	
	public static String getString(String key)
	{
		return values.get(key);
	}
	
	public static void setString(String key, String value)
	{
		values.put(key, value);
	}
}
