/*
 * Checks the transfer screens under Robolectric: the pending downloads and uploads lists with
 * their cancel action, export of a server file into a device folder, and the Offline list of files
 * kept on the device. setUp signs in, mounts external storage with room and write permission and
 * empties both transfer queues, so each test starts with nothing pending. Public static helpers
 * open the browser on a folder with row 0 checked, fire menu items by id, open the activity the
 * last action started and run a started service by hand. Services never run unless a test calls
 * runService, so a test can cancel work between queueing it and running it.
 */
package pt.sapo.android.cloudpt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import pt.sapo.android.cloudpt.AppTestRunner;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.TestEnv;
import pt.sapo.android.cloudpt.services.Downloader;
import pt.sapo.android.cloudpt.services.Uploader2;
import pt.sapo.android.cloudpt.utils.DownloadType;

/** The transfer screens: pending downloads/uploads with cancel, export to the device, the older Offline list. */
@RunWith(AppTestRunner.class)
public class TransferScreensTest {

	/**
	 * Server root folder from signedIn, where tests put files the browser will list.
	 */
	File root;

	@Before
	public void setUp() throws Exception {
		root = signedIn();
	}

	/** Signed in, nothing queued, external storage mounted with room and write permission; returns the server's root. */
	public static File signedIn() throws Exception {
		TestEnv.signIn();
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Downloader.cancelAll();
		Uploader2.cancelAll();
		return TestEnv.serverRoot();
	}

