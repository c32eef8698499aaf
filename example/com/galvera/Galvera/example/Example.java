/*
 * Walks a caller app through setup, one sign-in and a logout under Robolectric, against a local
 * ServiceStub server. The SDK reads static state, so the device identifier, the Context, the
 * client credentials and the three service addresses are all set before AccountManager.login.
 * Login reports asynchronously through its listener, so a latch holds run until either callback
 * fires or 30 seconds pass. The logout listener is registered before logout so that it hears the
 * signed-out account.
 */
package com.galvera.Galvera.example;

import android.app.Application;
import android.provider.Settings;

import com.galvera.Galvera.account.Account;
import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.account.LoginListener;
import com.galvera.Galvera.account.LogoutListener;
import com.galvera.Galvera.communication.AppContext;
import com.galvera.Galvera.config.ClientCredentials;
import com.galvera.Galvera.config.ResourceKeys;
import com.galvera.Galvera.stub.ServiceStub;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What a caller app does, under Robolectric and against the service's stand-in. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void run() throws Exception
	{
		ServiceStub service = new ServiceStub();
		Application app = RuntimeEnvironment.getApplication();
		// The device's part: its identifier.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
		
		// Must come before any SDK call that reads AppContext, such as the device identifier
		// lookup.
		AppContext.setContext(app);
		ClientCredentials.clientId = "example-app";
		ClientCredentials.clientSecret = "example-secret";
		ClientCredentials.redirectUri = "x-example://auth";
		ResourceKeys.setString("kGalveraBaseURLKey", service.url);
		ResourceKeys.setString("kGalveraAppAPIURLKey", service.url + "/app");
		ResourceKeys.setString("kGalveraAccessTokenURLKey", service.url + "/oauth/token");
		
		final CountDownLatch done = new CountDownLatch(1);
		AccountManager.login(true, new LoginListener()
		{
			@Override
			public boolean onLogin(Account account)
			{
				System.out.println("Signed in: " + account.toJson());
				done.countDown();
				return true;
			}
			
			@Override
			public boolean onError(Exception e)
			{
				System.out.println("Sign-in failed: " + e);
				done.countDown();
				return true;
			}
		});
		// If neither callback arrives within 30 seconds, run goes on to logout anyway.
		done.await(30, TimeUnit.SECONDS);
		
		AccountManager.addLogoutListener(new LogoutListener()
		{
			@Override
			public boolean onLogout(Account account)
			{
				System.out.println("Logged out: " + account.toJson());
				return true;
			}
		});
		AccountManager.logout();
		service.stop();
	}
}
