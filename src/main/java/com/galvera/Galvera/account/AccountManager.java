/*
 * Keeps the one signed-in Account in a static field, saves it as JSON in private shared
 * preferences and runs several sign-in paths that report their outcome to registered login
 * listeners. Device sign-in through login checks the device identifier on the server, registers it
 * when allowed, then trades the server's token for an access token with a password grant.
 * Interactive sign-in through startAuthentication opens an auth screen, then fetches the profile
 * with the returned token. Both paths end in setAccount, which notifies listeners before saving.
 * Logout clears the account, the saved data and web view cookies, then notifies logout listeners.
 */
package com.galvera.Galvera.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.communication.api.ApiClient.HttpMethod;
import com.galvera.Galvera.communication.api.ArrayResponseHandler;
import com.galvera.Galvera.communication.api.JsonObjectResponseHandler;
import com.galvera.Galvera.communication.api.ResponseHandler;
import com.galvera.Galvera.communication.api.VoidResponseHandler;
import com.galvera.Galvera.communication.AppContext;
import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.device.DeviceInfo;
import com.galvera.Galvera.config.ClientCredentials;
import com.galvera.Galvera.config.ResourceKeys;
import com.galvera.Galvera.view.IntentLauncher;
import com.galvera.Galvera.view.IntentLauncher.LaunchTarget;

