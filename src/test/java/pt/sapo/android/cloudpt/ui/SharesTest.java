package pt.sapo.android.cloudpt.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;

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
	File root;

	@Before
	public void setUp() throws Exception {
		root = TestEnv.serverRoot();
		TestEnv.signIn();
	}

	String file(String path) throws Exception {
		new File(root, path).getParentFile().mkdirs();
		java.nio.file.Files.write(new File(root, path).toPath(), "x".getBytes());
		return path;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The row showing the given file name, checking the folder and visits it shows. */
	static int row(ListView list, String name, String folder) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(text(row, android.R.id.text1))) {
				assertEquals(folder, text(row, android.R.id.text2));
				assertEquals("0", text(row, R.id.views));
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	static Shares sharesFromFiles() {
		Files f = FilesTest.open("/");
		FilesTest.menu(f, R.id.shares);
		Shares s = Robolectric.buildActivity(Shares.class, FilesTest.started(f, Shares.class)).setup().get();
		TestEnv.idle();
		return s;
	}

	static ListView host(Shares s, Fragment fragment) {
		s.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		s.getSupportFragmentManager().executePendingTransactions();
		TestEnv.idle();
		return (ListView) fragment.getView().findViewById(android.R.id.list);
	}

	@Test
	public void sharesScreenListsEveryLink() throws Exception {
		Api.getShares(file("listed/one.txt"));
		Shares s = sharesFromFiles();
		assertEquals(Api.listLinks().length, s.rv.getChildCount());
		boolean shown = false;
		for (int i = 0; i < s.rv.getChildCount(); i++) {
			View row = s.rv.getChildAt(i);
			shown |= "one.txt".equals(text(row, android.R.id.text1)) && "/listed".equals(text(row, android.R.id.text2));
		}
		assertTrue(shown);
	}

	@Test
	public void tappedLinkInTheLinksListOpensItsEditor() throws Exception {
		String path = file("tap/two.txt");
		String id = Api.getShares(path).getString("shareid");
		String expires = Api.setLinkTTL(id, 3 * 86400).getString("expires");
		Shares s = sharesFromFiles();
		LinksFragment links = new LinksFragment();
		ListView list = host(s, links);
		links.setData(Api.listLinks());
		TestEnv.idle();
		int i = row(list, "two.txt", "/tap");
		list.performItemClick(null, i, i);
		TestEnv.idle();

		Intent edit = FilesTest.started(s, ShareLink.class);
		JSONObject file = Utils.jsonDesserializer(edit.getStringArrayListExtra("copy")).get(0);
		assertEquals(id, file.getString("shareid"));
		ShareLink editor = ShareLinkTest.open(edit);
		assertTrue(editor.menu.findItem(R.id.trash).isEnabled());
		assertEquals(editor.dateFormat.format(Api.modifiedFormat.parse(expires)),
				((TextView) editor.spinner.getSelectedView()).getText().toString());
	}

	@Test
	public void uploadToMeLinkIsMadeForAFolderAndListed() throws Exception {
		file("u2m/inbox/keep.txt");
		Files f = FilesTest.open("/u2m");
		FilesTest.select(f, 0);
		FilesTest.menu(f, R.id.upload2me);
		ShareLink s = ShareLinkTest.open(FilesTest.started(f, ShareLink.class));
		assertEquals(s.getString(R.string.upload2me), s.getTitle().toString());
		assertEquals(View.GONE, s.directLink.getVisibility());
		ShareLinkTest.menu(s, R.id.edit);

		JSONObject[] uploads = Api.listUploadLinks();
		Upload2MeFragment fragment = new Upload2MeFragment();
		ListView list = host(sharesFromFiles(), fragment);
		fragment.setData(uploads);
		TestEnv.idle();
		assertEquals(uploads.length, list.getAdapter().getCount());
		row(list, "inbox", "/u2m");
		for (JSONObject l : Api.listLinks())
			assertNotEquals("/u2m/inbox", Api.Fields.path.optString(l));
	}

	@Test
	public void disabledShareActionShowsItsSecondView() {
		ViewSwitcher v = (ViewSwitcher) new DiscoShareActionProvider(sharesFromFiles()).onCreateActionView();
		assertEquals(0, v.getDisplayedChild());
		v.setEnabled(false);
		v.setEnabled(false);
		assertEquals(1, v.getDisplayedChild());
		v.setEnabled(true);
		assertEquals(0, v.getDisplayedChild());
	}
}
