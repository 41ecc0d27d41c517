/*
 * Reacts to connectivity broadcasts by starting or stopping the media watcher and camera uploader
 * according to the photo and video upload settings. When a connection is present, it then resumes
 * queued uploads and passes each queued download to the downloader one by one. Only connectivity
 * broadcasts lead to any work here.
 */
package pt.sapo.android.cloudpt.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.services.CameraUploader;
import pt.sapo.android.cloudpt.services.Downloader;
import pt.sapo.android.cloudpt.services.MediaWatcher;
import pt.sapo.android.cloudpt.services.Uploader2;
import pt.sapo.android.cloudpt.utils.DownloadType;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.annotation.InjectPreference;
import pt.sapo.mobile.android.sapokit.common.Log;

public class BootReceiver extends BroadcastReceiver {

	@InjectPreference("camera_upload_type")
	String photoUploadType;

	@InjectPreference("video_upload_type")
	String videoUploadType;
	
	@InjectPreference("toUpload")
	JSONArray persistUpload;

	@InjectPreference("toDownload")
	JSONArray toDownload;


	@Override
	public void onReceive(Context context, Intent intent) {
		boolean boot_check = Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction());
		if (boot_check) {
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

			// Either setting alone is enough to run both services. Both are stopped only when
			// neither setting allows transfer.
			if (Utils.canTransferMedia(photoUploadType)) {
				MediaWatcher.start();
				CameraUploader.start();
			} else if (Utils.canTransferMedia(videoUploadType)) {
				MediaWatcher.start();
				CameraUploader.start();
			} else {
				MediaWatcher.stop();
				CameraUploader.stop();
			}

			// Queued transfers resume only when a connection is present, whatever the media
			// settings above decided.
			if (Utils.isConnected()){
				// check for persistent upload
				if (persistUpload.length() > 0) {
					Uploader2.startUploading();
				}
				// check for persistent downloads
				if (toDownload.length() > 0) {
					Log.d("BootReceiver", "will Download: " + toDownload);
					// An entry that fails to parse is logged and skipped, so the later entries
					// still start. Each entry goes to the downloader as its own one-element list.
					for (int i = 0; i < toDownload.length(); i++) {
						try {
							// each entry resumes with the type it was saved with
							JSONObject file = toDownload.getJSONObject(i);
							Downloader.download(new ArrayList<JSONObject>(Arrays.asList(file)), DownloadType.parse(file.optString("downloadType")));
						} catch (JSONException e) {
							Log.d("BootReceiver", "error processing stores downloads", e);
						}
					}
					// clean up
					this.toDownload = new JSONArray();
				}
			}
		}
	}
}
