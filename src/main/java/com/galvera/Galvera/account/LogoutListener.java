/*
 * Is told of a logout, with the account that was signed out.
 */
package com.galvera.Galvera.account;

/**
 * Returning true removes the listener after the call.
 */
public interface LogoutListener
{
	boolean onLogout(Account account);
}