import java.util.ArrayList;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountManager
{
	/**
	 * Null means signed out; isLoggedIn, login, startAuthentication and saveAccount all decide by
	 * testing it.
	 */
	static Account account = null;
	/**
	 * A listener stays registered until one of its callbacks returns true, at which point
	 * notifyLoginListeners drops it.
	 */
	private static ArrayList<LoginListener> loginListeners = new ArrayList<LoginListener>();
	private static ArrayList<LogoutListener> logoutListeners = new ArrayList<LogoutListener>();
	
	/**
	 * Restores the account written by saveAccount; an empty string is what saveAccount writes when
	 * signed out, so it means no account.
	 */
	public static void loadSavedAccount()
	{
		String data = "";
		SharedPreferences prefs = AppContext.getContext().getSharedPreferences("EpAccountPrefsFile",
						Context.MODE_PRIVATE);
		data = prefs.getString("data", "");
		if(data == null || data.length() == 0)
		{
			return;
		}
		
		try
		{
			JSONObject accountInfo = new JSONObject(data);
			account = new Account(accountInfo);
			
			// A null exception makes every registered listener get onLogin with the restored
			// account; a parse failure notifies no one.
			notifyLoginListeners(null);
		} catch(JSONException e)
		{
			account = null;
		}
		
	}
	
	/**
	 * Listeners are notified before the account is written; passing null would call onLogin(null)
	 * and save an empty string.
	 */
	public static void setAccount(Account a)
	{
		account = a;
		notifyLoginListeners(null);
		saveAccount();
	}
	
	public static void addLoginListener(LoginListener listener)
	{
		loginListeners.add(listener);
	}
	
	public static void addLogoutListener(LogoutListener listener){
		logoutListeners.add(listener);
	}
	
	/**
	 * Reads the profile from /me with the token as a query parameter and builds an Account from
	 * the token, email and chosen id.
	 */
	static void fetchUserInfo(final String token)
	{
		String meURL = ApiClient.addQueryParameter("/me", "access_token", token);

		ResponseHandler responseHandler = new JsonObjectResponseHandler()
		{

			@Override
			public void onSuccess(Object content)
			{
				// Received JSON from server
				JSONObject data = (JSONObject) content;

				try
				{
					// A response lacking the id throws and is reported to the login listeners;
					// one lacking the username falls back to the id.
					String username = data.optString("username", null);
					String alt = data.getString("id");
					// For example {"id":"42"} gives id "42", while {"id":"42","username":"ann"}
					// gives "ann".
					String id = (username == null) ? alt : username; 

					// Without a default, optString yields an empty string when the key is absent.
					String email = data.optString("email");
					Account account = new Account(token, email, id);

					// Set user as logged in
					setAccount(account);

				} catch(Exception e)
				{
					e.printStackTrace();
					notifyLoginListeners(e);
				}
			}

			@Override
			public void onError(Exception exception)
			{
				notifyLoginListeners(exception);
			}

			@Override
			public void onProgress(long progress)
			{
				// Ignore parsing progress
			}
		};

		ApiClient.request(HttpMethod.GET, meURL, null, responseHandler);
	}
	
	/**
	 * Posts a password grant as JSON to the configured token URL, with the client credentials in
	 * the body.
	 */
	static void requestPasswordToken(final String username, final String password)
	{
		JSONObject parameters = new JSONObject();
		try
		{
			parameters.put("grant_type", "password");
			parameters.put("username", username);
			parameters.put("password", password);
			parameters.put("client_id", ClientCredentials.clientId);
			parameters.put("client_secret", ClientCredentials.clientSecret);
		} catch(JSONException e)
		{
			// Can't really happen, no code needed
		}

		ResponseHandler responseHandler = new JsonObjectResponseHandler()
		{

			@Override
			public void onSuccess(Object content)
			{
				// Received JSON from server
				JSONObject data = (JSONObject) content;

				try
				{
					String type = data.getString("token_type");
					// Any token type other than bearer, in any letter case, is turned into an
					// error for the listeners by the catch below.
					if(!type.equalsIgnoreCase("bearer"))
					{
						throw new Exception("Invalid access token type");
					}

					String accessToken = data.getString("access_token");
					String refreshToken = data.optString("refresh_token");
					String scopesStr = data.getString("scope");
					String id = data.optString("id");

					// Scopes are split on commas only: "read,write" gives two entries, "read
					// write" stays one, and an empty scope gives a single empty entry.
					String[] tempScopes = scopesStr.split(",");
					ArrayList<String> scopes = new ArrayList<String>();
					for(String temp : tempScopes)
					{
						scopes.add(temp);
					}

					String email = data.optString("email");
					Account account = new Account(accessToken, refreshToken, scopes, email, id);

					// Set user as logged in
					setAccount(account);

				} catch(Exception e)
				{
					e.printStackTrace();
					notifyLoginListeners(e);
				}
			}

			@Override
			public void onError(Exception exception)
			{
				notifyLoginListeners(exception);
			}

			@Override
			public void onProgress(long progress)
			{
				// Ignore parsing progress
			}
		};

		ApiClient.requestJson(HttpMethod.POST, ResourceKeys.getString("kGalveraAccessTokenURLKey"), parameters, responseHandler);
	}
	
	/**
	 * Looks up the device identifier on the server and picks one of three next steps from the
	 * reply.
	 */
	private static void verifyIdentifier(final String identifier, final boolean createIfMissing)
	{
		String prefix = ResourceKeys.getString("kGalveraAppAPIURLKey");
		String postfix = "verified";
		String verifyURL = ApiClient.addQueryParameter(ApiClient.appendPath(prefix, postfix), "identifier", identifier);

		ResponseHandler responseHandler = new JsonObjectResponseHandler()
		{

			@Override
			public void onSuccess(Object content)
			{
				JSONObject data = (JSONObject) content;

				try
				{
					// An absent key counts as false, so an empty reply reads as neither found nor
					// verified.
					boolean verified = data.has("verified") && data.getBoolean("verified");
					boolean found = data.has("found") && data.getBoolean("found");

					// Not found and not verified, with createIfMissing true, registers; found but
					// not verified asks for a token; every other case, including verified or not
					// found without creation, notifies with null, so listeners get onLogin with
					// whatever account currently holds, possibly null.
					if(!verified && !found && createIfMissing)
					{
						// Register user, will try verify automatically after completion
						registerIdentifier(identifier);
					} else if(found && !verified)
					{
						// Not verified yet, request an access token with the returned token
						String token = data.getString("token");
						// The identifier serves as the username and the server's token as the
						// password.
						requestPasswordToken(identifier, token);
					} else
					{
						notifyLoginListeners(null);
					}

				} catch(Exception e)
				{
					notifyLoginListeners(e);
				}
			}

			@Override
			public void onError(Exception exception)
			{
				notifyLoginListeners(exception);
			}

			@Override
			public void onProgress(long progress)
			{
				// Ignore parsing progress
			}
		};

		ApiClient.request(HttpMethod.GET, verifyURL, null, responseHandler);
	}
	
	/**
	 * Makes sure the given service is linked to the signed-in user, starting sign-in first when
	 * needed.
	 */
	public static void connectService(final String service, final ConnectCallback callback)
	{
		if(!isLoggedIn())
		{
			// Not logged in, authenticate first and retry afterwards
			startAuthentication(new LoginListener(){

				@Override
				public boolean onLogin(Account acc)
				{
					// By the time this runs the account is set, so the retry goes on to check
					// connections; returning true drops this listener.
					connectService(service, callback);
					return true;
				}

				@Override
				public boolean onError(Exception e)
				{
					callback.onError(e);
					return true;
				}
				
			});
			return;
		}
		
		String meConnectionsURL = "/me/connections";
		ResponseHandler responseHandler = new ArrayResponseHandler()
		{
			@Override
			public void onSuccess(Object content)
			{
				boolean found = false;
				JSONArray array = (JSONArray) content;
				// Matching ignores case; entries that are not objects or lack a service key are
				// skipped.
				for(int i = 0; i < array.length(); ++i)
				{
					JSONObject obj = array.optJSONObject(i);
					if(obj != null && obj.has("service"))
					{
						try
						{
							String s = obj.getString("service");
							if(s.equalsIgnoreCase(service))
							{
								found = true;
								break;
							}
						} catch(JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
				if(found)
				{
					callback.onConnected();
				} else
				{
					// An unlinked service opens the add-connection screen, which reports to the
					// same callback.
					startAddConnection(service, callback);
				}
			}
			
			@Override
			public void onError(Exception e) {
				callback.onError(e);
			}

			@Override
			public void onProgress(long progress)
			{
				// Ignore parsing progress
			}

		};
		
		ApiClient.request(HttpMethod.GET, meConnectionsURL, null, responseHandler);
	}
	
	/**
	 * When already signed in, the listener is called at once and never registered, and its return
	 * value is ignored; otherwise it waits for the outcome of the identifier check.
	 */
	public static void login(final boolean createIfMissing, final LoginListener listener)
	{
		if(account != null)
		{
			listener.onLogin(account);
			return;
		}

		addLoginListener(listener);

		String identifier = DeviceInfo.getIdentifier();
		verifyIdentifier(identifier, createIfMissing);
	}
	
	public static Account getAccount()
	{
		return account;
	}
	
	public static void removeLoginListener(LoginListener listener)
	{
		loginListeners.remove(listener);
	}
	
	public static void removeLogoutListener(LogoutListener listener)
	{
		logoutListeners.remove(listener);
	}
	
	/**
	 * A null exception means success, so each listener gets onLogin with the current account;
	 * otherwise it gets onError.
	 */
	private static void notifyLoginListeners(Exception e)
	{
		synchronized(loginListeners)
		{
			ListIterator<LoginListener> iter = loginListeners.listIterator();
			while(iter.hasNext())
			{
				LoginListener listener = iter.next();
				boolean remove = false;
				if(e != null)
				{
					remove = listener.onError(e);
				} else
				{
					remove = listener.onLogin(account);
				}
				if(remove){
					// Removing through the iterator keeps the traversal valid; a listener that
					// returns false stays and is called again on the next notification.
					iter.remove();
				}
			}
		}
	}
	
	/**
	 * Opens the add-connection screen for the service, telling it to return to the given redirect
	 * URI.
	 */
	static void startAddConnection(String service, final ConnectCallback callback)
	{
		Intent intent = IntentLauncher.createIntent(LaunchTarget.ADD_CONNECTION);
		 
		intent.putExtra("service", service);
		intent.putExtra("redirect_uri", "x-example://connection");
		
		ActivityResultListener resultListener = new ActivityResultListener()
		{
			@Override
			public void onActivityResult(int resultCode, Intent data, Bundle extras)
			{
				// Code 2 means linked, 0 cancelled and 1 failed; any other code leaves the
				// callback uncalled.
				switch(resultCode){
				case 2:
					callback.onConnected();
					break;
				case 0:
					callback.onError(new Exception("Add connection canceled"));
					break;
				case 1:
					callback.onError(new Exception("Add connection failed"));
					break;
				}
			}
		};
		 
		IntentLauncher.launch(intent, resultListener);
	}
	
	/**
	 * Opens the auth screen with the client credentials; the listener is registered first so it
	 * hears the result of the whole flow.
	 */
	public static void startAuthentication(final LoginListener listener)
	{
		if(account != null)
		{
			listener.onLogin(account);
			return;
		}

		addLoginListener(listener);

		Intent intent = IntentLauncher.createIntent(LaunchTarget.AUTH);
		 
		intent.putExtra("client_secret", ClientCredentials.clientSecret);
		intent.putExtra("client_id", ClientCredentials.clientId);
		intent.putExtra("redirect_uri", ClientCredentials.redirectUri);
		
		ActivityResultListener resultListener = new ActivityResultListener()
		{
			@Override
			public void onActivityResult(int resultCode, Intent data, Bundle extras)
			{
				switch(resultCode)
				{
				// Only the access token is passed on to fetchUserInfo, which sets the account; a
				// missing data extra, access_token or scope throws and is reported as an error.
				case 2:
					try{
						String accountData = extras.getString("data");
						JSONObject json = new JSONObject(accountData);
						String token = json.getString("access_token");
						String scopesStr = json.getString("scope");
						
						String[] tempScopes = scopesStr.split(",");
						ArrayList<String> scopes = new ArrayList<String>();
						for(String temp : tempScopes){
							scopes.add(temp);
						}
						
						fetchUserInfo(token);
					}catch(Exception e){
						e.printStackTrace();
						notifyLoginListeners(e);
					}
					break;
				case 0:
					notifyLoginListeners(new Exception("Auth canceled"));
					break;
				case 1:
					notifyLoginListeners(new Exception("Auth failed, invalid clientId/secret/redirectUri?"));
					break;
				}
			}
		};
		 
		IntentLauncher.launch(intent, resultListener);
	}
	
	/**
	 * Creates a server user for the identifier, then checks it again.
	 */
	static void registerIdentifier(final String identifier)
	{
		String registerURL = "/users";

		JSONObject parameters = new JSONObject();
		try
		{
			parameters.put("identifier", identifier);
		} catch(JSONException e)
		{
			// Can't really happen, no code needed
		}

		ResponseHandler responseHandler = new JsonObjectResponseHandler()
		{
			@Override
			public void onSuccess(Object content)
			{
				// Verify after successful registration
				verifyIdentifier(identifier, false);
			}

			@Override
			public void onError(Exception exception)
			{
				notifyLoginListeners(exception);
			}

			@Override
			public void onProgress(long progress)
			{
				// Ignore parsing progress
			}
		};

		ApiClient.requestJson(HttpMethod.POST, registerURL, parameters, responseHandler);
	}
	
	public static boolean isLoggedIn()
	{
		return account != null;
	}
	
	/**
	 * The old account is kept so logout listeners receive it after the field is cleared.
	 */
	public static void logout()
	{
		Account previousAccount = account;
		account = null;
		// Writes an empty string, which loadSavedAccount treats as no saved account.
		saveAccount();

		// Clear cookies for web views
		CookieManager.getInstance().removeAllCookie();

		synchronized(logoutListeners)
		{
			ListIterator<LogoutListener> iter = logoutListeners.listIterator();
			while(iter.hasNext())
			{
				LogoutListener listener = iter.next();
				boolean remove = listener.onLogout(previousAccount);
				if(remove){
					iter.remove();
				}
			}
		}
	}
	
	/**
	 * Asks the server to reset verification for this device; success, failure and progress are all
	 * ignored.
	 */
	public static void resetVerification()
	{
		String identifier = DeviceInfo.getIdentifier();
		String prefix = ResourceKeys.getString("kGalveraAppAPIURLKey");
		String postfix = "connect/verify/reset";
		String resetURL = ApiClient.addQueryParameter(ApiClient.appendPath(prefix, postfix), "identifier", identifier);

		ResponseHandler responseHandler = new VoidResponseHandler() {

			@Override
			public void onSuccess(Object content) {
				// Ignore
			}

			@Override
			public void onError(Exception exception) {
				// Ignore
			}

			@Override
			public void onProgress(long progress) {
				// Ignore
			}
		};

		ApiClient.request(HttpMethod.GET, resetURL, null, responseHandler);
	}
	
	/**
	 * Sends the same verification query as verifyIdentifier for this device, but the handler does
	 * nothing with the reply.
	 */
	public static void requestVerificationStatus(){
		String identifier = DeviceInfo.getIdentifier();
		String prefix = ResourceKeys.getString("kGalveraAppAPIURLKey");
		String postfix = "verified";
		String verifyURL = ApiClient.addQueryParameter(ApiClient.appendPath(prefix, postfix), "identifier", identifier);

		ResponseHandler responseHandler = new JsonObjectResponseHandler()
		{

			@Override
			public void onSuccess(Object content)
			{
			}

			@Override
			public void onError(Exception exception)
			{
			}

			@Override
			public void onProgress(long progress)
			{
			}
		};

		ApiClient.request(HttpMethod.GET, verifyURL, null, responseHandler);
		
	}
	
	/**
	 * Serialises the current account, or an empty string when signed out, under the same
	 * preferences file and key that loadSavedAccount reads.
	 */
	public static void saveAccount()
	{
		
		String data = "";
		if(isLoggedIn()){
			data = account.toJson().toString();
		}
		SharedPreferences prefs = AppContext.getContext().getSharedPreferences("EpAccountPrefsFile",
						Context.MODE_PRIVATE);
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("data", data);
		// commit writes synchronously, so the saved value is in place before this method returns.
		prefsEditor.commit();
	}
	
}
