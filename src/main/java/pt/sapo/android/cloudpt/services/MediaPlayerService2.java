/*
 * Runs one MediaPlayer over a playlist kept in static fields, so the list, position, shuffle and
 * repeat settings outlive a single service instance. Commands arrive as bus events or as start
 * intents, either from notification buttons ("remote" with a view id) or from screens
 * ("position"); each one ends in play, playPause, next, previous or stop. play picks a source,
 * which is a local file if it exists or else a URL fetched in the background; prepare starts async
 * preparation, and onPrepared starts playback, the notification and the one-second progress
 * ticker. A generation counter, raised by play, stop and onDestroy, drops URL fetches that return
 * after a newer command. Each state change goes out on the bus through setState.
 */
package pt.sapo.android.cloudpt.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.Random;

import org.json.JSONObject;

import pt.sapo.android.cloudpt.Constants;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.ui.MediaPlayerNotifications;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.Events;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.Inject;
import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * Plays the user's cloud playlist (local playlist copy when present, else the streamed media URL).
 * Driven by the Events.PlayerAction* commands on the bus and by the notification's buttons; it
 * reports its state back on the bus.
 */
public class MediaPlayerService2 extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlayerStates {
		IDLE, PREPARING, STARTED, PAUSED, STOPPED, ERROR
	}

	public enum RepeatStates {
		NONE, ALL, ONE
	}

	/**
	 * Public and volatile so it can be read from any thread; it is written through setState.
	 */
	public static volatile PlayerStates state = PlayerStates.IDLE;
	static JSONObject[] playlist = new JSONObject[0];
	/**
	 * -1 means no track is selected; otherwise it indexes playlist, and setPlaylist keeps it in
	 * step when the list is replaced.
	 */
	static int current = -1;
	static boolean shuffle;
	static RepeatStates repeat = RepeatStates.NONE;

	public static int getCurrent() {
		return current;
	}

	@Inject
	Bus bus;

	MediaPlayer player;
	MediaPlayerNotifications notifications;
	Handler handler = new Handler(Looper.getMainLooper());
	boolean uiVisible;
	/** Bumped on every play/stop, so a late media URL for an older request is dropped. */
	int generation;
	Random random = new Random();

	/**
	 * Posts position and duration once a second, but only while a player screen is visible and
	 * playback is running; it stops rescheduling itself as soon as either condition is false.
	 */
	private final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			postTrack();
			if (uiVisible && state == PlayerStates.STARTED)
				handler.postDelayed(this, 1000);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		notifications = new MediaPlayerNotifications();
		bus.register(this);
		// Only an empty playlist triggers a load, and -1 means nothing starts playing; a later
		// instance reuses the static list.
		if (playlist.length == 0)
			loadPlaylist(-1);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Notification buttons send "remote" with the id of the tapped view; close both stops
			// playback and ends the service.
			if (intent.getBooleanExtra("remote", false)) {
				int id = intent.getIntExtra("id", 0);
				if (id == R.id.previous) {
					previous();
				} else if (id == R.id.pause) {
					playPause();
				} else if (id == R.id.next) {
					next();
				} else if (id == R.id.close) {
					stop();
					stopSelf();
				}
			} else if (intent.hasExtra("position")) {
				// A "position" start reloads the stored playlist first, so entries just appended
				// by the caller exist before play(position) runs.
				loadPlaylist(intent.getIntExtra("position", 0));
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		bus.unregister(this);
		// Raising generation turns any fetch still in flight into a no-op when its result comes
		// back.
		generation++;
		handler.removeCallbacks(ticker);
		player.release();
		notifications.cancel();
		setState(PlayerStates.IDLE);
		super.onDestroy();
	}

	/**
	 * Loads the stored playlist off the main thread, posts it, then plays position (when >= 0).
	 */
	@Background
	void loadPlaylist(final int position) {
		try {
			final JSONObject[] items = Api.loadPlayObjects();
			// The list is posted on the bus instead of being assigned directly. On the main thread
			// otto delivers synchronously, so this service's onPlaylist has applied it through
			// setPlaylist before play runs, and position indexes the new list.
			handler.post(new Runnable() {
				@Override
				public void run() {
					bus.post(new Events.Playlist(items));
					if (position >= 0)
						play(position);
				}
			});
		} catch (Exception e) {
			// A failed load is only logged: the old playlist stays and nothing starts.
			Log.e("MediaPlayerService2", "Error loading playlist", e);
		}
	}

	@Background
	void fetchUrl(final int gen, String path) {
		String url = null;
		try {
			// A failed lookup still posts back, with a null source, so what happens next is
			// decided in prepare on the main thread.
			url = Api.getMediaUrl(path);
		} catch (Exception e) {
			Log.e("MediaPlayerService2", "Error getting media url", e);
		}
		final String src = url;
		// Handed to the main thread so that prepare, the player and generation are only touched
		// there.
		handler.post(new Runnable() {
			@Override
			public void run() {
				prepare(gen, src);
			}
		});
	}

	void setPlaylist(JSONObject[] items) {
		// Remembers the playing entry before replacing the list, then finds it again by path.
		// Example: if index 2 was playing and the new list has that path at 0, current becomes 0
		// and playback continues; if the path is gone, playback stops.
		JSONObject playing = current >= 0 && current < playlist.length ? playlist[current] : null;
		playlist = items;
		if (playing != null) {
			current = indexOf(playing, current);
			if (current < 0)
				stop();
		}
	}

	/**
	 * Tries the hint first, then a linear scan. Entries match by their path field, not by
	 * identity, and -1 means the path is absent.
	 */
	int indexOf(JSONObject item, int hint) {
		if (hint >= 0 && hint < playlist.length && Api.Fields.path.equals(item, playlist[hint]))
			return hint;
		for (int i = 0; i < playlist.length; i++)
			if (Api.Fields.path.equals(item, playlist[i]))
				return i;
		return -1;
	}

	void setState(PlayerStates s) {
		state = s;
		bus.post(new Events.PlayerState(s));
	}

	void play(int i) {
		if (i < 0 || i >= playlist.length) {
			stop();
			return;
		}
		current = i;
		JSONObject item = playlist[i];
		// Each play gets a new number; a URL fetch begun for an earlier play carries an older one,
		// and prepare ignores it.
		int gen = ++generation;
		handler.removeCallbacks(ticker);
		setState(PlayerStates.PREPARING);
		// onPick also receives this Pick; its echo check keeps the track from restarting.
		bus.post(new Events.PlayerActionPick(i, item));
		// A local copy that still exists on disk is played directly, with no URL lookup.
		String local = item.optString("localPath", null);
		if (local != null && new File(local).exists())
			prepare(gen, local);
		else
			fetchUrl(gen, Api.Fields.path.optString(item));
	}

	void prepare(int gen, String src) {
		// A stale call, from an older play or from before a stop, returns without touching the
		// player.
		if (gen != generation)
			return;
		try {
			player.reset();
			player.setDataSource(src);
			player.prepareAsync();
		} catch (Exception e) {
			Log.e("MediaPlayerService2", "Error preparing " + src, e);
			// Setup failures take the same path as player errors, so the service may skip ahead to
			// another track.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	void stop() {
		// Invalidates any pending fetch, so a late URL cannot restart playback after a stop.
		generation++;
		handler.removeCallbacks(ticker);
		player.reset();
		setState(PlayerStates.STOPPED);
		stopForeground(true);
		notifications.cancel();
	}

	void playPause() {
		if (state == PlayerStates.STARTED) {
			player.pause();
			setState(PlayerStates.PAUSED);
			updateNotification();
			postTrack();
		} else if (state == PlayerStates.PAUSED) {
			player.start();
			setState(PlayerStates.STARTED);
			updateNotification();
			startTicker();
		} else if (playlist.length > 0) {
			// From IDLE, STOPPED, ERROR or PREPARING this starts the current track again, or the
			// first track when none is set.
			play(Math.max(current, 0));
		}
	}

	/** Index d steps from the current one, by the shuffle and repeat rules; -1 past the ends. */
	int move(int d) {
		int n = playlist.length;
		if (n == 0)
			return -1;
		// With shuffle on and more than one entry, a random index other than current is chosen
		// whatever d is, and repeat is ignored; with one entry, shuffle has no effect.
		if (shuffle && n > 1) {
			int i;
			do {
				i = random.nextInt(n);
			} while (i == current);
			return i;
		}
		// Example with n = 4: current 3 with d 1 gives 4, which wraps to 0 under repeat ALL and is
		// -1 otherwise; current 0 with d -1 gives -1, which becomes (-1 + 4) % 4 = 3 under ALL.
		int i = current + d;
		if (i < 0 || i >= n)
			return repeat == RepeatStates.ALL ? (i + n) % n : -1;
		return i;
	}

	void next() {
		int i = move(1);
		if (i < 0)
			stop();
		else
			play(i);
	}

	void previous() {
		int i = move(-1);
		// At the start of a list without repeat ALL, previous restarts track 0 instead of
		// stopping.
		if (playlist.length > 0)
			play(i < 0 ? 0 : i);
	}

	/** The ongoing notification shows only while no player screen is visible. */
	void updateNotification() {
		// startForeground with the same id replaces the shown notification, so this can safely run
		// after every state change.
		if (!uiVisible && current >= 0 && current < playlist.length
				&& (state == PlayerStates.STARTED || state == PlayerStates.PAUSED))
			startForeground(Constants.Notifications.PLAYER, notifications.getNotification(playlist[current]));
		else
			stopForeground(true);
	}

	void startTicker() {
		handler.removeCallbacks(ticker);
		// Removing first ensures that at most one ticker chain is ever pending.
		if (uiVisible && state == PlayerStates.STARTED)
			handler.post(ticker);
	}

	void postTrack() {
		// Position and duration are only queried in STARTED and PAUSED, where the player has been
		// prepared.
		if (state == PlayerStates.STARTED || state == PlayerStates.PAUSED)
			bus.post(new Events.PlayerTrackState(player.getCurrentPosition(), player.getDuration()));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlayerStates.STARTED);
		updateNotification();
		startTicker();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Only a track that was playing advances; completions in any other state are ignored.
		if (state != PlayerStates.STARTED)
			return;
		// Repeat ONE replays the same index. At the end of a list without repeat ALL, the service
		// stops itself.
		if (repeat == RepeatStates.ONE) {
			play(current);
		} else {
			int i = move(1);
			if (i < 0) {
				stop();
				stopSelf();
			} else
				play(i);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("MediaPlayerService2", "Player error " + what + "/" + extra);
		handler.removeCallbacks(ticker);
		setState(PlayerStates.ERROR);
		stopForeground(true);
		int i = move(1);
		// Skips only to a different track, so a one-entry list does not retry the same failure.
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		if (playlist.length > 1 && i >= 0 && i != current)
			play(i);
		return true;
	}

	@Subscribe
	public void onPlaylist(Events.Playlist e) {
		setPlaylist(e.playlist);
	}

	@Subscribe
	public void onPick(Events.PlayerActionPick e) {
		int pos = e.position;
		// A Pick carries both a position and the item; when the item no longer sits at that
		// position, because the list changed after posting, its path is looked up in the current
		// list.
		if (e.item != null && (pos < 0 || pos >= playlist.length || !Api.Fields.path.equals(e.item, playlist[pos])))
			pos = indexOf(e.item, -1);
		// the service posts Pick itself when it starts a track: ignore that echo
		if (pos < 0 || (pos == current && (state == PlayerStates.PREPARING || state == PlayerStates.STARTED)))
			return;
		play(pos);
	}

	@Subscribe
	public void onPlayPause(Events.PlayerActionPlayPause e) {
		playPause();
	}

	@Subscribe
	public void onStop(Events.PlayerActionStop e) {
		stop();
	}

	@Subscribe
	public void onPrevious(Events.PlayerActionPrevious e) {
		previous();
	}

	@Subscribe
	public void onNext(Events.PlayerActionNext e) {
		next();
	}

	@Subscribe
	public void onRepeat(Events.PlayerActionRepeat e) {
		// Cycles NONE to ALL to ONE and back to NONE by ordinal; posting the new value updates
		// every subscriber.
		repeat = RepeatStates.values()[(repeat.ordinal() + 1) % RepeatStates.values().length];
		bus.post(produceRepeat());
	}

	@Subscribe
	public void onShuffle(Events.PlayerActionShuffle e) {
		shuffle = !shuffle;
		bus.post(produceShuffle());
	}

	@Subscribe
	public void onSeek(Events.PlayerActionSeek e) {
		// A seek is only possible once prepared; in any other state the request is dropped.
		if (state == PlayerStates.STARTED || state == PlayerStates.PAUSED) {
			player.seekTo(e.position);
			postTrack();
		}
	}

	@Subscribe
	public void onUIState(Events.PlayerUIState e) {
		// While a player screen is visible it gets ticks and the notification is hidden; when the
		// screen goes away, the notification returns if a track is playing or paused.
		uiVisible = e.visible;
		updateNotification();
		startTicker();
	}

	/**
	 * otto calls producers when a subscriber registers, so a screen opened mid-playback gets the
	 * current state at once.
	 */
	@Produce
	public Events.PlayerState produceState() {
		return new Events.PlayerState(state);
	}

	@Produce
	public Events.PlayerShuffleState produceShuffle() {
		return new Events.PlayerShuffleState(shuffle);
	}

	@Produce
	public Events.PlayerRepeatState produceRepeat() {
		return new Events.PlayerRepeatState(repeat);
	}
}
