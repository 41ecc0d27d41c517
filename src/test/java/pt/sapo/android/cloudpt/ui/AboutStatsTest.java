/*
 * Opens the browser on an empty /about folder, picks About from its menu, and checks both the
 * screen that starts and the page it loads. A second test records the analytics tracker's sent
 * list before and after one browse and compares only the hits added by that visit. It then turns
 * the statistics preference off and expects no hits at all.
 */
package pt.sapo.android.cloudpt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pt.sapo.android.cloudpt.AppTestRunner;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.TestEnv;
import pt.sapo.android.sapokit.analytics.SapoAnalytics;

/** About opened from the browser's menu, and the usage statistics the screens send (or not). */
@RunWith(AppTestRunner.class)
public class AboutStatsTest {

	@Before
	public void setUp() throws Exception {
		// An empty folder is enough, since these tests need the screen and its menu, not any rows.
		new File(TestEnv.serverRoot(), "about").mkdirs();
		TestEnv.signIn();
	}

	static Files open() {
		Files f = Robolectric.buildActivity(Files.class, new Intent().putExtra("path", "/about")).setup().get();
		TestEnv.idle();
		return f;
	}

	static void about(Files f) {
		// A bare item with the About id is dispatched straight to onOptionsItemSelected, and
		// idling lets the resulting work run.
		f.onOptionsItemSelected(new ActionMenuItem(f, 0, R.id.about, 0, 0, "About"));
		TestEnv.idle();
	}

	@Test
	public void aboutShowsTheAppNameAndVersion() {
		Files f = open();
		about(f);
		// About is built from the intent the browser actually started, so the extras it receives
		// are the real ones.
		Intent i = shadowOf(f).getNextStartedActivity();
		assertEquals(About.class.getName(), i.getComponent().getClassName());
		About a = Robolectric.buildActivity(About.class, i).setup().get();
		// The page reaches the WebView through loadDataWithBaseURL, and its data has to contain
		// the app name and version text.
		String page = shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("Cloud 1.0"));
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	/** Metrics sent while the browser opens and its About item is chosen. */
	static List<String> sentWhileBrowsing() {
		List<Map<String, String>> sent = SapoAnalytics.getInstance(RuntimeEnvironment.getApplication()).getDefaultTracker().sent;
		// The current size marks where this visit's hits begin in the tracker's list.
		int before = sent.size();
		about(open());
		List<String> r = new ArrayList<String>();
		// The sublist is copied because it is a view over the live list that later sends keep
		// growing. Each hit becomes "metric section subSection actionDetail", and absent keys
		// print as null, so a page view reads "PageView Files null null".
		for (Map<String, String> m : new ArrayList<Map<String, String>>(sent.subList(before, sent.size())))
			r.add(m.get("metric") + " " + m.get("section") + " " + m.get("subSection") + " " + m.get("actionDetail"));
		return r;
	}

	@Test
	public void statisticsFollowTheSetting() {
		List<String> on = sentWhileBrowsing();
		assertTrue(on.toString(), on.contains("PageView Files null null"));
		assertTrue(on.toString(), on.contains("Actions Files Menu About"));

		// commit writes the setting synchronously, so the next browse already sees statistics off
		// and must send nothing.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("statistics", false).commit();
		assertEquals(new ArrayList<String>(), sentWhileBrowsing());
	}
}
