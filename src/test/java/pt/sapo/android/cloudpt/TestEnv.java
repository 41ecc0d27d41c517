package pt.sapo.android.cloudpt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;

import pt.sapo.android.cloudpt.oauth.DiscoHttpClient;
import standin.LocalCloudServer;

/**
 * Shared test environment: the cloud stand-in on 127.0.0.1:8080 (once per JVM), sign-in, and
 * waiting for the app's background threads.
 */
public class TestEnv {

	private static final String ROOT = "standin.root";
	private static final String OAUTH = "http://127.0.0.1:8080/oauth/";
	/** Threads alive before any test work: never waited for. */
	private static final Set<Thread> BASELINE = new HashSet<Thread>(Thread.getAllStackTraces().keySet());

	/** Starts the server once per JVM on a fresh temp folder and returns that folder ("/" of the API). */
	public static synchronized File serverRoot() {
		// a system property, so a second Robolectric sandbox (another class loader) reuses the server
		String root = System.getProperty(ROOT);
		// Null on the first call in this JVM only; later sandboxes find the path already set.
		if (root == null) {
			try {
				File dir = Files.createTempDirectory("cloud-standin").toFile();
				// Port 8080 is fixed; if another process holds it, startup fails with the
				// exception below.
				LocalCloudServer.start(dir, 8080);
				root = dir.getPath();
				System.setProperty(ROOT, root);
			} catch (IOException e) {
				throw new IllegalStateException("cannot start the cloud stand-in on 127.0.0.1:8080", e);
			}
		}
		// Threads the server has just started join the baseline, so idle() never waits for them.
		BASELINE.addAll(Thread.getAllStackTraces().keySet());
		return new File(root);
	}

	/** Signs in through the server's OAuth endpoints and stores the access token where the app reads it. */
	public static void signIn() throws IOException {
		serverRoot();
		// The callback is percent-encoded inside the quoted OAuth header parameter.
		Map<String, String> request = form(post("request_token", "oauth_callback=\"x-oauth-client%3A%2F%2Fauth.example%2Fcallback\""));
		HttpURLConnection c = (HttpURLConnection) new URL(OAUTH + "authorize?oauth_token=" + request.get("oauth_token")).openConnection();
		// The verifier is carried in the redirect's Location, so the redirect must not be
		// followed.
		c.setInstanceFollowRedirects(false);
		String location = c.getHeaderField("Location");
		// 15 is the length of "oauth_verifier=". The verifier runs to the end of Location, so it
		// must be the last parameter.
		String verifier = location.substring(location.indexOf("oauth_verifier=") + 15);
		Map<String, String> access = form(post("access_token", "oauth_token=\"" + request.get("oauth_token") + "\", oauth_verifier=\"" + verifier + "\""));
		DiscoHttpClient.storeToken(access.get("oauth_token"), access.get("oauth_token_secret"));
	}

	private static String post(String endpoint, String oauthParams) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(OAUTH + endpoint).openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("Authorization", "OAuth " + oauthParams);
		InputStream in = c.getInputStream();
		try {
			// The \A delimiter makes next() return the whole body as one token. An empty body
			// throws NoSuchElementException.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}

	private static Map<String, String> form(String body) {
		Map<String, String> m = new java.util.HashMap<String, String>();
		for (String pair : body.split("&")) {
			// Values are kept URL-encoded. A pair without '=' throws
			// StringIndexOutOfBoundsException, and a repeated key keeps its last value.
			m.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		return m;
	}

	/**
	 * Waits until the background threads the app started have finished and the main looper has run
	 * what they posted (twice quiet in a row, as posted work may start more threads).
	 */
	public static void idle() {
		for (int quiet = 0; quiet < 2;) {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return busyThreads().isEmpty();
				}
			});
			shadowOf(Looper.getMainLooper()).idle();
			// Any busy thread after the looper has run resets the count to 0.
			quiet = busyThreads().isEmpty() ? quiet + 1 : 0;
		}
	}

	/** Runs the main looper and polls until the condition holds (at most 30 s). */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				} else if (System.currentTimeMillis() > end) {
					throw new AssertionError("still waiting after 30 s; running: " + busyThreads());
				}
				Thread.sleep(10);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Threads started since the baseline that run app code (or are just starting), except the
	 * crash report upload every app start schedules (it sleeps 2 s first). Idle pool, looper and
	 * JVM threads have no app frame.
	 */
	static List<String> busyThreads() {
		List<String> busy = new ArrayList<String>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread t = e.getKey();
			String stack = Arrays.toString(e.getValue());
			// The waiting test thread is left out. A stack of at most one frame is a thread still
			// starting, with no app frame yet.
			if (t != Thread.currentThread() && t.isAlive() && !BASELINE.contains(t) && !t.getName().startsWith("standin-") && !t.getName().equals("RenderThread")
					&& (stack.contains("pt.sapo.") || e.getValue().length <= 1) && !stack.contains("UncaughtFileUploader") && !stack.contains("BlockingQueue.take")) {
				busy.add(t.getName());
			}
		}
		return busy;
	}
}
