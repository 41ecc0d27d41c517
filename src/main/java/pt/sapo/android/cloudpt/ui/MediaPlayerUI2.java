/*
 * Shows the player's playlist, the current track and its progress, and turns the user's taps into
 * bus events that the playback service acts on. onResume registers this screen on the Otto bus,
 * announces that the screen is visible, draws the service's current state and starts reload.
 * reload loads the play objects and posts them as a Playlist event, which onPlaylist stores in
 * contents and hands to the adapter. The @Subscribe handlers redraw the play button, title,
 * thumbnail, seek bar, shuffle and repeat controls from the service's events. The seek listener,
 * the control buttons and list clicks post action events back. reload and savePlaylist run through
 * CommonFiles.bgAdvice closures wrapped in progress display, error handling and logging; toast
 * runs through CommonFiles.uiAdvice with error handling and logging only.
 */
package pt.sapo.android.cloudpt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DiscoFileCell;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;


import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.aspects.BusInjector;
import pt.sapo.android.cloudpt.aspects.IndeterminateProgress;
import pt.sapo.android.cloudpt.aspects.Logging;
import pt.sapo.android.cloudpt.services.MediaPlayerService2;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.DownloadType;
import pt.sapo.android.cloudpt.utils.Events;
import pt.sapo.android.cloudpt.utils.Stats;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;
import pt.sapo.mobile.android.sapokit.ui.aspects.InjectViewAspect;

/**
 * The player screen: the playlist, the track playing and its progress, and the controls. The
 * service does the playing; this screen talks to it over the bus. Woven form (see Shares).
 */
public class MediaPlayerUI2 extends CommonUI implements AdapterView.OnItemClickListener {

	/**
	 * Join-point descriptors for reload, toast and savePlaylist, filled once by the static block
	 * and passed to Factory.makeJP on each call so the Logging advice can name the method and its
	 * arguments.
	 */
	private static JoinPoint.StaticPart ajc$tjp_0 = null;
	private static JoinPoint.StaticPart ajc$tjp_1 = null;
	private static JoinPoint.StaticPart ajc$tjp_2 = null;

