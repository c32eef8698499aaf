package com.galvera.Galvera.stub;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A plain stand-in for the Galvera sign-in service, not the service: an HTTP server on a free
 * localhost port, its state in memory, for the tests and the example. The app API lies under /app,
 * the token endpoint at /oauth/token. /oauth/authorize, /connections/add and /app/verify are what
 * the service's web pages do, requested by whoever plays the page.
 */
public final class ServiceStub
{
	public final String url;
	public final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	public final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> secrets = new ConcurrentHashMap<String, String>();
	private final Set<String> verified = ConcurrentHashMap.newKeySet();
	private final Map<String, Set<String>> connections = new ConcurrentHashMap<String, Set<String>>();
	private final HttpServer server;
	
	public ServiceStub() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		url = "http://localhost:" + server.getAddress().getPort();
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				int status = 200;
				String answer;
				try
				{
					answer = answer(exchange);
				} catch(Exception e)
				{
					status = 400;
					answer = JSONObject.quote(e.toString());
				}
				if(answer == null)
				{
					status = exchange.getResponseHeaders().containsKey("Location") ? 302 : 401;
					answer = "{}";
				}
				String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
				System.out.println("service stub: " + request + " -> " + status);
				requests.add(request);
				byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(status, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			}
		});
		server.start();
	}
	
	public void stop()
	{
		server.stop(0);
	}
	
	/**
	 * Returns the body to send, or null for a redirect once Location is set, else for a refusal.
	 */
	private String answer(HttpExchange exchange) throws Exception
	{
		Map<String, String> p = new HashMap<String, String>();
		Uri uri = Uri.parse(exchange.getRequestURI().toString());
		for(String name : uri.getQueryParameterNames())
		{
			p.put(name, uri.getQueryParameter(name));
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONObject json = new JSONObject(body.isEmpty() ? "{}" : body);
		for(Iterator<String> names = json.keys(); names.hasNext();)
		{
			String name = names.next();
			p.put(name, json.getString(name));
		}
		String identifier = p.get("identifier");
		String user = p.containsKey("access_token") ? tokens.get(p.get("access_token")) : null;
		JSONObject out = new JSONObject();
		String path = exchange.getRequestURI().getPath();
		if(user == null && (path.startsWith("/me") || path.startsWith("/connections")))
		{
			return null;
		}
		switch(path)
		{
		case "/users":
			secrets.put(identifier, UUID.randomUUID().toString());
			return out.put("id", identifier).toString();
		case "/app/verified":
			boolean isVerified = verified.contains(identifier);
			out.put("found", secrets.containsKey(identifier)).put("verified", isVerified);
			return out.put("token", isVerified ? null : secrets.get(identifier)).toString();
		case "/app/verify":
			verified.add(identifier);
			return "{}";
		case "/app/connect/verify/reset":
			verified.remove(identifier);
			return "{}";
		case "/oauth/token":
			String username = p.get("username");
			if(!"password".equals(p.get("grant_type")) || !p.get("password").equals(secrets.get(username)))
			{
				return null;
			}
			// The secret is good for one grant.
			secrets.put(username, UUID.randomUUID().toString());
			out.put("token_type", "bearer").put("access_token", issue(username)).put("scope", "read,write");
			return out.put("refresh_token", UUID.randomUUID().toString()).put("id", username).toString();
		case "/oauth/authorize":
			String token = issue(p.get("username"));
			return redirect(exchange, p, "#access_token=" + token + "&token_type=bearer&scope=read,write");
		case "/me":
			return out.put("id", user).put("email", user + "@example.com").toString();
		case "/me/connections":
			JSONArray array = new JSONArray();
			for(String service : connections.getOrDefault(user, Set.<String>of()))
			{
				array.put(new JSONObject().put("service", service));
			}
			return array.toString();
		case "/connections/add":
			connections.putIfAbsent(user, ConcurrentHashMap.<String>newKeySet());
			connections.get(user).add(p.get("service"));
			return redirect(exchange, p, "?service=" + p.get("service"));
		}
		throw new Exception("unknown path");
	}
	
	private String issue(String user)
	{
		String token = UUID.randomUUID().toString();
		tokens.put(token, user);
		return token;
	}
	
	private static String redirect(HttpExchange exchange, Map<String, String> p, String parameters)
	{
		exchange.getResponseHeaders().set("Location", p.get("redirect_uri") + parameters);
		return null;
	}
}
