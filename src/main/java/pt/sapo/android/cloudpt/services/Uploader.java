/*
 * Queues file upload requests from start intents and drains them in one pass after creation,
 * showing an ongoing notification with the count left. Each request is a pair of a local file URI
 * string and a destination path, shared through the static queue and the static current request so
 * getUploads can report them from outside. When an upload throws while Api.uploading is set, the
 * current and remaining pairs are saved as a JSON array in persistUpload and the queue is emptied.
 * The service stops itself once the pass ends, either way.
 */
package pt.sapo.android.cloudpt.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;

import pt.sapo.android.cloudpt.Constants;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.ui.Uploads;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.InjectPreference;
import pt.sapo.mobile.android.sapokit.common.Log;

public class Uploader extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	NotificationManager notificationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// Only the first caller fetches the manager; upload checks again for the same reason.
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		upload();
	}

	/** 1st params is the file path 2nd param is the path in cloudpt */
	static ConcurrentLinkedQueue<String[]> toUpload = new ConcurrentLinkedQueue<String[]>();

	private static final int UPLOADS = 2;

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null) {
			String toPath = intent.getStringExtra("path");
			String[] fileNames = intent.getStringArrayExtra("fileNames");
			Log.d("Uploader", "onStart: " + Arrays.toString(fileNames));
			for (String fname : fileNames) {
				toUpload.add(new String[] { fname, toPath });
			}
		} else {
			Log.e("Uploader", "onStart with no intent");
		}
	}

	private static String[] currentUploadRequest;

	@Background
	void upload() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
		}
		NotificationCompat.Builder builder;
		try {
			if (notificationManager == null) {
				notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			}
			// Poll removes the head, so the request being sent is held only in
			// currentUploadRequest until the next poll.
			while ((currentUploadRequest = toUpload.poll()) != null) {
				Uri uri = Uri.parse(currentUploadRequest[0]);
				// A request whose URI fails canSendUri is dropped from the queue with no upload
				// and no notice.
				if (Utils.canSendUri(uri, true)) {
					builder = new NotificationCompat.Builder(Uploader.this)
					.setContentTitle(getString(R.string.uploading))
					.setContentText(
							(1 + toUpload.size()) + " " + getString(R.string.files))
							.setSmallIcon(R.drawable.ic_menu_upload)
							.setWhen(System.currentTimeMillis())
							.setContentIntent(
									PendingIntent.getActivity(Uploader.this, 0, new Intent(
											Uploader.this, Uploads.class),
											PendingIntent.FLAG_CANCEL_CURRENT));
					notificationManager.notify(Constants.Notifications.UPLOADS, builder.build());
					Api.upload(uri, currentUploadRequest[1]);
					// Files whose path string contains the external cache directory are deleted
					// after a successful upload; others are left alone.
					if (currentUploadRequest[0]
							.indexOf(getExternalCacheDir().getAbsolutePath()) >= 0) {
						Log.d("Uploader", "removing tmp file " + currentUploadRequest[0]);
						new File(uri.getPath()).delete();
					}

				}
			}
			notificationManager.cancel(Constants.Notifications.UPLOADS);
		} catch (Exception e) {
			Log.d("Uploader", "error uploading " + currentUploadRequest[0], e);
			if (Api.uploading) {
				builder = new NotificationCompat.Builder(Uploader.this)
				.setContentTitle(getString(R.string.uploading))
				.setContentText(getString(R.string.resume_later))
				.setSmallIcon(R.drawable.ic_menu_upload)
				.setWhen(System.currentTimeMillis());
				notificationManager.notify(Constants.Notifications.UPLOADS, builder.build());
				// add to persist upload
				JSONArray jUp = new JSONArray();
				// The failed request goes first, followed by each queued pair, giving for example
				// [["a","/x"],["b","/x"]].
				jUp.put(new JSONArray().put(currentUploadRequest[0]).put(currentUploadRequest[1]));
				for (String[] request : toUpload) {
					Log.d("Uploader", "toUpload appending= " + Arrays.toString(request));
					jUp.put(new JSONArray().put(request[0]).put(request[1]));
				}
				Log.d("Uploader", "toUpload = " + jUp);
				persistUpload = jUp;
				toUpload.clear();
			} else {
				notificationManager.cancel(Constants.Notifications.UPLOADS);
			}
			// Cleared so getUploads stops reporting the failed request.
			currentUploadRequest = null;
		}
		stopSelf();
	}

	@InjectPreference("toUpload")
	static JSONArray persistUpload;

	public static void upload(Context context, String[] fileNames, String toPath) {
		Log.d("Uploader", "upload: " + Arrays.toString(fileNames));
		context.startService(new Intent(context, Uploader.class).putExtra(
				"fileNames", fileNames).putExtra("path", toPath));
	}

	/**
	 * Returns a new list with the current request first, then the queued ones in order; the list
	 * holds the same arrays, not copies.
	 */
	public static List<String[]> getUploads() {
		ArrayList<String[]> r = new ArrayList<String[]>();
		if (currentUploadRequest != null) {
			r.add(currentUploadRequest);
		}
		if (toUpload != null && toUpload.size() > 0) {
			r.addAll(toUpload);
		}
		return r;
	}

	/**
	 * Empties the queue and the saved list and clears Api.uploading; currentUploadRequest is not
	 * touched here.
	 */
	public static void cancelAll() {
		toUpload.clear();
		persistUpload = new JSONArray();
		Api.uploading = false;
	}
}
