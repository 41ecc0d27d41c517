/*
 * Wraps a DefaultHttpClient so that each request is OAuth-signed before it is sent and each
 * response is checked afterwards. The access token and secret live in the default
 * SharedPreferences: storeToken writes them, clearToken removes them, and sign reads them again on
 * every call, so a new login takes effect without rebuilding the client. The four plain execute
 * overloads sign, delegate and check. The four handler overloads go through them, then run the
 * handler and release the entity. Statuses below 400 and 406 are returned; every other status
 * throws with the response body.
 */
package pt.sapo.android.cloudpt.oauth;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;

import oauth.signpost.exception.OAuthException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import pt.sapo.android.cloudpt.DiscoApplication;

/**
 * HttpClient over a DefaultHttpClient that OAuth-signs every request with the stored access
 * token and throws DiscoResponseException (with the body) for every status >= 400 except 406,
 * which is returned like any other response.
 */
public class DiscoHttpClient implements HttpClient {

	/**
	 * Preference keys shared by storeToken, clearToken, hasToken and sign.
	 */
	private static final String TOKEN = "oauth_token";
	private static final String TOKEN_SECRET = "oauth_token_secret";

	/** One consumer for the whole process; it gets the stored token before each signing. */
	private static DiscoConsumer consumer;

	private final DefaultHttpClient delegate;

	public DiscoHttpClient(DefaultHttpClient delegate) {
		this.delegate = delegate;
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(DiscoApplication.getContext());
	}

	public static void storeToken(String token, String secret) {
		prefs().edit().putString(TOKEN, token).putString(TOKEN_SECRET, secret).commit();
	}

	public static void clearToken() {
		prefs().edit().remove(TOKEN).remove(TOKEN_SECRET).commit();
	}

	/**
	 * Only the token is tested, so a stored token with no secret still counts as signed in.
	 */
	public static boolean hasToken() {
		return prefs().getString(TOKEN, null) != null;
	}

	/**
	 * Runs under the class lock because the single shared consumer first has its token swapped and
	 * is then used; without the lock, a concurrent call could sign with another call's token
	 * between those two steps. Signing failures become ClientProtocolException, which is an
	 * IOException. When no token is stored, both values passed to the consumer are null.
	 */
	private static void sign(HttpRequest request) throws IOException {
		final SharedPreferences prefs = prefs();
		synchronized (DiscoHttpClient.class) {
			if (consumer == null) {
				consumer = new DiscoConsumer();
			}
			// Re-read on every request, so storeToken or clearToken affects the very next request
			// without replacing the consumer.
			consumer.setTokenWithSecret(prefs.getString(TOKEN, null), prefs.getString(TOKEN_SECRET, null));
			try {
				consumer.sign(request);
			} catch (OAuthException e) {
				throw new ClientProtocolException("oauth sign", e);
			}
		}
	}

	private static HttpResponse check(HttpResponse response) throws IOException {
		final StatusLine status = response.getStatusLine();
		final int code = status.getStatusCode();
		// Example: 404 and 500 throw; 406, 302 and 200 are returned to the caller unchanged.
		if (code >= 400 && code != 406) {
			final HttpEntity entity = response.getEntity();
			// The whole body is read as UTF-8 into the exception, which also consumes the entity;
			// a response with no entity passes null.
			throw new DiscoResponseException(code, status.getReasonPhrase(), entity == null ? null : EntityUtils.toString(entity, "UTF-8"));
		}
		return response;
	}

	/**
	 * The handler only sees responses that already passed check, so it never gets a code of 400 or
	 * above other than 406. The content is consumed after the handler returns, so the delegate's
	 * connection can be reused.
	 */
	private static <T> T handle(HttpResponse response, ResponseHandler<? extends T> handler) throws IOException {
		final T result = handler.handleResponse(response);
		if (response.getEntity() != null) {
			response.getEntity().consumeContent();
		}
		return result;
	}

	@Override
	public HttpParams getParams() {
		return delegate.getParams();
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return delegate.getConnectionManager();
	}

	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
		// Signing comes first; if it throws, nothing is sent.
		sign(request);
		return check(delegate.execute(request));
	}

	@Override
	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException, ClientProtocolException {
		sign(request);
		return check(delegate.execute(request, context));
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
		sign(request);
		return check(delegate.execute(target, request));
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException, ClientProtocolException {
		sign(request);
		return check(delegate.execute(target, request, context));
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler) throws IOException, ClientProtocolException {
		// Goes through the plain overload, so signing and the status check apply to handler calls
		// too.
		return handle(execute(request), handler);
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler, HttpContext context) throws IOException, ClientProtocolException {
		return handle(execute(request, context), handler);
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler) throws IOException, ClientProtocolException {
		return handle(execute(target, request), handler);
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler, HttpContext context) throws IOException, ClientProtocolException {
		return handle(execute(target, request, context), handler);
	}
}
