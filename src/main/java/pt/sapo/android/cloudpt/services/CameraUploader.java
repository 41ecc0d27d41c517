/*
 * Finds camera photos and videos in the MediaStore that come after a saved resume point, queues
 * them, and uploads them on a background thread to the remote photo directory while showing a
 * running count in a notification. Each start command queries new media through getMediaToSync and
 * adds unseen paths to a shared blocking queue, raising per-kind counters under the queue's lock.
 * It starts uploadMedia only when no uploader is running. uploadMedia takes items one at a time,
 * moves the preference-backed resume point forward after each item, lowers the counters, and asks
 * thereIsStuffToUploadAndNotify whether to go on. onDestroy empties the queue and adds a dummy
 * item so a thread blocked in take() wakes up and exits.
 */
package pt.sapo.android.cloudpt.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.NonRepeatableRequestException;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.ui.Preferences;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.RuntimePermissionsHelper;
import pt.sapo.android.cloudpt.utils.Tuples;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.Inject;
import pt.sapo.mobile.android.sapokit.annotation.InjectPreference;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.db.EmptyCursor;

@SuppressWarnings("unused")
public class CameraUploader extends Service {
	private static final String TAG = "CameraUploader";

	@Inject
	static Context mContext;
	
	@InjectPreference("camera_upload_type")
	String photoUploadType;
	@InjectPreference("video_upload_type")
	String videoUploadType;
	
	@InjectPreference("camera_upload_tstamp")
	long photoUploadTstamp;
	@InjectPreference("camera_upload_data")
	String photoUploadData;
	
	@InjectPreference("video_upload_tstamp")
	long videoUploadTstamp;
	@InjectPreference("video_upload_data")
	String videoUploadData;
	
	/**
	 * running stops a second uploader from starting; the lastPending fields hold the position of
	 * the last queued row, so a later start command resumes after what is already queued rather
	 * than after what has been uploaded.
	 */
	volatile boolean running;
	volatile long lastPendingPhotoTimestamp;
	volatile String lastPendingPhotoData;
	volatile long lastPendingVideoTimestamp;
	volatile String lastPendingVideoData;
	
	NotificationManager notificationManager;
	
	/**
	 * A single notification id shared by the progress notification and every cancel call.
	 */
	private static final int MEDIA_UPLOADS = 4;

	/**
	 * Counts of items queued but not yet processed, changed only under the queue's lock; they
	 * drive the notification text and the loop condition in uploadMedia.
	 */
	volatile int totalPhotosUploading;
	volatile int totalVideosUploading;
	
	@Override
	public IBinder onBind(Intent intent) {
	  return null;
	}
	
	BlockingQueue<UploadData> queue;
	
	
	@Override
	public void onCreate() {
	  super.onCreate();
	  queue = new LinkedBlockingQueue<UploadData>();
	  if (notificationManager == null) {
	    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	  }
	}
	