	static {
		Factory factory = new Factory("MediaPlayerUI2.java", MediaPlayerUI2.class);
		ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "reload",
				"pt.sapo.android.cloudpt.ui.MediaPlayerUI2", "", "", "", "void"), 150);
		ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "toast",
				"pt.sapo.android.cloudpt.ui.MediaPlayerUI2", "java.lang.String", "msg", "", "void"), 176);
		ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "savePlaylist",
				"pt.sapo.android.cloudpt.ui.MediaPlayerUI2", "java.util.ArrayList:java.util.ArrayList",
				"keep:removed", "", "void"), 192);
	}

	/**
	 * Views filled in by InjectViewAspect's after-advice in onCreate, which runs after
	 * setContentView; they must not be used before that point.
	 */
	@InjectView(android.R.id.list)
	ListView lv;
	@InjectView(android.R.id.empty)
	View empty;
	@InjectView(R.id.player_thumb)
	ImageView thumb;
	@InjectView(R.id.player_title)
	TextView title;
	@InjectView(R.id.seekbar)
	SeekBar seek;
	@InjectView(R.id.position)
	TextView position;
	@InjectView(R.id.duration)
	TextView duration;
	@InjectView(R.id.pause)
	ImageButton pause;
	@InjectView(R.id.shuffle)
	CheckBox shuffle;
	@InjectView(R.id.repeat)
	TextView repeat;

	/**
	 * Created in onCreate after view injection, because it needs lv.
	 */
	Adapter adapter;
	/**
	 * The playlist from the last Playlist event. It starts empty so currentItem and onItemClick
	 * have an array before the first reload ends. Its indexes are the list positions and the index
	 * space of MediaPlayerService2.getCurrent.
	 */
	JSONObject[] contents = new JSONObject[0];
	/** The user is dragging the seek bar. */
	boolean tracking;

	/** DiscoFileCell rows; a rebound (recycled) row gets its "playing" marker set again. */
	static class Adapter extends FilesAdapter2 {
		Adapter(MediaPlayerUI2 ui, ListView lv) {
			super(ui, lv, FilesAdapter2.Mode.player);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			// currentItem falls back to an empty JSONObject when the service's index is outside
			// the list, so a cell never receives null as the item.
			if (v instanceof DiscoFileCell)
				((DiscoFileCell) v).onPick(new Events.PlayerActionPick(MediaPlayerService2.getCurrent(),
						currentItem(contents)));
			return v;
		}
	}

	class SeekListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			// Only drags update the label here; the programmatic setProgress calls from onTrack
			// leave the label to onTrack, which sets it itself.
			if (fromUser)
				position.setText(time(progress));
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			// While this is true, onTrack stops moving the thumb, so service updates don't pull it
			// away from the user's finger.
			tracking = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			tracking = false;
			// The seek is sent once, on release, with the bar's value in milliseconds, the same
			// unit onTrack uses for max and progress.
			bus().post(new Events.PlayerActionSeek(bar.getProgress()));
		}
	}

	/**
	 * Picks the entry at the service's current index, or an empty JSONObject when the list is null
	 * or the index is negative or past the end. For example, with 3 items and current 3 it returns
	 * an empty object, never null.
	 */
	static JSONObject currentItem(JSONObject[] list) {
		int c = MediaPlayerService2.getCurrent();
		return list != null && c >= 0 && c < list.length ? list[c] : new JSONObject();
	}

	static String time(int ms) {
		// Formats milliseconds as minutes and zero-padded seconds. For example, 125000 gives 2
		// minutes and 125 % 60 = 5 seconds, so "2:05". Minutes are not folded into hours, so
		// 3725000 shows as "62:05".
		return String.format("%d:%02d", ms / 60000, ms / 1000 % 60);
	}

	static Bus bus() {
		// Reads the bus held by the BusInjector aspect; every register, unregister and post in
		// this class uses it.
		return BusInjector.ajc$inlineAccessFieldGet$pt_sapo_android_cloudpt_aspects_BusInjector$pt_sapo_android_cloudpt_aspects_BusInjector$bus();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The try/finally runs view injection even if layout setup throws, and injection must
		// finish before lv, seek and empty are used below.
		try {
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.media_player);
			// Starts with the indeterminate indicator, enabled by requestWindowFeature, switched
			// off.
			progress(this, false);
		} finally {
			InjectViewAspect.aspectOf().ajc$after$pt_sapo_mobile_android_sapokit_ui_aspects_InjectViewAspect$1$4c01fecb(this);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		adapter = new Adapter(this, lv);
		lv.setAdapter(adapter);
		lv.setEmptyView(empty);
		seek.setOnSeekBarChangeListener(new SeekListener());
		// Starts the playback service so the action events posted later have a receiver.
		startService(new Intent(this, MediaPlayerService2.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering before showState and reload means no event posted after this point is
		// missed. showState first draws with whatever contents holds, and the Playlist event from
		// reload then replaces it.
		bus().register(this);
		bus().post(new Events.PlayerUIState(true));
		showState(MediaPlayerService2.state);
		reload();
	}

	@Override
	protected void onPause() {
		// Tells the service that the screen is hidden; after unregister this activity gets no
		// events until onResume.
		bus().post(new Events.PlayerUIState(false));
		bus().unregister(this);
		super.onPause();
	}

	public void previous(View v) {
		bus().post(new Events.PlayerActionPrevious());
	}

	public void playPause(View v) {
		bus().post(new Events.PlayerActionPlayPause());
	}

	public void next(View v) {
		bus().post(new Events.PlayerActionNext());
	}

	public void shuffle(View v) {
		bus().post(new Events.PlayerActionShuffle());
	}

	public void repeat(View v) {
		bus().post(new Events.PlayerActionRepeat());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Posts the tapped position with its entry. Otto also delivers this event to this screen's
		// own onPick, which redraws from the service's state.
		bus().post(new Events.PlayerActionPick(pos, contents[pos]));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Stats.countMenuClick(section, item.getItemId());
		if (item.getItemId() == R.id.delete) {
			// Splits contents by the adapter's checked positions, keeping playlist order in both
			// lists. With contents A,B,C and only B checked, keep is A,C and removed is B.
			ArrayList<Integer> checked = adapter.getCheckedPositions();
			ArrayList<JSONObject> keep = new ArrayList<JSONObject>();
			ArrayList<JSONObject> removed = new ArrayList<JSONObject>();
			for (int i = 0; i < contents.length; i++)
				(checked.contains(i) ? removed : keep).add(contents[i]);
			savePlaylist(keep, removed);
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	void showState(MediaPlayerService2.PlayerStates s) {
		// Redraws the play/pause icon from the given state, then the title and thumbnail from the
		// current item. With an out-of-range index, currentItem gives an empty object, so the
		// title is built from an empty path.
		pause.setImageResource(s == MediaPlayerService2.PlayerStates.STARTED ? R.drawable.ic_media_pause
				: R.drawable.ic_media_play);
		JSONObject item = currentItem(contents);
		title.setText(Api.fileName(Api.Fields.path.optString(item)));
		Utils.setThumbnail(thumb, item);
	}

	@Subscribe
	public void onPlaylist(Events.Playlist e) {
		// Replaces the array instead of merging it. showState then rereads the current item, which
		// can now be a different entry at the same index.
		contents = e.playlist;
		adapter.changeJson(contents);
		showState(MediaPlayerService2.state);
	}

	@Subscribe
	public void onState(Events.PlayerState e) {
		showState(e.state);
	}

	@Subscribe
	public void onPick(Events.PlayerActionPick e) {
		// Reads the state from the service rather than from the event, and also fires for picks
		// this screen posted itself.
		showState(MediaPlayerService2.state);
	}

	@Subscribe
	public void onTrack(Events.PlayerTrackState e) {
		// Max is set before progress so a position past the old max is not clamped by the SeekBar.
		seek.setMax(e.duration);
		if (!tracking)
			seek.setProgress(e.currentPos);
		position.setText(time(e.currentPos));
		duration.setText(time(e.duration));
	}

	@Subscribe
	public void onShuffle(Events.PlayerShuffleState e) {
		shuffle.setChecked(e.state);
	}

	@Subscribe
	public void onRepeat(Events.PlayerRepeatState e) {
		// The repeat state's ordinal indexes this array, so the enum order must stay none, all,
		// one; a fourth value would throw ArrayIndexOutOfBoundsException.
		repeat.setText(new int[] { R.string.player_repeat_none, R.string.player_repeat_all,
				R.string.player_repeat_one }[e.state.ordinal()]);
	}

	/*
	 * Woven methods: the closures call the static *_aroundBodyN below (progress -> error handling
	 * -> body).
	 */

	void reload() {
		JoinPoint jp = Factory.makeJP(ajc$tjp_0, this, this);
		// reload does no work itself; the closure handed to CommonFiles.bgAdvice leads to
		// reload_aroundBody18.
		CommonFiles.bgAdvice(new MediaPlayerUI2$AjcClosure19(new Object[] { this, jp }));
	}

	static final void reload_aroundBody18(MediaPlayerUI2 me, JoinPoint jp) {
		// The indicator is cleared in finally, so it goes off whether or not the inner body fails.
		progress(me, true);
		try {
			reload_aroundBody16(me, jp);
		} finally {
			progress(me, false);
		}
	}

	static final void reload_aroundBody16(MediaPlayerUI2 me, JoinPoint jp) {
		try {
			reload_aroundBody14(me, jp);
		} catch (Throwable t) {
			// Any Throwable, including Errors, is passed to error and shown rather than
			// propagated.
			error(me, t);
		}
	}

	private static final void reload_aroundBody14(MediaPlayerUI2 me, JoinPoint jp) throws Exception {
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(jp);
		JSONObject[] items = Api.loadPlayObjects();
		// An empty playlist is still posted after the toast, so the list clears and its empty view
		// shows.
		if (items.length == 0)
			me.toast(me.getString(R.string.playlist_empty));
		Events.Playlist event = new Events.Playlist(items);
		// The bus is captured now and the post goes through CommonFiles.uiAdvice;
		// post_aroundBody12 is the body that finally calls bus.post.
		CommonFiles.uiAdvice(me, new MediaPlayerUI2$AjcClosure13(new Object[] { me, bus(), event }));
	}

	static final void post_aroundBody12(MediaPlayerUI2 me, Bus bus, Object event) {
		bus.post(event);
	}

	void toast(String msg) {
		JoinPoint jp = Factory.makeJP(ajc$tjp_1, this, this, msg);
		// reload_aroundBody14 calls this from its closure, so the toast is routed through uiAdvice
		// instead of being shown directly.
		CommonFiles.uiAdvice(this, new MediaPlayerUI2$AjcClosure23(new Object[] { this, msg, jp }));
	}

	static final void toast_aroundBody22(MediaPlayerUI2 me, String msg, JoinPoint jp) {
		try {
			toast_aroundBody20(me, msg, jp);
		} catch (Throwable t) {
			error(me, t);
		}
	}

	private static final void toast_aroundBody20(MediaPlayerUI2 me, String msg, JoinPoint jp) {
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(jp);
		Toast.makeText(me, msg, Toast.LENGTH_LONG).show();
	}

	/** Stores keep as the playlist and deletes the local copies of removed tracks no longer in it. */
	void savePlaylist(ArrayList<JSONObject> keep, ArrayList<JSONObject> removed) {
		JoinPoint jp = Factory.makeJP(ajc$tjp_2, this, this, keep, removed);
		// Runs the store and file deletions through bgAdvice with the same progress and error
		// chain as reload.
		CommonFiles.bgAdvice(new MediaPlayerUI2$AjcClosure41(new Object[] { this, keep, removed, jp }));
	}

	static final void savePlaylist_aroundBody40(MediaPlayerUI2 me, ArrayList<JSONObject> keep,
			ArrayList<JSONObject> removed, JoinPoint jp) {
		progress(me, true);
		try {
			savePlaylist_aroundBody38(me, keep, removed, jp);
		} finally {
			progress(me, false);
		}
	}

	static final void savePlaylist_aroundBody38(MediaPlayerUI2 me, ArrayList<JSONObject> keep,
			ArrayList<JSONObject> removed, JoinPoint jp) {
		try {
			savePlaylist_aroundBody36(me, keep, removed, jp);
		} catch (Throwable t) {
			error(me, t);
		}
	}

	private static final void savePlaylist_aroundBody36(MediaPlayerUI2 me, ArrayList<JSONObject> keep,
			ArrayList<JSONObject> removed, JoinPoint jp) throws Exception {
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(jp);
		// The playlist is stored before any file is deleted, so a failed store deletes nothing.
		// The failure is passed to error, and reload is skipped.
		Api.storePlayList(playlistJson(keep));
		// A removed track's local file stays if any kept entry has the same path, so removing one
		// of two duplicate entries keeps the file.
		for (JSONObject r : removed) {
			String path = Api.Fields.path.optString(r);
			boolean kept = false;
			for (JSONObject k : keep)
				kept |= path.equals(Api.Fields.path.optString(k));
			if (!kept)
				new File(DownloadType.playlist.toPath(), path).delete();
		}
		// Reloads so the list shows what was stored, through a fresh Playlist event.
		me.reload();
	}

	/** The stored form of a playlist: copies without the keys only this device uses. */
	static JSONObject playlistJson(List<JSONObject> items) throws JSONException {
		// Each item is copied through its string form, so removing the local keys leaves the
		// objects held in contents untouched. The result has the shape {"contents":[...]}.
		JSONArray arr = new JSONArray();
		for (JSONObject o : items) {
			JSONObject c = new JSONObject(o.toString());
			for (String key : new String[] { "localPath", "progress", "downloading", "downloadType" })
				c.remove(key);
			arr.put(c);
		}
		return new JSONObject().put("contents", arr);
	}

	/*
	 * Aspect entries shared with MediaPlayerUI.
	 */

	static void progress(CommonUI activity, boolean show) {
		// Turns the activity's indeterminate progress indicator on or off through the
		// IndeterminateProgress aspect instance.
		IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(
				IndeterminateProgress.aspectOf(), activity, show);
	}

	/** ErrorHandling's mapping of a failure to a message shown on the UI thread. */
	static void error(Activity activity, Throwable t) {
		// ehAdvice takes an Exception, so other Throwables such as Errors are wrapped in a
		// RuntimeException first.
		CommonFiles.ehAdvice(activity, t instanceof Exception ? (Exception) t : new RuntimeException(t));
	}
}
