/*
 * Drives AccountManager end to end under Robolectric, against a ServiceStub started fresh for each
 * test and stopped after it. Listener and callback calls land in the heard queue. Because requests
 * finish on their own threads, the tests read it with next, which waits up to 10 seconds per
 * event. setUp clears AccountManager.account, so each test starts signed out with the stub's
 * addresses and credentials in place.
 */
package com.galvera.Galvera.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.galvera.Galvera.communication.AppContext;
import com.galvera.Galvera.config.ClientCredentials;
import com.galvera.Galvera.config.ResourceKeys;
import com.galvera.Galvera.stub.ServiceStub;
import com.galvera.Galvera.view.WebActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest
{
	private ServiceStub stub;
	private SharedPreferences prefs;
	/**
	 * Holds what was heard, in call order: an Account, "no account" for null, "error <message>",
	 * "connected", or a [listener, account] list from onLogout.
	 */
	private final LinkedBlockingQueue<Object> heard = new LinkedBlockingQueue<Object>();
	
	private class Recorder implements LoginListener, LogoutListener
	{
		/**
		 * The value that onLogin and onLogout return: true drops the listener after one call, and
		 * false keeps it.
		 */
		private final boolean remove;
		
		Recorder(boolean remove)
		{
			this.remove = remove;
		}
		
		public boolean onLogin(Account account)
		{
			heard.add(account == null ? "no account" : account);
			return remove;
		}
		
		public boolean onLogout(Account account)
		{
			heard.add(Arrays.asList(this, account));
			return remove;
		}
		
		public boolean onError(Exception e)
		{
			// Returns add's result, which is true for this unbounded queue, so an error also drops
			// the recorder.
			return heard.add("error " + e.getMessage());
		}
	}
	
	/**
	 * Dropped after each call, so the tests add it again before every event they expect from it.
	 */
	private final Recorder recorder = new Recorder(true);
	private final ConnectCallback callback = new ConnectCallback()
	{
		public void onConnected()
		{
			heard.add("connected");
		}
		
		public void onError(Exception e)
		{
			// Goes through the recorder so that connect errors read "error <message>", like login
			// errors.
			recorder.onError(e);
		}
	};
	
	@Before
	public void setUp() throws Exception
	{
		stub = new ServiceStub();
		AppContext.setContext(RuntimeEnvironment.getApplication());
		Settings.Secure.putString(AppContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
		ClientCredentials.clientId = "app1";
		ClientCredentials.clientSecret = "secret1";
		ClientCredentials.redirectUri = "x-app://auth";
		ResourceKeys.setString("kGalveraBaseURLKey", stub.url);
		ResourceKeys.setString("kGalveraAppAPIURLKey", stub.url + "/app/");
		ResourceKeys.setString("kGalveraAccessTokenURLKey", stub.url + "/oauth/token");
		AccountManager.account = null;
		// The file the account is saved in; the tests read and write its "data" key directly.
		prefs = AppContext.getContext().getSharedPreferences("EpAccountPrefsFile", 0);
	}
	
	@After
	public void tearDown()
	{
		stub.stop();
	}
	
	private Object next() throws Exception
	{
		// Gives null if nothing is heard within 10 seconds, which then fails the assert that
		// follows.
		return heard.poll(10, TimeUnit.SECONDS);
	}
	
	/** Plays the web page: requests it and returns where it redirects. */
	private static String page(String url) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the Location header the stub set comes back;
		// getHeaderField sends the request.
		connection.setInstanceFollowRedirects(false);
		return connection.getHeaderField("Location");
	}
	
	/** Plays the system: starts the screen that the SDK asked for, and returns its web view. */
	private static WebView screen() throws Exception
	{
		Intent intent = null;
		// Polls every 100 ms for up to 10 seconds, since the SDK may start the activity only after
		// a request completes.
		for(int i = 0; i < 100 && intent == null; ++i, Thread.sleep(100))
		{
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		Activity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		// The WebView is the only child of the content frame because WebActivity sets it as its
		// content view.
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}
	
	private static void redirect(WebView webView, String url)
	{
		// Calls the client as the WebView would on navigation, and requires that it catches the
		// URL as the redirect.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
	}
	
	private static void back(WebView webView)
	{
		((Activity) webView.getContext()).onBackPressed();
	}
	
	@Test
	public void keepsTheAccountAcrossStarts() throws Exception
	{
		Account account = new Account("t1", "r1", new ArrayList<String>(Arrays.asList("read", "write")), "e@x", "u1");
		AccountManager.addLoginListener(recorder);
		AccountManager.setAccount(account);
		// setAccount tells login listeners at once, passing the same object.
		assertSame(account, next());
		
		AccountManager.account = null;
		AccountManager.addLoginListener(recorder);
		// Acts as a new start: the in-memory account is gone and is rebuilt from the saved JSON,
		// so only its JSON matches, not its identity.
		AccountManager.loadSavedAccount();
		assertEquals(account.toJson().toString(), ((Account) next()).toJson().toString());
		
		// Saved data that does not parse gives no account and no listener call at all, not even
		// onError.
		prefs.edit().putString("data", "not json").commit();
		AccountManager.account = null;
		AccountManager.addLoginListener(recorder);
		AccountManager.loadSavedAccount();
		assertNull(AccountManager.getAccount());
		assertTrue(heard.isEmpty());
		// The recorder was never called, so it is still registered and has to be removed by hand.
		AccountManager.removeLoginListener(recorder);
	}
	
	@Test
	public void logoutClearsTheAccountAndTellsListeners() throws Exception
	{
		Account first = new Account("t1", "e@x", "u1");
		Recorder keep = new Recorder(false);
		AccountManager.setAccount(first);
		// A cookie for the service, which logout is expected to clear.
		CookieManager.getInstance().setCookie(stub.url, "session=1");
		AccountManager.addLogoutListener(recorder);
		AccountManager.addLogoutListener(keep);
		// Listeners are told in the order they were added.
		AccountManager.logout();
		assertEquals(Arrays.asList(recorder, first), next());
		assertEquals(Arrays.asList(keep, first), next());
		// Logout leaves an empty string under "data", not a missing key.
		assertEquals("", prefs.getString("data", null));
		assertNull(CookieManager.getInstance().getCookie(stub.url));
		
		Account second = new Account("t2", "e@x", "u2");
		AccountManager.setAccount(second);
		// The recorder was dropped after the first logout; keep, which returns false, hears this
		// one too.
		AccountManager.logout();
		// Removing keep after logout does not undo the call it has already received.
		AccountManager.removeLogoutListener(keep);
		assertEquals(Arrays.asList(keep, second), next());
		assertTrue(heard.isEmpty());
	}
	
	@Test
	public void loginRegistersANewDevice() throws Exception
	{
		AccountManager.login(true, recorder);
		Account account = (Account) next();
		assertSame(account, AccountManager.getAccount());
		// The stub maps each issued token to its user, here the device identifier used as the
		// username.
		assertEquals("device1", stub.tokens.get(account.getAccessToken()));
	}
	
	@Test
	public void loginFailures() throws Exception
	{
		// With false, for a device the stub has not seen, only /app/verified is requested and
		// onLogin gets null.
		AccountManager.login(false, recorder);
		assertEquals("no account", next());
		assertEquals(Arrays.asList("GET /app/verified?identifier=device1"), new ArrayList<String>(stub.requests));
		
		// A one-off server whose token reply has a token_type other than bearer, which login
		// rejects.
		HttpServer tokenServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		tokenServer.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				// 20 is the byte length of the JSON written below.
				exchange.sendResponseHeaders(200, 20);
				exchange.getResponseBody().write("{\"token_type\":\"mac\"}".getBytes());
				exchange.close();
			}
		});
		tokenServer.start();
		ResourceKeys.setString("kGalveraAccessTokenURLKey", "http://localhost:" + tokenServer.getAddress().getPort());
		AccountManager.login(true, recorder);
		assertEquals("error Invalid access token type", next());
		tokenServer.stop(0);
		
		// An address on port 1, where the request fails, so login ends in an error before any
		// account is set.
		ResourceKeys.setString("kGalveraAppAPIURLKey", "http://localhost:1/app");
		AccountManager.login(true, recorder);
		assertTrue(((String) next()).startsWith("error "));
		assertNull(AccountManager.getAccount());
	}
	
	@Test
	public void resetVerificationLetsTheDeviceSignInAgain() throws Exception
	{
		AccountManager.login(true, recorder);
		next();
		AccountManager.logout();
		// Marking the device verified makes /app/verified withhold its token, so login(false) then
		// gives no account.
		page(stub.url + "/app/verify?identifier=device1");
		AccountManager.login(false, recorder);
		assertEquals("no account", next());
		
		// Cleared so that the next recorded request is the reset's.
		stub.requests.clear();
		AccountManager.resetVerification();
		// The reset sends the identifier; afterwards /app/verified hands out a token again, so
		// login(false) signs in.
		assertEquals("GET /app/connect/verify/reset?identifier=device1", stub.requests.poll(10, TimeUnit.SECONDS));
		AccountManager.login(false, recorder);
		assertTrue(next() instanceof Account);
	}
	
	@Test
	public void requestVerificationStatusSendsTheIdentifier() throws Exception
	{
		AccountManager.requestVerificationStatus();
		assertEquals("GET /app/verified?identifier=device1", stub.requests.poll(10, TimeUnit.SECONDS));
	}
	
	@Test
	public void signsInOnTheWeb() throws Exception
	{
		AccountManager.startAuthentication(recorder);
		WebView webView = screen();
		String url = shadowOf(webView).getLastLoadedUrl();
		// The page URL carries the client credentials as query parameters, taken from the Intent's
		// extras.
		assertTrue(url, url.contains("client_id=app1") && url.contains("client_secret=secret1"));
		// The page's redirect carries the new token in the fragment, which WebActivity reads as
		// parameters.
		redirect(webView, page(url + "&username=device1"));
		Account account = (Account) next();
		assertEquals("device1", stub.tokens.get(account.getAccessToken()));
		assertEquals("device1", account.toJson().get("id"));
		
		AccountManager.startAuthentication(recorder);
		// When already signed in, startAuthentication answers at once and opens no screen, so
		// heard.poll needs no wait.
		assertSame(account, heard.poll());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
	
	@Test
	public void webSignInCanceledOrFailed() throws Exception
	{
		AccountManager.startAuthentication(recorder);
		back(screen());
		// Back gives result code 0, which AccountManager reports as "Auth canceled".
		assertEquals("error Auth canceled", next());
		AccountManager.startAuthentication(recorder);
		redirect(screen(), "x-app://auth?error=access_denied");
		// A redirect carrying error gives result code 1, which is reported as an "Auth failed"
		// error.
		assertTrue(((String) next()).startsWith("error Auth failed"));
	}
	
	@Test
	public void connectServiceSignsInThenConnects() throws Exception
	{
		// Without an account, connectService first signs in on one screen, then adds the
		// connection on a second.
		AccountManager.connectService("box", callback);
		WebView webView = screen();
		redirect(webView, page(shadowOf(webView).getLastLoadedUrl() + "&username=device1"));
		webView = screen();
		String token = AccountManager.getAccount().getAccessToken();
		// The add page takes the token as a query parameter; the stub records the service and
		// redirects with it.
		redirect(webView, page(shadowOf(webView).getLastLoadedUrl() + "&access_token=" + token));
		assertEquals("connected", next());
		
		// Service names match regardless of case: BOX is found among the user's connections, so no
		// screen opens.
		AccountManager.connectService("BOX", callback);
		assertEquals("connected", next());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		AccountManager.connectService("mail", callback);
		// Back on the add screen gives "Add connection canceled".
		back(screen());
		assertEquals("error Add connection canceled", next());
	}
}
