package pt.sapo.android.cloudpt.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pt.sapo.android.cloudpt.ui.TransferScreensTest.runService;
import static pt.sapo.android.cloudpt.ui.TransferScreensTest.write;
import static pt.sapo.android.cloudpt.ui.FilesTest.read;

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
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import pt.sapo.android.cloudpt.AppTestRunner;
import pt.sapo.android.cloudpt.Constants;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.ui.Files;
import pt.sapo.android.cloudpt.ui.TransferScreensTest;
import pt.sapo.android.cloudpt.utils.DownloadType;
import pt.sapo.android.cloudpt.utils.Utils;

/** Queued transfers: saved when they fail, resumed by BootReceiver when connectivity returns. */
@RunWith(AppTestRunner.class)
public class TransfersTest {

	/**
	 * The Robolectric application supplies the preferences, the notification manager and the
	 * broadcast target.
	 */
	Application app = RuntimeEnvironment.getApplication();

	/**
	 * Reads the content text of the notification posted under the given id, through the
	 * notification manager's shadow.
	 */
	String notice(int id) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(shadowOf(nm).getNotification(id)).getContentText().toString();
	}

	@Test
	public void failedTransfersAreSavedAndResumedWhenConnectivityReturns() throws Exception {
		// Files written under the returned root appear on the server at the matching path.
		File root = TransferScreensTest.signedIn();
		File remote = write(new File(root, "resume/r.txt"), "later");
		// A file in external storage is the upload's source, and its URI is what the upload queue
		// records.
		File local = write(new File(Environment.getExternalStorageDirectory(), "u.txt"), "sent");
		Files f = TransferScreensTest.browse("/resume");
		TransferScreensTest.downloadAndUpload(f, local);

		// the file is gone from the server and a folder takes the upload's name: both transfers fail
		remote.delete();
		// A folder at the upload's target path makes the upload fail; it is deleted again before
		// resuming.
		new File(root, "resume/u.txt").mkdirs();
		// Each service runs once so that both failures are recorded before the preferences are
		// read.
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
		// The broadcast is delivered on the main looper, so idling it lets the receiver queue both
		// transfers again before the services run.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		runService(Uploader2.class);
		runService(Downloader.class);
		// the keep-offline download resumes as an offline copy, and the offline list shows its real size
		assertEquals("later", read(new File(DownloadType.offline.toPath(), "resume/r.txt")));
		assertEquals("sent", read(new File(root, "resume/u.txt")));
		TransferScreensTest.menu(f, R.id.offline);
		ListView lv = (ListView) f.findViewById(android.R.id.list);
		TextView size = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(android.R.id.text2);
		// The restored file holds "later", five bytes, so the row shows whatever
		// humanReadableSize(5, true) formats.
		assertEquals(Utils.humanReadableSize(5, true), size.getText().toString());
		// Both queues end as empty JSON arrays once each transfer has gone through.
		assertEquals("[]", prefs.getString("toDownload", ""));
		assertEquals("[]", prefs.getString("toUpload", ""));
	}
}
