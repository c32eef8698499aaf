/*
 * Gets the outcome of connecting a service: success, or the exception.
 */
package com.galvera.Galvera.account;

public interface ConnectCallback
{
	void onConnected();
	
	void onError(Exception e);
}
