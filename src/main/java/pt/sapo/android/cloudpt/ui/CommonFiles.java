/*
 * Base activity for file-list screens. Subclasses supply the checked list positions, delete and
 * refresh, and contents holds the entries those positions index into. Menu items map to shared
 * actions: play and add-to-playlist copy the selected audio entries into the stored playlist and
 * queue their downloads, edit opens a rename dialog, and trash asks for confirmation before
 * calling delete. playFiles, add2Playlist, editPath and goHelp each build a join point and pass a
 * closure to the Background advice. The aroundBody methods nest: the outer one shows the progress
 * indicator around a middle one, which catches any Exception for ehAdvice around the logged work.
 * Dialog answers come back through Choice to onChoice.
 */
package pt.sapo.android.cloudpt.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.SoftException;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.aspects.ErrorHandling;
import pt.sapo.android.cloudpt.aspects.ErrorToast;
import pt.sapo.android.cloudpt.aspects.IndeterminateProgress;
import pt.sapo.android.cloudpt.aspects.Logging;
import pt.sapo.android.cloudpt.services.Downloader;
import pt.sapo.android.cloudpt.services.MediaPlayerService2;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.DownloadType;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.aspect.Background;
import pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * Base of the file screens: holds the entries shown, and the actions every file screen shares
 * (play, add to playlist, rename, delete, refresh, help). The background methods are in woven form:
 * closure -> progress indicator -> error handling -> body.
 */
public abstract class CommonFiles extends CommonUI {

	/**
	 * Static descriptions of the four advised methods, built once; each call pairs one with its
	 * live arguments in a join point for Logging.
	 */
	private static JoinPoint.StaticPart jp0 = null;
	private static JoinPoint.StaticPart jp1 = null;
	private static JoinPoint.StaticPart jp2 = null;
	private static JoinPoint.StaticPart jp3 = null;

	static {
		initJoinPoints();
	}

	private static void initJoinPoints() {
		Factory factory = new Factory("CommonFiles.java", CommonFiles.class);
		String me = "pt.sapo.android.cloudpt.ui.CommonFiles";
		// The colon-separated lists give the parameter types and names in the method's own order;
		// they must match the real signature for the join point to describe it.
		jp0 = sjp(factory, me, "0", "playFiles", "java.util.ArrayList:boolean", "positions:append", 90);
		jp1 = sjp(factory, me, "0", "add2Playlist", "java.util.ArrayList", "positions", 130);
		jp2 = sjp(factory, me, "0", "editPath", "org.json.JSONObject:java.lang.String", "file:newPath", 165);
		jp3 = sjp(factory, me, "0", "goHelp", "", "", 190);
	}

	/**
	 * Every signature built here is a method execution that returns void.
	 */
	static JoinPoint.StaticPart sjp(Factory factory, String type, String mods, String name, String types,
			String names, int line) {
		return factory.makeSJP("method-execution", factory.makeMethodSig(mods, name, type, types, names, "", "void"),
				line);
	}

	/**
	 * The entries currently shown; list positions index into it.
	 */
	protected JSONObject[] contents = new JSONObject[0];

	protected abstract ArrayList<Integer> getCheckedPositions();

	public abstract void delete(ArrayList<Integer> positions);

	protected abstract void refresh();

	/**
	 * An intent for the given screen with the entries in the "copy" extra.
	 */
	Intent withFiles(Class<?> screen, List<JSONObject> files) {
		return new Intent(this, screen).putStringArrayListExtra("copy", Utils.jsonSerializer(files));
	}

