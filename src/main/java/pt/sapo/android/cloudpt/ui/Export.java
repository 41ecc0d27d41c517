/*
 * Lets the user pick a folder on external storage as the destination for exporting the items
 * passed in the "copy" intent extra. onResume requests write-storage permission; once it is
 * granted, initFileAdapter attaches the adapter and findLocalDirs lists only the subfolders of
 * currentDir in the background. Tapping a row descends into that folder, and back climbs one level
 * until root. Choosing the export menu item stamps each item with the current folder as "toPath"
 * and hands the list to Downloader.
 */
package pt.sapo.android.cloudpt.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.services.Downloader;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.DownloadType;
import pt.sapo.android.cloudpt.utils.RuntimePermissionsHelper;
import pt.sapo.android.cloudpt.utils.Stats;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;

public class Export extends CommonUI implements AdapterView.OnItemClickListener {
	/**
	 * The folder being browsed; onItemClick and onBackPressed change it and then relist it.
	 */
	private File currentDir;
	private File root;
	/**
	 * Items to export, decoded from the "copy" extra; export adds a destination path to each.
	 */
	private ArrayList<JSONObject> files;
	private FilesAdapter adapter;
	private JSONObject[] contents;
	/**
	 * Keeps onResume from starting a second permission check while one is still pending; it is
	 * cleared on grant or when the failure dialog is dismissed.
	 */
	private boolean isCheckingPermissions = false;

	@InjectView(android.R.id.list)
	ListView lv;

	@InjectView(android.R.id.text1)
	TextView name;

	@InjectView(android.R.id.icon1)
	ImageView thumb;

	@InjectView(android.R.id.text2)
	TextView size;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.copy_move);
		files = Utils.jsonDesserializer(getIntent().getStringArrayListExtra("copy"));
		// root is both the starting folder and the point where back stops navigating and leaves
		// the screen.
		currentDir = root = Environment.getExternalStorageDirectory();
	}


	@Background
	private void findLocalDirs() throws JSONException {
		ArrayList<JSONObject> dirs = new ArrayList<JSONObject>();
		File[] files = currentDir.listFiles();
		// listFiles gives null for a folder that cannot be read; it is listed empty.
		if (files == null)
			files = new File[0];
		for (File f : files) {
			if (f.isDirectory())
				dirs.add(Utils.file2json(f, DownloadType.export));
		}
		// Indexes here must match the adapter rows, because onItemClick reads contents[position],
		// so updateUi replaces contents on the UI thread along with the rows.
		updateUi(dirs.toArray(new JSONObject[] {}));
	}

	@Override
	protected void onResume() {
		super.onResume();
		runtimePermissionsHelper.setRequestedPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (!isCheckingPermissions) {
			isCheckingPermissions = true;
			if (runtimePermissionsHelper.checkPermissions(new RuntimePermissionsHelper.PermissionsListener() {
				@Override
				public void onPermissionsGranted() {
					isCheckingPermissions = false;
					initFileAdapter();
				}

				@Override
				public void onPermissionsDenied() {
					finish();
				}

				@Override
				public void onPermissionsFailed() {
					final AlertDialog dialog = runtimePermissionsHelper.getNoPermissionsDialog();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							isCheckingPermissions = false;
							finish();
						}
					});
					dialog.show();
				}
			})) {
				// permissions already granted
				isCheckingPermissions = false;
				initFileAdapter();
			}
		}
	}
	private void initFileAdapter() {
		// The adapter is created only once, so a later onResume keeps the folder currently shown
		// instead of resetting to root.
		if (lv.getAdapter() == null) {
			lv.setAdapter(adapter = new FilesAdapter(this, lv, FilesAdapter.Mode.picker));
			try {
				findLocalDirs();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	@RunOnUiThread
	private void updateUi(JSONObject[] dirs) {
		// Runs on the UI thread because findLocalDirs lists the folders in the background.
		contents = dirs;
		adapter.changeJson(contents);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped row's path becomes the new folder, so tapping row 2 browses the path stored
		// in contents[2].
		currentDir = new File(Api.Fields.path.optString(contents[position]));
		try {
			findLocalDirs();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Compares by path; anywhere below root, back moves up one level and relists.
		if (currentDir.equals(root))
			super.onBackPressed();
		else {
			currentDir = currentDir.getParentFile();
			try {
				findLocalDirs();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Stats.countMenuClick(section, item.getItemId());
		switch (item.getItemId()) {
		case R.id.export:
			export();
			break;
		}
		// Runs after any menu item, so every menu selection closes the picker.
		finish();
		return true;
	}

	private void export() {
		for (JSONObject json : files)
			try {
				// The destination is the folder shown when the menu item was chosen.
				json.put("toPath", currentDir.getAbsolutePath());
			} catch (JSONException e) {
			}
		// The whole list goes to Downloader in one call, tagged as an export.
		Downloader.download(files, DownloadType.export);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.export, menu);
		return true;
	}
}
