/*
 * Watches the shared external image and video collections while the service runs, and starts
 * CameraUploader with the new-picture or new-video action on every change it sees. The static
 * start and stop helpers use the injected static context, so that context must be set before
 * either is called. Both observers are registered in onCreate and kept in fields so onDestroy can
 * unregister the same instances.
 */
package pt.sapo.android.cloudpt.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.hardware.Camera;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;

import pt.sapo.mobile.android.sapokit.annotation.Inject;
import pt.sapo.mobile.android.sapokit.common.Log;

public class MediaWatcher extends Service {

	/**
	 * Returning null means the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Inject
	static Context mContext;

	public static void start() {
		mContext.startService(new Intent(mContext, MediaWatcher.class));
	}

	public static void stop() {
		mContext.stopService(new Intent(mContext, MediaWatcher.class));
	}

	private static final Uri IMAGES_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	private static final Uri VIDEO_CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	private ContentObserver imagesObserver;
	private ContentObserver videosObserver;

	@Override
	public void onCreate() {
		super.onCreate();
		// Passing true for descendants makes the observer fire for changes to single item URIs
		// under the collection as well as the collection itself. With a null Handler, onChange is
		// called directly rather than posted to a thread.
		getContentResolver().registerContentObserver(IMAGES_CONTENT_URI, true,
				imagesObserver = new ContentObserver(null) {
					@Override
					public void onChange(boolean selfChange) {
						super.onChange(selfChange);
						Log.d(this, "changes to " + IMAGES_CONTENT_URI);
						// Each change notice starts CameraUploader again with no extras, so
						// several notices in a row lead to several start requests.
						startService(new Intent(MediaWatcher.this, CameraUploader.class).
								setAction(Camera.ACTION_NEW_PICTURE));
					}
				});
		getContentResolver().registerContentObserver(VIDEO_CONTENT_URI, true,
				videosObserver = new ContentObserver(null) {
					@Override
					public void onChange(boolean selfChange) {
						super.onChange(selfChange);
						Log.d(this, "changes to " + VIDEO_CONTENT_URI);
						startService(new Intent(MediaWatcher.this, CameraUploader.class).
								setAction(Camera.ACTION_NEW_VIDEO));
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both observers are unregistered so no more CameraUploader starts happen once the service
		// is destroyed.
		getContentResolver().unregisterContentObserver(imagesObserver);
		getContentResolver().unregisterContentObserver(videosObserver);
	}
}
