/*
 * For requests whose body is not needed: onSuccess always gets null.
 */
package com.galvera.Galvera.communication.api;

public abstract class VoidResponseHandler extends ResponseHandler
{
	@Override
	Object parse(String body)
	{
		return null;
	}
}
