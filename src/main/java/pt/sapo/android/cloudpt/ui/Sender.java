package pt.sapo.android.cloudpt.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;


import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.SoftException;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.aspects.IndeterminateProgress;
import pt.sapo.android.cloudpt.aspects.Logging;
import pt.sapo.android.cloudpt.services.Uploader2;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.Stats;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.aspect.Background;
import pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;
import pt.sapo.mobile.android.sapokit.ui.aspects.InjectViewAspect;

/**
 * Cloud folder chooser. Files or text shared by another app (SEND / SEND_MULTIPLE) are uploaded
 * into the chosen folder; cloud files given in the "copy" extra are copied or moved there. Woven
 * form (see Shares): getDir, copy, move and uploadText run in the background, updateTitle on the
 * UI thread.
 */
public class Sender extends CommonUI implements AdapterView.OnItemClickListener {

	private static JoinPoint.StaticPart ajc$tjp_0 = null;
	private static JoinPoint.StaticPart ajc$tjp_1 = null;
	private static JoinPoint.StaticPart ajc$tjp_2 = null;
	private static JoinPoint.StaticPart ajc$tjp_3 = null;
	private static JoinPoint.StaticPart ajc$tjp_4 = null;

	static {
		// This must run before any advised method is called, since each call builds its join point
		// from these static parts.
		ajc$preClinit();
	}

