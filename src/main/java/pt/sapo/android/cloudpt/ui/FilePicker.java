/*
 * Lets the user browse external storage, check local files and queue them for upload to the remote
 * folder named by the "path" extra. onResume asks for write-storage permission, and once it is
 * granted initFileAdapter builds the adapter and lists the storage root. Each listing is built by
 * findLocalFiles and stored in contents by updateUi. onItemClick, onBackPressed and sendFiles
 * index contents by row position. Tapping a folder goes into it, back climbs toward the root, and
 * the upload menu item hands the checked paths to Uploader2.
 */
package pt.sapo.android.cloudpt.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.services.Uploader2;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.DownloadType;
import pt.sapo.android.cloudpt.utils.RuntimePermissionsHelper;
import pt.sapo.android.cloudpt.utils.Stats;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;

public class FilePicker extends CommonFiles implements AdapterView.OnItemClickListener {

	@InjectView(android.R.id.list)
	private ListView lv;

	private FilesAdapter adapter;

	private File currentDir, root;

	/**
	 * Remote folder that every upload from this screen is sent to, fixed in onCreate.
	 */
	private String remoteDirPath;

	/**
	 * True while a permission check is pending, so a later onResume does not start a second check;
	 * a grant or dismissing the failure dialog clears it.
	 */
	private boolean isCheckingPermissions = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		remoteDirPath = Utils.fnNull(new String[]{getIntent().getStringExtra("path"), "/"});

		setContentView(R.layout.file_picker);
	}

	@Override
	protected void onResume() {
		super.onResume();
		runtimePermissionsHelper.setRequestedPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (!isCheckingPermissions) {
			isCheckingPermissions = true;
			// A true result goes straight to initFileAdapter; otherwise the listener callbacks
			// settle the outcome, and a denial closes the picker.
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
					AlertDialog dialog = runtimePermissionsHelper.getNoPermissionsDialog();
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
				isCheckingPermissions = false;
				initFileAdapter();
			}
		}
	}

	private void initFileAdapter() {
		// The adapter is built only once, so later resumes keep the current folder and listing
		// instead of jumping back to the root.
		if (lv.getAdapter() == null) {
			adapter = new FilesAdapter(this, lv, FilesAdapter.Mode.picker);
			lv.setAdapter(adapter);
			// root stays fixed after this; onBackPressed compares against it to decide when back
			// leaves the screen.
			currentDir = root = Environment.getExternalStorageDirectory();
			try {
				findLocalFiles();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The directory is listed off the UI thread. updateUi replaces contents on the UI thread as it
	 * hands the listing to the adapter, so positions in clicks and checks index the rows shown.
	 */
	@Background
	private void findLocalFiles() throws JSONException {
		File[] files = currentDir.listFiles();
		// listFiles gives null for a folder that cannot be read; it is listed empty.
		if (files == null)
			files = new File[0];
		JSONObject[] listing = new JSONObject[files.length];
		for (int i = 0; i < files.length; i++) {
			listing[i] = Utils.file2json(files[i], DownloadType.export);
		}
		updateUi(listing);
	}

	@RunOnUiThread
	private void updateUi(JSONObject[] listing) {
		contents = listing;
		adapter.changeJson(contents);
	}

	@Override
	protected ArrayList<Integer> getCheckedPositions() {
		return adapter.getCheckedPositions();
	}

	@Override
	public void delete(ArrayList<Integer> positions) {

	}

	@Override
	protected void refresh() {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the last listing stored by updateUi, so the row tapped maps to its own
		// JSON entry.
		if (Api.Fields.is_dir.is(contents[position])) {
			currentDir = new File(Api.Fields.path.optString(contents[position]));
			try {
				findLocalFiles();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(this, R.string.start_selection, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBackPressed() {
		// File.equals compares paths, so back only leaves the screen once navigation has returned
		// to the starting storage folder.
		if (currentDir.equals(root)) {
			super.onBackPressed();
		} else {
			// Navigation only goes down from root, so climbing parent by parent always reaches
			// root again before leaving the screen.
			currentDir = currentDir.getParentFile();
			try {
				findLocalFiles();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Stats.countMenuClick(section, item.getItemId());
		switch (item.getItemId()) {
			case R.id.upload:
				// sendFiles never reads its argument, so null is passed.
				sendFiles(null);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	private void sendFiles(MenuItem item) {

		ArrayList<Integer> checkedPositions = getCheckedPositions();

		ArrayList<String> filesPath = new ArrayList<String>();
		for (Integer position : checkedPositions) {
			// Each checked row contributes its local path; with nothing checked an empty array is
			// uploaded.
			filesPath.add(Api.Fields.path.optString(contents[position]));
		}
		
		Uploader2.upload(this, filesPath.toArray(new String[0]), remoteDirPath);
		
		// The upload is already queued; Yes keeps the picker open for more files, and No closes
		// the activity.
		new AlertDialog.Builder(this).setTitle(R.string.send_more_files).setMessage(R.string.send_more_files_sending)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				finish();
			}
		}).show();
	}
}