	/**
	 * With filesOnly set, directories are dropped. Every checked position must be a valid index
	 * into contents.
	 */
	ArrayList<JSONObject> selected(boolean filesOnly) {
		ArrayList<JSONObject> result = new ArrayList<JSONObject>();
		for (int position : getCheckedPositions()) {
			if (!filesOnly || !Api.Fields.is_dir.is(contents[position])) {
				result.add(contents[position]);
			}
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// IndeterminateProgress leaves CommonFiles screens alone, so the feature is asked for here,
		// before the subclass sets its content view.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Starts with the spinner hidden; ipAdvice turns it on and off around each background
		// action.
		setSupportProgressBarIndeterminateVisibility(false);
	}

	/*
	 * Shared pieces of the woven form.
	 */

	static void bgAdvice(AroundClosure closure) {
		// Runs the closure through the Background advice. Checked exceptions are wrapped in
		// SoftException so callers need not declare them, while runtime exceptions pass through as
		// they are.
		try {
			Background.aspectOf().ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(closure);
		} catch (Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new SoftException(e);
		}
	}

	static void uiAdvice(Activity activity, AroundClosure closure) {
		// Same wrapping as bgAdvice, for the RunOnUiThread advice, which also receives the
		// activity to post to.
		try {
			RunOnUiThread.aspectOf().ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$2$7f40593(activity,
					closure);
		} catch (Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new SoftException(e);
		}
	}

	static void ipAdvice(IndeterminateProgress aspect, SherlockFragmentActivity activity, boolean show) {
		IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(aspect,
				activity, show);
	}

	/**
	 * The ErrorHandling advice: maps the failure to a message and shows it on the UI thread.
	 */
	static void ehAdvice(Activity activity, Exception e) {
		ErrorHandling aspect = ErrorHandling.aspectOf();
		// Uses the same tag as handleErrors, so failures caught here look the same in the log.
		Log.e("ErrorHandling", "Error", e);
		activity.runOnUiThread(new ErrorToast(aspect, activity, ErrorHandling.errorId(e)));
	}

	static void log(JoinPoint point) {
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
	}

	/*
	 * playFiles
	 */

	/**
	 * Plays the selected audio files: with append they go after the stored playlist, otherwise they
	 * replace it. Runs in the background.
	 */
	void playFiles(ArrayList<Integer> positions, boolean append) {
		// The join point holds this and the arguments, with append boxed, for the Logging call
		// inside the body.
		JoinPoint point = Factory.makeJP(jp0, this, this, positions, Conversions.booleanObject(append));
		bgAdvice(new CommonFiles$AjcClosure5(new Object[] { this, positions, Conversions.booleanObject(append), point }));
	}

	private static final void playFiles_aroundBody0(CommonFiles ajc$this, ArrayList<Integer> positions,
			boolean append, JoinPoint point) throws Exception {
		log(point);
		ArrayList<JSONObject> selected = audio(ajc$this, positions);
		// If no selected entry is an audio file, the method returns before touching the stored
		// playlist.
		if (selected.isEmpty()) {
			return;
		}
		// Without append, the new entries replace the stored list. first is where they begin:
		// appending 2 songs to a stored list of 5 gives first = 5, so the service starts at the
		// first added song, while a fresh list gives 0.
		JSONObject playlist = append ? Api.loadPlayList() : new JSONObject();
		JSONArray list = playlist.optJSONArray("contents");
		if (list == null) {
			list = new JSONArray();
		}
		int first = list.length();
		for (JSONObject file : selected) {
			list.put(file);
		}
		Api.storePlayList(playlist.put("contents", list));
		// The same copies are queued as playlist downloads.
		Downloader.download(selected, DownloadType.playlist);
		// The "position" extra makes the service reload the stored playlist and then play from
		// first.
		ajc$this.startService(new Intent(ajc$this, MediaPlayerService2.class).putExtra("position", first));
		ajc$this.startActivity(new Intent(ajc$this, MediaPlayerUI2.class));
	}

	private static final void playFiles_aroundBody2(CommonFiles ajc$this, ArrayList positions, boolean append,
			JoinPoint point) {
		try {
			// Any Exception from the work ends here, so the error is shown and the call returns
			// normally.
			playFiles_aroundBody0(ajc$this, positions, append, point);
		} catch (Exception e) {
			ehAdvice(ajc$this, e);
		}
	}

	static final void playFiles_aroundBody4(CommonFiles ajc$this, ArrayList positions, boolean append,
			JoinPoint point) {
		IndeterminateProgress aspect = IndeterminateProgress.aspectOf();
		// The finally block hides the indicator whatever the inner call throws.
		try {
			ipAdvice(aspect, ajc$this, true);
			playFiles_aroundBody2(ajc$this, positions, append, point);
		} finally {
			ipAdvice(aspect, ajc$this, false);
		}
	}

	/**
	 * Copies of the selected audio files, without the keys that only make sense on this device.
	 */
	static ArrayList<JSONObject> audio(CommonFiles files, ArrayList<Integer> positions) throws JSONException {
		ArrayList<JSONObject> result = new ArrayList<JSONObject>();
		for (int position : positions) {
			JSONObject file = files.contents[position];
			// optString gives "" when mime_type is missing, so entries without one are skipped.
			if (!Api.Fields.is_dir.is(file) && file.optString("mime_type").startsWith("audio")) {
				// The copy is made by reparsing the entry's text, so removing the device-only keys
				// leaves the shown entry untouched.
				JSONObject copy = new JSONObject(file.toString());
				for (String key : new String[] { "localPath", "progress", "downloading", "downloadType" }) {
					copy.remove(key);
				}
				result.add(copy);
			}
		}
		return result;
	}

	/*
	 * add2Playlist
	 */

	void add2Playlist(ArrayList<Integer> positions) {
		JoinPoint point = Factory.makeJP(jp1, this, this, positions);
		bgAdvice(new CommonFiles$AjcClosure11(new Object[] { this, positions, point }));
	}

	private static final void add2Playlist_aroundBody6(CommonFiles ajc$this, ArrayList<Integer> positions,
			JoinPoint point) throws Exception {
		log(point);
		// Unlike playFiles, an empty selection still loads and rewrites the stored playlist and
		// shows the toast.
		ArrayList<JSONObject> added = audio(ajc$this, positions);
		JSONObject playlist = Api.loadPlayList();
		JSONArray list = playlist.optJSONArray("contents");
		if (list == null) {
			list = new JSONArray();
		}
		for (JSONObject file : added) {
			list.put(file);
		}
		Api.storePlayList(playlist.put("contents", list));
		Downloader.download(added, DownloadType.playlist);
		// The body runs off the UI thread, so the toast is posted through runOnUiThread.
		ajc$this.runOnUiThread(new AddedToPlaylistToast(ajc$this));
	}

	private static final void add2Playlist_aroundBody8(CommonFiles ajc$this, ArrayList positions, JoinPoint point) {
		try {
			add2Playlist_aroundBody6(ajc$this, positions, point);
		} catch (Exception e) {
			ehAdvice(ajc$this, e);
		}
	}

	static final void add2Playlist_aroundBody10(CommonFiles ajc$this, ArrayList positions, JoinPoint point) {
		IndeterminateProgress aspect = IndeterminateProgress.aspectOf();
		try {
			ipAdvice(aspect, ajc$this, true);
			add2Playlist_aroundBody8(ajc$this, positions, point);
		} finally {
			ipAdvice(aspect, ajc$this, false);
		}
	}

	/*
	 * editPath
	 */

	/**
	 * Renames or moves the entry to newPath on the server, then reloads the screen.
	 */
	void editPath(JSONObject file, String newPath) {
		JoinPoint point = Factory.makeJP(jp2, this, this, file, newPath);
		bgAdvice(new CommonFiles$AjcClosure17(new Object[] { this, file, newPath, point }));
	}

	private static final void editPath_aroundBody12(CommonFiles ajc$this, JSONObject file, String newPath,
			JoinPoint point) throws Exception {
		log(point);
		// Server first, then the local entry: if the move throws, the entry keeps its old path and
		// the error message is shown.
		Api.movePath(Api.Fields.path.optString(file), newPath);
		file.put("path", newPath);
		// the screen that opened this one lists the new name on return
		ajc$this.setResult(RESULT_OK);
		ajc$this.refresh();
	}

	private static final void editPath_aroundBody14(CommonFiles ajc$this, JSONObject file, String newPath,
			JoinPoint point) {
		try {
			editPath_aroundBody12(ajc$this, file, newPath, point);
		} catch (Exception e) {
			ehAdvice(ajc$this, e);
		}
	}

	static final void editPath_aroundBody16(CommonFiles ajc$this, JSONObject file, String newPath, JoinPoint point) {
		IndeterminateProgress aspect = IndeterminateProgress.aspectOf();
		try {
			ipAdvice(aspect, ajc$this, true);
			editPath_aroundBody14(ajc$this, file, newPath, point);
		} finally {
			ipAdvice(aspect, ajc$this, false);
		}
	}

	/*
	 * goHelp
	 */

	void goHelp() {
		JoinPoint point = Factory.makeJP(jp3, this, this);
		bgAdvice(new CommonFiles$AjcClosure23(new Object[] { this, point }));
	}

	private static final void goHelp_aroundBody18(CommonFiles ajc$this, JoinPoint point) {
		log(point);
		// With no app to open the site, startActivity throws ActivityNotFoundException, which
		// errorId maps to its own message.
		ajc$this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ajc$this.getString(R.string.web_site))));
	}

	private static final void goHelp_aroundBody20(CommonFiles ajc$this, JoinPoint point) {
		try {
			goHelp_aroundBody18(ajc$this, point);
		} catch (Exception e) {
			ehAdvice(ajc$this, e);
		}
	}

	static final void goHelp_aroundBody22(CommonFiles ajc$this, JoinPoint point) {
		IndeterminateProgress aspect = IndeterminateProgress.aspectOf();
		try {
			ipAdvice(aspect, ajc$this, true);
			goHelp_aroundBody20(ajc$this, point);
		} finally {
			ipAdvice(aspect, ajc$this, false);
		}
	}

	/*
	 * Shared menu actions and dialogs
	 */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.play:
			// Actions read the checked positions at tap time.
			playFiles(getCheckedPositions(), false);
			return true;
		case R.id.add2playlist:
			add2Playlist(getCheckedPositions());
			return true;
		case R.id.edit:
			ArrayList<Integer> positions = getCheckedPositions();
			if (!positions.isEmpty()) {
				// Only the first checked entry is renamed; its current name fills the field, and
				// the entry travels as the dialog argument.
				JSONObject file = contents[positions.get(0)];
				ask(R.id.edit, R.string.menu_rename, Api.fileName(file), file);
			}
			return true;
		case R.id.trash:
			// the positions are taken now: the selection is gone once the action mode closes
			new AlertDialog.Builder(this).setTitle(R.string.files_delete_confirm)
					.setPositiveButton(R.string.yes, new Choice(this, R.id.trash, null, getCheckedPositions()))
					.setNegativeButton(R.string.no, null).show();
			return true;
		case R.id.refresh:
			refresh();
			return true;
		case R.id.help:
			goHelp();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks for a name; OK hands it to onChoice with the given id and argument.
	 */
	void ask(int id, int title, String text, Object arg) {
		EditText edit = new EditText(this);
		// The field is single-line, so a typed name cannot contain line breaks.
		edit.setSingleLine();
		edit.setText(text);
		new AlertDialog.Builder(this).setTitle(title).setView(edit)
				.setPositiveButton(android.R.string.ok, new Choice(this, id, edit, arg))
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * A dialog's answer: id says what the dialog was opened for, text is the typed name (if any),
	 * arg what the dialog was opened with and which the button or list item chosen.
	 */
	@SuppressWarnings("unchecked")
	void onChoice(int id, String text, Object arg, int which) {
		if (id == R.id.edit) {
			JSONObject file = (JSONObject) arg;
			// A rejected name gets a toast and no server call.
			if (!Api.validFileName(text)) {
				Toast.makeText(this, getString(R.string.invalid_file_name, text), Toast.LENGTH_LONG).show();
				return;
			}
			// The new path keeps the entry's parent folder, or "/" when filePath returns null,
			// with the typed name appended after sanePath.
			String parent = Utils.fnNull(Api.filePath(Api.Fields.path.optString(file)), "/");
			editPath(file, Api.sanePath(parent) + text);
		} else if (id == R.id.trash) {
			// arg is the position list captured when the confirmation dialog was built.
			delete((ArrayList<Integer>) arg);
		}
	}

	/**
	 * One listener class serves every dialog button: it closes the dialog and forwards the id, the
	 * typed text and the argument to onChoice.
	 */
	static class Choice implements DialogInterface.OnClickListener {
		final CommonFiles activity;
		final int id;
		final EditText edit;
		final Object arg;

		Choice(CommonFiles activity, int id, EditText edit, Object arg) {
			this.activity = activity;
			this.id = id;
			this.edit = edit;
			this.arg = arg;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Text is trimmed before onChoice sees it, and is null for dialogs without a field,
			// such as the delete confirmation.
			activity.onChoice(id, edit == null ? null : edit.getText().toString().trim(), arg, which);
		}
	}

	/**
	 * Shows the added-to-playlist confirmation; it is posted to the UI thread from the background
	 * body.
	 */
	static class AddedToPlaylistToast
			implements Runnable
	{
		final CommonFiles commonFiles;

		AddedToPlaylistToast(CommonFiles commonfiles)
		{
			commonFiles = commonfiles;
		}
		public void run()
		{
			Toast.makeText(commonFiles, R.string.added_to_playlist, Toast.LENGTH_LONG).show();
		}
	}
}
