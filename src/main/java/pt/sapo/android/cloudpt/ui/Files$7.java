package pt.sapo.android.cloudpt.ui;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.utils.DownloadType;
import pt.sapo.android.cloudpt.utils.Utils;

class Files$7 implements Utils.Function1<JSONObject, File> {
	final Files files;
	

	Files$7(Files files) {
		this.files = files;
	}

	/**
	 * Builds the entry for a local file, marked as an offline download.
	 */
	public JSONObject apply(File file) {
		try {
			return Utils.file2json(file, DownloadType.offline);
		} catch (JSONException e) {
			// On JSONException an empty object is returned instead of null, so callers always get
			// an object.
			return new JSONObject();
		}
	}
}
