/*
 * Tests, under the app's Robolectric runner, the rules transfers rest on. It checks what
 * Utils.canTransferMedia answers for each setting value on a mobile network, on Wi-Fi and with no
 * active network. It checks that canSendUri refuses a content URI no provider serves. It checks
 * that Api.downloadFile throws IOException for a path that leads out of the offline download
 * folder, and that no file appears where that path points.
 */
package pt.sapo.android.cloudpt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;

import pt.sapo.android.cloudpt.AppTestRunner;
import pt.sapo.android.cloudpt.TestEnv;

/** The rules transfers rest on: which network allows media transfer, where a download may land. */
@RunWith(AppTestRunner.class)
public class TransferRulesTest {

	/**
	 * Makes a connected network of the given type the active one, then asks canTransferMedia about
	 * each setting and returns one letter per answer, in the order null, "0", "1", "2"; "nnny"
	 * means only "2" allowed the transfer.
	 */
	static String allowed(int networkType) {
		Utils.isConnected();
		shadowOf(Utils.conectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				networkType, 0, true, NetworkInfo.State.CONNECTED));
		String r = "";
		// The order of this array fixes the letter positions that the assertions below compare
		// against.
		for (String setting : new String[] { null, "0", "1", "2" })
			r += Utils.canTransferMedia(setting) ? "y" : "n";
		return r;
	}

	@Test
	public void canTransferMediaFollowsTheSettingAndTheNetwork() {
		// On a mobile network only setting "2" allows a media transfer.
		assertEquals("nnny", allowed(ConnectivityManager.TYPE_MOBILE));
		Utils.isConnected();
		// With no active network at all, even "2", the one setting mobile allowed, must be
		// refused.
		shadowOf(Utils.conectivityManager).setActiveNetworkInfo(null);
		assertFalse(Utils.canTransferMedia("2"));
		// On Wi-Fi, settings "1" and "2" allow it while null and "0" still refuse.
		assertEquals("nnyy", allowed(ConnectivityManager.TYPE_WIFI));
	}

	@Test
	public void contentThatNoProviderServesIsNotSent() {
		// No provider serves this authority in the test, so the URI must be refused even with the
		// second argument true.
		assertFalse(Utils.canSendUri(Uri.parse("content://com.example.none/doc.txt"), true));
	}

	@Test
	public void downloadRefusesPathsOutsideItsFolder() throws Exception {
		TestEnv.signIn();
		// The folder that "offline" downloads land in; each refused path is resolved against it to
		// prove nothing was written.
		File offline = new File(DownloadType.offline.toPath());
		// The first path climbs two levels out of the folder; the second goes up one level into a
		// sibling folder named offline2.
		for (String path : new String[] { "/../../escape.txt", "/../offline2/a.txt" }) {
			try {
				Api.downloadFile(new JSONObject().put("path", path).put("bytes", 3).put("downloadType", "offline"));
				// Reached only if downloadFile returned normally, which fails the test and names
				// the path.
				fail(path);
			} catch (IOException e) {
				// The refusal must come before any byte is written, so the file the path points at
				// must not exist.
				assertFalse(new File(offline, path).exists());
			}
		}
	}
}
