/*
 * Calls Api against the local test server and checks both the values returned and the files then
 * found under the server root. Each test signs in and gets a fresh temporary folder for
 * client-side files. The tests cover folder operations and search, chunked uploads that finish,
 * resume or restart, downloads that continue a partial file, zero-byte and gallery-provider
 * transfers, and share links, playlists, account quota and logout. Server errors surface as
 * DiscoResponseException, whose status code status() extracts.
 */
package pt.sapo.android.cloudpt.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import pt.sapo.android.cloudpt.AppTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pt.sapo.android.cloudpt.TestEnv;
import pt.sapo.android.cloudpt.oauth.DiscoResponseException;
import pt.sapo.android.cloudpt.ui.SenderTest;

/** The app's own Api against the cloud stand-in: what callers get back and what the server then holds. */
@RunWith(AppTestRunner.class)
public class ApiTest {

	/**
	 * 4 MiB (4 * 1024 * 1024); the upload tests size content and offsets in multiples of it.
	 */
	static final int CHUNK = 4194304;
	/**
	 * local is a new temporary folder per test, holding files the client sends or receives.
	 */
	File root, local;

	@Before
	public void setUp() throws Exception {
		root = TestEnv.serverRoot();
		TestEnv.signIn();
		local = Files.createTempDirectory("api-local").toFile();
	}

