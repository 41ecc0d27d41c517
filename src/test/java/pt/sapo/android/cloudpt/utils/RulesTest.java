/*
 * Pins the plain rules the app's jobs rest on: which file names Api.validFileName accepts, how
 * Utils formats sizes, picks fallbacks and encodes paths, the order Sorter gives browser lists,
 * and how the two cursor wrappers expose lists of objects and JSON rows. Each test calls the
 * helpers directly with fixed inputs and compares exact outputs, so no server or screen is
 * involved.
 */
package pt.sapo.android.cloudpt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pt.sapo.android.cloudpt.utils.Utils.humanReadableSize;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import pt.sapo.android.cloudpt.AppTestRunner;
import pt.sapo.mobile.android.sapokit.db.CursorFromJSONWrapper;
import pt.sapo.mobile.android.sapokit.db.CursorFromListWrapper;

/** The rules the jobs rest on: valid names, sizes shown, fallbacks, path encoding, sort orders, cursors. */
@RunWith(AppTestRunner.class)
public class RulesTest {

	@Test
	public void fileNamesTheServerRefuses() {
		// A new char[199] holds only '\0', replaced here by 'x', giving a 199-character name that
		// must pass while 200 characters must fail.
		String long199 = new String(new char[199]).replace('\0', 'x');
		for (String ok : new String[] { "a.txt", "relatório final.pdf", ".hidden", "desktop.ini.bak", "Icon", "a:b", long199 })
			assertTrue(ok, Api.validFileName(ok));
		for (String bad : new String[] { "Thumbs.db", "DESKTOP.INI", ".DS_Store", "Icon\r", ".cloudcontrol", "a/b", "a\\b", "x<y", "q\"", "p|q",
				"a*b", "trailing ", "tab\t", "dot.", long199 + "x" })
			assertFalse(bad, Api.validFileName(bad));
	}

	@Test
	public void sizesFallbacksAndPathEncoding() {
		// true gives units of 1000 (1000 is "1.0 kB"), false units of 1024 (1536 / 1024 is "1.5
		// KB"); Long.MAX_VALUE shows as "8.0 EB" and a negative size as an empty string.
		assertEquals("0 B", humanReadableSize(0, true));
		assertEquals("999 B", humanReadableSize(999, true));
		assertEquals("1.0 kB", humanReadableSize(1000, true));
		assertEquals("1023 B", humanReadableSize(1023, false));
		assertEquals("1.0 KB", humanReadableSize(1024, false));
		assertEquals("1.5 KB", humanReadableSize(1536, false));
		assertEquals("1.0 MB", humanReadableSize(1048576, false));
		assertEquals("1.0 GB", humanReadableSize(1000000000L, true));
		assertEquals("8.0 EB", humanReadableSize(Long.MAX_VALUE, false));
		assertEquals("", humanReadableSize(-1, true));

		// fnEmpty returns the first non-empty argument, or the last one when all are empty; fPos
		// likewise takes the first positive value, else the last, as (0, -3) gives -3.
		assertEquals("x", Utils.fnEmpty("", null, "x"));
		assertEquals("a", Utils.fnEmpty("a", "b"));
		assertEquals("", Utils.fnEmpty(null, ""));
		assertEquals(5, Utils.fPos(0, -1, 5));
		assertEquals(7, Utils.fPos(7, 8));
		assertEquals(-3, Utils.fPos(0, -3));

		// Slashes stay while each segment is percent-encoded: space is %20, "ó" is its UTF-8 bytes
		// %C3%B3, and "~" must come out as %7E.
		assertEquals("/My%20Docs/relat%C3%B3rio%2B%26%23%25%3F~.txt".replace("~", "%7E"), Utils.encodePathSegment("/My Docs/relatório+&#%?~.txt"));
		// Letters, digits and "-", "_", "." pass through unchanged.
		assertEquals("/a-b_c.d/", Utils.encodePathSegment("/a-b_c.d/"));
	}

	static JSONObject entry(String name, boolean dir, long bytes, String modified) throws Exception {
		return new JSONObject().put("path", "/s/" + name).put("is_dir", dir).put("bytes", bytes).put("modified", modified);
	}

	/** The names in the browser's order: the chosen order, then folders first. */
	static List<String> sorted(int order, JSONObject... list) {
		// Arrays.sort on objects is stable, so the second sort by order 0 puts folders first while
		// keeping the chosen order inside each group.
		Arrays.sort(list, Sorter.get(order));
		Arrays.sort(list, Sorter.get(0));
		List<String> r = new ArrayList<String>();
		for (JSONObject o : list)
			r.add(Api.fileName(o.optString("path")));
		return r;
	}

	@Test
	public void sortOrdersKeepFoldersFirst() throws Exception {
		JSONObject big = entry("a.txt", false, 3000000000L, "Mon, 01 Jan 2024 10:00:00 +0000");
		JSONObject small = entry("B.txt", false, 1, "Tue, 02 Jan 2024 09:00:00 +0100");
		JSONObject dir = entry("z", true, 0, "Sat, 30 Dec 2023 10:00:00 +0000");
		// An entry with only a path checks how the sorter treats missing is_dir, bytes and
		// modified.
		JSONObject bare = new JSONObject().put("path", "/s/c");
		// Order 1 gives a.txt, B.txt, c, so names compare without regard to case; order 6 gives
		// the reverse, and -1 maps to the same comparator as 6.
		assertEquals(Arrays.asList("z", "a.txt", "B.txt", "c"), sorted(1, bare, small, dir, big));
		assertEquals(Arrays.asList("z", "B.txt", "a.txt"), sorted(3, big, dir, small));
		assertEquals(Arrays.asList("z", "a.txt", "B.txt"), sorted(4, small, dir, big));
		assertEquals(Arrays.asList("z", "c", "B.txt", "a.txt"), sorted(6, big, small, bare, dir));
		assertEquals(Sorter.get(6), Sorter.get(-1));
	}

	/**
	 * The wrapper reads the public fields as columns by name, adding an _id column after them.
	 */
	public static class Row {
		public String name;
		public int size;

		Row(String name, int size) {
			this.name = name;
			this.size = size;
		}
	}

	@Test
	public void cursorsOverListsAndJsonRows() throws Exception {
		Cursor c = new CursorFromListWrapper<Row>(Arrays.asList(new Row("a b", 5), new Row(null, 7)));
		assertEquals(2, c.getCount());
		int name = c.getColumnIndexOrThrow("name"), size = c.getColumnIndexOrThrow("size"), id = c.getColumnIndexOrThrow("_id");
		// _id is the last column and holds the row's position, 0 for the first row.
		assertEquals(c.getColumnCount() - 1, id);
		assertTrue(c.moveToPosition(1));
		assertTrue(c.isNull(name));
		assertNull(c.getString(name));
		assertEquals(7L, c.getLong(size));
		assertEquals(1, c.getInt(id));
		assertTrue(c.moveToFirst());
		assertEquals("a b", c.getString(name));
		// An int field read as a string gives its decimal text, "5".
		assertEquals("5", c.getString(size));
		assertEquals("0", c.getString(id));
		assertFalse(c.moveToPosition(2));

		Cursor j = new CursorFromJSONWrapper(new JSONObject[] { new JSONObject().put("path", "/a").put("bytes", 3000000000L) },
				new String[] { "path", "bytes", "is_dir" });
		assertTrue(j.moveToFirst());
		assertEquals(3, j.getColumnIndexOrThrow("_id"));
		assertEquals(3000000000L, j.getLong(1));
		assertTrue(j.isNull(2));
		assertEquals(0, j.getLong(3));
	}
}
