/*
 * Checks how ErrorHandling turns failures into user messages. It does this once end to end, by
 * opening Links against the server root while signed out and reading the toast that appears. It
 * then calls errorId directly with one exception of each kind and compares the string resource
 * ids.
 */
package pt.sapo.mobile.android.sapokit;

import static org.junit.Assert.assertEquals;

import android.content.ActivityNotFoundException;

import java.io.IOException;

import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import pt.sapo.android.cloudpt.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.TestEnv;
import pt.sapo.android.cloudpt.aspects.ErrorHandling;
import pt.sapo.android.cloudpt.ui.Links;

/**
 * A failing {@code @Background} method of an Activity shows the message of its failure.
 */
@RunWith(AppTestRunner.class)
public class ErrorHandlingTest {

	@Test
	public void failureInBackgroundShowsItsMessage() throws Exception {
		// signed out: the server refuses to list the links
		TestEnv.serverRoot();
		Robolectric.buildActivity(Links.class).setup();
		TestEnv.idle();
		// The refused listing must surface as the error_json text in the most recent toast.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_json), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachFailureGetsItsMessage() {
		assertEquals(R.string.error_oauth, ErrorHandling.errorId(new OAuthNotAuthorizedException()));
		assertEquals(R.string.error_json, ErrorHandling.errorId(new JSONException("bad")));
		// Only status 403 gets a message of its own.
		assertEquals(R.string.error_403, ErrorHandling.errorId(new HttpResponseException(403, "Forbidden")));
		// Other HTTP statuses, such as this 500, fall to the same message as a JSON parse failure.
		assertEquals(R.string.error_json, ErrorHandling.errorId(new HttpResponseException(500, "Error")));
		// HttpResponseException is itself an IOException, yet above it gets other ids, so errorId
		// must tell it apart before this general case.
		assertEquals(R.string.error_io, ErrorHandling.errorId(new IOException()));
		assertEquals(R.string.error_no_activity, ErrorHandling.errorId(new ActivityNotFoundException()));
		// Any exception of a kind not listed here gets error_unknown.
		assertEquals(R.string.error_unknown, ErrorHandling.errorId(new IllegalStateException()));
	}
}
