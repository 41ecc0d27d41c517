/*
 * Drives the media player through Robolectric: the file browser or a player screen edits the
 * stored play list, and MediaPlayerService2 plays from its static playlist, current index, state,
 * repeat and shuffle fields. Those fields are static, so they outlive each test, and setUp resets
 * them first. Tests then either start the service from the intent the browser sent, or post player
 * events on the app's bus and read the static fields after idling. Each test destroys the service
 * or activity it built before it ends.
 */
package pt.sapo.android.cloudpt.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import pt.sapo.android.cloudpt.AppTestRunner;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.TestEnv;
import pt.sapo.android.cloudpt.aspects.BusInjector;
import pt.sapo.android.cloudpt.services.MediaPlayerService2.PlayerStates;
import pt.sapo.android.cloudpt.services.MediaPlayerService2.RepeatStates;
import pt.sapo.android.cloudpt.ui.Files;
import pt.sapo.android.cloudpt.ui.MediaPlayerUI;
import pt.sapo.android.cloudpt.ui.MediaPlayerUI2;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.DownloadType;
import pt.sapo.android.cloudpt.utils.Events;

@RunWith(AppTestRunner.class)
public class MediaPlayerTest {

	@Before
	public void setUp() throws Exception {
		// Two small files under /music give the browser exactly two rows, which the first test
		// asserts before it selects both.
		File dir = new File(TestEnv.serverRoot(), "music");
		dir.mkdirs();
		write(new File(dir, "a.mp3"));
		write(new File(dir, "b.mp3"));
		TestEnv.signIn();
		// every source (streamed URL or local copy) plays as a one-minute track
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The static playlist and position survive between tests in the same JVM, so without this
		// reset one test's playback would carry into the next.
		MediaPlayerService2.playlist = new JSONObject[0];
		MediaPlayerService2.current = -1;
		MediaPlayerService2.state = PlayerStates.IDLE;
		MediaPlayerService2.repeat = RepeatStates.NONE;
		MediaPlayerService2.shuffle = false;
	}

