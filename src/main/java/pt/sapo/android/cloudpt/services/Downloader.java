package pt.sapo.android.cloudpt.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.SoftException;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.Constants;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.aspects.Logging;
import pt.sapo.android.cloudpt.ui.Downloads;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.DownloadType;
import pt.sapo.android.cloudpt.utils.Operators;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.Inject;
import pt.sapo.mobile.android.sapokit.annotation.InjectPreference;
import pt.sapo.mobile.android.sapokit.aspect.InjectContext;
import pt.sapo.mobile.android.sapokit.aspect.InjectPreferences;
import pt.sapo.mobile.android.sapokit.aspect.InjectPreferences$AjcClosure27;
import pt.sapo.mobile.android.sapokit.aspect.InjectSystemServices;
import pt.sapo.mobile.android.sapokit.common.Log;

public class Downloader extends Service {

	/**
	 * Static descriptions of each method's execution, built once in the static block and combined
	 * with the live arguments into a JoinPoint on every call so the Logging aspect can record it.
	 */
	private static final JoinPoint.StaticPart ON_BIND_POINT;
	private static final JoinPoint.StaticPart ON_CREATE_POINT;
	private static final JoinPoint.StaticPart ON_DESTROY_POINT;
	private static final JoinPoint.StaticPart DOWNLOAD_POINT;
	private static final JoinPoint.StaticPart DOWNLOAD_FILES_POINT;
	private static final JoinPoint.StaticPart DOWNLOAD_FILES_TYPE_POINT;
	private static final JoinPoint.StaticPart ALREADY_QUEUED_POINT;
	private static final JoinPoint.StaticPart CANCEL_ALL_POINT;
	private static final JoinPoint.StaticPart GET_DOWNLOADS_POINT;

	@Inject
	static Context context;
	@InjectPreference("toDownload") static JSONArray persistDownload; 
	/**
	 * Shared by the static enqueue methods and the background loop; a concurrent queue so the loop
	 * can take entries from the head with poll() while other threads add, list or clear them.
	 */
	static ConcurrentLinkedQueue<JSONObject> toDownload = new ConcurrentLinkedQueue<JSONObject>();
	/**
	 * Null once the loop has ended, either because poll found the queue empty or because the
	 * failure path clears it; getDownloads lists it ahead of the queued entries.
	 */
	static private JSONObject currentFile;
	
	/**
	 * Looked up lazily from the notification system service, both in onCreate and at the start of
	 * the background loop, because both paths post and cancel notifications through it.
	 */
	NotificationManager notificationManager;

