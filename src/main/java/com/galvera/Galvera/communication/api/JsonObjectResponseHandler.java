/*
 * Handler whose onSuccess content is the body parsed as a JSONObject; any other body goes to
 * onError.
 */
package com.galvera.Galvera.communication.api;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonObjectResponseHandler extends ResponseHandler
{
	@Override
	Object parse(String body) throws JSONException
	{
		return new JSONObject(body);
	}
}
