/*
 * Drives the shares and links screens under Robolectric against files written into the server's
 * root folder. Each test signs in first, makes share or upload links through Api, then builds the
 * screen and idles the looper so its background load finishes before rows are read. The main test
 * follows a link from the browser's menus into the links screen, into the link editor and back,
 * checking which list each link lands in, that a deleted link disappears and that the selection's
 * edit action opens the checked link. The last test checks how the share action view switches
 * between its two children.
 */
package pt.sapo.android.cloudpt.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import pt.sapo.android.cloudpt.AppTestRunner;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.TestEnv;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.Utils;

/** The shared-links list, the upload-links list and upload-to-me links. */
@RunWith(AppTestRunner.class)
public class SharesTest {
	/**
	 * Server root folder, set again before every test so helpers can write files the server will
	 * serve.
	 */
	File root;

	@Before
	public void setUp() throws Exception {
		root = TestEnv.serverRoot();
		TestEnv.signIn();
	}

	/**
	 * Writes the single byte "x" under the root, making parent folders, and returns the same
	 * relative path (for example "pages/p1.txt") so it can go straight into Api.getShares.
	 */
	String file(String path) throws Exception {
		new File(root, path).getParentFile().mkdirs();
		java.nio.file.Files.write(new File(root, path).toPath(), "x".getBytes());
		return path;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The row showing the given file name in the given folder, checking the visits it shows; -1 if none. */
	static int row(ListView list, String name, String folder) {
		// Each row is built fresh with getView(i, null, list), so the texts come from the
		// adapter's current data, not from views already on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(text(row, android.R.id.text1)) && folder.equals(text(row, android.R.id.text2))) {
				// A matching row must also show "0" visits; if it does not, the assertion fails
				// instead of the loop moving on.
				assertEquals("0", text(row, R.id.views));
				return i;
			}
		}
		return -1;
	}

	static Shares shares() {
		// setup() takes the activity through create, start and resume; the idle then lets the
		// queued list load run before any caller counts rows.
		Shares s = Robolectric.buildActivity(Shares.class).setup().get();
		TestEnv.idle();
		return s;
	}

	@Test
	public void sharesScreenListsEveryLink() throws Exception {
		Api.getShares(file("listed/one.txt"));
		Shares s = shares();
		// The screen must show one row per link the server reports, not only the link made here.
		assertEquals(Api.listLinks().length, s.rv.getChildCount());
		boolean shown = false;
		for (int i = 0; i < s.rv.getChildCount(); i++) {
			View row = s.rv.getChildAt(i);
			// The or-assignment keeps shown true once any row matches both the name and its
			// folder.
			shown |= "one.txt".equals(text(row, android.R.id.text1)) && "/listed".equals(text(row, android.R.id.text2));
		}
		assertTrue(shown);
	}

	@Test
	public void linksScreenListsLinksAndUploadLinksAndOpensThemInTheEditor() throws Exception {
		String id = Api.getShares(file("pages/p1.txt")).getString("shareid");
		// 3 * 86400 = 259200 seconds, three days; the returned expiry text is kept to compare with
		// the editor's spinner later.
		String expires = Api.setLinkTTL(id, 3 * 86400).getString("expires");
		Api.getShares(file("pages/p2.txt"));
		file("pages/inbox/keep.txt");
		// an upload link for the folder, made from the browser
		Files f = FilesTest.open("/pages");
		FilesTest.select(f, 0);
		FilesTest.menu(f, R.id.upload2me);
		// The upload-to-me action must start ShareLink, which shows the upload2me title and hides
		// the direct link.
		ShareLink s = ShareLinkTest.open(FilesTest.started(f, ShareLink.class));
		assertEquals(s.getString(R.string.upload2me), s.getTitle().toString());
		assertEquals(View.GONE, s.directLink.getVisibility());
		ShareLinkTest.menu(s, R.id.edit);

		FilesTest.menu(f, R.id.shares);
		// Links is built from the intent the browser started through its shares item, so it gets
		// the same extras.
		Links l = Robolectric.buildActivity(Links.class, FilesTest.started(f, Links.class)).setup().get();
		TestEnv.idle();
		ListView links = l.links.getListView();
		assertTrue(row(links, "p2.txt", "/pages") >= 0);
		// The upload link for the folder appears only in the uploads list, never among plain
		// links.
		assertEquals(-1, row(links, "inbox", "/pages"));
		assertTrue(row(l.uploads.getListView(), "inbox", "/pages") >= 0);

		// a tapped link opens with its expiry; deleted there, it is gone on return
		int i = row(links, "p1.txt", "/pages");
		// The position is passed both as position and as id; the clicked view may be null here.
		links.performItemClick(null, i, i);
		TestEnv.idle();
		Intent edit = FilesTest.started(l, ShareLink.class);
		ShareLink editor = ShareLinkTest.open(edit);
		// The server's expiry, parsed with Api.modifiedFormat and formatted with the editor's own
		// dateFormat, must equal the text the spinner shows as selected.
		assertEquals(editor.dateFormat.format(Api.modifiedFormat.parse(expires)),
				((TextView) editor.spinner.getSelectedView()).getText().toString());
		ShareLinkTest.menu(editor, R.id.trash);
		// The editor's result code is handed back to the list with receiveResult, which is how
		// Robolectric delivers an activity result; the idle lets the list reload.
		shadowOf(l).receiveResult(edit, shadowOf(editor).getResultCode(), null);
		TestEnv.idle();
		assertEquals(-1, row(links, "p1.txt", "/pages"));

		// a long-press starts the selection; its edit opens the checked link
		i = row(links, "p2.txt", "/pages");
		links.getOnItemLongClickListener().onItemLongClick(links, links.getAdapter().getView(i, null, links), i, i);
		// actionMode is not reachable from the test, so reflection reads it to get the menu the
		// long-press opened.
		Field mode = LinksFragment.class.getDeclaredField("actionMode");
		mode.setAccessible(true);
		Menu menu = ((ActionMode) mode.get(l.links)).getMenu();
		assertTrue(menu.findItem(R.id.edit).isEnabled() && menu.findItem(R.id.share).isEnabled());
		l.onOptionsItemSelected(menu.findItem(R.id.edit));
		TestEnv.idle();
		// The editor gets the checked rows as a serialized list under "copy"; its first entry must
		// be the long-pressed link.
		JSONObject opened = Utils.jsonDesserializer(FilesTest.started(l, ShareLink.class).getStringArrayListExtra("copy")).get(0);
		assertEquals("/pages/p2.txt", Api.Fields.path.optString(opened));
	}

	@Test
	public void disabledShareActionShowsItsSecondView() {
		// The provider's action view is a ViewSwitcher showing child 0 while enabled.
		ViewSwitcher v = (ViewSwitcher) new DiscoShareActionProvider(shares()).onCreateActionView();
		assertEquals(0, v.getDisplayedChild());
		v.setEnabled(false);
		// Disabling twice must still show child 1, so setEnabled selects a child by state rather
		// than toggling.
		v.setEnabled(false);
		assertEquals(1, v.getDisplayedChild());
		v.setEnabled(true);
		assertEquals(0, v.getDisplayedChild());
	}
}
