package pt.sapo.android.cloudpt.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pt.sapo.android.cloudpt.ui.TransferScreensTest.runService;
import static pt.sapo.android.cloudpt.ui.TransferScreensTest.write;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import pt.sapo.android.cloudpt.AppTestRunner;
import pt.sapo.android.cloudpt.Constants;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.ui.TransferScreensTest;
import pt.sapo.android.cloudpt.utils.DownloadType;

/** Queued transfers: saved when they fail, resumed by BootReceiver when connectivity returns. */
@RunWith(AppTestRunner.class)
public class TransfersTest {

	Application app = RuntimeEnvironment.getApplication();

	String notice(int id) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(shadowOf(nm).getNotification(id)).getContentText().toString();
	}

	@Test
	public void failedTransfersAreSavedAndResumedWhenConnectivityReturns() throws Exception {
		File root = TransferScreensTest.signedIn();
		File remote = write(new File(root, "resume/r.txt"), "later");
		File local = write(new File(Environment.getExternalStorageDirectory(), "u.txt"), "sent");
		TransferScreensTest.downloadAndUpload(TransferScreensTest.browse("/resume"), local);

		// the file is gone from the server and a folder takes the upload's name: both transfers fail
		remote.delete();
		new File(root, "resume/u.txt").mkdirs();
		runService(Downloader.class);
		runService(Uploader2.class);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("/resume/r.txt", new JSONArray(prefs.getString("toDownload", "")).getJSONObject(0).getString("path"));
		assertEquals(Uri.fromFile(local).toString(), new JSONArray(prefs.getString("toUpload", "")).getJSONArray(0).getString(0));
		assertEquals(app.getString(R.string.resume_later), notice(Constants.Notifications.DOWNLOADS));
		assertEquals(app.getString(R.string.resume_later), notice(Constants.Notifications.UPLOADS));

		// the obstacles go away; the connectivity broadcast resumes both
		write(remote, "later");
		new File(root, "resume/u.txt").delete();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		runService(Uploader2.class);
		runService(Downloader.class);
		// BootReceiver resumes through download(files), which queues every file as a cache download
		assertEquals("later", new String(Files.readAllBytes(new File(DownloadType.cache.toPath(), "resume/r.txt").toPath()), "UTF-8"));
		assertEquals("sent", new String(Files.readAllBytes(new File(root, "resume/u.txt").toPath()), "UTF-8"));
		assertEquals("[]", prefs.getString("toDownload", ""));
		assertEquals("[]", prefs.getString("toUpload", ""));
	}
}
