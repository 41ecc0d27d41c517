/*
 * Tests ShareLink, opened either from Files through the FilesTest helpers or directly with a
 * "copy" extra. Positions 0 to 3 of the expiry spinner mean never, or 1, 30 or 90 days added to
 * today at 23:59, and position 4 opens a date picker. setUp moves the default time zone so local
 * time is in the 15:00 hour, and tearDown puts the saved zone back. Saved links are read back from
 * the server with Api.getShares or Api.uploadLink, and their expiry is compared to the minute.
 */
package pt.sapo.android.cloudpt.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pt.sapo.android.cloudpt.AppTestRunner;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.TestEnv;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.Utils;

/** ShareLink: a file's link with its expiry, short URL and direct link, and deleting it. */
@RunWith(AppTestRunner.class)
public class ShareLinkTest {
	/**
	 * Captured when the instance is built, before setUp changes the default, so tearDown can
	 * restore it.
	 */
	TimeZone zone = TimeZone.getDefault();
	File root;

	@Before
	public void setUp() throws Exception {
		root = TestEnv.serverRoot();
		TestEnv.signIn();
		// a zone where it is now 15:xx, so "today at 23:59" is checked in the afternoon half
		int off = ((15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) + 24) % 24;
		// Offsets above 12 are taken as negative, so 19 becomes -5 and the zone is "GMT-5". Every
		// offset therefore stays within -11 to +12.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", off > 12 ? off - 24 : off)));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	String file(String path) throws Exception {
		new File(root, path).getParentFile().mkdirs();
		// "12345" is 5 bytes, so the size line is expected to read humanReadableSize(5, true).
		java.nio.file.Files.write(new File(root, path).toPath(), "12345".getBytes());
		return path;
	}

	static ShareLink open(Intent i) {
		ShareLink s = Robolectric.buildActivity(ShareLink.class, i).setup().get();
		TestEnv.idle();
		return s;
	}

	static ShareLink openFromFiles(String folder) {
		return openFromFiles(folder, R.id.share);
	}

	static ShareLink openFromFiles(String folder, int item) {
		Files f = FilesTest.open(folder);
		// Selects the first row of the folder, runs the menu item, and reads back the ShareLink
		// intent that Files started.
		FilesTest.select(f, 0);
		FilesTest.menu(f, item);
		return open(FilesTest.started(f, ShareLink.class));
	}

	/** As the spinner's list does; (int, boolean), as Robolectric's setSelection(int) reports twice. */
	static void pick(ShareLink s, int position) {
		// The false argument turns off animation.
		s.spinner.setSelection(position, false);
		TestEnv.idle();
	}

	static void menu(ShareLink s, int id) {
		s.onOptionsItemSelected(s.menu.findItem(id));
		TestEnv.idle();
	}

	/**
	 * Changes c itself: the time becomes 23:59 and then the days are added, with seconds left as
	 * they were. For example, days = 1 gives tomorrow at 23:59.
	 */
	static long endOfDay(Calendar c, int days) {
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTimeInMillis();
	}

	static void assertExpires(long expected, String path) throws Exception {
		assertExpires(expected, Api.getShares(path));
	}

	static void assertExpires(long expected, JSONObject link) throws Exception {
		assertFalse(link.optBoolean("lives_forever"));
		// The expires string is parsed with the API's own date format.
		long expires = Api.modifiedFormat.parse(link.getString("expires")).getTime();
		// to the minute: the seconds are those of the moment the app and the test read the clock
		assertEquals(expected / 60000, expires / 60000);
	}

