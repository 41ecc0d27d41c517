package pt.sapo.android.cloudpt.oauth;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;
import oauth.signpost.http.HttpResponse;


import pt.sapo.android.cloudpt.DiscoApplication;
import pt.sapo.android.cloudpt.R;
import pt.sapo.mobile.android.sapokit.common.Log;

public class DiscoProvider extends CommonsHttpOAuthProvider {

	private OAuthConsumer consumer;

	public DiscoProvider() {
		this(DiscoApplication.getContext().getString(R.string.oauth_url)+DiscoApplication.getContext().getString(R.string.oauth_request_url), 
			 DiscoApplication.getContext().getString(R.string.oauth_url)+DiscoApplication.getContext().getString(R.string.oauth_access_url), 
			 DiscoApplication.getContext().getString(R.string.oauth_url)+DiscoApplication.getContext().getString(R.string.oauth_authorize_url)
		);
	}

    public DiscoProvider(String requestTokenEndpointUrl, String accessTokenEndpointUrl, String authorizationWebsiteUrl) {
        super(requestTokenEndpointUrl, accessTokenEndpointUrl, authorizationWebsiteUrl);
    }

    /**
     * Before the normal error handling, reads oauth_server_ts (seconds) from the failed response
     * and shifts the consumer clock toward the server time.
     */
    @Override
    protected void handleUnexpectedResponse(int statusCode, HttpResponse response) throws Exception {
    	try {
	    	org.apache.http.HttpResponse raw = (org.apache.http.HttpResponse) response.unwrap();
	    	long serverTimeMillis = Long.parseLong(raw.getFirstHeader("oauth_server_ts").getValue()) * 1000L;
	    	long systemTimeMillis = DiscoConsumer.currentTimeMillis();
	    	// A positive offset means the corrected local clock is still behind the server.
	    	long offset = serverTimeMillis - systemTimeMillis;
	    	((DiscoConsumer)consumer).fixTimeDrift(offset);
    	} catch (Exception e) {
    		// A missing or unparsable header, or a stored consumer of another type, lands here and
    		// the drift stays unchanged.
    		Log.d("DiscoProvider", "could not fix time drift", e);
    	}
    	// call real code
    	super.handleUnexpectedResponse(statusCode, response);
    }
    
    @Override
    public String retrieveRequestToken(OAuthConsumer consumer, String callbackUrl) throws OAuthMessageSignerException, OAuthNotAuthorizedException, OAuthExpectationFailedException, OAuthCommunicationException {
    	try {
			return super.retrieveRequestToken(consumer, callbackUrl);
		} catch (OAuthNotAuthorizedException e) {
			// Only one retry is allowed: the first unauthorized failure, whose reply has already
			// corrected the drift, stores the consumer and is retried; a second failure is rethrown.
			if (this.consumer != null) throw e;
			this.consumer = consumer;
			return super.retrieveRequestToken(consumer, callbackUrl);
		}
    }

    
}
