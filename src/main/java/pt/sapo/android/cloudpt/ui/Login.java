/*
 * Signs the user in with OAuth 1.0a and then opens Files. onCreate builds the consumer and
 * provider and calls getRequestToken, whose background body fetches a request token and loads the
 * returned page into the WebView. Client watches that WebView until the callback URL arrives, then
 * shows the retry view or calls getAccessToken, which stores the token pair with DiscoHttpClient
 * and runs Done. Both token methods nest their bodies the same way: progress indicator, then error
 * reporting, then the Logging before-advice; showTryAgain has only the error layer. consumer,
 * provider and verifier are shared between the UI thread and these background bodies.
 */
package pt.sapo.android.cloudpt.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Window;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.SoftException;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.aspects.ErrorHandling;
import pt.sapo.android.cloudpt.aspects.IndeterminateProgress;
import pt.sapo.android.cloudpt.aspects.Logging;
import pt.sapo.android.cloudpt.oauth.DiscoConsumer;
import pt.sapo.android.cloudpt.oauth.DiscoHttpClient;
import pt.sapo.android.cloudpt.oauth.DiscoProvider;
import pt.sapo.mobile.android.sapokit.aspect.Background;
import pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;
import pt.sapo.mobile.android.sapokit.ui.aspects.InjectViewAspect;

/**
 * OAuth 1.0a sign-in: a request token is fetched off the UI thread, the authorize page is shown in
 * a WebView, the redirect to the consumer's callback URL carries the verifier, and the access token
 * is then fetched and stored for DiscoHttpClient. Woven form (see Shares).
 */
public class Login extends CommonUI {

	/**
	 * Static parts for the execution of onCreate, getRequestToken, showTryAgain and
	 * getAccessToken. Each method pairs its own part with the current instance to build the
	 * JoinPoint that Logging receives.
	 */
	private static JoinPoint.StaticPart ajc$tjp_0 = null;
	private static JoinPoint.StaticPart ajc$tjp_1 = null;
	private static JoinPoint.StaticPart ajc$tjp_2 = null;
	private static JoinPoint.StaticPart ajc$tjp_3 = null;

	static {
		// Must run before any of the four methods, because their JoinPoints are built from these
		// fields.
		ajc$preClinit();
	}

