/*
 * Robolectric tests of sign-in that start from the launcher with no stored token and follow its
 * intent into Login against the test server set up by TestEnv.serverRoot. Each test hands a
 * callback URL straight to the WebView's client, as the page would, and drains queued work with
 * TestEnv.idle. It then checks the token store and the activity that Login started. The success
 * test gets a real callback by fetching the authorize URL itself with redirects off and passing
 * its Location header on.
 */
package pt.sapo.android.cloudpt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import pt.sapo.android.cloudpt.AppTestRunner;

import pt.sapo.android.cloudpt.Launcher;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.TestEnv;
import pt.sapo.android.cloudpt.oauth.DiscoHttpClient;
import pt.sapo.android.cloudpt.utils.Api;

@RunWith(AppTestRunner.class)
public class LoginTest {

	/** Launcher without a token opens Login, which shows the server's authorize page. */
	private Login openLogin() {
		TestEnv.serverRoot();
		// setup() runs the launcher through its lifecycle, and getNextStartedActivity returns the
		// intent it fired. That same intent is used to build Login, so Login gets whatever extras
		// the launcher set.
		Intent next = shadowOf(Robolectric.buildActivity(Launcher.class).setup().get()).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		Login login = Robolectric.buildActivity(Login.class, next).setup().get();
		// Draining here lets the page load, so getLastLoadedUrl is set before the tests read it.
		TestEnv.idle();
		return login;
	}

	@Test
	public void signInStoresTheTokenAndOpensFiles() throws Exception {
		Login login = openLogin();
		WebView web = (WebView) login.findViewById(R.id.webview);
		// the user approves on the page; the server redirects to the callback URL
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl() + "&auto=1").openConnection();
		// Redirects are off so the 302 and its Location header stay visible. That header is the
		// callback URL that the WebView client must intercept.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		// A true result means the client took over the callback instead of letting the WebView
		// load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location")));
		TestEnv.idle();

		assertTrue(DiscoHttpClient.hasToken());
		assertEquals(Files.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
		// later calls are signed with the stored token
		assertTrue(Api.getAccountInfo().has("quota_info"));
	}

	@Test
	public void refusedAccessOffersToTryAgain() {
		Login login = openLogin();
		WebView web = (WebView) login.findViewById(R.id.webview);
		// The callback carries denied=1 instead of an approval, so no token may be stored.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "x-oauth-client://auth.example/callback?denied=1"));
		TestEnv.idle();
		assertEquals(View.VISIBLE, login.findViewById(R.id.try_again).getVisibility());
		assertFalse(DiscoHttpClient.hasToken());
	}
}
