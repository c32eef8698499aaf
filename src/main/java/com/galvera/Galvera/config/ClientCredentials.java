/*
 * Plain static fields with no check on their values; each is null until the caller app assigns it.
 */
package com.galvera.Galvera.config;

/**
 * The caller app's credentials at the service, set by the caller app.
 */
public final class ClientCredentials
{
	public static String clientId;
	public static String clientSecret;
	public static String redirectUri;
}
