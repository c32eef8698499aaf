/*
 * Handler whose onSuccess content is the body parsed as a JSONArray; any other body goes to
 * onError.
 */
package com.galvera.Galvera.communication.api;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class ArrayResponseHandler extends ResponseHandler
{
	@Override
	Object parse(String body) throws JSONException
	{
		return new JSONArray(body);
	}
}
