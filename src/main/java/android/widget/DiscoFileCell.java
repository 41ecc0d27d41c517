/*
 * List cell that renders one file described by a JSON object and keeps it current by listening on
 * an event bus. setFile fills the name, size, date and badge views and then registers the cell,
 * and a later setFile or detaching from the window unregisters it. Progress events for the same
 * path update the stored JSON and switch the flipper between its normal and progress panes. Pick
 * events show the note icon on the matching row.
 */
package android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.Api.Fields;
import pt.sapo.android.cloudpt.utils.DownloadType;
import pt.sapo.android.cloudpt.utils.Events;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.annotation.Inject;
import pt.sapo.mobile.android.sapokit.common.Log;

@SuppressLint("NewApi")
public class DiscoFileCell extends CLL implements Checkable {

	ImageView thumb;
	TextView name;
	TextView bytes;
	TextView date;
	ImageView note;
	ImageView link;
	ImageView up2me;
	ImageView offline;
	ImageView playlist;
	ViewFlipper viewFlipper;
	ProgressBar progressBar;

	JSONObject file;

	Object subscriber;

	@Inject
	Bus bus;

	private int pos;

	public DiscoFileCell(Context context) {
		super(context);
	}

	public DiscoFileCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DiscoFileCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Every child view is optional and each later use checks for null, so a layout may omit
		// any of them.
		thumb = (ImageView) findViewById(android.R.id.icon1);
		name = (TextView) findViewById(android.R.id.text1);
		progressBar = (ProgressBar) findViewById(android.R.id.progress);
		bytes = (TextView) findViewById(android.R.id.text2);
		date = (TextView) findViewById(R.id.date);
		note = (ImageView) findViewById(R.id.note);
		viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
		link = (ImageView) findViewById(R.id.link);
		playlist = (ImageView) findViewById(R.id.playlist);
		up2me = (ImageView) findViewById(R.id.up2me);
		offline = (ImageView) findViewById(R.id.offline);
	}

	public void setFile(JSONObject file) {
		// Position -1 makes onPick match by path alone.
		setFile(file, -1);
	}

	private boolean isDir;

	public void setFile(JSONObject file, int pos) {

		// A non-null file means the cell is still registered from an earlier bind, so it is
		// unregistered before rebinding.
		if (this.file != null) {
			bus.unregister(this);
		}
		this.file = file;
		this.pos = pos;

		this.isDir = Fields.is_dir.is(file);

		if (thumb != null) {
			Utils.setThumbnail(thumb, file);
		}
		if (name != null) {
			name.setText(Api.fileName(Fields.path.optString(file)));
		}
		// Progress uses a scale where values strictly between 0 and 10000 mean a transfer is
		// running.
		setProgress(file.optInt("progress", 0));

		if (bytes != null) {
			bytes.setText(isDir ? "" : Utils.humanReadableSize(Fields.bytes.optLong(file), true));
		}
		if (date != null) {
			date.setText(Utils.formatDate(Fields.modified.optString(file)));
		}
		if (link != null) {
			link.setVisibility(file.optBoolean("is_link") ? VISIBLE : GONE);
		}
		if (up2me != null) {
			// The upload badge appears only on directories flagged is_upload.
			up2me.setVisibility(isDir && file.optBoolean("is_upload") ? VISIBLE : GONE);
		}
		setLocalBadges();

		bus.register(this);
	}

	/**
	 * A badge shows only for a non-directory whose path exists under the playlist or offline
	 * download root, so a file at a/b.mp3 is checked as that root joined with a/b.mp3.
	 */
	private void setLocalBadges() {
		if (playlist != null) {
			File localFile = new File(DownloadType.playlist.toPath(), Fields.path.optString(file));
			playlist.setVisibility(isDir || !localFile.exists() ? GONE : VISIBLE);
		}

		if (offline != null) {
			File localFile = new File(DownloadType.offline.toPath(), Fields.path.optString(file));
			offline.setVisibility(isDir || !localFile.exists() ? GONE : VISIBLE);
		}
	}

	boolean showingProgress = false;

	/**
	 * The showingProgress flag makes showNext run once on entering the running range and once on
	 * leaving it: 0 to 5000 flips to the bar, 5000 to 7000 only moves it, and 7000 to 10000 flips
	 * back.
	 */
	void setProgress(int prog) {
		if (progressBar != null) {
			if (prog > 0 && prog < 10000L) {
				if (!showingProgress) {
					if (viewFlipper != null) {
						showingProgress = true;
						viewFlipper.showNext();
					}
				}

				progressBar.setProgress(prog);
			} else {
				if (showingProgress) {
					if (viewFlipper != null) {
						showingProgress = false;
						viewFlipper.showNext();
					}
				}
			}
			// Badges are refreshed so that a finished download shows its playlist or offline badge
			// straight away.
			setLocalBadges();
		}
	}

	@Subscribe
	public void onFile(Events.File event) {
		try {
			if (Fields.path.equals(event.file, file)) {

				// The progress is written into the JSON so a later rebind of the same object
				// restores the same state.
				int progress = (int) event.progress;

				file.put("progress", progress);

				if (progress >= 10000L) {
					Log.d("DiscoFileCell", "onFile eventFile = " + event.file);
					Log.d("DiscoFileCell", "onFile eventCell = " + file);
					// On completion the event's local path is copied in, but an existing local
					// path in the cell's JSON is kept.
					if (event.file.has("localPath") && !file.has("localPath")) {
						file.put("localPath", event.file.getString("localPath"));
					}
				}

				setProgress(progress);
			}
		} catch (JSONException e) {
			Log.e("DiscoFileCell", "could not set progress", e);
		}
	}

	@Subscribe
	public void onPick(Events.PlayerActionPick event) {
		if (note != null && event.item != null) {
			// A match needs the same path and, when the cell was bound with a position, also the
			// same position, so repeated paths in one list don't all show the note.
			boolean selected = Fields.path.equals(event.item, file) && (pos < 0 || pos == event.position);
			note.setVisibility(selected ? VISIBLE : GONE);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Clearing the file lets the next setFile skip the unregister.
		if (file != null) {
			bus.unregister(this);
		}
		file = null;
	}
}