	// Join point descriptions handed to the Logging aspect
	static {
		Factory factory = new Factory("Downloader.java", Downloader.class);
		ON_BIND_POINT = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onBind", "pt.sapo.android.cloudpt.services.Downloader",
				"android.content.Intent", "arg0", "", "android.os.IBinder"), 50);
		ON_CREATE_POINT = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onCreate", "pt.sapo.android.cloudpt.services.Downloader", "", "", "",
				"void"), 55);
		ON_DESTROY_POINT = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onDestroy", "pt.sapo.android.cloudpt.services.Downloader", "", "", "",
				"void"), 66);
		DOWNLOAD_POINT = factory.makeSJP("method-execution",
				factory.makeMethodSig("0", "download", "pt.sapo.android.cloudpt.services.Downloader", "", "", "",
				"void"), 71);
		DOWNLOAD_FILES_POINT = factory.makeSJP("method-execution",
				factory.makeMethodSig("9", "download", "pt.sapo.android.cloudpt.services.Downloader",
				"java.util.ArrayList", "files", "", "void"), 153);
		DOWNLOAD_FILES_TYPE_POINT = factory.makeSJP("method-execution",
				factory.makeMethodSig("9", "download", "pt.sapo.android.cloudpt.services.Downloader",
				"java.util.ArrayList:pt.sapo.android.cloudpt.utils.DownloadType", "files:downloadType", "", "void"),
				157);
		ALREADY_QUEUED_POINT = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "alreadyQueued", "pt.sapo.android.cloudpt.services.Downloader",
				"org.json.JSONObject", "file", "", "boolean"), 175);
		CANCEL_ALL_POINT = factory.makeSJP("method-execution",
				factory.makeMethodSig("9", "cancelAll", "pt.sapo.android.cloudpt.services.Downloader", "", "", "",
				"void"), 184);
		GET_DOWNLOADS_POINT = factory.makeSJP("method-execution",
				factory.makeMethodSig("9", "getDownloads", "pt.sapo.android.cloudpt.services.Downloader", "", "", "",
				"java.util.List"), 190);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every entry point builds a JoinPoint from its own arguments and passes it to the Logging
		// aspect's before advice ahead of its own work.
		JoinPoint point = Factory.makeJP(ON_BIND_POINT, this, this, intent);
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		// Binding yields no interface; the shown callers reach the service only through
		// startService.
		return null;
	}

	@Override
	public void onCreate() {
		JoinPoint point = Factory.makeJP(ON_CREATE_POINT, this, this);
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		super.onCreate();		
		if (notificationManager == null)
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Starts the queue loop each time the service is created; startService on an instance that
		// is already running does not run onCreate again, so the running loop picks up new entries
		// through poll.
		download();
	}
	
	@Override
	public void onDestroy() {
		JoinPoint point = Factory.makeJP(ON_DESTROY_POINT, this, this);
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		super.onDestroy();
	}
	
	@Background void download() {
		JoinPoint point = Factory.makeJP(DOWNLOAD_POINT, this, this);
		try {
			// The closure holds this service and its join point; the Background around advice runs
			// it, which calls downloadInBackground through DownloadClosure.run.
			DownloadClosure task = new DownloadClosure(new Object[] { this, point } );
			pt.sapo.mobile.android.sapokit.aspect.Background.aspectOf().ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(task);
		} catch (Exception e) {
			// Runtime exceptions from the advice pass through unchanged, while checked ones are
			// wrapped in SoftException because download() declares none.
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new SoftException(e);
		}
	}

	// Body of download(), run by the Background aspect off the main thread
	static void downloadInBackground(final Downloader $this, JoinPoint point) {
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		
		if ($this.notificationManager == null)
			$this.notificationManager = (NotificationManager) $this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		try {
			// Waits one second before reading the queue; an interrupt only cuts the wait short and
			// the loop still runs.
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
		}
		
		try {
			// poll both removes the head and publishes it as currentFile, so getDownloads reports
			// the running file separately from the rest of the queue.
			while ((currentFile = toDownload.poll()) != null) {
				// Re-posts the foreground notification for each file; the count adds one for the
				// file just polled, e.g. two entries still queued shows "3" files.
				$this.startForeground(
						Constants.Notifications.DOWNLOADS,
						new NotificationCompat.Builder($this).setContentTitle($this.getString(R.string.downloading))
							.setOngoing(true)
							.setContentText("" + (toDownload.size() + 1) + " " + $this.getString(R.string.files))
							.setSmallIcon(R.drawable.ic_menu_save).setWhen(System.currentTimeMillis())
							.setContentIntent(PendingIntent.getActivity($this, 0, new Intent($this, Downloads.class), 0)).build());
				
				// Result pair: a null first element means the file may be fetched; otherwise it
				// holds a message string and the second element an optional Notification to post.
				Object[] v = Utils.canDownload2(currentFile);
				if (v[0] == null) {
						// Any exception from the download leaves the whole loop through the catch
						// below, with this file still held in currentFile.
						Api.downloadFile(currentFile);
						
						final String info = contextForFileAddedMessage($this, InjectContext.aspectOf()).getString(R.string.added_offline, Api.fileName(currentFile));
						// The toast appears only when the file has a non-empty "localPath" after
						// the download call, and it is posted to the main looper because toasts
						// need a looper thread.
						if (!TextUtils.isEmpty(currentFile.optString("localPath"))) {
							new Handler(contextForHandler($this, InjectContext.aspectOf()).getMainLooper()).post(new Runnable() { 
								@Override
								public void run() {
									Toast.makeText(contextForToast($this, InjectContext.aspectOf()), info, Toast.LENGTH_LONG).show();
								}
							});
						}
				} else {
					Notification notification = (Notification) v[1];
					// Without a prepared notification, a generic alert is built from the message,
					// with an empty Intent as its target.
					if (notification == null) {
						notification = new NotificationCompat.Builder($this).setContentTitle($this.getString(R.string.app_name))
								.setContentText((String) v[0])
								.setSmallIcon(R.drawable.ic_dialog_alert)
								.setWhen(System.currentTimeMillis())
								.setContentIntent(PendingIntent.getActivity($this, 0, new Intent(), 0))
								.build();
					}
					// Using the message's hashCode as the id makes a repeated message replace its
					// earlier notification, while different messages each get their own.
					$this.notificationManager.notify(((String) v[0]).hashCode(), notification);
					
				}
			}
			
			// stopForeground(false) keeps the progress notification on screen, so it has to be
			// cancelled explicitly.
			$this.stopForeground(false);
			$this.notificationManager.cancel(Constants.Notifications.DOWNLOADS);
		} catch (Exception e) {
			$this.stopForeground(false);
			
			// Entries are saved only while Api.downloading is true; cancelAll sets it to false,
			// and in that case the progress notification is simply cancelled.
			if (Api.downloading) {
				Log.e("Downloader", "Error downloading", e);
				
				$this.notificationManager.notify(Constants.Notifications.DOWNLOADS, 
						new NotificationCompat.Builder($this).setContentTitle($this.getString(R.string.downloading))
							.setContentText($this.getString(R.string.resume_later))
							.setSmallIcon(R.drawable.ic_menu_save)
							.setWhen(System.currentTimeMillis())
							.build());
				
				// The failed file goes first, then the remaining queue in order, e.g. failing on A
				// with B and C still queued saves [A, B, C].
				JSONArray array = new JSONArray();
				array.put(currentFile);
				for (JSONObject f : toDownload) {
					Log.d("Downloader", "toDownload appending= " + f);
					array.put(f);
				}

				Log.d("Downloader", "toDownload = " + array);
				
				// After saving, the in-memory queue is emptied, so the isEmpty check at the end
				// does not start the service again.
				savePersistDownloadFromDownloader($this, array, InjectPreferences.aspectOf());
				toDownload.clear();
			} else {
				$this.notificationManager.cancel(Constants.Notifications.DOWNLOADS);
			}
			currentFile = null;
		}

		// Reached on success and on failure, so the service never stays running once the loop
		// ends; files queued after the loop found the queue empty start it again.
		$this.stopSelf();
		if (!toDownload.isEmpty()) $this.startService(new Intent($this, Downloader.class));
	}
	
	/**
	 * Shortcut for the two-argument overload with DownloadType.cache.
	 */
	@Deprecated
	public static void download(final ArrayList<JSONObject> files) {
		JoinPoint point = Factory.makeJP(DOWNLOAD_FILES_POINT, null, null, files);
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		download(files, DownloadType.cache);
	}
	
	public static void download(final ArrayList<JSONObject> files, DownloadType downloadType) {
		JoinPoint point = Factory.makeJP(DOWNLOAD_FILES_TYPE_POINT, null, null, files, downloadType);
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		// When Operators.isEmpty reports the list empty, nothing is queued and only a debug line
		// is logged; otherwise the service is started once after the whole list is processed.
		if (!Operators.isEmpty(files)) {
			for (JSONObject file : files) {
				try {
					if (!alreadyQueued(file)) {
						// The caller's own JSONObject is marked in place and queued, so the loop
						// later reads and updates that same object.
						file.put("downloading", true);
						file.put("downloadType", downloadType.name());
						toDownload.add(file);
					}
				} catch (JSONException e) {}
			}
			contextForStartService(InjectContext.aspectOf()).startService(new Intent(contextForIntent(InjectContext.aspectOf()), Downloader.class));
		} else {
			Log.d("Downloader", "========================================= no download files !");
		}
	}

	/**
	 * Compares entries only by their "path" value, scanning the whole queue with Utils.any.
	 */
	private static boolean alreadyQueued(final JSONObject file) {
		JoinPoint point = Factory.makeJP(ALREADY_QUEUED_POINT, null, null, file);
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		return Utils.any(toDownload, new Utils.Predicate<JSONObject>() {
			@Override
			public Boolean apply(JSONObject queued) {
				return queued.optString("path").equals(file.optString("path"));
			}
		});
	}

	/**
	 * Empties the queue and overwrites the saved list with an empty array; setting Api.downloading
	 * to false makes a later failure in the loop cancel its notification instead of saving
	 * entries.
	 */
	public static void cancelAll() {
		JoinPoint point = Factory.makeJP(CANCEL_ALL_POINT, null, null);
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		toDownload.clear();
		
		JSONArray array = new JSONArray();
		savePersistDownload(array, InjectPreferences.aspectOf());
		
		Api.downloading = false;
	}
    
	// Stores the queue under the "toDownload" preference instead of assigning the field
	private static void savePersistDownload(JSONArray value, InjectPreferences preferences) {
		// The InjectSystemServices around advice supplies the preferences, and commit writes them
		// synchronously; a null array is stored as "[]".
		InjectSystemServices.aspectOf().ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectSystemServices$7$93de5a52(new InjectPreferences$AjcClosure27(new Object[]{ preferences, preferences })).edit().putString("toDownload", value == null ? "[]" : value.toString()).commit();
	}
	
	/**
	 * Same preference write as savePersistDownload, called from the background loop's failure
	 * path.
	 */
	private static void savePersistDownloadFromDownloader(Downloader $this, JSONArray value, InjectPreferences preferences) {
		InjectSystemServices.aspectOf().ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectSystemServices$7$93de5a52(new InjectPreferences$AjcClosure27(new Object[]{ preferences, preferences })).edit().putString("toDownload", value == null ? "[]" : value.toString()).commit();
	}

	// The following read the context injected by the InjectContext aspect
	private static Context contextForFileAddedMessage(Downloader $this, InjectContext aspect) {
		return InjectContext.ajc$inlineAccessFieldGet$pt_sapo_mobile_android_sapokit_aspect_InjectContext$pt_sapo_mobile_android_sapokit_aspect_InjectContext$context(aspect);
	}

	private static Context contextForHandler(Downloader $this, InjectContext aspect) {
		return InjectContext.ajc$inlineAccessFieldGet$pt_sapo_mobile_android_sapokit_aspect_InjectContext$pt_sapo_mobile_android_sapokit_aspect_InjectContext$context(aspect);
	}

	private static Context contextForToast(Downloader $this, InjectContext aspect) {
		return InjectContext.ajc$inlineAccessFieldGet$pt_sapo_mobile_android_sapokit_aspect_InjectContext$pt_sapo_mobile_android_sapokit_aspect_InjectContext$context(aspect);
	}

	private static Context contextForStartService(InjectContext aspect) {
		return InjectContext.ajc$inlineAccessFieldGet$pt_sapo_mobile_android_sapokit_aspect_InjectContext$pt_sapo_mobile_android_sapokit_aspect_InjectContext$context(aspect);
	}

	private static Context contextForIntent(InjectContext aspect) {
		return InjectContext.ajc$inlineAccessFieldGet$pt_sapo_mobile_android_sapokit_aspect_InjectContext$pt_sapo_mobile_android_sapokit_aspect_InjectContext$context(aspect);
	}
	
	/**
	 * Returns a new list with the running file first, then the queued entries in queue order;
	 * changing the list leaves the queue untouched, but the JSONObjects are the queued ones.
	 */
	public static List<JSONObject> getDownloads() {
		JoinPoint point = Factory.makeJP(GET_DOWNLOADS_POINT, null, null);
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		ArrayList<JSONObject> files = new ArrayList<JSONObject>();
		if (currentFile != null)
			files.add(currentFile);
		if (toDownload != null && toDownload.size() > 0)
			files.addAll(toDownload);
		return files;
	}
}
