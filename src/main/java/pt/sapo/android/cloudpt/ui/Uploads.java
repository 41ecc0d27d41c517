/*
 * Screen that lists the uploads still queued in Uploader2 and lets the user cancel them. onCreate
 * converts each queued entry into a JSON file record. Each record gets a remote path, icon, size
 * and, when the local file exists, its local path and date. The records are shown through a
 * CollectionAdapter whose binder hands each one to a DiscoFileCell. When nothing is queued, an
 * empty view replaces the list. The cancel menu item and the cancel(View) handler both lead to a
 * confirmation dialog that calls Uploader2.cancelAll.
 */
package pt.sapo.android.cloudpt.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.DiscoFileCell;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.services.Uploader2;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.Stats;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;
import pt.sapo.mobile.android.sapokit.ui.widget.UIUtils;

public class Uploads extends CommonUI {

	@InjectView(android.R.id.list)
	ListView lv;
	@InjectView(android.R.id.empty)
	View empty;

	private JSONObject[] contents;

	public Uploads() {
	}

	@Override
	@Timestamp
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloads);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		// Going by its use below, index 0 of each entry is the local file path and index 1 is the
		// destination folder.
		List<String[]> uploads = Uploader2.getUploads();
		contents = new JSONObject[uploads.size()];
		for (int i = 0; i < contents.length; i++) {
			contents[i] = new JSONObject();
			try {
				String path = uploads.get(i)[1];
				// A trailing slash is added so the file name can be appended directly. For
				// example, "/Photos" plus "a.jpg" gives "/Photos/a.jpg".
				if (!path.endsWith("/")) {
					path += "/";
				}
				path += Api.fileName(uploads.get(i)[0]);
				contents[i].put("path", path).put("is_dir", false);
				Utils.fillIcon(contents[i]);
				File file = new File(uploads.get(i)[0]);
				// A missing local file is recorded with a size of -1. The branch below overwrites
				// this with the real length when the file exists.
				contents[i].put("bytes", file.exists() ? file.length() : -1l);
				if (file.exists()) {
					contents[i].put("localPath", file.getAbsolutePath())
							.put("bytes", file.length())
							.put("modified",
									Utils.formatLocalDate(file.lastModified()));
				}
			} catch (JSONException e) {
				Log.e("Uploads", "Error parsing files", e);
			}
		}
		// The adapter is only set up when at least one upload is queued. Otherwise the list is
		// hidden and the empty view is shown instead.
		if (contents != null && contents.length > 0) {
			CollectionAdapter<JSONObject> collectionAdapter = new CollectionAdapter<JSONObject>(
					this, R.layout.file_cell,
					new CollectionAdapter.ViewBinder<JSONObject>() {

						@Override
						public void setViewValue(int position, View v,
								JSONObject file) {
							((DiscoFileCell) v).setFile(file, position);
						}

					});
			lv.setAdapter(collectionAdapter);
			collectionAdapter.changeCollection(contents);
		} else {
			lv.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.uploads, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Every menu selection is counted for statistics before it is dispatched, including Up and
		// items handled by the superclass.
		Stats.countMenuClick(section, item.getItemId());
		switch (item.getItemId()) {
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed
			// in the Action Bar.
			NavUtils.navigateUpFromSameTask(this);
			result = true;
			break;

		case R.id.cancel:
			cancel(null);
			result=true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * The View parameter lets this method serve as a layout click handler. The menu path calls it
	 * with null.
	 */
	public void cancel(View v) {
		// The live queue is checked again here instead of using contents, so the dialog reflects
		// uploads that have finished since the screen opened.
		if (Uploader2.getUploads().size() > 0) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.cancel_pending_uploads)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									// After cancelling, only visibility is switched. The adapter
									// keeps its old records behind the hidden list.
									Uploader2.cancelAll();
									lv.setVisibility(View.GONE);
									empty.setVisibility(View.VISIBLE);
								}
							})
					.setNegativeButton(R.string.no,
							UIUtils.getDialogDismisser()).show();
		} else {
			Toast.makeText(Uploads.this, R.string.no_pending_uploads,
					Toast.LENGTH_LONG).show();
		}
	}
}