	@Test
	public void linkIsSavedWithExpiryShortUrlSharedAsDirectLinkAndDeleted() throws Exception {
		String path = file("job/a.txt");
		ShareLink s = openFromFiles("/job");
		assertEquals("a.txt", ((TextView) s.findViewById(android.R.id.text1)).getText().toString());
		assertEquals(Utils.humanReadableSize(5, true), ((TextView) s.findViewById(android.R.id.text2)).getText().toString());
		// Delete stays disabled until a link exists.
		assertFalse(s.menu.findItem(R.id.trash).isEnabled());

		pick(s, 1);
		s.shortUrl.setChecked(true);
		menu(s, R.id.edit);
		assertExpires(endOfDay(Calendar.getInstance(), 1), path);
		JSONObject link = Api.getShares(path);
		assertTrue(link.has("url_short"));
		assertTrue(s.menu.findItem(R.id.trash).isEnabled());

		s.directLink.performClick();
		// Choosing the direct link disables the short URL option.
		assertFalse(s.shortUrl.isEnabled());
		// The private listener is reached by reflection, so a share target can be picked without
		// the chooser UI.
		Field f = ShareActionProvider.class.getDeclaredField("mOnShareTargetSelectedListener");
		f.setAccessible(true);
		ShareActionProvider provider = (ShareActionProvider) s.menu.findItem(R.id.share).getActionProvider();
		((ShareActionProvider.OnShareTargetSelectedListener) f.get(provider)).onShareTargetSelected(provider,
				new Intent(Intent.ACTION_SEND));
		TestEnv.idle();
		// The text sent is the link's url_download, not its short or normal URL.
		assertEquals(link.getString("url_download"),
				shadowOf(s).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		menu(s, R.id.trash);
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		for (JSONObject l : Api.listLinks())
			assertNotEquals(path, Api.Fields.path.optString(l));
	}

	@Test
	public void validityOptionsNeverOrAdd1_30_90DaysToTodayAt2359() throws Exception {
		String path = file("valid/b.txt");
		int[] days = { 0, 1, 30, 90 };
		// Each pass reopens the screen and overwrites the same file's link. Ending on 0 checks
		// that a dated link can be turned back into one that never expires.
		for (int p : new int[] { 3, 1, 2, 0 }) {
			ShareLink s = openFromFiles("/valid");
			pick(s, p);
			menu(s, R.id.edit);
			if (p > 0)
				assertExpires(endOfDay(Calendar.getInstance(), days[p]), path);
			else
				assertTrue(Api.getShares(path).optBoolean("lives_forever"));
		}
	}

	@Test
	public void presetsCountFromTodayAndSavedLinksReopenWithTheirSettings() throws Exception {
		file("again/e.txt");
		new File(root, "inbox/Box").mkdirs();
		ShareLink s = openFromFiles("/again");
		pick(s, 3);
		// Picking 90 days and then 30 must save 30 days counted from today, not from the earlier
		// choice.
		pick(s, 2);
		s.shortUrl.setChecked(true);
		menu(s, R.id.edit);
		reopenedKeepsItsSettings("/again", R.id.share, endOfDay(Calendar.getInstance(), 30));

		// In /inbox the first row is the folder Box, which gets an upload link.
		s = openFromFiles("/inbox", R.id.upload2me);
		pick(s, 1);
		s.shortUrl.setChecked(true);
		menu(s, R.id.edit);
		reopenedKeepsItsSettings("/inbox", R.id.upload2me, endOfDay(Calendar.getInstance(), 1));
	}

	/** Reopened from Files, the saved link shows its date, short URL and Delete; saving it unchanged keeps its expiry. */
	static void reopenedKeepsItsSettings(String folder, int item, long expiry) throws Exception {
		// The second pass checks that saving unchanged in the first pass did not move the expiry.
		for (int save = 0; save < 2; save++) {
			ShareLink s = openFromFiles(folder, item);
			assertEquals(s.dateFormat.format(new Date(expiry)), ((TextView) s.spinner.getSelectedView()).getText().toString());
			assertTrue(s.shortUrl.isChecked());
			assertTrue(s.menu.findItem(R.id.trash).isEnabled());
			menu(s, R.id.edit);
			String path = Api.Fields.path.optString(s.file);
			// Share links are read with getShares and upload links with uploadLink.
			assertExpires(expiry, item == R.id.share ? Api.getShares(path) : Api.uploadLink(path));
		}
	}

	@Test
	public void lastOptionOpensTheDatePickerAgainAndSavesTheDate() throws Exception {
		String path = file("date/c.txt");
		ShareLink s = openFromFiles("/date");
		pick(s, 4);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		first.dismiss();
		pick(s, 4); // the same option again still opens the picker (Spinner2)
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(first, second);
		// Cancelling, unlike the dismiss above, puts the spinner back to position 0.
		second.cancel();
		TestEnv.idle();
		assertEquals(0, s.spinner.getSelectedItemPosition());

		pick(s, 4);
		Calendar chosen = Calendar.getInstance();
		chosen.add(Calendar.YEAR, 1);
		// Calendar months count from zero, so 5 is June; the date is the 15th, a year ahead.
		s.datePicker.updateDate(chosen.get(Calendar.YEAR), 5, 15);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.idle();
		// chosen keeps the current time of day, and endOfDay with 0 days then sets it to 23:59.
		chosen.set(chosen.get(Calendar.YEAR), 5, 15);
		assertEquals(s.dateFormat.format(chosen.getTime()),
				((TextView) s.spinner.getSelectedView()).getText().toString());
		menu(s, R.id.edit);
		assertExpires(endOfDay(chosen, 0), path);
	}

	@Test
	public void pastExpiryIsRefusedAsAnInvalidDate() throws Exception {
		String path = file("past/d.txt");
		JSONObject link = new JSONObject().put("path", path);
		// Copies the server's current share fields into the entry, then sets an expiry of
		// yesterday at 23:59.
		Utils.mergeJsons(link, Api.getShares(path));
		link.put("lives_forever", false).put("expires", Api.modifiedFormat.format(endOfDay(Calendar.getInstance(), -1)));
		ShareLink s = open(new Intent().putStringArrayListExtra("copy",
				Utils.jsonSerializer(java.util.Arrays.asList(link))));
		menu(s, R.id.edit);
		assertEquals(s.getString(R.string.share_link_invalid_date), ShadowToast.getTextOfLatestToast());
		// After the refusal, the server's link still never expires.
		assertTrue(Api.getShares(path).optBoolean("lives_forever"));
	}
}
