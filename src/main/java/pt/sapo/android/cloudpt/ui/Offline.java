/*
 * Shows every regular file found anywhere under a "disco" folder in external storage as a list.
 * onCreate sets the layout, attaches a FilesAdapter to the injected list view, then calls
 * findLocalFiles. That method flattens the folder tree with recurseAllFiles and hands the adapter
 * one JSON entry per file; a JSONException while building the entries is only printed.
 */
package pt.sapo.android.cloudpt.ui;

import android.os.Bundle;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.db.CursorFromJSONWrapper;
import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;

@Deprecated
public class Offline extends CommonUI {
	@InjectView(android.R.id.list)
	ListView lv;

	/**
	 * One entry per file found, in the order recurseAllFiles returns them; it is rebuilt as a
	 * whole on each scan.
	 */
	private JSONObject[] contents;

	private FilesAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.files);

		adapter = new FilesAdapter(this, lv);
		lv.setAdapter(adapter);

		try {
			findLocalFiles();
		} catch (JSONException exception) {
			exception.printStackTrace();
		}
	}

	// Lists every file found below the local "disco" folder as file entries
	@Background
	private void findLocalFiles() throws JSONException {
		@SuppressWarnings("resource")
		File dir = new File(Environment.getExternalStorageDirectory(), "disco/");
		if (dir != null && dir.exists()) {
			ArrayList<File> files = recurseAllFiles(dir);

			// Every entry sets is_dir to false because the recursion keeps files and drops
			// folders; bytes is the file length from File.length().
			contents = new JSONObject[files.size()];
			for (int i = 0; i < contents.length; i++) {
				File f = files.get(i);
				contents[i] = new JSONObject();
				contents[i]
						.put("icon", "file")
						.put("path", f.getAbsolutePath())
						.put("bytes", f.length())
						.put("is_dir", false)
						.put("thumb_exists", false);
			}
			// When the folder does not exist this step is skipped and the adapter keeps whatever
			// it already held.
			adapter.changeJson(contents);
		}
	}

	/**
	 * Walks depth first, so a subfolder's files appear in the list where that folder was listed;
	 * for disco/a.txt and disco/sub/b.txt the result holds the two files and no folders. When
	 * listFiles cannot list a path it returns null, and that level adds nothing.
	 */
	private ArrayList<File> recurseAllFiles(File dir) {
		ArrayList<File> files = new ArrayList<File>();
		File[] contents = dir.listFiles();
		if(contents != null) {
			for(File f : contents) {
				if(f.isDirectory()) {
					files.addAll(recurseAllFiles(f));
				} else {
					files.add(f);
				}
			}
		}
		return files;
	}
}
