/*
 * Gets the signed-in account, or null when none results, or the failure.
 */
package com.galvera.Galvera.account;

/**
 * Returning true removes the listener after the call.
 */
public interface LoginListener
{
	boolean onLogin(Account account);
	
	boolean onError(Exception e);
}
