/*
 * An HTTP response exception that can also carry a result string beside the status code and reason
 * phrase.
 */
package pt.sapo.android.cloudpt.oauth;

import org.apache.http.client.HttpResponseException;

public class DiscoResponseException extends HttpResponseException {

	/**
	 * Stays null when the two-argument constructor is used.
	 */
	private String result;

	public DiscoResponseException(int statusCode, String reasonPhrase) {
		super(statusCode, reasonPhrase);
	}

	public DiscoResponseException(int statusCode, String reasonPhrase, String result) {
		super(statusCode, reasonPhrase);
		this.result = result;
	}

    public String getResult()
    {
        return result;
    }
}
