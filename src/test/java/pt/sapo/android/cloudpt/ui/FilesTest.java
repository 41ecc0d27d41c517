/*
 * Tests the main file browser against files under the served root: listing and navigation, opening
 * a file, keeping files offline, selection menus, uploading from the file picker, folder
 * operations, copy and move, search, sort, sharing, and refusing bad names or downloads without
 * space. Static helpers drive the screens as a user would (open, tap, select, menu, answer,
 * started), and the ones that trigger work idle TestEnv so background tasks and their UI updates
 * finish before the next assertion. Other test classes reuse these helpers, read and the instance
 * write method. setUp signs in, reports external storage as mounted and registers free space for
 * the app's external files folder, which the download tests depend on.
 */
package pt.sapo.android.cloudpt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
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
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.DownloadType;

/** The jobs of the main browser, run against the server stand-in. */
@RunWith(AppTestRunner.class)
public class FilesTest {

	/**
	 * Served root for this test, set in setUp; write resolves every path against it.
	 */
	File root;

	@Before
	public void setUp() throws Exception {
		root = TestEnv.serverRoot();
		TestEnv.signIn();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The path gets 100000 blocks, all free and available; downloadWithoutSpaceIsRefused later
		// registers zeros for the same folder.
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 100000, 100000,
				100000);
	}

	/**
	 * Writes text as UTF-8 to a path relative to root, creating parent folders, and returns the
	 * file so callers can check or delete it.
	 */
	File write(String path, String text) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	public static String read(File f) throws Exception {
		// Reads the whole file as UTF-8, the same encoding that write uses.
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static Files open(String path) {
		Files f = Robolectric.buildActivity(Files.class,
				new Intent().putExtra("path", path)).setup().get();
		TestEnv.idle();
		return f;
	}

	/**
	 * Reads the screen's loaded contents array rather than the ListView rows, so the order is the
	 * one the screen keeps after sorting or searching.
	 */
	static List<String> names(CommonFiles f) {
		List<String> r = new ArrayList<String>();
		for (JSONObject o : f.contents)
			r.add(Api.fileName(o));
		return r;
	}

	static boolean menu(SherlockFragmentActivity a, int id) {
		// Returns whether the screen handled the item, then idles so any work the item started has
		// finished.
		boolean done = a.onOptionsItemSelected(new ActionMenuItem(a, 0, id, 0, 0, "item"));
		TestEnv.idle();
		return done;
	}

	static void select(Activity a, int... positions) {
		ListView lv = (ListView) a.findViewById(android.R.id.list);
		// Earlier checks are cleared so the selection is exactly the positions given; the choice
		// mode is set before checking because the default mode ignores checks.
		lv.clearChoices();
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		for (int p : positions)
			lv.setItemChecked(p, true);
	}

	static void tap(Activity a, int position) {
		((ListView) a.findViewById(android.R.id.list)).performItemClick(null, position, position);
		TestEnv.idle();
	}

	/** Types text into the dialog shown and presses OK. */
	static void answer(String text) {
		// Acts on the latest dialog shown; with null nothing is typed, which is how confirmation
		// dialogs are answered, and otherwise the dialog's view is used as an EditText.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null)
			((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.idle();
	}

	static Intent started(Activity a, Class<?> screen) {
		// Each call consumes one started intent and fails if that intent targets a different
		// screen.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void browseEntersFoldersAndGoesBack() throws Exception {
		write("browse/Docs/a.txt", "a");
		write("browse/b.txt", "b");
		Files f = open("/browse");
		// Folders list before files, so Docs comes ahead of b.txt.
		assertEquals(Arrays.asList("Docs", "b.txt"), names(f));
		assertTrue(Files.getButton(f).isEnabled());

		tap(f, 0);
		assertEquals("Docs", f.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("a.txt"), names(f));

		// Back returns to the parent folder: the title reverts to "browse" and both rows reappear.
		f.onBackPressed();
		TestEnv.idle();
		assertEquals("browse", f.getSupportActionBar().getTitle());
		assertEquals(2, names(f).size());
	}

	@Test
	public void tappedFileIsDownloadedAndOfferedToAViewer() throws Exception {
		write("open/note.txt", "hello");
		Files f = open("/open");
		tap(f, 0);

		// Tapping a file downloads it and offers a VIEW intent wrapped in a chooser; the VIEW data
		// points at the downloaded copy, which must hold "hello".
		Intent chooser = shadowOf(f).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("hello", read(new File(view.getData().getPath())));
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// A closed or absent progress dialog and no toast show that the download ended without an
		// error.
		assertTrue(progress == null || !progress.isShowing());
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void keptOfflineFileShowsInTheOfflineList() throws Exception {
		write("offline/keep.txt", "kept");
		Files f = open("/offline");
		select(f, 0);
		assertTrue(menu(f, R.id.download));
		Intent service = shadowOf(f).getNextStartedService();
		assertEquals(Downloader.class.getName(), service.getComponent().getClassName());
		// The download service runs from the browser's own intent, so the offline copy exists
		// before the offline list is opened.
		Robolectric.buildService(Downloader.class, service).create().startCommand(0, 1);
		TestEnv.idle();

		menu(f, R.id.offline);
		assertEquals(Arrays.asList("keep.txt"), names(f));
		// Offline entries keep their server path, not the local one.
		assertEquals("/offline/keep.txt", Api.Fields.path.optString(f.contents[0]));
	}

	/** Long-presses the row, as a user starts the selection, and returns the selection menu. */
	static com.actionbarsherlock.view.Menu longPress(Files f, int position) {
		ListView lv = (ListView) f.findViewById(android.R.id.list);
		// Calls the long-click listener directly with the row view taken from the adapter, then
		// returns the menu of the action mode that the long press opened.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(position, null, lv), position, position);
		return f.adapter.actionMode.getMenu();
	}

	@Test
	public void selectionMenuFitsTheSelection() throws Exception {
		// The folder sorts first, so it is row 0; copy.txt exists only as a local offline copy.
		new File(root, "sel/Folder").mkdirs();
		File copy = new File(DownloadType.offline.toPath(), "sel/copy.txt");
		copy.getParentFile().mkdirs();
		copy.createNewFile();
		Files f = open("/sel");
		// a folder alone is neither kept offline nor exported
		assertFalse(longPress(f, 0).findItem(R.id.export).isEnabled());
		// The action mode is finished so the next long press starts a fresh selection in the
		// offline list.
		f.adapter.actionMode.finish();

		menu(f, R.id.offline);
		// In the offline list the only row is copy.txt, and info is enabled for it.
		assertTrue(longPress(f, 0).findItem(R.id.info).isEnabled());
	}

	@Test
	public void fileChosenInFilePickerIsUploadedIntoTheFolder() throws Exception {
		new File(root, "up").mkdirs();
		Files f = open("/up");
		menu(f, R.id.upload_device);
		Intent pick = started(f, FilePicker.class);
		// The picker receives the target folder as its path extra.
		assertEquals("/up", pick.getStringExtra("path"));

		// A file in external storage gives the picker something to list and upload.
		FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "photo.txt"));
		out.write("pixels".getBytes());
		out.close();
		// The permission is granted before the picker is built, so it can list external storage.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		FilePicker picker = Robolectric.buildActivity(FilePicker.class, pick).setup().get();
		TestEnv.idle();
		// The row is found by name because the picker's listing may include other external storage
		// entries.
		select(picker, names(picker).indexOf("photo.txt"));
		menu(picker, R.id.upload);
		Robolectric.buildService(Uploader2.class, shadowOf(picker).getNextStartedService()).create()
				.startCommand(0, 1);
		TestEnv.idle();

		assertEquals("pixels", read(new File(root, "up/photo.txt")));
		// The browser shows the upload without being reopened.
		assertEquals(Arrays.asList("photo.txt"), names(f));
	}

	@Test
	public void filePickerListsAFolderThatCannotBeReadAsEmpty() throws Exception {
		File gone = new File(Environment.getExternalStorageDirectory(), "Gone");
		gone.mkdirs();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		FilePicker picker = Robolectric.buildActivity(FilePicker.class).setup().get();
		TestEnv.idle();
		// The folder is deleted after it is listed but before it is tapped, so opening it fails to
		// read and the picker must show zero rows.
		int at = names(picker).indexOf("Gone");
		gone.delete();
		picker.onItemClick(null, null, at, at);
		TestEnv.idle();
		assertEquals(0, ((ListView) picker.findViewById(android.R.id.list)).getCount());
	}

	@Test
	public void newFolderRenameAndDeleteChangeTheServer() throws Exception {
		new File(root, "ops").mkdirs();
		Files f = open("/ops");
		menu(f, R.id.new_folder);
		// Creating a folder is answered by typing its name into the dialog, and the listing
		// updates at once.
		answer("New");
		assertTrue(new File(root, "ops/New").isDirectory());
		assertEquals(Arrays.asList("New"), names(f));

		select(f, 0);
		menu(f, R.id.edit);
		answer("Renamed");
		assertTrue(new File(root, "ops/Renamed").isDirectory());
		assertFalse(new File(root, "ops/New").exists());
		assertEquals(Arrays.asList("Renamed"), names(f));

		select(f, 0);
		menu(f, R.id.trash);
		answer(null);
		assertFalse(new File(root, "ops/Renamed").exists());
		assertEquals(0, names(f).size());
	}

	@Test
	public void copyAndMoveThroughSender() throws Exception {
		write("cm/a.txt", "a");
		write("cm/b.txt", "b");
		new File(root, "cm/dest").mkdirs();
		Files f = open("/cm");
		// The folder comes first, so rows are dest, a.txt and b.txt at positions 0, 1 and 2.
		assertEquals(Arrays.asList("dest", "a.txt", "b.txt"), names(f));

		select(f, 1);
		menu(f, R.id.copy_move);
		Intent copy = started(f, Sender.class);
		Sender s = Robolectric.buildActivity(Sender.class, copy).setup().get();
		TestEnv.idle();
		// Tapping row 0 in Sender enters dest, and copy then copies the chosen file there.
		tap(s, 0);
		s.copy(null);
		TestEnv.idle();
		assertTrue(new File(root, "cm/dest/a.txt").exists());
		// A copy leaves the source file in place.
		assertTrue(new File(root, "cm/a.txt").exists());

		select(f, 2);
		menu(f, R.id.copy_move);
		Intent move = started(f, Sender.class);
		s = Robolectric.buildActivity(Sender.class, move).setup().get();
		TestEnv.idle();
		tap(s, 0);
		// A move to dest removes b.txt from /cm.
		s.move(null);
		TestEnv.idle();
		assertTrue(new File(root, "cm/dest/b.txt").exists());
		assertFalse(new File(root, "cm/b.txt").exists());

		// The browser relists only after receiving the Sender result; afterwards b.txt is gone and
		// the copied a.txt stays.
		shadowOf(f).receiveResult(move, Activity.RESULT_OK, null);
		TestEnv.idle();
		assertEquals(Arrays.asList("dest", "a.txt"), names(f));
	}

	@Test
	public void searchListsMatchesBelowTheFolder() throws Exception {
		write("find/x/report1.txt", "1");
		write("find/report2.txt", "2");
		write("find/other.txt", "3");
		Files f = open("/find");
		menu(f, R.id.search);
		answer("report");
		// Search reaches subfolders, lists matches by name and keeps each match's full server
		// path.
		assertEquals(Arrays.asList("report1.txt", "report2.txt"), names(f));
		assertEquals("/find/x/report1.txt", Api.Fields.path.optString(f.contents[0]));

		f.onBackPressed();
		TestEnv.idle();
		// Back leaves the results and restores the folder's normal listing, with folder x first
		// and then the files by name.
		assertEquals(Arrays.asList("x", "other.txt", "report2.txt"), names(f));
	}

	@Test
	public void sortKeepsFoldersFirst() throws Exception {
		write("sorted/a.txt", "aaa");
		write("sorted/b.txt", "b");
		write("sorted/c.txt", "cc");
		new File(root, "sorted/z").mkdirs();
		Files f = open("/sorted");
		assertEquals(Arrays.asList("z", "a.txt", "b.txt", "c.txt"), names(f));

		menu(f, R.id.sort);
		// Option 1 reverses the name order, giving c, b, a, while the folder z stays first.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Arrays.asList("z", "c.txt", "b.txt", "a.txt"), names(f));

		menu(f, R.id.sort);
		// Option 4 orders by size from largest to smallest: a.txt holds 3 bytes, c.txt 2 and b.txt
		// 1, so the files come a, c, b after z.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		assertEquals(Arrays.asList("z", "a.txt", "c.txt", "b.txt"), names(f));
	}

	@Test
	public void sharingSendsANewLink() throws Exception {
		write("share/s.txt", "s");
		Files f = open("/share");
		// share receives the send intent and the row positions to share, here row 0, s.txt.
		f.share(new Intent(Intent.ACTION_SEND).setType("*/*"), Arrays.asList(0));
		TestEnv.idle();

		Intent sent = shadowOf(f).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		String url = sent.getStringExtra(Intent.EXTRA_TEXT);
		boolean listed = false;
		// The sent text must match the url of a link listed for /share/s.txt; any single match
		// passes.
		for (JSONObject link : Api.listLinks())
			listed |= url.equals(link.optString("url")) && "/share/s.txt".equals(Api.Fields.path.optString(link));
		assertTrue(url, listed);
	}

	@Test
	public void invalidFolderNameIsRefused() throws Exception {
		new File(root, "bad").mkdirs();
		Files f = open("/bad");
		menu(f, R.id.new_folder);
		// The name is refused with a toast that quotes it, and no folder is created.
		answer("what?");
		assertEquals(f.getString(R.string.invalid_file_name, "what?"), ShadowToast.getTextOfLatestToast());
		assertEquals(0, new File(root, "bad").list().length);
	}

	@Test
	public void downloadWithoutSpaceIsRefused() throws Exception {
		write("full/big.txt", "big");
		Files f = open("/full");
		// Registering zero blocks for the external files folder leaves no room, so tapping big.txt
		// must show the not-enough-space toast.
		ShadowStatFs.registerStats(f.getExternalFilesDir(null), 0, 0, 0);
		tap(f, 0);
		assertEquals(f.getString(R.string.not_enough_space, "big.txt"), ShadowToast.getTextOfLatestToast());
		// No viewer is started after the download is refused.
		assertEquals(null, shadowOf(f).getNextStartedActivity());
	}
}
