/*
 * A JDK HttpServer on a free port answers every request with the status code taken from its path,
 * so GET base+"403" gets 403. Every reply carries the same JSON error body and a server timestamp
 * header an hour ahead, and the handler records the last Authorization header. The server is
 * started before each test and stopped after it.
 */
package pt.sapo.android.cloudpt.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;
import pt.sapo.android.cloudpt.AppTestRunner;

/** Signing and status handling, against a tiny server that answers with the status in the path. */
@RunWith(AppTestRunner.class)
public class DiscoHttpClientTest {

	private HttpServer server;
	private String base;
	/**
	 * Written on the server's handler thread and read on the test thread.
	 */
	private volatile String authorization;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				authorization = x.getRequestHeaders().getFirst("Authorization");
				// this server's clock is an hour ahead
				x.getResponseHeaders().set("oauth_server_ts", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
				byte[] body = "{\"error\":\"nope\"}".getBytes("UTF-8");
				x.sendResponseHeaders(Integer.parseInt(x.getRequestURI().getPath().substring(1)), body.length);
				x.getResponseBody().write(body);
				x.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private HttpResponse get(int status) throws IOException {
		// A fresh client wrapping a plain Apache client for each request; the token comes from the
		// earlier static storeToken call.
		return new DiscoHttpClient(new DefaultHttpClient()).execute(new HttpGet(base + status));
	}

	@Test
	public void signsWithTheStoredToken() throws IOException {
		DiscoHttpClient.storeToken("AT42", "secret");
		assertEquals(200, get(200).getStatusLine().getStatusCode());
		assertTrue(authorization, authorization.startsWith("OAuth ") && authorization.contains("oauth_token=\"AT42\"")
				&& authorization.contains("oauth_signature=\""));
	}

	@Test
	public void errorStatusThrowsWithBodyBut406IsReturned() throws IOException {
		try {
			get(403);
			fail("403 returned");
		} catch (DiscoResponseException e) {
			assertEquals(403, e.getStatusCode());
			assertEquals("{\"error\":\"nope\"}", e.getResult());
		}
		assertEquals(406, get(406).getStatusLine().getStatusCode());
	}

	@Test
	public void debugLoggingLeavesTheBodyReadable() throws IOException {
		// Turns on debug for the tag Log.isDebug checks; the body must still be readable
		// afterwards.
		ShadowLog.setLoggable("sapokit", android.util.Log.DEBUG);
		assertEquals("{\"error\":\"nope\"}", EntityUtils.toString(get(406).getEntity()));
	}

	@Test
	public void clockDriftIsCorrectedOnceNotAddedUp() throws Exception {
		// timeDriftMillis is static, so it is saved here and restored in finally to keep other
		// tests unaffected.
		long before = DiscoConsumer.timeDriftMillis;
		DiscoConsumer consumer = new DiscoConsumer("key", "secret");
		DiscoProvider provider = new DiscoProvider(base + "401", base + "401", base + "401");
		try {
			// the first call stores the consumer on its retry, the second is refused once more
			for (int i = 0; i < 2; i++) {
				try {
					provider.retrieveRequestToken(consumer, "oob");
					fail();
				} catch (OAuthNotAuthorizedException e) {
				}
			}
			// Drift applied once puts the timestamp within 2 s of server time; applied on both
			// calls it would be about 7200 s ahead and fail.
			long serverSeconds = System.currentTimeMillis() / 1000 + 3600;
			assertTrue(consumer.generateTimestamp(), Math.abs(Long.parseLong(consumer.generateTimestamp()) - serverSeconds) <= 2);
		} finally {
			DiscoConsumer.timeDriftMillis = before;
		}
	}
}
