/*
 * Tests OnlinePicker as opened by another app's ACTION_GET_CONTENT, browsing folders that are
 * written straight into the test server's root on disk. setUp signs in and fakes mounted external
 * storage before any picker is built. The helpers open a picker with a MIME type, click a row by
 * its file name and read the names the picker currently holds. The tests cover the bytes of the
 * returned copy, the type filter and going back to the root.
 */
package pt.sapo.android.cloudpt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import pt.sapo.android.cloudpt.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import pt.sapo.android.cloudpt.TestEnv;

/** Another app's GET_CONTENT gets back a local copy of the cloud file the user taps. */
@RunWith(AppTestRunner.class)
public class OnlinePickerTest {

	/**
	 * Root of the server's file tree on disk; a file at root/pick/x is seen by the app as /pick/x.
	 */
	File root;

	@Before
	public void setUp() throws Exception {
		root = TestEnv.serverRoot();
		TestEnv.signIn();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers StatFs figures for the app's external files directory, so code that reads free
		// space there gets nonzero values.
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 100000, 100000,
				100000);
	}

	static OnlinePicker open(String type) {
		OnlinePicker p = Robolectric.buildActivity(OnlinePicker.class,
				new Intent(Intent.ACTION_GET_CONTENT).setType(type)).setup().get();
		TestEnv.idle();
		return p;
	}

	static void tap(OnlinePicker p, String name) {
		// The position is the index in p.contents, so a name that appears twice resolves to its
		// first entry.
		int pos = names(p).indexOf(name);
		((ListView) p.findViewById(android.R.id.list)).performItemClick(null, pos, pos);
		TestEnv.idle();
	}

	static List<String> names(OnlinePicker p) {
		List<String> r = new ArrayList<String>();
		for (JSONObject o : p.contents)
			r.add(new File(o.optString("path")).getName());
		return r;
	}

	@Test
	public void pickedFileIsReturnedWithTheServerBytes() throws Exception {
		File remote = new File(root, "pick/Docs/report.pdf");
		remote.getParentFile().mkdirs();
		byte[] bytes = new byte[50000];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (i * 31);
		java.nio.file.Files.write(remote.toPath(), bytes);

		OnlinePicker p = open("*/*");
		// Before any tap no result has been set, so the default RESULT_CANCELED is reported.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		tap(p, "pick");
		tap(p, "Docs");
		assertEquals("Docs", p.getSupportActionBar().getTitle());
		tap(p, "report.pdf");

		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		File local = new File(shadowOf(p).getResultIntent().getData().getPath());
		assertEquals(Arrays.toString(bytes), Arrays.toString(java.nio.file.Files.readAllBytes(local.toPath())));
		assertEquals(true, p.isFinishing());
		// the progress dialog was shown during the download and is gone
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void callerTypeKeepsFoldersAndMatchingFiles() throws Exception {
		new File(root, "mixed/sub").mkdirs();
		java.nio.file.Files.write(new File(root, "mixed/a.jpg").toPath(), new byte[] { 1 });
		java.nio.file.Files.write(new File(root, "mixed/b.txt").toPath(), new byte[] { 2 });
		OnlinePicker p = open("text/*");
		tap(p, "mixed");
		assertEquals(Arrays.asList("sub", "b.txt"), names(p));
		p.onBackPressed();
		TestEnv.idle();
		// Back from /mixed returns the picker to the root path "/".
		assertEquals("/", p.path);
	}
}