	@Override
	public synchronized int onStartCommand(final Intent intent, final int flags, final int startId) {
		Log.d(TAG, "onStartCommand");
		// Without storage permission nothing is queued and the service is not stopped here.
		if (!RuntimePermissionsHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		  Log.d(TAG, "No Permissions to access storage.");
		  return super.onStartCommand(intent, flags, startId);
		}
		Log.d(TAG, "Permissions OK");
		// A new-picture broadcast limits the scan to photos and a new-video broadcast to videos; a
		// null intent, as on a restart, scans both kinds.
		boolean photo = true;
		boolean video = true;
		if (intent != null) {
		  if (Camera.ACTION_NEW_PICTURE.equals(intent.getAction())) video = false;
		  if (Camera.ACTION_NEW_VIDEO.equals(intent.getAction())) photo = false;
		  Log.d(TAG, "onStartCommand action=" + intent.getAction());
		}
		
		photo = photo && Utils.canTransferMedia( photoUploadType );
		
		video = video && Utils.canTransferMedia( videoUploadType );
		
		Log.d(TAG, "onStartCommand photo=" + photo + ", video=" + video);
		
		if (photo) {
			// With no pending position yet, the scan starts from the saved upload point; once rows
			// are queued it continues from the last queued row.
			if (lastPendingPhotoTimestamp<=0) {
				lastPendingPhotoTimestamp = photoUploadTstamp;
			}
			if (TextUtils.isEmpty(lastPendingPhotoData)) {
				lastPendingPhotoData = photoUploadData;
			}
			
			Cursor photosToSync = getMediaToSync(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, lastPendingPhotoTimestamp, lastPendingPhotoData);
			// Column 0 is DATA and column 1 is DATE_ADDED, following the projection order; the
			// rows are sorted ascending, so after the loop the pending position is the newest row.
			while (photosToSync.moveToNext()) {
				lastPendingPhotoTimestamp = photosToSync.getLong(1);
				lastPendingPhotoData = photosToSync.getString(0);
				UploadData ud = new UploadData(lastPendingPhotoData, lastPendingPhotoTimestamp, true);
				// Duplicates are found by path alone, through UploadData.equals, so a path that is
				// already waiting is not counted twice.
				synchronized (queue) {
				  if (!queue.contains(ud)) {
				    totalPhotosUploading++;
				    queue.add(ud);
				  }
				}
			}
			photosToSync.close();
		}
		
		if (video) {
      if (lastPendingVideoTimestamp<=0) {
        lastPendingVideoTimestamp = videoUploadTstamp;
      }
      if (TextUtils.isEmpty(lastPendingVideoData)) {
        lastPendingVideoData = videoUploadData;
      }
			
			Cursor videosToSync = getMediaToSync(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, lastPendingVideoTimestamp, lastPendingVideoData);
			while (videosToSync.moveToNext()) {
				lastPendingVideoTimestamp = videosToSync.getLong(1);
				lastPendingVideoData = videosToSync.getString(0);
				UploadData ud = new UploadData(lastPendingVideoData, lastPendingVideoTimestamp, false);
				synchronized (queue) {
				  if ( !queue.contains(ud) ) {
				    totalVideosUploading++;
				    queue.add(ud);
				  }
				}
			}
			videosToSync.close();
		}
		
		// If nothing is queued, the notification is cancelled and the service stops itself;
		// otherwise only the first caller starts the uploader.
		if ((photo || video) && thereIsStuffToUploadAndNotify()) {
			if (!running) {
				running = true;
				uploadMedia();
			}
		} else {
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Matches paths containing DCIM or /100, or a bucket starting with Camera, larger than 10000
	 * bytes, that come after the resume point: a later DATE_ADDED, or the same second and a path
	 * that sorts after the resume path, as the rows are ordered.
	 */
	public static Cursor getMediaToSync(Uri mediaUri, final long tstamp, final String data) {
		// The size argument is 1000*10 = 10000 bytes, and the resume timestamp is bound twice,
		// once for the later-second test and once for the same-second path test.
		Cursor c = mContext.getContentResolver()
				.query(mediaUri, new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.ImageColumns.SIZE},
						"( " + 
								MediaStore.Images.Media.DATA + " LIKE ? OR " +
								MediaStore.Images.Media.DATA + " LIKE ? OR " +
								"bucket_display_name LIKE ? " +
								") AND (" +  MediaStore.Images.Media.DATE_ADDED + " > ? OR " + MediaStore.Images.Media.DATE_ADDED + " = ? AND " + MediaStore.Images.Media.DATA + " > ?) AND " + MediaStore.Images.ImageColumns.SIZE +" > ?",
								
						new String[] {"%DCIM%", "%/100%", "Camera%", tstamp+"", tstamp+"", TextUtils.isEmpty(data)?"":data, 1000*10l+"" },
						MediaStore.Images.Media.DATE_ADDED + " ASC, "+MediaStore.Images.Media.DATA+" ASC"
				);
		// A null query result becomes an EmptyCursor, so the callers' moveToNext loops simply end.
		if (c==null) {
			c = new EmptyCursor();
		}
		return c;
	}
	
	@Background
	void uploadMedia() {
		running = true;
		try {
			// The remote listing is read once per run and reduced to bare file names, so any local
			// file whose name matches a remote one is skipped, whatever its folder.
			final String photoDir = Api.getPhotoDir();
			JSONObject[] remoteFiles = Api.getDirContents(photoDir);
			final Set<String> remotePhotos = new HashSet<String>();
			for (JSONObject rf : remoteFiles) {
				String rFn = Api.fileName( Api.Fields.path.optString(rf) );
				remotePhotos.add( rFn );
				Log.d(TAG, "uploadMedia remote paths=" + rFn );
			}
			do {
			  UploadData data = queue.take();
			  // A dummy item, or a media type whose transfer setting no longer allows it, ends the
			  // run through the finally block.
			  if (!canUpload(data)) return;
			  final boolean photo = data._3;
			  final String filePath = data._1;
			  final String fn = Api.fileName(filePath); 
			  Log.d(TAG, "uploadMedia uploading =" +data);
			  final long tstamp = data._2;
        
			  // Normally the loop body runs once and ends at the break. Only a
			  // ClientProtocolException caused by NonRepeatableRequestException waits 2 s and
			  // tries again, up to three attempts: after the third failure retry is 0 and the
			  // exception is rethrown.
			  int retry = 3;
			  while (retry>0 && !remotePhotos.contains(fn)) {
			    try {
			      Api.uploadCamera(filePath, photoDir);
			    } catch (HttpResponseException responseException) {
            if (responseException.getStatusCode()==HttpStatus.SC_NOT_ACCEPTABLE) {
              Log.d(TAG, "ignoring 406 error in photo upload");
            } else {
              throw responseException;
            }
          } catch (ClientProtocolException clientProtocolException) {
            if (clientProtocolException.getCause() instanceof NonRepeatableRequestException) {
              Thread.sleep(2*1000L);
              retry--;
              Log.d(TAG, "uploadMedia will retry fn="+fn+", retry ="+retry);
              if (retry>0) continue;
            }
            if (retry<=0) {
              throw clientProtocolException;
            }
          } catch (FileNotFoundException fileNotFoundException) {
            Log.d(TAG, "uploadMedia file was deleleted, but mediastore was not updated -> " + fileNotFoundException.getMessage());
          }
			    break;
			  }
			  
			  
			  // The lock keeps this decrement and the enqueue increment in onStartCommand from
			  // interleaving; the saved resume point moves to this item so later scans start after
			  // it.
			  synchronized (queue) {
			  if (photo) {
			    photoUploadTstamp = tstamp;
			    photoUploadData = filePath;
          totalPhotosUploading--;
        } else {
          videoUploadTstamp = tstamp;
          videoUploadData = filePath;
          totalVideosUploading--;
        }
			  }
			  
			} while (thereIsStuffToUploadAndNotify());
		} catch (Exception ex) {
			Log.d(TAG, "Error uploading", ex);
		} finally {
			if(notificationManager == null) {
			  notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			}
			notificationManager.cancel(MEDIA_UPLOADS);
			Log.d(TAG, "uploadMedia quitting uploader thread");
			// onDestroy clears running first, so stopSelf is called only when the thread finishes
			// on its own.
			if (running) {
				stopSelf();
			}
			running = false;
		}
	}
	
	/**
	 * The transfer setting is checked again for each item, so changing it during a run stops that
	 * run at the next item.
	 */
	boolean canUpload(UploadData data) {
  	  // dont upload cancel dummy item
      if (data._3 == null) return false;
      
      if (data._3) {
        return Utils.canTransferMedia( photoUploadType );
      } else {
        return Utils.canTransferMedia( videoUploadType );
      }
	}

	/**
	 * With 3 photos and 2 videos queued, the text is "3 " plus the photos string, the and string,
	 * "2 " and the videos string; when both counts are 0 it cancels the notification and returns
	 * false.
	 */
	boolean thereIsStuffToUploadAndNotify() {
	  
    if(notificationManager == null) {
      notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
	  
		String parsedUploadInfo = null;
		if (totalPhotosUploading>0) {
			parsedUploadInfo = totalPhotosUploading + " " + getString(R.string.photos);
		}
		if (totalVideosUploading>0) {
			parsedUploadInfo = 
					(parsedUploadInfo!=null	
							? parsedUploadInfo + getString(R.string.and)
							: "")
					+ totalVideosUploading + " " + getString(R.string.videos);
		}
		if (parsedUploadInfo==null) {
			notificationManager.cancel(MEDIA_UPLOADS);
			return false;
		}
		Notification n = new NotificationCompat.Builder(this)
		.setContentTitle(getString(R.string.uploading))
		.setContentText(parsedUploadInfo)
		.setSmallIcon(R.drawable.ic_menu_upload)
		.setWhen(System.currentTimeMillis())
		.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Preferences.class), 0))
		.build();
		
