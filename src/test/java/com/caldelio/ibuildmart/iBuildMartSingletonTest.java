package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caldelio.ibuildmart.models.AppInfo;
import com.caldelio.ibuildmart.models.Carousel;
import com.caldelio.ibuildmart.utilities.StorageOperations;
import com.caldelio.rudra.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = iBuildMartSingleton.class)
public class iBuildMartSingletonTest {

	/** What the backend does with an encrypted parameter as it arrives in a query. */
	private static String decrypt(String urlEncoded) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(iBuildMartSingleton.KEY.getBytes("UTF-8"), "AES"),
				new IvParameterSpec(new byte[16]));
		return new String(cipher.doFinal(Base64.getDecoder().decode(URLDecoder.decode(urlEncoded, "UTF-8"))), "UTF-8");
	}

	@Test
	public void guestAndSignedInUserSendTokensTheBackendDecrypts() throws Exception {
		iBuildMartSingleton app = iBuildMartSingleton.INSTANCE;
		assertEquals(app.getString(R.string.app_id), decrypt(iBuildMartSingleton.PARAM_APP_ID.substring("app_id=".length())));
		assertFalse(iBuildMartSingleton.loggedIn());
		assertEquals("", decrypt(app.getEncodedEncrptedUserToken()));

		app.getAppPrefs().edit().putBoolean("LoggedIn", true).putInt("authentication_mode", 3)
				.putString("user_id", "3").putString("token", "t+k/n=").commit();
		assertTrue(iBuildMartSingleton.loggedInAsEmail());
		assertEquals("t+k/n=", decrypt(app.getEncodedEncrptedUserToken()));
		app.getAppPrefs().edit().putInt("authentication_mode", 1).commit();
		assertTrue(iBuildMartSingleton.loggedIn());
		assertFalse(iBuildMartSingleton.loggedInAsEmail());
	}

	@Test
	public void appInfoIsReadFromWhatSplashStoredLast() {
		iBuildMartSingleton app = iBuildMartSingleton.INSTANCE;
		StorageOperations.storeAppInfo(app, appInfo("First"));
		assertEquals("First", app.getAppInfo().getAppName());
		// Splash on a later start, in the same process: setAppDomain, then the new info is stored.
		app.setAppDomain();
		StorageOperations.storeAppInfo(app, appInfo("Second"));
		assertEquals("Second", app.getAppInfo().getAppName());
	}

	private static AppInfo appInfo(String name) {
		return new AppInfo("1", name, "http://about", null, null, "mail@example.com", new ArrayList<Carousel>(),
				null, null, null, null, "key");
	}

	private String reply;
	private final ArrayList<String> queries = new ArrayList<String>();

	@Test
	public void appStatusAndSharesGoToTheBackend() throws Exception {
		iBuildMartSingleton app = iBuildMartSingleton.INSTANCE;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", new URL(app.setDomain()).getPort()), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				synchronized (queries) {
					queries.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getRawQuery());
				}
				byte[] body = reply.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		try {
			reply = "{\"res_type\":\"MsgHidden\",\"msg\":\"Closed for now.\",\"action\":\"Block\"}";
			app.checkAppStatus();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return iBuildMartSingleton.BLOCK_APP;
				}
			});
			assertEquals("Closed for now.", iBuildMartSingleton.APP_BLOCK_MESSAGE);
			assertTrue(app.getSharedPreferences("RudraPreferences", 0).getBoolean("ISLOCKED", false));
			assertTrue(queries.get(0).startsWith("/check_app_status?" + iBuildMartSingleton.PARAM_APP_ID + "&user_id=&token="));

			reply = "{\"res_type\":\"MsgHidden\",\"msg\":\"\",\"action\":\"Unblock\"}";
			app.checkAppStatus();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return !iBuildMartSingleton.BLOCK_APP;
				}
			});
			assertFalse(app.getSharedPreferences("RudraPreferences", 0).getBoolean("ISLOCKED", true));

			reply = "{\"res_type\":\"MsgHidden\",\"msg\":\"Shared.\"}";
			app.makeAPICallToAddTellAFriend(6);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					synchronized (queries) {
						return queries.size() == 3;
					}
				}
			});
			assertTrue(queries.get(2).startsWith("/save_add_tell_a_friend?" + iBuildMartSingleton.PARAM_APP_ID + "&user_id=&token="));
			assertTrue(queries.get(2).endsWith("&networks_id=6"));
		} finally {
			server.stop(0);
		}
	}

	/** Runs the main looper until the background call's result has arrived. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}
}
