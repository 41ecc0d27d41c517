package pt.sapo.android.cloudpt.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.aspects.IndeterminateProgress;
import pt.sapo.android.cloudpt.services.Downloader;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.DownloadType;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;
import pt.sapo.mobile.android.sapokit.ui.aspects.InjectViewAspect;

/**
 * Details of the files passed in the "copy" extra: name, folder, size, date, type, link and local
 * copies; shares, deletes and hands the other actions to CommonFiles.
 */
public class Detail extends CommonFiles {

	private static JoinPoint.StaticPart ajc$tjp_0 = null;
	private static JoinPoint.StaticPart ajc$tjp_1 = null;
	private static JoinPoint.StaticPart ajc$tjp_2 = null;
	private static JoinPoint.StaticPart ajc$tjp_3 = null;

	static {
		ajc$preClinit();
	}

	private static void ajc$preClinit() {
		Factory factory = new Factory("Detail.java", Detail.class);
		String me = "pt.sapo.android.cloudpt.ui.Detail";
		ajc$tjp_0 = sjp(factory, me, "4", "refresh", "", "", 75);
		ajc$tjp_1 = sjp(factory, me, "0", "updateUi", "", "", 105);
		ajc$tjp_2 = sjp(factory, me, "1", "share", "android.content.Intent:java.util.ArrayList", "intent:positions", 150);
		ajc$tjp_3 = sjp(factory, me, "1", "delete", "java.util.ArrayList", "positions", 185);
	}

	@InjectView(android.R.id.icon)
	ImageView icon;

	@InjectView(android.R.id.text1)
	TextView info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contents = Utils.jsonDesserializer(getIntent().getStringArrayListExtra("copy")).toArray(new JSONObject[0]);
		try {
			setContentView(R.layout.detail);
		} finally {
			InjectViewAspect.aspectOf().ajc$after$pt_sapo_mobile_android_sapokit_ui_aspects_InjectViewAspect$1$4c01fecb(this);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		refresh();
	}

	/*
	 * refresh: one online file gets its link facts from the server, then the views are filled
	 */

	@Override
	protected void refresh() {
		JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
		bgAdvice(new Detail$AjcClosure23(new Object[] { this, point }));
	}

	private static final void refresh_aroundBody18(Detail ajc$this, JoinPoint point) throws Exception {
		log(point);
		JSONObject file = ajc$this.contents[0];
		if (ajc$this.contents.length == 1 && !file.has("localPath")) {
			Utils.mergeJsons(file, Api.getMetadataShare(file));
		}
		ajc$this.updateUi();
	}

	private static final void refresh_aroundBody20(Detail ajc$this, JoinPoint point) {
		try {
			refresh_aroundBody18(ajc$this, point);
		} catch (Exception e) {
			ehAdvice(ajc$this, e);
		}
	}

	static final void refresh_aroundBody22(Detail ajc$this, JoinPoint point) {
		IndeterminateProgress aspect = IndeterminateProgress.aspectOf();
		try {
			ipAdvice(aspect, ajc$this, true);
			refresh_aroundBody20(ajc$this, point);
		} finally {
			ipAdvice(aspect, ajc$this, false);
		}
	}

	/*
	 * updateUi: runs on the UI thread
	 */

	void updateUi() {
		JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
		uiAdvice(this, new Detail$AjcClosure27(new Object[] { this, point }));
	}

	private static final void updateUi_aroundBody24(Detail ajc$this, JoinPoint point) {
		log(point);
		JSONObject file = ajc$this.contents[0];
		StringBuilder text = new StringBuilder();
		long bytes = 0;
		for (JSONObject each : ajc$this.contents) {
			bytes += Api.Fields.bytes.optLong(each);
		}
		String path = Api.Fields.path.optString(file);
		if (ajc$this.contents.length == 1) {
			Utils.setThumbnail(ajc$this.icon, file, "big", false);
			line(ajc$this, text, R.string.detail_name, Api.fileName(path));
			line(ajc$this, text, R.string.detail_folder, Utils.fnNull(Api.filePath(path), "/"));
			line(ajc$this, text, R.string.detail_modified, Utils.formatDate(file.optString("modified")));
			line(ajc$this, text, R.string.detail_type, file.optString("mime_type"));
			if (file.has("url")) {
				line(ajc$this, text, R.string.detail_link, file.optString("url"));
			}
			line(ajc$this, text, R.string.detail_offline, ajc$this.getString(local(DownloadType.offline, path) ? R.string.yes : R.string.no));
			line(ajc$this, text, R.string.detail_playlist, ajc$this.getString(local(DownloadType.playlist, path) ? R.string.yes : R.string.no));
		} else {
			ajc$this.icon.setImageResource(R.drawable.file_stack);
			line(ajc$this, text, R.string.detail_name, ajc$this.getString(R.string.selectedm, ajc$this.contents.length));
		}
		line(ajc$this, text, R.string.detail_size, Utils.humanReadableSize(bytes, true));
		ajc$this.info.setText(text.toString().trim());
		ajc$this.setTitle(Api.fileName(path));
		ajc$this.supportInvalidateOptionsMenu();
	}

	private static void line(Detail detail, StringBuilder text, int label, String value) {
		text.append(detail.getString(label)).append(": ").append(value).append('\n');
	}

