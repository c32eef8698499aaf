/*
 * Sends each HTTP request on its own new thread and hands the outcome to a ResponseHandler. A path
 * starting with / is resolved against kGalveraBaseURLKey. The current AccountManager account's
 * token is added as access_token unless the address already has one. Parameters go out as a JSON
 * body. A non-2xx status, a connection failure or a parse failure all end in onError; otherwise
 * the whole body is read, parsed by the handler and given to onSuccess.
 */
package com.galvera.Galvera.communication.api;

import com.galvera.Galvera.account.Account;
import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.config.ResourceKeys;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Asynchronous requests to the service. Handlers are called on the request's own thread.
 */
public final class ApiClient
{
	public enum HttpMethod
	{
		GET, POST
	}
	
	public static String addQueryParameter(String url, String name, String value)
	{
		try
		{
			// Example: addQueryParameter("a?b=1", "c d", "x") gives "a?b=1&c+d=x", since
			// URLEncoder encodes a space as +.
			return url + (url.contains("?") ? "&" : "?") + URLEncoder.encode(name, "UTF-8") + "="
							+ URLEncoder.encode(value, "UTF-8");
		} catch(UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
	
	public static String appendPath(String prefix, String postfix)
	{
		return prefix.replaceAll("/+$", "") + "/" + postfix.replaceAll("^/+", "");
	}
	
	public static void request(HttpMethod method, String url, JSONObject parameters, ResponseHandler handler)
	{
		requestJson(method, url, parameters, handler);
	}
	
	/**
	 * Sends the parameters, when there are any, as a JSON body.
	 */
	public static void requestJson(final HttpMethod method, final String url, final JSONObject parameters,
					final ResponseHandler handler)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				Object content;
				try
				{
					String address = url.startsWith("/") ? ResourceKeys.getString("kGalveraBaseURLKey") + url : url;
					Account account = AccountManager.getAccount();
					// The check looks for the text anywhere in the address, so a token the caller
					// put in the URL wins over the account's.
					if(account != null && !address.contains("access_token="))
					{
						address = addQueryParameter(address, "access_token", account.getAccessToken());
					}
					HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
					connection.setRequestMethod(method.name());
					if(parameters != null)
					{
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/json");
						OutputStream out = connection.getOutputStream();
						out.write(parameters.toString().getBytes("UTF-8"));
						out.close();
					}
					int status = connection.getResponseCode();
					// Any status outside 200 to 299 fails; for example, 401 gives "HTTP 401 from
					// /me", with the url as it was passed in.
					if(status / 100 != 2)
					{
						throw new IOException("HTTP " + status + " from " + url);
					}
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					// onProgress gets the total bytes read so far, after each chunk of up to 4096
					// bytes.
					for(int n; (n = in.read(buffer)) > 0;)
					{
						body.write(buffer, 0, n);
						handler.onProgress(body.size());
					}
					in.close();
					// The body is decoded as UTF-8 only after all bytes are in, so a multi-byte
					// character split across chunks stays whole.
					content = handler.parse(body.toString("UTF-8"));
				} catch(Exception e)
				{
					handler.onError(e);
					return;
				}
				// onSuccess is called outside the try, so an exception it throws is not also
				// reported to onError.
				handler.onSuccess(content);
			}
		}.start();
	}
}