	private static void ajc$preClinit() {
		Factory factory = new Factory("Login.java", Login.class);
		ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onCreate",
				"pt.sapo.android.cloudpt.ui.Login", "android.os.Bundle", "savedInstanceState", "", "void"), 60);
		ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getRequestToken",
				"pt.sapo.android.cloudpt.ui.Login", "android.view.View", "v", "", "void"), 80);
		ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "showTryAgain",
				"pt.sapo.android.cloudpt.ui.Login", "boolean", "show", "", "void"), 130);
		ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getAccessToken",
				"pt.sapo.android.cloudpt.ui.Login", "", "", "", "void"), 160);
	}

	@InjectView(R.id.webview)
	WebView webView;

	@InjectView(R.id.try_again)
	View tryAgain;

	DiscoProvider provider;

	/** Holds the request token of this sign-in, then the access token. */
	DiscoConsumer consumer;

	String verifier;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Logging's before-advice runs ahead of super.onCreate.
		JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this, savedInstanceState);
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		super.onCreate(savedInstanceState);
		try {
			// Android requires window features to be requested before content is set, so this
			// comes ahead of setContentView.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.login);
			// Keeps the progress indicator hidden until a background step turns it on.
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(
					IndeterminateProgress.aspectOf(), this, false);
		} finally {
			// The view injection runs in finally, after setContentView. The fields marked
			// InjectView are only used after this point.
			InjectViewAspect.aspectOf()
					.ajc$after$pt_sapo_mobile_android_sapokit_ui_aspects_InjectViewAspect$1$4c01fecb(this);
		}
		setTitle(R.string.login_title);
		webView.getSettings().setJavaScriptEnabled(true);
		// Client must be set before the first page loads, or the callback redirect would not be
		// seen.
		webView.setWebViewClient(new Client());

		// Both objects must exist before getRequestToken, whose background body reads them. Each
		// onCreate starts a fresh exchange with a new consumer.
		consumer = new DiscoConsumer();
		provider = new DiscoProvider();
		getRequestToken(null);
	}

	/**
	 * Watches the pages of the sign-in: the callback URL ends the web part of the exchange.
	 */
	class Client extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Any other URL returns false, so the WebView loads it itself; only the callback is
			// intercepted.
			if (!url.startsWith(DiscoConsumer.getCallbackUrl())) {
				return false;
			}
			// No verifier means the user refused access.
			verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
			// For example, callback?oauth_verifier=abc gives "abc" and goes on to getAccessToken.
			// A callback without that parameter gives null and shows the retry view.
			if (verifier == null) {
				showTryAgain(true);
			} else {
				getAccessToken();
			}
			// Returning true keeps the WebView from loading the callback URL itself.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			setSupportProgressBarIndeterminateVisibility(false);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any load error on the sign-in pages swaps the WebView for the retry view.
			showTryAgain(true);
		}
	}

	/**
	 * Also the click handler of the "try again" button. Runs on a background thread.
	 */
	public void getRequestToken(View v) {
		// v is the clicked View, or null when called from onCreate. Checked exceptions from the
		// Background advice are wrapped in SoftException; runtime exceptions pass through
		// unchanged.
		JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this, v);
		try {
			Background background = Background.aspectOf();
			Object[] os = { this, v, point };
			background.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new Login$AjcClosure9(os));
		} catch (Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new SoftException(e);
		}
	}

	/**
	 * Loads url into view and does nothing else; WebView calls belong on the UI thread.
	 */
	static final void loadUrl_aroundBody2(Login login, WebView view, String url) {
		view.loadUrl(url);
	}

	private static final void getRequestToken_aroundBody4(Login login, View v, JoinPoint point) throws Exception {
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		try {
			// Puts the WebView back in place of the retry button before a retry's fetch.
			login.showTryAgain(false);
			// The request token is kept in consumer, and the returned string is the page shown
			// next. The callback URL is passed so Client can recognise the redirect.
			String url = login.provider.retrieveRequestToken(login.consumer, DiscoConsumer.getCallbackUrl());
			WebView view = login.webView;
			Object[] os = { login, view, url };
			// Handed to RunOnUiThread together with the view, since WebView loads must happen on
			// the UI thread.
			RunOnUiThread.aspectOf().ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$1$68a17de2(view,
					new Login$AjcClosure3(os));
		} catch (Exception e) {
			// Shows the retry button, then rethrows so the error layer in
			// getRequestToken_aroundBody5$advice reports the message.
			login.showTryAgain(true);
			throw e;
		}
	}

	private static final void getRequestToken_aroundBody5$advice(Login ajc$this, View v, JoinPoint point,
			ErrorHandling ajc$aspectInstance, Activity activity, AroundClosure ajc$aroundClosure) {
		try {
			// Every Exception from the body stops here and goes to error, so nothing reaches the
			// progress layer.
			getRequestToken_aroundBody4((Login) activity, v, point);
		} catch (Exception e) {
			error(ajc$aspectInstance, activity, e);
		}
	}

	private static final void getRequestToken_aroundBody6(Login login, View v, JoinPoint point) {
		getRequestToken_aroundBody5$advice(login, v, point, ErrorHandling.aspectOf(), login, null);
	}

	private static final void getRequestToken_aroundBody7$advice(Login ajc$this, View v, JoinPoint point,
			IndeterminateProgress ajc$aspectInstance, SherlockFragmentActivity activity, AroundClosure ajc$aroundClosure) {
		try {
			// Progress goes on before the body and off in finally, so a failed fetch still clears
			// the indicator.
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(ajc$aspectInstance,
					activity, true);
			getRequestToken_aroundBody6((Login) activity, v, point);
		} finally {
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(ajc$aspectInstance,
					activity, false);
		}
	}

	/**
	 * Entry to the progress layer. Inside it, the calls run in the order
	 * getRequestToken_aroundBody7$advice, aroundBody6, aroundBody5$advice, aroundBody4.
	 */
	static final void getRequestToken_aroundBody8(Login login, View v, JoinPoint point) {
		getRequestToken_aroundBody7$advice(login, v, point, IndeterminateProgress.aspectOf(), login, null);
	}

	/**
	 * Shows the retry button instead of the page, or the page again. Runs on the UI thread.
	 */
	void showTryAgain(boolean show) {
		JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, Conversions.booleanObject(show));
		Object[] os = { this, Conversions.booleanObject(show), point };
		// The body toggles views, so RunOnUiThread moves it to the UI thread. This is why the
		// background bodies can call showTryAgain directly.
		RunOnUiThread.aspectOf().ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$2$7f40593(this,
				new Login$AjcClosure13(os));
	}

	private static final void showTryAgain_aroundBody10(Login login, boolean show, JoinPoint point) {
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		// The two views alternate: show true makes the retry button VISIBLE and the WebView GONE,
		// and false does the reverse.
		login.tryAgain.setVisibility(show ? View.VISIBLE : View.GONE);
		login.webView.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	private static final void showTryAgain_aroundBody11$advice(Login ajc$this, boolean show, JoinPoint point,
			ErrorHandling ajc$aspectInstance, Activity activity, AroundClosure ajc$aroundClosure) {
		try {
			// A failure here goes to error, as in the token bodies.
			showTryAgain_aroundBody10((Login) activity, show, point);
		} catch (Exception e) {
			error(ajc$aspectInstance, activity, e);
		}
	}

	static final void showTryAgain_aroundBody12(Login login, boolean show, JoinPoint point) {
		showTryAgain_aroundBody11$advice(login, show, point, ErrorHandling.aspectOf(), login, null);
	}

	/**
	 * Trades the authorized request token and the verifier for the access token. Runs on a
	 * background thread.
	 */
	void getAccessToken() {
		JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
		try {
			Background background = Background.aspectOf();
			Object[] os = { this, point };
			// Wrapped the same way as getRequestToken: Background advice, with checked exceptions
			// rethrown as SoftException.
			background.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new Login$AjcClosure19(os));
		} catch (Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new SoftException(e);
		}
	}

	private static final void getAccessToken_aroundBody14(Login login, JoinPoint point) throws Exception {
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		try {
			// Replaces the request token in consumer with the access token, using the verifier
			// Client saved. This step therefore has to follow a callback that carried a non-null
			// verifier.
			login.provider.retrieveAccessToken(login.consumer, login.verifier);
			// The token and secret are saved before Done runs, so they are kept before this screen
			// ends.
			DiscoHttpClient.storeToken(login.consumer.getToken(), login.consumer.getTokenSecret());
			login.runOnUiThread(new Done(login));
		} catch (Exception e) {
			// Shows the retry button, then rethrows so the error layer reports the failure.
			login.showTryAgain(true);
			throw e;
		}
	}

	private static final void getAccessToken_aroundBody15$advice(Login ajc$this, JoinPoint point,
			ErrorHandling ajc$aspectInstance, Activity activity, AroundClosure ajc$aroundClosure) {
		try {
			getAccessToken_aroundBody14((Login) activity, point);
		} catch (Exception e) {
			error(ajc$aspectInstance, activity, e);
		}
	}

	private static final void getAccessToken_aroundBody16(Login login, JoinPoint point) {
		getAccessToken_aroundBody15$advice(login, point, ErrorHandling.aspectOf(), login, null);
	}

	private static final void getAccessToken_aroundBody17$advice(Login ajc$this, JoinPoint point,
			IndeterminateProgress ajc$aspectInstance, SherlockFragmentActivity activity, AroundClosure ajc$aroundClosure) {
		try {
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(ajc$aspectInstance,
					activity, true);
			getAccessToken_aroundBody16((Login) activity, point);
		} finally {
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(ajc$aspectInstance,
					activity, false);
		}
	}

	static final void getAccessToken_aroundBody18(Login login, JoinPoint point) {
		// Entry to getAccessToken's progress layer, nested the same way as getRequestToken.
		getAccessToken_aroundBody17$advice(login, point, IndeterminateProgress.aspectOf(), login, null);
	}

	/**
	 * Signed in: opens the file browser in place of this screen.
	 */
	static class Done implements Runnable {

		final Activity activity;

		Done(Activity activity) {
			this.activity = activity;
		}

		public void run() {
			// Starting Files and then finishing takes this screen off the back stack, so Back from
			// Files does not return to sign-in.
			activity.startActivity(new Intent(activity, Files.class));
			activity.finish();
		}
	}

	/**
	 * ErrorHandling's advice, as Shares inlines it: the failure's message is shown on the UI
	 * thread. Also used by PIN and Preferences2.
	 */
	static void error(ErrorHandling aspect, Activity activity, Exception e) {
		// Passes the activity and the exception on to CommonFiles.ehAdvice.
		CommonFiles.ehAdvice(activity, e);
	}
}