	private static boolean local(DownloadType type, String path) {
		return new File(type.toPath() + path).exists();
	}

	static final void updateUi_aroundBody26(Detail ajc$this, JoinPoint point) {
		try {
			updateUi_aroundBody24(ajc$this, point);
		} catch (Exception e) {
			ehAdvice(ajc$this, e);
		}
	}

	/*
	 * share: the chosen app gets the files' links
	 */

	public void share(Intent intent, ArrayList<Integer> positions) {
		JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, intent, positions);
		bgAdvice(new Detail$AjcClosure41(new Object[] { this, intent, positions, point }));
	}

	private static final void share_aroundBody36(Detail ajc$this, Intent intent, ArrayList<Integer> positions,
			JoinPoint point) throws Exception {
		log(point);
		shareFiles(ajc$this, intent, positions);
	}

	/**
	 * Local copies go as streams, cloud files as their links; then the chosen app is started.
	 */
	static void shareFiles(CommonFiles screen, Intent intent, Collection<Integer> positions) throws Exception {
		ArrayList<Uri> streams = new ArrayList<Uri>();
		StringBuilder links = new StringBuilder();
		for (int position : positions) {
			JSONObject file = screen.contents[position];
			if (file.has("localPath")) {
				streams.add(Uri.fromFile(new File(file.optString("localPath"))));
			} else {
				links.append(links.length() > 0 ? "\n" : "").append(
						Api.getShares(Api.Fields.path.optString(file)).optString("url"));
			}
		}
		if (streams.size() > 1) {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
		} else if (streams.size() == 1) {
			intent.putExtra(Intent.EXTRA_STREAM, streams.get(0));
		} else {
			intent.putExtra(Intent.EXTRA_TEXT, links.toString()).putExtra(Intent.EXTRA_SUBJECT,
					screen.getString(R.string.share_link));
		}
		screen.startActivity(intent);
	}

	private static final void share_aroundBody38(Detail ajc$this, Intent intent, ArrayList positions, JoinPoint point) {
		try {
			share_aroundBody36(ajc$this, intent, positions, point);
		} catch (Exception e) {
			ehAdvice(ajc$this, e);
		}
	}

	static final void share_aroundBody40(Detail ajc$this, Intent intent, ArrayList positions, JoinPoint point) {
		IndeterminateProgress aspect = IndeterminateProgress.aspectOf();
		try {
			ipAdvice(aspect, ajc$this, true);
			share_aroundBody38(ajc$this, intent, positions, point);
		} finally {
			ipAdvice(aspect, ajc$this, false);
		}
	}

	/*
	 * delete: cloud files on the server, local copies on the device; then back to the list
	 */

	@Override
	public void delete(ArrayList<Integer> positions) {
		JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this, positions);
		bgAdvice(new Detail$AjcClosure47(new Object[] { this, positions, point }));
	}

	private static final void delete_aroundBody42(Detail ajc$this, ArrayList<Integer> positions, JoinPoint point)
			throws Exception {
		log(point);
		for (int position : positions) {
			JSONObject file = ajc$this.contents[position];
			if (file.has("localPath")) {
				new File(file.optString("localPath")).delete();
			} else {
				Api.deletePath(Api.Fields.path.optString(file));
			}
		}
		ajc$this.setResult(RESULT_OK);
		ajc$this.finish();
	}

	private static final void delete_aroundBody44(Detail ajc$this, ArrayList positions, JoinPoint point) {
		try {
			delete_aroundBody42(ajc$this, positions, point);
		} catch (Exception e) {
			ehAdvice(ajc$this, e);
		}
	}

	static final void delete_aroundBody46(Detail ajc$this, ArrayList positions, JoinPoint point) {
		IndeterminateProgress aspect = IndeterminateProgress.aspectOf();
		try {
			ipAdvice(aspect, ajc$this, true);
			delete_aroundBody44(ajc$this, positions, point);
		} finally {
			ipAdvice(aspect, ajc$this, false);
		}
	}

	@Override
	protected ArrayList<Integer> getCheckedPositions() {
		ArrayList<Integer> all = new ArrayList<Integer>();
		for (int i = 0; i < contents.length; i++) {
			all.add(i);
		}
		return all;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.detail, menu);
		ShareActionProvider provider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
		provider.setShareIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"));
		provider.setOnShareTargetSelectedListener(new ShareTarget(this));
		// folders are neither kept offline nor exported
		boolean anyFile = !selected(true).isEmpty();
		menu.findItem(R.id.download).setVisible(anyFile);
		menu.findItem(R.id.export).setVisible(anyFile);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.download:
			Downloader.download(selected(true), DownloadType.offline);
			return true;
		case R.id.export:
			startActivity(withFiles(Export.class, selected(true)));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The app picked in the share provider gets the shown files.
	 */
	static class ShareTarget implements ShareActionProvider.OnShareTargetSelectedListener {
		final CommonFiles screen;

		ShareTarget(CommonFiles screen) {
			this.screen = screen;
		}

		public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
			ArrayList<Integer> positions = screen.getCheckedPositions();
			if (screen instanceof Detail) {
				((Detail) screen).share(intent, positions);
			} else {
				((PhotoGallery) screen).share(intent, positions);
			}
			return true;
		}
	}
}
