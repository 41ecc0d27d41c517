/*
 * OAuth consumer for the signpost library whose timestamps come from the local clock corrected by
 * a shared drift. DiscoProvider measures the drift from the server's timestamp header and feeds it
 * in through fixTimeDrift. generateTimestamp then reads the corrected clock, so a retried request
 * is signed with the adjusted time.
 */
package pt.sapo.android.cloudpt.oauth;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpRequest;

import pt.sapo.android.cloudpt.DiscoApplication;
import pt.sapo.android.cloudpt.R;

public class DiscoConsumer extends CommonsHttpOAuthConsumer {

    public static final String OAUTH_CALLBACK_SCHEME = "x-oauth-client";
    public static final String OAUTH_CALLBACK_HOST = "auth.example/callback";

    private static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://" + OAUTH_CALLBACK_HOST;

    /**
     * Shared by every consumer and starting at zero; volatile so signing threads see a drift added
     * on another thread.
     */
    static volatile long timeDriftMillis = 0L;
    
    public DiscoConsumer() {
		// Key and secret are read from string resources through the application context, which
		// must already be available.
		this(DiscoApplication.getContext().getString(R.string.oauth_consumer_key), DiscoApplication.getContext().getString(R.string.oauth_consumer_secret)); 
    }

    public DiscoConsumer(String consumerKey, String consumerSecret) {
        super(consumerKey, consumerSecret);
    }

    public static String getCallbackUrl() {
        return OAUTH_CALLBACK_URL;
    }
    
    @Override
    public synchronized HttpRequest sign(HttpRequest request) throws OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException {
    	return super.sign(request);
    }
    
    public static synchronized void fixTimeDrift(long offset) {
    	// Offsets are measured against the already corrected clock, so they add up: local
    	// 1,000,000 ms, drift 0 and server 1,060,000 ms give offset 60,000, after which the
    	// corrected clock matches the server.
    	timeDriftMillis += offset;
    }

    @Override
    protected String generateTimestamp() {
    	// Integer division truncates to whole seconds, so 1,060,999 ms becomes "1060".
    	return Long.toString(currentTimeMillis() / 1000);
    }

    /**
     * The local clock corrected by the drift fixed so far.
     */
    static long currentTimeMillis() {
    	return System.currentTimeMillis() + timeDriftMillis;
    }
    
}
