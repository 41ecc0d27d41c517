package pt.sapo.android.cloudpt.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import pt.sapo.android.cloudpt.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import pt.sapo.android.cloudpt.Constants;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.TestEnv;
import pt.sapo.android.cloudpt.utils.DownloadType;

/** Queued transfers: saved when they fail, resumed by BootReceiver when connectivity returns. */
@RunWith(AppTestRunner.class)
public class TransfersTest {

	Application app = RuntimeEnvironment.getApplication();

	static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/** Runs the services the app has started, as Android would. */
	void runServices() throws Exception {
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			String name = i.getComponent().getClassName();
			if (name.equals(Downloader.class.getName()) || name.equals(Uploader2.class.getName()))
				Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), i).create().startCommand(0, 1);
		}
		TestEnv.idle();
	}

	void menu(pt.sapo.android.cloudpt.ui.Files f, int id) {
		f.onOptionsItemSelected(new ActionMenuItem(f, 0, id, 0, 0, "item"));
		TestEnv.idle();
	}

	@Test
	public void failedTransfersAreSavedAndResumedWhenConnectivityReturns() throws Exception {
		File root = TestEnv.serverRoot();
		TestEnv.signIn();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000);
		File remote = write(new File(root, "resume/r.txt"), "later");
		File local = write(new File(Environment.getExternalStorageDirectory(), "u.txt"), "sent");
		pt.sapo.android.cloudpt.ui.Files f = Robolectric.buildActivity(pt.sapo.android.cloudpt.ui.Files.class,
				new Intent().putExtra("path", "/resume")).setup().get();
		TestEnv.idle();
		((ListView) f.findViewById(android.R.id.list)).setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		((ListView) f.findViewById(android.R.id.list)).setItemChecked(0, true);
		menu(f, R.id.download);
		menu(f, R.id.upload_apps);
		shadowOf(f).receiveResult(shadowOf(f).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)));
		TestEnv.idle();

		// the file is gone from the server and a folder takes the upload's name: both transfers fail
		remote.delete();
		new File(root, "resume/u.txt").mkdirs();
		runServices();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("/resume/r.txt", new JSONArray(prefs.getString("toDownload", "")).getJSONObject(0).getString("path"));
		assertEquals(Uri.fromFile(local).toString(), new JSONArray(prefs.getString("toUpload", "")).getJSONArray(0).getString(0));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(app.getString(R.string.resume_later), shadowOf(shadowOf(nm).getNotification(Constants.Notifications.DOWNLOADS)).getContentText());
		assertEquals(app.getString(R.string.resume_later), shadowOf(shadowOf(nm).getNotification(Constants.Notifications.UPLOADS)).getContentText());

		// the obstacles go away; the connectivity broadcast resumes both
		write(remote, "later");
		new File(root, "resume/u.txt").delete();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		runServices();
		// BootReceiver resumes through download(files), which queues every file as a cache download
		assertEquals("later", new String(Files.readAllBytes(new File(DownloadType.cache.toPath(), "resume/r.txt").toPath()), "UTF-8"));
		assertEquals("sent", new String(Files.readAllBytes(new File(root, "resume/u.txt").toPath()), "UTF-8"));
		assertEquals("[]", prefs.getString("toDownload", ""));
		assertEquals("[]", prefs.getString("toUpload", ""));
	}
}
