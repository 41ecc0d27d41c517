/*
 * Uploads new photos from the external media store to a remote folder when the upload setting and
 * the network allow it. A content observer registered in onCreate, and each start of the service,
 * call rescan. rescan queries images past a resume point saved in default shared preferences,
 * uploads them one at a time under a progress notification, and moves the saved point forward
 * after each row. canUpload decides both whether start launches the service and whether each row
 * is uploaded. The static preferences and connectivity fields are shared by the instance and the
 * static helpers, which need the injected context set first.
 */
package pt.sapo.android.cloudpt.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.ui.Preferences;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.Inject;
import pt.sapo.mobile.android.sapokit.common.Log;

@Deprecated
public class Watcher extends Service {
	
	private static final String TAG = "Watcher";
	
	/**
	 * Notification id used for the progress notification and for cancelling it, so each update
	 * replaces the last.
	 */
	private static final int PHOTO_UPLOADS = 4;
	
	private ContentObserver imagesObserver; 
		
	/**
	 * Lazily filled by whichever of onCreate, rescan, getPhotosToSync or canUpload runs first.
	 */
	private static SharedPreferences defaultSharedPreferences;
	
	private static ConnectivityManager connectivityManager;
	
	private NotificationManager notificationManager;
	
	
	private static final Uri IMAGES_CONTENT_URI = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	private static final Uri VIDEO_CONTENT_URI = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	
	/**
	 * start, stop, getPhotosToSync and canUpload dereference this context, so it must be injected
	 * before any of them is called.
	 */
	@Inject
	static Context mContext;
		
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so binding is refused.
		return null;
	}
	
	public static void start(){
		// When uploads are not allowed, no service is started and nothing is scanned.
		if (canUpload()) {
			mContext.startService(new Intent(mContext, Watcher.class));
		}
	}
	
	public static void stop(){
		mContext.stopService(new Intent(mContext, Watcher.class));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		if(defaultSharedPreferences == null){
			defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		
		if(connectivityManager == null){
			connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		
		if(notificationManager == null){
			notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
		}
		
		// With true, changes to any URI under the images URI are also reported; a null handler
		// makes onChange run on the thread delivering the notification.
		getContentResolver().registerContentObserver(IMAGES_CONTENT_URI, true, imagesObserver = new ContentObserver(null){					
			
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				Log.d(this, "changes to " + IMAGES_CONTENT_URI);
				rescan();						
			}
			
		});
		
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Scanning on each start also picks up photos added while the service was not running.
		rescan();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Unregistering stops later media changes from calling rescan on a destroyed service.
		getContentResolver().unregisterContentObserver(imagesObserver);
	}
	
	
	
	@Background
	protected void rescan(){
		// Scans from the observer and from onStart are serialized, so two loops never upload the
		// same rows or write the resume point out of order.
		synchronized (Watcher.this) {
			Cursor cursor = null;
			try{

				if(notificationManager == null){
					notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
				}
				
				cursor = getPhotosToSync();

				if(cursor != null && cursor.getCount() > 0){

					String photoDir = Api.getPhotoDir();
					// canUpload is checked again before every row, so turning the setting off or
					// losing the network stops the loop; the remaining rows stay past the saved
					// point.
					while(cursor.moveToNext() && canUpload()){
						// The text counts rows left, including the current one: with 5 rows,
						// position 0 shows 5 and position 4 shows 1.
						notificationManager.notify(
								PHOTO_UPLOADS, 
								new NotificationCompat.Builder(this) 
						.setContentTitle(getString(R.string.uploading)) 
						.setContentText(((cursor.getCount() - cursor.getPosition()) + getString(R.string.photos))) 
						.setSmallIcon(R.drawable.ic_menu_upload) 
						.setWhen(System.currentTimeMillis()) 
						.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Preferences.class), PendingIntent.FLAG_CANCEL_CURRENT)) 
						.build());

						// Column indexes follow the query projection: 0 is the path, 1 is the
						// added date.
						String filePath = cursor.getString(0);
						long tstamp = cursor.getLong(1);
						
						try {
							Api.uploadCamera(filePath, photoDir);
						} catch (HttpResponseException e) {							
							//Ignore error 406
							if(e.getStatusCode() == HttpStatus.SC_NOT_ACCEPTABLE){
								Log.d(TAG, "ignoring 406 error in photo upload");								
							} else {
								// The rethrown error reaches the outer catch and ends the scan
								// without saving this row.
								throw e;
							}
						}

						if(defaultSharedPreferences == null){
							defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						}

						// The stored values are the last uploaded row's DATE_ADDED and path, so the
						// next query resumes after it; they are written only after the upload returns
						// or gets a 406, so a failed upload is retried on the next rescan.
						defaultSharedPreferences.edit().putLong("camera_upload_tstamp", tstamp).putString("camera_upload_data", filePath).commit();
					}
				}

			} catch (Exception e){
				// Errors are only logged; the next rescan resumes from the last saved row.
				Log.d(TAG, "Error uploading", e);
			} finally {
				// Runs on every exit path, including an empty cursor or an error, so the progress
				// notification never lingers and the cursor is closed.
				notificationManager.cancel(PHOTO_UPLOADS);
				if (cursor != null) cursor.close();
			}
		}
	}
	
	public static Cursor getPhotosToSync(){
		if(defaultSharedPreferences == null){
			defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		}
		// With no saved timestamp the default 0 lets every image with a later added date through.
		long tstamp = defaultSharedPreferences.getLong("camera_upload_tstamp", 0);
		String data = defaultSharedPreferences.getString("camera_upload_data", "");
		// Rows are filtered strictly after the stored timestamp and path (a row of the same second
		// counts when its path sorts after the stored one) and larger than 10000 bytes, oldest
		// first, so the saved point only ever moves forward; the query may return null.
		return mContext.getContentResolver().query(IMAGES_CONTENT_URI, 
				new String[]{
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DATE_ADDED,
				MediaStore.Images.Media.SIZE
				}, 
				"("+MediaStore.Images.Media.DATE_ADDED +" > ? OR "+MediaStore.Images.Media.DATE_ADDED +" = ? AND "+MediaStore.Images.Media.DATA +" > ?) AND "+MediaStore.Images.Media.SIZE+" > ?", 
				new String[]{tstamp+"",tstamp+"",data,"10000"}, // minimum of 10kb to upload
				MediaStore.Images.Media.DATE_ADDED+ " ASC, "+MediaStore.Images.Media.DATA+ " ASC");
	}

	static boolean canUpload() {
		if(defaultSharedPreferences == null){
			defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		}
		
		// "0" turns uploads off, "2" also allows mobile data, and any other value allows only
		// non-mobile networks.
		String uploadType = defaultSharedPreferences.getString("camera_upload_type", "0");
		if("0".equals(uploadType)){
			Log.d(TAG, "Upload settings are off");
		} else {
			if(connectivityManager == null){
				connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			}
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

			if(activeNetworkInfo == null){
				Log.d(TAG, "No network connection !");				
			} else if(!activeNetworkInfo.isConnected()){
				Log.d(TAG, "Network is not connected !");				
			} else {
				int type = activeNetworkInfo.getType();
				// For example, type "1" on a mobile network returns false, while type "1" on Wi-Fi
				// or type "2" on mobile returns true.
				if(type == ConnectivityManager.TYPE_MOBILE && !"2".equals(uploadType)) {
					Log.d(TAG, "Network is mobile, but user did not authorize it !");
				} else {
					Log.d(TAG, "All systems go!");
					return true;
				}
			}
		}
		return false;
	}

}