	/**
	 * The bytes only need to exist: track length comes from the media info provider set in setUp,
	 * not from the content. Parent folders are created so the same helper can write copies into
	 * the playlist download folder.
	 */
	static void write(File f) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(("ID3 " + f.getName()).getBytes());
		out.close();
	}

	/**
	 * Maps play objects to their path field so the assertions can compare plain string lists in
	 * stored order.
	 */
	static List<String> paths(JSONObject[] items) {
		List<String> r = new ArrayList<String>();
		for (JSONObject o : items)
			r.add(Api.Fields.path.optString(o));
		return r;
	}

	/**
	 * A bare menu item that carries only the id is enough for onOptionsItemSelected to dispatch on
	 * it without inflating the real menu.
	 */
	static ActionMenuItem item(Activity a, int id) {
		return new ActionMenuItem(a, 0, id, 0, 0, "item");
	}

	/** Posts on the app's one bus (the field BusInjector hands to every @Inject Bus). */
	static void post(Object event) {
		// Idling after posting lets the subscribers' work finish before the caller asserts on the
		// service's static fields.
		BusInjector.bus.post(event);
		TestEnv.idle();
	}

	/**
	 * Renders the RemoteViews of the service's last foreground notification into a throwaway
	 * FrameLayout and reads text1, which is how the tests see the title the notification shows.
	 */
	static String notified(MediaPlayerService2 s) {
		Notification n = shadowOf(s).getLastForegroundNotification();
		return ((TextView) n.contentView.apply(s, new FrameLayout(s)).findViewById(android.R.id.text1)).getText()
				.toString();
	}

	@Test
	public void playingTwoSelectedFilesStoresThemAndPlaysThemInTurn() throws Exception {
		// Opening Files on /music lists a.mp3 at position 0 and b.mp3 at position 1.
		Files files = Robolectric.buildActivity(Files.class, new Intent().putExtra("path", "/music")).setup().get();
		TestEnv.idle();
		ListView lv = (ListView) files.findViewById(android.R.id.list);
		assertEquals(2, lv.getAdapter().getCount());
		// Multiple choice mode has to be set before setItemChecked, because a ListView in the
		// default mode ignores checks.
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lv.setItemChecked(0, true);
		lv.setItemChecked(1, true);
		assertTrue(files.onOptionsItemSelected(item(files, R.id.play)));
		TestEnv.idle();

		// The play action stores the whole selection as the play list, in list order, before the
		// service is asked to play it.
		assertEquals(Arrays.asList("/music/a.mp3", "/music/b.mp3"), paths(Api.loadPlayObjects()));
		// The browser may start other services before the player, so the loop skips
		// started-service intents until it reaches the one for MediaPlayerService2.
		Intent start = shadowOf(files).getNextStartedService();
		while (!start.getComponent().getClassName().equals(MediaPlayerService2.class.getName()))
			start = shadowOf(files).getNextStartedService();
		// startCommand(0, 1) delivers the browser's intent as the service's first start request.
		ServiceController<MediaPlayerService2> service = Robolectric.buildService(MediaPlayerService2.class, start)
				.create().startCommand(0, 1);
		try {
			TestEnv.idle();
			assertEquals(PlayerStates.STARTED, MediaPlayerService2.state);
			assertEquals(0, MediaPlayerService2.getCurrent());
			assertEquals("a.mp3", notified(service.get()));

			// the notification's "next" button
			service.withIntent(new Intent().putExtra("remote", true).putExtra("id", R.id.next)).startCommand(0, 2);
			TestEnv.idle();
			// With repeat NONE and two tracks, next from index 0 moves to index 1 and keeps
			// playing, and the notification title follows to b.mp3.
			assertEquals(PlayerStates.STARTED, MediaPlayerService2.state);
			assertEquals(1, MediaPlayerService2.getCurrent());
			assertEquals("b.mp3", notified(service.get()));
		} finally {
			service.destroy();
		}
	}

	@Test
	public void removingATrackInThePlayerStoresTheShorterPlaylist() throws Exception {
		// The play list is stored directly, without going through the browser, and both entries
		// carry a mime type.
		Api.storePlayList(new JSONObject("{contents:[{path:'/music/a.mp3',mime_type:'audio/mpeg'},"
				+ "{path:'/music/b.mp3',mime_type:'audio/mpeg'}]}"));
		// A local copy of a.mp3 in the playlist download folder lets the test check that removing
		// the track also deletes that copy.
		File copy = new File(DownloadType.playlist.toPath(), "/music/a.mp3");
		write(copy);
		ActivityController<MediaPlayerUI2> c = Robolectric.buildActivity(MediaPlayerUI2.class).setup();
		TestEnv.idle();
		MediaPlayerUI2 ui = c.get();
		ListView lv = (ListView) ui.findViewById(android.R.id.list);
		assertEquals(2, lv.getAdapter().getCount());
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Checking only row 0 removes a.mp3 and leaves b.mp3 as the single stored entry.
		lv.setItemChecked(0, true);
		assertTrue(ui.onOptionsItemSelected(item(ui, R.id.delete)));
		TestEnv.idle();

		assertEquals(Arrays.asList("/music/b.mp3"), paths(Api.loadPlayObjects()));
		assertEquals(1, lv.getAdapter().getCount());
		assertFalse(copy.exists());
		c.pause().stop().destroy();
	}

	@Test
	public void deletingInTheOlderListStoresTheShorterPlaylist() throws Exception {
		// The same two tracks, this time without mime types, shown by MediaPlayerUI.
		Api.storePlayList(new JSONObject("{contents:[{path:'/music/a.mp3'},{path:'/music/b.mp3'}]}"));
		ActivityController<MediaPlayerUI> c = Robolectric.buildActivity(MediaPlayerUI.class).setup();
		TestEnv.idle();
		ListView lv = (ListView) c.get().findViewById(android.R.id.list);
		assertEquals(2, lv.getAdapter().getCount());
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Row 1 is checked here, so a.mp3 is the one that remains.
		lv.setItemChecked(1, true);
		assertTrue(c.get().onOptionsItemSelected(item(c.get(), R.id.delete)));
		TestEnv.idle();

		assertEquals(Arrays.asList("/music/a.mp3"), paths(Api.loadPlayObjects()));
		assertEquals(1, lv.getAdapter().getCount());
		c.pause().stop().destroy();
	}

	/** Local copies play without the network; next stops at the end unless repeat is on. */
	@Test
	public void nextAtTheEndStopsUnlessRepeatAll() throws Exception {
		File a = new File(DownloadType.playlist.toPath(), "/music/a.mp3");
		File b = new File(DownloadType.playlist.toPath(), "/music/b.mp3");
		write(a);
		write(b);
		// Each entry names its copy through localPath, and the service reads this static array
		// directly, so no stored play list is needed.
		MediaPlayerService2.playlist = new JSONObject[] {
				new JSONObject().put("path", "/music/a.mp3").put("localPath", a.getPath()),
				new JSONObject().put("path", "/music/b.mp3").put("localPath", b.getPath()) };
		// The service is only created, never sent a start command; in this test playback is driven
		// only by the events posted below.
		ServiceController<MediaPlayerService2> service = Robolectric.buildService(MediaPlayerService2.class).create();
		try {
			// Picking index 1, the last of two entries, sets up the end-of-list case.
			post(new Events.PlayerActionPick(1, MediaPlayerService2.playlist[1]));
			assertEquals(PlayerStates.STARTED, MediaPlayerService2.state);
			// With repeat NONE, next past the last entry stops playback instead of wrapping.
			post(new Events.PlayerActionNext());
			assertEquals(PlayerStates.STOPPED, MediaPlayerService2.state);

			// A single repeat event moves repeat from NONE to ALL, as the assertion checks.
			post(new Events.PlayerActionRepeat());
			assertEquals(RepeatStates.ALL, MediaPlayerService2.repeat);
			post(new Events.PlayerActionPick(1, MediaPlayerService2.playlist[1]));
			// Under ALL, next from index 1 wraps to index 0 and playback continues.
			post(new Events.PlayerActionNext());
			assertEquals(PlayerStates.STARTED, MediaPlayerService2.state);
			assertEquals(0, MediaPlayerService2.getCurrent());
		} finally {
			service.destroy();
		}
	}
}
