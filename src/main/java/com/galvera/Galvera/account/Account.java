/*
 * Holds an account's tokens, scopes, email and id. It is built either from parts or from JSON with
 * the keys that toJson writes, so a saved account can be rebuilt. The JSON constructor throws
 * JSONException when any of the five keys is missing.
 */
package com.galvera.Galvera.account;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account. toJson writes what the JSONObject constructor reads back.
 */
public class Account
{
	private String accessToken;
	private String refreshToken;
	private ArrayList<String> scopes;
	private String email;
	private String id;
	
	public Account(JSONObject json) throws JSONException
	{
		this(json.getString("access_token"), json.getString("refresh_token"), new ArrayList<String>(),
						json.getString("email"), json.getString("id"));
		// Scopes are added after the five-argument constructor has stored the fresh list it was
		// given.
		JSONArray array = json.getJSONArray("scopes");
		for(int i = 0; i < array.length(); ++i)
		{
			scopes.add(array.getString(i));
		}
	}
	
	/**
	 * An account with no refresh token or scopes: the refresh token is the empty string and scopes
	 * is an empty list.
	 */
	public Account(String token, String email, String id)
	{
		this(token, "", new ArrayList<String>(), email, id);
	}
	
	public Account(String accessToken, String refreshToken, ArrayList<String> scopes, String email, String id)
	{
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.scopes = scopes;
		this.email = email;
		this.id = id;
	}
	
	public String getAccessToken()
	{
		return accessToken;
	}
	
	public JSONObject toJson()
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("access_token", accessToken);
		map.put("refresh_token", refreshToken);
		// The list goes in as a collection, which the JSONObject map constructor wraps as a JSON
		// array, so getJSONArray reads it back.
		map.put("scopes", scopes);
		map.put("email", email);
		map.put("id", id);
		return new JSONObject(map);
	}
}
