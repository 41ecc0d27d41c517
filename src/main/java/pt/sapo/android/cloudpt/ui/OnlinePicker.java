/*
 * Lets another app pick a file from the user's cloud storage. The folder in path is listed;
 * tapping a folder descends into it, back climbs to its parent, and tapping a file downloads it to
 * the cache and returns a file URI to the caller. onCreate sets RESULT_CANCELED first, so leaving
 * without a finished download reports cancellation. Each step builds a join point and passes a
 * closure to advise, which hands it to the UI-thread or background aspect. The body number then
 * chooses, in progress and errors, which static body runs under logging and error handling.
 * download, its progress dialog, Cancel and Done share cancelled, progressDialog and the file
 * JSONObject.
 */
package pt.sapo.android.cloudpt.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DiscoProgressBar;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

import java.io.File;
import java.util.ArrayList;


import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.SoftException;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.aspects.IndeterminateProgress;
import pt.sapo.android.cloudpt.aspects.Logging;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.DownloadType;
import pt.sapo.android.cloudpt.utils.Stats;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.aspect.Background;
import pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;
import pt.sapo.mobile.android.sapokit.ui.aspects.InjectViewAspect;

/**
 * GET_CONTENT target: the user browses the cloud and taps a file, which is downloaded to the cache
 * and handed back to the calling app with RESULT_OK. Woven form (see Shares): getDir and download
 * run in the background, downloadProgress, showToast and updateTitle on the UI thread.
 */
public class OnlinePicker extends CommonUI implements AdapterView.OnItemClickListener {

	/**
	 * Join-point descriptors for the five advised methods, built once in ajc$preClinit and passed
	 * to Factory.makeJP so the Logging advice can name the method and its argument.
	 */
	private static JoinPoint.StaticPart ajc$tjp_0 = null;
	private static JoinPoint.StaticPart ajc$tjp_1 = null;
	private static JoinPoint.StaticPart ajc$tjp_2 = null;
	private static JoinPoint.StaticPart ajc$tjp_3 = null;
	private static JoinPoint.StaticPart ajc$tjp_4 = null;

	static {
		ajc$preClinit();
	}

