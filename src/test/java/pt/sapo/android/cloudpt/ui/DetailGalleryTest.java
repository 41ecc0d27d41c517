/*
 * Exercises Detail and PhotoGallery the way a user reaches them: open a folder in Files, select or
 * tap a row, take the started intent with FilesTest.started and build that screen from it.
 * FilesTest's static helpers pick menu items and answer dialogs, and a FilesTest instance pointed
 * at this test's root writes the server files. Each test checks both the screen and the files
 * under the served root.
 */
package pt.sapo.android.cloudpt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import pt.sapo.android.cloudpt.AppTestRunner;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.TestEnv;

/** File details and the photo gallery, opened from the browser as a user does. */
@RunWith(AppTestRunner.class)
public class DetailGalleryTest {

	File root;

	@Before
	public void setUp() throws Exception {
		root = TestEnv.serverRoot();
		TestEnv.signIn();
	}

	/** FilesTest's way of putting files on the server. */
	FilesTest writer() {
		FilesTest writer = new FilesTest();
		writer.root = root;
		return writer;
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// Builds the screen from the given intent through its full setup lifecycle, then idles so
		// its loading finishes before it is returned.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		TestEnv.idle();
		return activity;
	}

	@Test
	public void detailShowsTheFileAndDeletesIt() throws Exception {
		// "twelve bytes" is 12 bytes in UTF-8, which is why the detail must read "Size: 12 B".
		File file = writer().write("Docs/report.txt", "twelve bytes");
		Files files = FilesTest.open("/Docs");
		FilesTest.select(files, 0);
		FilesTest.menu(files, R.id.info);
		Detail detail = open(Detail.class, FilesTest.started(files, Detail.class));

		String info = ((TextView) detail.findViewById(android.R.id.text1)).getText().toString();
		assertTrue(info, info.contains("Name: report.txt") && info.contains("Folder: /Docs")
				&& info.contains("Size: 12 B") && info.contains("Type: text/plain"));

		FilesTest.menu(detail, R.id.trash);
		// Answering with null presses OK without typing, which confirms the delete.
		FilesTest.answer(null);
		assertFalse(file.exists());
		// The detail ends with RESULT_OK and finishes, which is what the browser receives back.
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertTrue(detail.isFinishing());
	}

	@Test
	public void detailOfAFolderRenamesItAndKeepsNothingOffline() throws Exception {
		// Tree holds only the folder Sub, so row 0 is a folder.
		new File(root, "Tree/Sub").mkdirs();
		Files files = FilesTest.open("/Tree");
		FilesTest.select(files, 0);
		FilesTest.menu(files, R.id.info);
		Intent shown = FilesTest.started(files, Detail.class);
		Detail detail = open(Detail.class, shown);
		MenuBuilder menu = new MenuBuilder(detail);
		// Filling a fresh MenuBuilder lets the test inspect item visibility without an action bar.
		detail.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.download).isVisible() || menu.findItem(R.id.export).isVisible());
		// Even when download is picked directly, a folder starts no service.
		FilesTest.menu(detail, R.id.download);
		assertNull(shadowOf(detail.getApplication()).getNextStartedService());

		FilesTest.menu(detail, R.id.edit);
		FilesTest.answer("Leaf");
		assertTrue(new File(root, "Tree/Leaf").isDirectory());
		// Hands the detail's result back to the browser under the intent it started; after idling,
		// the browser lists Leaf in place of Sub.
		shadowOf(files).receiveResult(shown, shadowOf(detail).getResultCode(), null);
		TestEnv.idle();
		assertEquals(java.util.Arrays.asList("Leaf"), FilesTest.names(files));
	}

	@Test
	public void galleryPagesThroughTheFolderImagesAndDeletesTheShownOne() throws Exception {
		FilesTest writer = writer();
		// Three images and one text file are written, and the gallery must page only the three
		// images.
		for (String name : new String[] { "a.png", "b.png", "c.png" }) {
			writer.write("Pics/" + name, "not really an image");
		}
		writer.write("Pics/readme.txt", "text");
		Files files = FilesTest.open("/Pics");
		// Row 1 is b.png in the listing a.png, b.png, c.png, readme.txt, so the gallery opens on
		// b.png.
		FilesTest.tap(files, 1);
		PhotoGallery gallery = open(PhotoGallery.class, FilesTest.started(files, PhotoGallery.class));
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("b.png", gallery.getTitle().toString());

		// The activity title follows the pager's current page.
		pager.setCurrentItem(2);
		assertEquals("c.png", gallery.getTitle().toString());

		// Deleting c.png, the last page, leaves two pages, and the title falls back to the
		// previous image, b.png.
		FilesTest.menu(gallery, R.id.trash);
		FilesTest.answer(null);
		assertFalse(new File(root, "Pics/c.png").exists());
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("b.png", gallery.getTitle().toString());
	}
}