		notificationManager.notify(MEDIA_UPLOADS, n );
		return true;
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dummy item has a null kind, which canUpload rejects, so a thread blocked in take()
		// returns.
		if (running) {
      queue.clear();
      // dummy item wakes the uploader thread, canUpload rejects it
      queue.add(new UploadData("", null, null));
		}
		running = false;
		
	}
	
	/**
	 * Both start and stop use the injected static context, so it must be set before either is
	 * called.
	 */
	public static void start() {
		mContext.startService(new Intent(mContext, CameraUploader.class));
	}

	public static void stop() {
		mContext.stopService(new Intent(mContext, CameraUploader.class));
	}
	
	/**
	 * Items are equal when their paths match, and the hash uses the path only, so a path seen
	 * again with a new timestamp counts as a duplicate.
	 */
	private class UploadData extends Tuples.Tuple3<String,Long,Boolean> {

        public UploadData(String path, Long tstamp, Boolean photo) {
	      super(path, tstamp, photo);
      }
		
		@Override
  public int hashCode() {
    return _1.hashCode();
  }
		
		@Override
		public boolean equals(final Object o) {
			return ((UploadData)o)._1.equals(_1);
		}
		
		@Override
		public String toString() {
			return _1 + ", " + _2 + ", " + _3;
		}
		
		
	}
	
}