	private static void ajc$preClinit() {
		Factory factory = new Factory("OnlinePicker.java", OnlinePicker.class);
		ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "download",
				"pt.sapo.android.cloudpt.ui.OnlinePicker", "org.json.JSONObject", "file", "", "void"), 110);
		ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "downloadProgress",
				"pt.sapo.android.cloudpt.ui.OnlinePicker", "org.json.JSONObject", "file", "", "void"), 115);
		ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "showToast",
				"pt.sapo.android.cloudpt.ui.OnlinePicker", "java.lang.String", "msg", "", "void"), 120);
		ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getDir",
				"pt.sapo.android.cloudpt.ui.OnlinePicker", "", "", "", "void"), 125);
		ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "updateTitle",
				"pt.sapo.android.cloudpt.ui.OnlinePicker", "", "", "", "void"), 130);
	}

	@InjectView(android.R.id.list)
	ListView lv;

	/**
	 * Created in onCreate after view injection, and refilled with each listing through
	 * changeJson_aroundBody16.
	 */
	FilesAdapter adapter;

	/** The entries of the current folder, by list position. */
	JSONObject[] contents = new JSONObject[0];

	/**
	 * The folder being shown, starting at the root "/". onItemClick and onBackPressed change it
	 * before calling getDir, and updateTitle reads it.
	 */
	String path = "/";

	/**
	 * Set by downloadProgress_aroundBody8 and dismissed by Done; it stays null until the first
	 * download opens the dialog.
	 */
	AlertDialog progressDialog;

	/**
	 * Written by Cancel on the UI thread and read by download_aroundBody2 after Api.downloadFile
	 * returns, which is why it is volatile. Each download resets it to false at the start.
	 */
	volatile boolean cancelled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// View injection runs in finally so that lv is set before the adapter is attached below.
		try {
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.sender_list);
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(
					IndeterminateProgress.aspectOf(), this, false);
		} finally {
			InjectViewAspect.aspectOf()
					.ajc$after$pt_sapo_mobile_android_sapokit_ui_aspects_InjectViewAspect$1$4c01fecb(this);
		}
		lv.setAdapter(adapter = new FilesAdapter(this, lv, FilesAdapter.Mode.online_single_picker));
		// Set before anything else, so leaving by back or the home button without a finished
		// download reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The first listing is of the root folder.
		getDir();
	}

	/** Background: downloads the file to the cache and returns it to the caller. */
	void download(JSONObject file) {
		advise(false, new OnlinePicker$AjcClosure7(new Object[] { this, file, Factory.makeJP(ajc$tjp_0, this, this, file) }));
	}

	/** UI thread: shows the download's progress in a dialog whose button cancels it. */
	void downloadProgress(JSONObject file) {
		advise(true, new OnlinePicker$AjcClosure11(new Object[] { this, file, Factory.makeJP(ajc$tjp_1, this, this, file) }));
	}

	/** UI thread. */
	void showToast(String msg) {
		advise(true, new OnlinePicker$AjcClosure15(new Object[] { this, msg, Factory.makeJP(ajc$tjp_2, this, this, msg) }));
	}

	/** Background: lists the current folder. */
	void getDir() {
		advise(false, new OnlinePicker$AjcClosure23(new Object[] { this, Factory.makeJP(ajc$tjp_3, this, this) }));
	}

	/** UI thread: the title is the folder's name, the subtitle its path. */
	void updateTitle() {
		advise(true, new OnlinePicker$AjcClosure27(new Object[] { this, Factory.makeJP(ajc$tjp_4, this, this) }));
	}

	/** Hands a closure to the RunOnUiThread (ui) or Background aspect. */
	private void advise(boolean ui, AroundClosure closure) {
		// advise declares no checked exceptions, so a checked exception from an aspect is wrapped
		// in SoftException, while runtime exceptions are rethrown as they are.
		try {
			if (ui)
				RunOnUiThread.aspectOf().ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$2$7f40593(this, closure);
			else
				Background.aspectOf().ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(closure);
		} catch (Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new SoftException(e);
		}
	}

	static final void download_aroundBody6(OnlinePicker ajc$this, JSONObject file, JoinPoint point) {
		// Body numbers: download is 2 and getDir is 18, both run under progress; downloadProgress
		// is 8, showToast 12 and updateTitle 24, all run under errors only.
		progress(ajc$this, 2, file, point);
	}

	static final void downloadProgress_aroundBody10(OnlinePicker ajc$this, JSONObject file, JoinPoint point) {
		errors(ajc$this, 8, file, point);
	}

	static final void showToast_aroundBody14(OnlinePicker ajc$this, String msg, JoinPoint point) {
		errors(ajc$this, 12, msg, point);
	}

	static final void changeJson_aroundBody16(OnlinePicker ajc$this, FilesAdapter adapter, JSONObject[] json) {
		// Reached through the closure that getDir_aroundBody18 passes to advise(true, ...), so the
		// adapter changes on the UI thread.
		adapter.changeJson(json);
	}

	static final void getDir_aroundBody22(OnlinePicker ajc$this, JoinPoint point) {
		progress(ajc$this, 18, null, point);
	}

	static final void updateTitle_aroundBody26(OnlinePicker ajc$this, JoinPoint point) {
		errors(ajc$this, 24, null, point);
	}

	/** IndeterminateProgress advice: the indicator shows while the error-handled body runs. */
	private static void progress(OnlinePicker ajc$this, int body, Object arg, JoinPoint point) {
		// The indicator goes off in finally, and errors catches body failures itself, so the
		// indicator clears on both success and failure.
		IndeterminateProgress aspect = IndeterminateProgress.aspectOf();
		try {
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(
					aspect, ajc$this, true);
			errors(ajc$this, body, arg, point);
		} finally {
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(
					aspect, ajc$this, false);
		}
	}

	/** ErrorHandling advice: a failing body becomes an error message shown on the UI thread. */
	private static void errors(OnlinePicker ajc$this, int body, Object arg, JoinPoint point) {
		try {
			// Logging runs inside the try, so a failure there also goes to ehAdvice.
			Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
			// Dispatches on the body number; a number with no case only logs.
			switch (body) {
			case 2:
				download_aroundBody2(ajc$this, (JSONObject) arg);
				break;
			case 8:
				downloadProgress_aroundBody8(ajc$this, (JSONObject) arg);
				break;
			case 12:
				Toast.makeText(ajc$this, (String) arg, Toast.LENGTH_LONG).show();
				break;
			case 18:
				getDir_aroundBody18(ajc$this);
				break;
			case 24:
				ActionBar bar = ajc$this.getSupportActionBar();
				// At the root the title is the app name, and elsewhere it is Api.fileName of the
				// path; the subtitle is always the full path.
				bar.setTitle("/".equals(ajc$this.path) ? ajc$this.getString(R.string.app_name) : Api.fileName(ajc$this.path));
				bar.setSubtitle(ajc$this.path);
				break;
			}
		} catch (Exception e) {
			// Every failure in a body, including a failed cast of arg, ends at ehAdvice instead of
			// reaching the aspect that ran the closure.
			CommonFiles.ehAdvice(ajc$this, e);
		}
	}

	private static void download_aroundBody2(OnlinePicker ajc$this, JSONObject file) throws Exception {
		// Marks the file as a cache download before the check and the download read it.
		file.put("downloadType", DownloadType.cache.name());
		Object[] refusal = Utils.canDownload2(file);
		// A non-null first element is the refusal message. It is shown and the method returns, so
		// no dialog opens and Done is never posted.
		if (refusal[0] != null) {
			ajc$this.showToast((String) refusal[0]);
			return;
		}
		// Reset for each download, so a cancel from an earlier download does not hide this result.
		ajc$this.cancelled = false;
		file.put("downloading", true);
		ajc$this.downloadProgress(file);
		Intent result = null;
		try {
			Api.downloadFile(file);
			// A result is built only when the download was not cancelled and left a localPath;
			// otherwise Done receives null and the picker stays open.
			if (!ajc$this.cancelled && file.has("localPath"))
				result = new Intent().setData(Uri.fromFile(new File(file.getString("localPath"))))
						.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} finally {
			// queued after downloadProgress's own post, so the dialog exists by then
			ajc$this.runOnUiThread(new Done(ajc$this, result));
		}
	}

	private static void downloadProgress_aroundBody8(OnlinePicker ajc$this, JSONObject file) {
		// Inflated without a parent because the view is placed into the dialog.
		View v = ajc$this.getLayoutInflater().inflate(R.layout.download_item, null);
		Utils.setThumbnail((ImageView) v.findViewById(android.R.id.icon1), file);
		((TextView) v.findViewById(android.R.id.text1)).setText(Api.fileName(file));
		// The dialog is not cancelable, so back and outside touches don't close it; only the
		// Cancel button or Done can.
		ajc$this.progressDialog = new AlertDialog.Builder(ajc$this).setView(v).setCancelable(false)
				.setNegativeButton(android.R.string.cancel, new Cancel(ajc$this, file)).show();
		DiscoProgressBar bar = (DiscoProgressBar) v.findViewById(android.R.id.progress);
		// The bar gets the same file object that Api.downloadFile receives, with its max taken
		// from Api.MAX_PROGRESS.
		bar.setMax((int) Api.MAX_PROGRESS);
		bar.setFile(file);
	}

	private static void getDir_aroundBody18(OnlinePicker ajc$this) throws Exception {
		JSONObject[] all = Api.getDirContents(ajc$this.path);
		String type = ajc$this.getIntent().getType();
		if (type != null && !type.equals("*/*")) {
			// folders, and the files of the type the caller asked for
			String prefix = type.endsWith("/*") ? type.substring(0, type.length() - 1) : type;
			ArrayList<JSONObject> kept = new ArrayList<JSONObject>();
			for (JSONObject f : all)
				if (Api.Fields.is_dir.is(f) || f.optString("mime_type").startsWith(prefix))
					kept.add(f);
			all = kept.toArray(new JSONObject[0]);
		}
		// Set before the adapter receives the same array, so the positions passed to onItemClick
		// index the filtered list.
		ajc$this.contents = all;
		ajc$this.advise(true, new OnlinePicker$AjcClosure17(new Object[] { ajc$this, ajc$this.adapter, all }));
		ajc$this.updateTitle();
	}

	/** Closes the progress dialog; with a result, returns it to the caller. */
	static class Done implements Runnable {
		final OnlinePicker picker;
		final Intent result;

		Done(OnlinePicker picker, Intent result) {
			this.picker = picker;
			this.result = result;
		}

		@Override
		public void run() {
			if (picker.progressDialog != null)
				picker.progressDialog.dismiss();
			// Without a result (cancelled, failed or no localPath), the picker stays open on the
			// same folder.
			if (result != null) {
				picker.setResult(RESULT_OK, result);
				picker.finish();
			}
		}
	}

	/** The dialog's cancel button: stops the download, whose partial file is then deleted. */
	static class Cancel implements DialogInterface.OnClickListener {
		final OnlinePicker picker;
		final JSONObject file;

		Cancel(OnlinePicker picker, JSONObject file) {
			this.picker = picker;
			this.file = file;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Once set, download_aroundBody2 builds no result even if the file arrives.
			picker.cancelled = true;
			try {
				// Marks the shared file object as no longer downloading; put with a literal key
				// does not throw here, so the catch is left empty.
				file.put("downloading", false);
			} catch (JSONException e) {
			}
			dialog.dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// Folders replace path and trigger a relist; files start a download. contents must match
		// the adapter's positions for this lookup to be right.
		if (Api.Fields.is_dir.is(contents[pos])) {
			path = Api.Fields.path.optString(contents[pos]);
			getDir();
		} else {
			download(contents[pos]);
		}
	}

	@Override
	public void onBackPressed() {
		if ("/".equals(path)) {
			super.onBackPressed();
		} else {
			// Below the root, back moves to the parent folder and relists instead of leaving, with
			// "/" passed to Utils.fnNull as the fallback.
			path = Utils.fnNull(Api.filePath(path), "/");
			getDir();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Stats.countMenuClick(section, item.getItemId());
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
