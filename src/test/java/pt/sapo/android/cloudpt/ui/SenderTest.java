package pt.sapo.android.cloudpt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import pt.sapo.android.cloudpt.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.sapo.android.cloudpt.TestEnv;
import pt.sapo.android.cloudpt.services.Uploader2;

/** Content shared by other apps, and the "copy" extra, end up in the folder chosen in Sender. */
@RunWith(AppTestRunner.class)
public class SenderTest {

	/**
	 * Root of the server's file tree on disk, where uploads and copies are checked.
	 */
	File root;

	@Before
	public void setUp() throws Exception {
		root = TestEnv.serverRoot();
		TestEnv.signIn();
	}

	/**
	 * Creates the parent folders, writes the text as UTF-8 and returns the file so it can be used
	 * inline.
	 */
	static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	static String read(File f) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** Opens Sender and taps the folders named, one level after the other. */
	static Sender open(Intent intent, String... folders) {
		Sender s = Robolectric.buildActivity(Sender.class, intent).setup().get();
		TestEnv.idle();
		for (String name : folders) {
			int pos = -1;
			// The last entry whose name matches wins. With no match, pos stays -1.
			for (int i = 0; i < s.contents.length; i++)
				if (name.equals(new File(s.contents[i].optString("path")).getName()))
					pos = i;
			((ListView) s.findViewById(android.R.id.list)).performItemClick(null, pos, pos);
			TestEnv.idle();
		}
		return s;
	}

	static void runUploads() {
		// Takes the service intent that Sender started and runs Uploader2 once, with flags 0 and
		// startId 1.
		Robolectric.buildService(Uploader2.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
				.create().startCommand(0, 1);
		TestEnv.idle();
	}

	@Test
	public void sharedDeviceFileIsUploadedIntoTheChosenFolder() throws Exception {
		new File(root, "inbox/sub").mkdirs();
		File local = write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg"), "pixels");
		Sender s = open(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(local)), "inbox", "sub");
		// The action bar title follows the folder reached, here the last one tapped.
		assertEquals("sub", s.getSupportActionBar().getTitle());
		s.send(null);
		assertTrue(s.isFinishing());
		runUploads();
		assertEquals("pixels", read(new File(root, "inbox/sub/photo.jpg")));
	}

	@Test
	public void sharedTextIsUploadedAsATextFile() throws Exception {
		new File(root, "notes").mkdirs();
		Sender s = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, "Shopping list").putExtra(Intent.EXTRA_TEXT, "milk, eggs"), "notes");
		s.send(null);
		TestEnv.idle();
		assertTrue(s.isFinishing());
		runUploads();
		// A text share becomes a file named after the subject plus ".txt", holding EXTRA_TEXT.
		assertEquals("milk, eggs", read(new File(root, "notes/Shopping list.txt")));
	}

	@Test
	public void copyAndMoveWithTheCopyExtraChangeTheServer() throws Exception {
		write(new File(root, "proj/src/a.txt"), "a");
		new File(root, "proj/backup").mkdirs();
		new File(root, "proj/archive").mkdirs();
		// Each "copy" entry is the JSON string of a listing-style object with path and is_dir;
		// here it is the folder /proj/src.
		Intent intent = new Intent().putStringArrayListExtra("copy",
				new ArrayList<String>(Arrays.asList(new JSONObject().put("path", "/proj/src").put("is_dir", true).toString())));

		// browsing starts in the files' own folder, /proj
		Sender s = open(intent, "backup");
		s.copy(null);
		TestEnv.idle();
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertEquals("a", read(new File(root, "proj/backup/src/a.txt")));
		// Copy leaves the source where it was.
		assertTrue(new File(root, "proj/src/a.txt").exists());

		// a folder never goes inside itself
		s = open(intent, "src");
		// Moving /proj/src into /proj/src leaves the tree unchanged.
		s.move(null);
		TestEnv.idle();
		assertTrue(new File(root, "proj/src/a.txt").exists());

		s = open(intent, "archive");
		s.move(null);
		TestEnv.idle();
		assertEquals("a", read(new File(root, "proj/archive/src/a.txt")));
		// A real move removes the source folder.
		assertFalse(new File(root, "proj/src").exists());
	}

	/** Plays another app that serves a shared file as a content:// stream. */
	public static class OtherApp extends android.content.ContentProvider {
		/**
		 * Static so the test can set it before the provider is queried. Every instance serves this
		 * one file.
		 */
		public static File file;
		@Override public boolean onCreate() { return true; }
		@Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// One row with the display name and size columns, the columns the query returns for
			// the shared file.
			android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] { "_display_name", "_size" });
			c.addRow(new Object[] { file.getName(), file.length() });
			return c;
		}
		@Override public android.os.ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
			return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
		}
		@Override public String getType(Uri u) { return "text/plain"; }
		@Override public Uri insert(Uri u, android.content.ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void contentStreamAndFileAreBothUploadedInOneRun() throws Exception {
		new File(root, "inbox").mkdirs();
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		OtherApp.file = write(new File(dir, "other/shared-doc.txt"), "from the other app");
		// Registers OtherApp under the authority used by the content URI below, so resolving that
		// URI reaches it.
		Robolectric.setupContentProvider(OtherApp.class, "com.example.otherapp");
		ArrayList<Uri> uris = new ArrayList<Uri>(Arrays.asList(Uri.parse("content://com.example.otherapp/files/shared-doc.txt"),
				Uri.fromFile(write(new File(dir, "photo.jpg"), "pixels"))));
		Sender s = open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris), "inbox");
		s.send(null);
		runUploads();
		assertEquals("from the other app", read(new File(root, "inbox/shared-doc.txt")));
		assertEquals("pixels", read(new File(root, "inbox/photo.jpg")));
		// After the run the "toUpload" preference holds an empty JSON array, so no upload is left
		// queued.
		assertEquals("[]", android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("toUpload", ""));
	}

	@Test
	public void sendWithNothingUsableCloses() {
		// ACTION_SEND with neither a stream nor text makes Sender finish during setup.
		Sender s = Robolectric.buildActivity(Sender.class, new Intent(Intent.ACTION_SEND)).setup().get();
		assertTrue(s.isFinishing());
	}
}
