/*
 * Lists the stored playlist and keeps it in sync. reload fetches the playlist into the inherited
 * contents array off the UI thread, and Show hands it to the adapter. A tap starts
 * MediaPlayerService2 at that position, and delete drops the checked rows from contents and saves
 * the rest with Api.storePlayList. reload and savePlaylist share one pattern: bgAdvice gets a
 * closure, and their aroundBody methods nest as progress on and off, then error reporting through
 * MediaPlayerUI2, then Logging. While resumed, the screen listens on MediaPlayerUI2's bus and
 * redraws its rows on player events.
 */
package pt.sapo.android.cloudpt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.aspects.Logging;
import pt.sapo.android.cloudpt.services.MediaPlayerService2;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.Events;
import pt.sapo.android.cloudpt.utils.Stats;

/**
 * The older playlist list screen: shows the stored playlist, plays a tapped track and removes the
 * selected ones. Woven form (see Shares); the aspect entries are MediaPlayerUI2's.
 */
public class MediaPlayerUI extends CommonFiles implements AdapterView.OnItemClickListener {

	/**
	 * Static parts for reload and savePlaylist; each call builds its JoinPoint from these for
	 * Logging.
	 */
	private static JoinPoint.StaticPart ajc$tjp_0 = null;
	private static JoinPoint.StaticPart ajc$tjp_1 = null;

	static {
		Factory factory = new Factory("MediaPlayerUI.java", MediaPlayerUI.class);
		ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "reload",
				"pt.sapo.android.cloudpt.ui.MediaPlayerUI", "", "", "", "void"), 60);
		ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "savePlaylist",
				"pt.sapo.android.cloudpt.ui.MediaPlayerUI", "", "", "", "void"), 80);
	}

	ListView lv;
	FilesAdapter adapter;

	/** Shows the loaded contents; run on the UI thread. */
	static class Show implements Runnable {
		final MediaPlayerUI ui;

		Show(MediaPlayerUI ui) {
			this.ui = ui;
		}

		@Override
		public void run() {
			// contents is assigned on the background thread before this runs, so the adapter
			// receives the freshly loaded array.
			ui.adapter.changeJson(ui.contents);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lv = new ListView(this);
		lv.setId(android.R.id.list);
		setContentView(lv);
		// The adapter is created before reload, so Show never finds it null.
		adapter = new FilesAdapter(this, lv, FilesAdapter.Mode.player);
		lv.setAdapter(adapter);
		reload();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed and paired with onPause, so bus events never reach a
		// paused screen.
		MediaPlayerUI2.bus().register(this);
	}

	@Override
	protected void onPause() {
		MediaPlayerUI2.bus().unregister(this);
		super.onPause();
	}

	@Subscribe
	public void onState(Events.PlayerState e) {
		// Both player events only redraw the rows; contents is left unchanged.
		adapter.notifyDataSetChanged();
	}

	@Subscribe
	public void onPick(Events.PlayerActionPick e) {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The tapped row's index is passed as the "position" extra.
		startService(new Intent(this, MediaPlayerService2.class).putExtra("position", pos));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu click is counted before it is handled.
		Stats.countMenuClick(section, item.getItemId());
		if (item.getItemId() == R.id.delete) {
			delete(getCheckedPositions());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected ArrayList<Integer> getCheckedPositions() {
		return adapter.getCheckedPositions();
	}

	@Override
	public void delete(ArrayList<Integer> positions) {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>(Arrays.asList(contents));
		// Removing from the highest index down keeps the lower indexes valid. For positions [1, 3]
		// in five items, index 3 goes first, then 1. In ascending order, removing 1 first would
		// make index 3 point at the item that was at 4. The sort reorders the caller's list.
		Collections.sort(positions, Collections.reverseOrder());
		// pos is an int, so remove(int) removes by index rather than by an equal object.
		for (int pos : positions)
			list.remove(pos);
		// contents is set before savePlaylist, which stores this shortened array.
		contents = list.toArray(new JSONObject[list.size()]);
		adapter.changeJson(contents);
		savePlaylist();
	}

	@Override
	protected void refresh() {
		reload();
	}

	void reload() {
		JoinPoint jp = Factory.makeJP(ajc$tjp_0, this, this);
		// The closure goes through bgAdvice; the real work is in reload_aroundBody0.
		bgAdvice(new MediaPlayerUI$AjcClosure5(new Object[] { this, jp }));
	}

	static final void reload_aroundBody4(MediaPlayerUI me, JoinPoint jp) {
		// Progress goes on before the body and off in finally, even on failure.
		MediaPlayerUI2.progress(me, true);
		try {
			reload_aroundBody2(me, jp);
		} finally {
			MediaPlayerUI2.progress(me, false);
		}
	}

	static final void reload_aroundBody2(MediaPlayerUI me, JoinPoint jp) {
		try {
			reload_aroundBody0(me, jp);
		} catch (Throwable t) {
			// Every Throwable, Errors included, goes to MediaPlayerUI2.error and stops here, so
			// the finally in the caller still hides the progress.
			MediaPlayerUI2.error(me, t);
		}
	}

	private static final void reload_aroundBody0(MediaPlayerUI me, JoinPoint jp) throws Exception {
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(jp);
		// Assigned off the UI thread; Show then reads it on the UI thread.
		me.contents = Api.loadPlayObjects();
		me.runOnUiThread(new Show(me));
	}

	void savePlaylist() {
		JoinPoint jp = Factory.makeJP(ajc$tjp_1, this, this);
		bgAdvice(new MediaPlayerUI$AjcClosure11(new Object[] { this, jp }));
	}

	static final void savePlaylist_aroundBody10(MediaPlayerUI me, JoinPoint jp) {
		MediaPlayerUI2.progress(me, true);
		try {
			savePlaylist_aroundBody8(me, jp);
		} finally {
			MediaPlayerUI2.progress(me, false);
		}
	}

	static final void savePlaylist_aroundBody8(MediaPlayerUI me, JoinPoint jp) {
		try {
			savePlaylist_aroundBody6(me, jp);
		} catch (Throwable t) {
			MediaPlayerUI2.error(me, t);
		}
	}

	private static final void savePlaylist_aroundBody6(MediaPlayerUI me, JoinPoint jp) throws Exception {
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(jp);
		// Converts the whole current contents, already shortened by delete, with
		// MediaPlayerUI2.playlistJson and stores the result.
		Api.storePlayList(MediaPlayerUI2.playlistJson(Arrays.asList(me.contents)));
	}
}