	public static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		java.nio.file.Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/**
	 * Fails unless the next started activity targets screen, then builds that screen from the same
	 * intent so its extras carry over.
	 */
	static <A extends Activity> A open(Activity from, Class<A> screen) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		A a = Robolectric.buildActivity(screen, i).setup().get();
		TestEnv.idle();
		return a;
	}

	/** Opens the folder in the browser with its first row selected. */
	public static Files browse(String path) {
		Files f = Robolectric.buildActivity(Files.class, new Intent().putExtra("path", path)).setup().get();
		TestEnv.idle();
		ListView lv = (ListView) f.findViewById(android.R.id.list);
		// Row 0 can only be checked once the list allows a choice mode; browser actions then work
		// on that checked row.
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lv.setItemChecked(0, true);
		return f;
	}

	public static void menu(SherlockFragmentActivity a, int id) {
		// The item carries only the id and a placeholder title; the idle lets the work the item
		// queues run before the caller asserts.
		a.onOptionsItemSelected(new ActionMenuItem(a, 0, id, 0, 0, "item"));
		TestEnv.idle();
	}

	/** The names the list shows (none while it is hidden). */
	static List<String> rows(Activity a) {
		ListView lv = (ListView) a.findViewById(android.R.id.list);
		List<String> r = new ArrayList<String>();
		// Visibility and adapter are checked on every pass, so a hidden list or one with no
		// adapter gives an empty result; each name comes from text1 of a freshly built row.
		for (int i = 0; lv.getVisibility() == View.VISIBLE && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			r.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(android.R.id.text1)).getText().toString());
		return r;
	}

	/** Opens the pending list from the browser's menu, checks its rows, then cancels all through the dialog. */
	static void cancelPending(Files f, int item, Class<? extends SherlockFragmentActivity> screen, String row, int none) {
		// Flow: open the screen from the browser, expect exactly the one row, cancel and confirm
		// the dialog, then expect no rows with the empty view shown.
		menu(f, item);
		SherlockFragmentActivity s = open(f, screen);
		assertEquals(Arrays.asList(row), rows(s));
		menu(s, R.id.cancel);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.idle();
		assertEquals(0, rows(s).size());
		assertEquals(View.VISIBLE, s.findViewById(android.R.id.empty).getVisibility());
		// Cancelling again with nothing left must show the none string as a toast.
		menu(s, R.id.cancel);
		assertEquals(s.getString(none), ShadowToast.getTextOfLatestToast());
	}

	/** Keeps the selected file offline and uploads the local file into the folder, as the user asks in the browser. */
	public static void downloadAndUpload(Files f, File local) {
		menu(f, R.id.download);
		// upload_apps starts a picker activity; its result is faked as RESULT_OK with the local
		// file's URI so the upload is queued.
		menu(f, R.id.upload_apps);
		shadowOf(f).receiveResult(shadowOf(f).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)));
		TestEnv.idle();
	}

	/** Runs the service the app asked for, as Android would. */
	public static void runService(Class<? extends android.app.Service> service) {
		Intent i;
		while (!service.getName().equals((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).getComponent().getClassName()));
		// Creates the service from the app's own intent and delivers one start with flags 0 and
		// start id 1.
		Robolectric.buildService(service, i).create().startCommand(0, 1);
		TestEnv.idle();
	}

	@Test
	public void pendingDownloadsAndUploadsAreListedAndCancelled() throws Exception {
		write(new File(root, "pending/a.txt"), "a");
		// The upload source lives on external storage, outside the server root.
		File local = write(new File(Environment.getExternalStorageDirectory(), "b.txt"), "b");
		Files f = browse("/pending");
		downloadAndUpload(f, local);

		cancelPending(f, R.id.downloads, Downloads.class, "a.txt", R.string.no_pending_downloads);
		cancelPending(f, R.id.uploads, Uploads.class, "b.txt", R.string.no_pending_uploads);
		// the services started by the two actions then find nothing left to do
		runService(Downloader.class);
		runService(Uploader2.class);
		assertFalse(new File(DownloadType.offline.toPath(), "pending/a.txt").exists());
		assertFalse(new File(root, "pending/b.txt").exists());
	}

	/** Export of /exp/e.txt, opened over a device folder that it lists. */
	Export exportOver(File folder) throws Exception {
		write(new File(root, "exp/e.txt"), "exported");
		// The device folder exists before Export opens so the screen lists it.
		folder.mkdirs();
		Files f = browse("/exp");
		menu(f, R.id.export);
		return open(f, Export.class);
	}

	@Test
	public void exportSavesTheFileInTheChosenDeviceFolder() throws Exception {
		File saved = new File(Environment.getExternalStorageDirectory(), "Saved");
		Export e = exportOver(saved);
		// Clicking the Saved row enters that folder; the export item then finishes the screen and
		// queues the download into it.
		int at = rows(e).indexOf("Saved");
		assertTrue(at >= 0);
		((ListView) e.findViewById(android.R.id.list)).performItemClick(null, at, at);
		TestEnv.idle();
		menu(e, R.id.export);
		assertTrue(e.isFinishing());
		runService(Downloader.class);
		// The toast comes from the download run, naming the file through the added_offline string.
		assertEquals(e.getString(R.string.added_offline, "e.txt"), ShadowToast.getTextOfLatestToast());
		assertEquals("exported", new String(java.nio.file.Files.readAllBytes(new File(saved, "e.txt").toPath()), "UTF-8"));
	}

	@Test
	public void exportListsAFolderThatCannotBeReadAsEmpty() throws Exception {
		File gone = new File(Environment.getExternalStorageDirectory(), "Gone");
		Export e = exportOver(gone);
		int at = rows(e).indexOf("Gone");
		// The folder is deleted after it was listed, so the click opens a folder that can no
		// longer be read and the list must show zero rows.
		gone.delete();
		e.onItemClick(null, null, at, at);
		TestEnv.idle();
		assertEquals(0, rows(e).size());
	}

	@Test
	public void olderOfflineScreenListsTheFilesKeptOnTheDevice() throws Exception {
		// A file under disco/Music on external storage is listed by its bare name.
		write(new File(Environment.getExternalStorageDirectory(), "disco/Music/song.mp3"), "la la");
		Offline o = Robolectric.buildActivity(Offline.class).setup().get();
		TestEnv.idle();
		assertEquals(Arrays.asList("song.mp3"), rows(o));
	}

	@Test
	public void offlineSelectionOfOneFileOffersDetails() throws Exception {
		write(new File(Environment.getExternalStorageDirectory(), "disco/a.txt"), "a");
		Offline o = Robolectric.buildActivity(Offline.class).setup().get();
		TestEnv.idle();
		ListView lv = (ListView) o.findViewById(android.R.id.list);
		// A new offline-mode adapter is fed the shown adapter's contents and set on the list, so
		// the test can reach its actionMode after the long-press.
		FilesAdapter a = new FilesAdapter(o, lv, FilesAdapter.Mode.offline);
		a.changeJson(((FilesAdapter) lv.getAdapter()).contents);
		lv.setAdapter(a);
		a.onItemLongClick(lv, a.getView(0, null, lv), 0, 0);
		// With exactly one row selected, the info item must be enabled.
		assertTrue(a.actionMode.getMenu().findItem(R.id.info).isEnabled());
	}
}