	private static void ajc$preClinit() {
		Factory factory = new Factory("Sender.java", Sender.class);
		ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getDir",
				"pt.sapo.android.cloudpt.ui.Sender", "", "", "", "void"), 130);
		ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "copy",
				"pt.sapo.android.cloudpt.ui.Sender", "android.view.View", "v", "", "void"), 135);
		ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "move",
				"pt.sapo.android.cloudpt.ui.Sender", "android.view.View", "v", "", "void"), 140);
		ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "uploadText",
				"pt.sapo.android.cloudpt.ui.Sender", "java.lang.String", "text", "", "void"), 145);
		ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "updateTitle",
				"pt.sapo.android.cloudpt.ui.Sender", "", "", "", "void"), 150);
	}

	@InjectView(android.R.id.list)
	ListView lv;

	FilesAdapter adapter;

	/** The folders listed in the current folder, by list position. */
	JSONObject[] contents = new JSONObject[0];

	/** The current cloud folder: the destination of an upload, copy or move. */
	String path = "/";

	/** The cloud files to copy or move (the "copy" extra); empty when another app sends content. */
	ArrayList<JSONObject> files;

	boolean copyMode;

	ArrayList<Uri> uris = new ArrayList<Uri>();

	String text;

	String subject;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		files = Utils.jsonDesserializer(intent.getStringArrayListExtra("copy"));
		// Copy mode holds exactly when the "copy" extra gave at least one file; the shared-content
		// branches are skipped then.
		copyMode = !files.isEmpty();
		if (copyMode) {
			// browsing starts in the folder the files come from
			path = Utils.fnNull(Api.filePath(Api.Fields.path.optString(files.get(0))), "/");
		} else {
			if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
				// A SEND_MULTIPLE without EXTRA_STREAM leaves uris empty, and the check below ends
				// the activity.
				ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if (list != null)
					uris.addAll(list);
			} else if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
				// A stream wins over text: when a SEND carries both, only the stream is uploaded.
				uris.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
			} else if (intent.getCharSequenceExtra(Intent.EXTRA_TEXT) != null) {
				text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
				subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
			}
			// Nothing usable was shared, so finish before any layout is set and return before a
			// listing starts.
			if (uris.isEmpty() && text == null) {
				Toast.makeText(this, R.string.nothing_to_send, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}
		try {
			// The progress feature has to be requested before setContentView, or the window
			// rejects it.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			// copy_move's header shows the "copy" files, so it only serves copy mode
			setContentView(copyMode ? R.layout.copy_move : R.layout.sender_list);
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(
					IndeterminateProgress.aspectOf(), this, false);
		} finally {
			InjectViewAspect.aspectOf()
					.ajc$after$pt_sapo_mobile_android_sapokit_ui_aspects_InjectViewAspect$1$4c01fecb(this);
		}
		// The adapter has to exist before getDir, whose UI step hands the listing to it.
		lv.setAdapter(adapter = new FilesAdapter(this, lv, FilesAdapter.Mode.send));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getDir();
	}

	/** Background: lists the folders of path. */
	void getDir() {
		advise(false, new Sender$AjcClosure13(new Object[] { this, Factory.makeJP(ajc$tjp_0, this, this) }));
	}

	/** Background: copies the files into path, then closes with RESULT_OK. v may be null. */
	public void copy(View v) {
		advise(false, new Sender$AjcClosure19(new Object[] { this, v, Factory.makeJP(ajc$tjp_1, this, this, v) }));
	}

	/** Background: moves the files into path, then closes with RESULT_OK. v may be null. */
	public void move(View v) {
		advise(false, new Sender$AjcClosure25(new Object[] { this, v, Factory.makeJP(ajc$tjp_2, this, this, v) }));
	}

	/** Background: saves text as a text file and queues it for upload into path. */
	void uploadText(String text) {
		advise(false, new Sender$AjcClosure31(new Object[] { this, text, Factory.makeJP(ajc$tjp_3, this, this, text) }));
	}

	/** UI thread: the title is the folder's name, the subtitle its path. */
	void updateTitle() {
		advise(true, new Sender$AjcClosure35(new Object[] { this, Factory.makeJP(ajc$tjp_4, this, this) }));
	}

	/** Hands a closure to the RunOnUiThread (ui) or Background aspect. */
	private void advise(boolean ui, AroundClosure closure) {
		try {
			if (ui)
				RunOnUiThread.aspectOf().ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$2$7f40593(this, closure);
			else
				Background.aspectOf().ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(closure);
		} catch (Exception e) {
			// Unchecked exceptions pass through as they are; checked ones are wrapped in
			// SoftException, since advise declares none.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new SoftException(e);
		}
	}

	/**
	 * This is the UI-thread step of getDir: it swaps the new listing into the adapter.
	 */
	static final void changeJson_aroundBody6(Sender ajc$this, FilesAdapter adapter, JSONObject[] json) {
		adapter.changeJson(json);
	}

	static final void getDir_aroundBody12(Sender ajc$this, JoinPoint point) {
		progress(ajc$this, 8, null, point);
	}

	static final void copy_aroundBody18(Sender ajc$this, View v, JoinPoint point) {
		progress(ajc$this, 14, v, point);
	}

	static final void move_aroundBody24(Sender ajc$this, View v, JoinPoint point) {
		progress(ajc$this, 20, v, point);
	}

	static final void uploadText_aroundBody30(Sender ajc$this, String text, JoinPoint point) {
		progress(ajc$this, 26, text, point);
	}

	static final void updateTitle_aroundBody34(Sender ajc$this, JoinPoint point) {
		errors(ajc$this, 32, null, point);
	}

	/** IndeterminateProgress advice: the indicator shows while the error-handled body runs. */
	private static void progress(Sender ajc$this, int body, Object arg, JoinPoint point) {
		// body selects the case in errors (8 getDir, 14 copy, 20 move, 26 uploadText), and arg is
		// that method's argument or null.
		IndeterminateProgress aspect = IndeterminateProgress.aspectOf();
		try {
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(
					aspect, ajc$this, true);
			errors(ajc$this, body, arg, point);
		} finally {
			// The indicator is cleared in finally, so it stops even when the body fails.
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(
					aspect, ajc$this, false);
		}
	}

	/** ErrorHandling advice: a failing body becomes an error message shown on the UI thread. */
	private static void errors(Sender ajc$this, int body, Object arg, JoinPoint point) {
		try {
			Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
			// An id with no case runs nothing and reports nothing.
			switch (body) {
			case 8:
				getDir_aroundBody8(ajc$this);
				break;
			case 14:
			case 20:
				transfer(ajc$this, body == 20);
				break;
			case 26:
				uploadText_aroundBody26(ajc$this, (String) arg);
				break;
			case 32:
				updateTitle_aroundBody32(ajc$this);
				break;
			}
		} catch (Exception e) {
			// Caught failures go to CommonFiles.ehAdvice and are not rethrown from here.
			CommonFiles.ehAdvice(ajc$this, e);
		}
	}

	private static void getDir_aroundBody8(Sender ajc$this) throws Exception {
		ajc$this.contents = Api.getDirContents(ajc$this.path, true);
		// The adapter is only touched on the UI thread, so the listing is handed over through a UI
		// closure.
		ajc$this.advise(true, new Sender$AjcClosure7(new Object[] { ajc$this, ajc$this.adapter, ajc$this.contents }));
		ajc$this.updateTitle();
	}

	/** Bodies of copy (14) and move (20). */
	private static void transfer(Sender ajc$this, boolean move) throws Exception {
		// path is read once, so every file goes to the same folder even if the user browses on
		// meanwhile.
		String path = ajc$this.path;
		for (JSONObject f : ajc$this.files) {
			String from = Api.Fields.path.optString(f);
			String to = Api.sanePath(path) + Api.fileName(from);
			// nothing to do in its own folder; a folder never goes inside itself
			if (to.equals(from) || path.equals(from) || path.startsWith(from + "/"))
				continue;
			// For example, folder "/a" with path "/a/b" is passed over. A failing copy or move
			// throws out of the loop: earlier files stay transferred, later ones are not tried,
			// and the activity stays open.
			if (move)
				Api.movePath(from, to);
			else
				Api.copyPath(from, to);
		}
		// RESULT_OK is set even when every file was skipped.
		ajc$this.setResult(RESULT_OK);
		ajc$this.finish();
	}

	private static void uploadText_aroundBody26(Sender ajc$this, String text) throws Exception {
		// Characters <>"/\|?* become "_", then the name is trimmed; for example, subject "a/b?"
		// gives "a_b_".
		String name = ajc$this.subject == null ? "" : ajc$this.subject.replaceAll("[<>\"/\\\\|?*]", "_").trim();
		if (name.length() == 0 || !Api.validFileName(name + ".txt"))
			name = "text_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		// Uploader2 deletes sources under the external cache dir once they are uploaded
		File file = new File(ajc$this.getExternalCacheDir(), name + ".txt");
		// A text with the same name as an earlier one reuses its cache file, which
		// FileOutputStream truncates.
		FileOutputStream out = new FileOutputStream(file);
		try {
			// UTF-8 is given explicitly so the file does not depend on the platform's default
			// charset.
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		// The upload is only queued, and the activity ends without waiting for it.
		Uploader2.upload(ajc$this, new String[] { file.getAbsolutePath() }, ajc$this.path);
		ajc$this.finish();
	}

	private static void updateTitle_aroundBody32(Sender ajc$this) {
		ActionBar bar = ajc$this.getSupportActionBar();
		// At the root, the app name stands where a folder name would go.
		bar.setTitle("/".equals(ajc$this.path) ? ajc$this.getString(R.string.app_name) : Api.fileName(ajc$this.path));
		bar.setSubtitle(ajc$this.path);
	}

	/** Queues the shared files for upload into path, or uploads the shared text. */
	public void send(View v) {
		if (!uris.isEmpty()) {
			String[] names = new String[uris.size()];
			for (int i = 0; i < names.length; i++)
				names[i] = uris.get(i).toString();
			Uploader2.upload(this, names, path);
			Toast.makeText(this, R.string.uploading, Toast.LENGTH_SHORT).show();
			finish();
		} else if (text != null) {
			// Text needs a file written off the UI thread; uploadText finishes the activity
			// itself.
			uploadText(text);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// Rows map to contents by position. Only folders respond; clicking a file row does
		// nothing.
		if (Api.Fields.is_dir.is(contents[pos])) {
			path = Api.Fields.path.optString(contents[pos]);
			// path changes at once; the list and title follow when the background listing returns.
			getDir();
		}
	}

	@Override
	public void onBackPressed() {
		if ("/".equals(path)) {
			super.onBackPressed();
		} else {
			// Back climbs one folder, and "/" is used when Api.filePath gives no parent.
			path = Utils.fnNull(Api.filePath(path), "/");
			getDir();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.sender, menu);
		// Copy and move show only in copy mode, and upload only otherwise, matching the data
		// onCreate kept.
		menu.findItem(R.id.copy).setVisible(copyMode);
		menu.findItem(R.id.move).setVisible(copyMode);
		menu.findItem(R.id.upload).setVisible(!copyMode);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Stats.countMenuClick(section, item.getItemId());
		switch (item.getItemId()) {
		case R.id.copy:
			// The body of copy and move never reads the view, so null is passed.
			copy(null);
			return true;
		case R.id.move:
			move(null);
			return true;
		case R.id.upload:
			send(null);
			return true;
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