	static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		// The i / 4093 term shifts the pattern every 4093 bytes, so equal-length pieces at
		// different offsets differ; with seed 7, byte 1 is 38 and byte 4093 is (126883 + 7 + 1) &
		// 0xFF = 171.
		for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + seed + i / 4093);
		return b;
	}

	static File write(File f, byte[] content) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
		return f;
	}

	static int status(Exception e) {
		// Any other exception gives -1, so an expected status check fails on the wrong kind of
		// error.
		return e instanceof DiscoResponseException ? ((DiscoResponseException) e).getStatusCode() : -1;
	}

	@Test
	public void listCreateRenameCopyMoveSearchDelete() throws Exception {
		write(new File(root, "api ops/a.txt"), "hello".getBytes("UTF-8"));
		assertEquals("/api ops/New", Api.createFolder("/api ops/New").getString("path"));
		assertTrue(new File(root, "api ops/New").isDirectory());
		JSONObject[] list = Api.getDirContents("/api ops");
		// Listing puts the New folder first, then a.txt with its 5 bytes and the text_txt icon.
		assertEquals("/api ops/New", list[0].getString("path"));
		assertEquals(5, list[1].getLong("bytes"));
		assertEquals("text_txt", list[1].getString("icon"));
		// The two-argument form with true gives only one of the two entries here.
		assertEquals(1, Api.getDirContents("/api ops", true).length);
		assertFalse(Utils.formatDate(list[1].getString("modified")).isEmpty());

		Api.movePath("/api ops/a.txt", "/api ops/b c.txt");
		Api.copyPath("/api ops/b c.txt", Api.sanePath("/api ops/New"));
		Api.movePath("/api ops/New", "/api ops/Moved");
		assertEquals("hello", new String(Files.readAllBytes(new File(root, "api ops/Moved/b c.txt").toPath()), "UTF-8"));
		assertFalse(new File(root, "api ops/a.txt").exists());

		// "B C" finds both "b c.txt" files, the one left in /api ops and the copy now under Moved,
		// so search ignores case; the Moved copy comes first.
		JSONObject[] found = Api.search("/api ops", "B C");
		assertEquals(2, found.length);
		assertEquals("/api ops/Moved/b c.txt", found[0].getString("path"));

		Api.deletePath("/api ops/Moved");
		assertFalse(new File(root, "api ops/Moved").exists());
		try {
			// The deleted folder's metadata request must fail with status 404.
			Api.getFileContents("/api ops/Moved");
			fail();
		} catch (Exception e) {
			assertEquals(404, status(e));
		}
	}

	@Test
	public void chunkedUploadResumedAndRestarted() throws Exception {
		// 2 * 4194304 + 1000 = 8389608 bytes: two full chunks and a 1000-byte tail.
		byte[] content = bytes(2 * CHUNK + 1000, 7);
		Uri uri = Uri.fromFile(write(new File(local, "big.bin"), content));

		// three chunks and a commit
		JSONObject done = Api.upload(uri, "/api up");
		assertEquals(content.length, done.getLong("bytes"));
		assertArrayEquals(content, Files.readAllBytes(new File(root, "api up/big.bin").toPath()));

		// a saved upload whose first chunk the server already holds (zeros here); the saved offset
		// is wrong, so the server's 400 rewinds the client to 4194304 and the rest is appended
		String id = firstChunk(new byte[CHUNK]);
		done = Api.upload(uri, "/api up/", 2 * CHUNK, id);
		// substring(1) drops the leading slash so the server path resolves under the root folder.
		byte[] resumed = Files.readAllBytes(new File(root, done.getString("path").substring(1)).toPath());
		// The name big.bin is already taken, so the resumed upload is saved as "big (1).bin".
		assertEquals("/api up/big (1).bin", done.getString("path"));
		assertArrayEquals(new byte[CHUNK], Arrays.copyOf(resumed, CHUNK));
		assertArrayEquals(Arrays.copyOfRange(content, CHUNK, content.length), Arrays.copyOfRange(resumed, CHUNK, resumed.length));

		// an expired upload id: the server says 404 and the client starts over
		done = Api.upload(uri, "/api up/", CHUNK, "expired");
		assertArrayEquals(content, Files.readAllBytes(new File(root, done.getString("path").substring(1)).toPath()));
	}

	String firstChunk(byte[] chunk) throws Exception {
		// Reads the token saved at sign-in from default preferences and sends it as an OAuth
		// header, so the server accepts this raw PUT.
		String token = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("oauth_token", null);
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/content/1/ChunkedUpload").openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		c.setRequestProperty("Authorization", "OAuth oauth_token=\"" + token + "\"");
		OutputStream out = c.getOutputStream();
		out.write(chunk);
		out.close();
		// The reply is JSON; its upload_id is what Api.upload needs to resume this session.
		return new JSONObject(new String(readAll(c), "UTF-8")).getString("upload_id");
	}

	static byte[] readAll(HttpURLConnection c) throws Exception {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Reads 8192 bytes at a time until end of stream; for an error status getInputStream
		// throws an IOException instead of returning a body.
		for (int n; (n = c.getInputStream().read(buf)) != -1;) b.write(buf, 0, n);
		return b.toByteArray();
	}

	@Test
	public void downloadAndResumedDownload() throws Exception {
		byte[] content = bytes(300000, 3);
		write(new File(root, "api dl/song.mp3"), content);
		// toPath tells downloadFile which folder to save into; after the download the object also
		// holds the absolute localPath.
		JSONObject file = Api.getFileContents("/api dl/song.mp3").put("toPath", local.getPath());
		assertEquals("audio/mpeg", file.getString("mime_type"));

		Api.downloadFile(file);
		File got = new File(local, "song.mp3");
		assertArrayEquals(content, Files.readAllBytes(got.toPath()));
		assertEquals(got.getAbsolutePath(), file.getString("localPath"));

		// a partial local copy (marked bytes) is continued from its end with a Range request
		byte[] head = new byte[1000];
		Arrays.fill(head, (byte) 'x');
		// The local copy is cut to 1000 'x' bytes, so the second download must append from byte
		// 1000 and keep those bytes.
		write(got, head);
		Api.downloadFile(file);
		byte[] resumed = Files.readAllBytes(got.toPath());
		assertArrayEquals(head, Arrays.copyOf(resumed, 1000));
		assertArrayEquals(Arrays.copyOfRange(content, 1000, content.length), Arrays.copyOfRange(resumed, 1000, resumed.length));
	}

	@Test
	public void emptyAndGalleryFilesTransfer() throws Exception {
		Api.upload(Uri.fromFile(write(new File(local, "empty.txt"), new byte[0])), "/api edge/");
		assertEquals(0, new File(root, "api edge/empty.txt").length());
		JSONObject empty = Api.getFileContents("/api edge/empty.txt").put("toPath", new File(local, "down").getPath());
		Api.downloadFile(empty);
		// A zero-byte file must go up and come back as zero bytes, and a download must still
		// record localPath.
		assertEquals(0, new File(empty.getString("localPath")).length());

		// the old gallery's authority is asked under the current one's name
		SenderTest.OtherApp.file = write(new File(local, "pic.jpg"), "gallery".getBytes("UTF-8"));
		// The provider is registered under the gallery authority while the upload URI names the
		// other one.
		Robolectric.setupContentProvider(SenderTest.OtherApp.class, "com.android.gallery3d.provider");
		Api.upload(Uri.parse("content://com.google.android.gallery3d.provider/picasa/item/1"), "/api edge/");
		assertEquals("gallery", new String(Files.readAllBytes(new File(root, "api edge/pic.jpg").toPath()), "UTF-8"));
	}

	@Test
	public void linksPlaylistAccountAndLogout() throws Exception {
		write(new File(root, "api links/doc.txt"), "doc".getBytes("UTF-8"));
		JSONObject share = Api.getShares("/api links/doc.txt");
		String id = share.getString("shareid");
		assertEquals(share.getString("url"), Api.getShareUrl("/api links/doc.txt"));
		assertTrue(Api.getMetadataShare("/api links/doc.txt").getBoolean("is_link"));
		assertEquals(id, linked(Api.listLinks(), "/api links/doc.txt").getString("shareid"));

		// A negative time to live comes back as response_code 406 in the reply instead of
		// throwing.
		assertEquals(406, Api.setLinkTTL(id, -5).getInt("response_code"));
		assertTrue(Api.setLinkTTL(id, 86400).has("expires"));
		assertTrue(Api.removeLinkTTL(id).getBoolean("lives_forever"));
		assertTrue(Api.shortenLinkTTL(id).contains("/s/"));
		Api.setLinkTTL(id, 1);
		// The link lives 1 second; sleeping 1100 ms lets it expire, so listLinks must no longer
		// return it.
		Thread.sleep(1100);
		assertEquals(null, linked(Api.listLinks(), "/api links/doc.txt"));

		JSONObject up = Api.uploadLink("/api links");
		assertTrue(up.getBoolean("is_upload"));
		assertEquals(up.getString("shareid"), linked(Api.listUploadLinks(), "/api links").getString("shareid"));
		// Deleting the upload link removes it from listUploadLinks.
		Api.deleteLink(up.getString("shareid"));
		assertEquals(null, linked(Api.listUploadLinks(), "/api links"));

		JSONObject song = Api.getFileContents("/api links/doc.txt");
		// The stored playlist has one entry; loadPlayObjects and loadPlayList must both return it.
		Api.storePlayList(new JSONObject().put("contents", new JSONArray().put(song)));
		JSONObject[] playlist = Api.loadPlayObjects();
		assertEquals(1, playlist.length);
		assertEquals("/api links/doc.txt", playlist[0].getString("path"));
		assertEquals(1, Api.loadPlayList().getJSONArray("contents").length());

		JSONObject quota = Api.getAccountInfo().getJSONObject("quota_info");
		// Files written earlier give used above zero, and free stays below the total quota.
		assertTrue(quota.getLong("used") > 0 && quota.getLong("free") < quota.getLong("quota"));

		Api.logout();
		try {
			// After logout, calls fail with 401.
			Api.getAccountInfo();
			fail();
		} catch (Exception e) {
			assertEquals(401, status(e));
		}
	}

	static JSONObject linked(JSONObject[] links, String path) {
		// Gives the first link whose path matches, or null when none does, so tests can assert a
		// link is gone.
		for (JSONObject l : links) {
			if (path.equals(l.optString("path"))) return l;
		}
		return null;
	}
}
