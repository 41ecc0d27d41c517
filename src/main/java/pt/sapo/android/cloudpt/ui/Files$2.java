package pt.sapo.android.cloudpt.ui;

import android.content.DialogInterface;

import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.mobile.android.sapokit.common.Log;

class Files$2 implements DialogInterface.OnClickListener {
	final Files files;
	private final JSONObject file;

	Files$2(Files files, JSONObject file) {
		this.files = files;
		this.file = file;
	}

	/**
	 * The dialog is dismissed before the flag is cleared, so it closes even if the put fails.
	 */
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		try {
			// A JSONException is only logged, so the downloading flag may stay set.
			this.file.put("downloading", false);
		} catch (JSONException e) {
			Log.d("Files", "Error setting download state");
		}
	}
}
