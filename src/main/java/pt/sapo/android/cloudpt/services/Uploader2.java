/*
 * Queues requests to upload files to a remote folder and sends them one at a time from a started
 * service. The static entry points add [file URI, destination path] pairs to a shared queue,
 * skipping URIs already queued, and then start the service. On creation the service reloads
 * requests stored in the "toUpload" preference and runs the upload loop, which shows a foreground
 * notification, calls Api.upload, rewrites the stored list and deletes sent files that lie in the
 * external cache directory. If a failure happens while Api.uploading is set, the failed request
 * and the rest of the queue are stored for a later resume and the in-memory queue is cleared.
 */
package pt.sapo.android.cloudpt.services;

import android.app.Notification;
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
import org.json.JSONException;

import pt.sapo.android.cloudpt.Constants;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.ui.Uploads;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.Inject;
import pt.sapo.mobile.android.sapokit.annotation.InjectPreference;
import pt.sapo.mobile.android.sapokit.common.Log;

public class Uploader2 extends Service {

    /**
     * Pending requests as two-element arrays of [URI string, destination path], the shape that
     * onCreate reads back and persistUpload writes.
     */
    @InjectPreference("toUpload")
    static JSONArray persistUpload;

    @Inject
    static Context context;

    /**
     * Shared by the static entry points and the running service, so queue state outlives any
     * single service instance; a concurrent queue, as callers add while the loop polls.
     */
    static ConcurrentLinkedQueue<String[]> toUpload = new ConcurrentLinkedQueue<String[]>();
    /**
     * The request being sent, set by each poll in upload(). It ends as null when the queue drains,
     * and it is reset on the failure path. getUploads lists it ahead of the queue.
     */
    private static String[] currentUploadRequest;
    NotificationManager notificationManager;

    public Uploader2() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Log.d("Uploader2","will upload: " + persistUpload);
        Log.d("Uploader2","recovering pending uploads " + persistUpload);
        // Index 0 is the URI and index 1 the destination. A malformed entry is logged and skipped
        // without stopping recovery, and a URI already in the queue is not added twice.
        for (int i = 0; i < persistUpload.length(); i++) {
            try {
                JSONArray uploadFile = persistUpload.getJSONArray(i);
                if(!alreadyQueued(uploadFile.getString(0))){
                    toUpload.add(new String[]{uploadFile.getString(0), uploadFile.getString(1)});
                }
            } catch (JSONException e) {
                Log.e("Uploader2", "Error recovering stored uploads", e);
            }
        }

        upload();
    }

    @Background
    void upload() {
        try {
            // An interrupt during this pause is ignored and the upload loop still runs.
            Thread.sleep(2000);

        } catch (InterruptedException e) {

        }
        try {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // The loop keeps polling until the queue is empty, so requests added while it runs are
            // sent in the same pass.
            while ((currentUploadRequest = toUpload.poll()) != null) {
                Log.d("Uploader2", "sending " + currentUploadRequest[0]);
                Uri uri = Uri.parse(currentUploadRequest[0]);
                // A URI that Utils.canSendUri rejects is dropped. It is only logged and is neither
                // stored nor retried.
                if (Utils.canSendUri(uri,true)) {

                    Log.d("Uploader2", "sending true " + currentUploadRequest[0]);
                    Notification notification = new NotificationCompat.Builder(this)
                            .setContentTitle(getString(R.string.uploading))
                            .setContentText((toUpload.size() + 1) + " " + getString(R.string.files))
                            .setSmallIcon(R.drawable.ic_menu_upload)
                            .setWhen(System.currentTimeMillis())
                            .setOngoing(true)
                            .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Uploads.class), 0))
                            .build();
                    startForeground(Constants.Notifications.UPLOADS, notification);

                    Api.upload(uri, currentUploadRequest[1]);
                    // After a success the stored list is rebuilt from the remaining queue only, so
                    // the file just sent is not recovered on a restart.
                    persistUpload(null);
                    // Only files whose URI string contains the external cache directory path are
                    // deleted after sending.
                    if (currentUploadRequest[0].indexOf(getExternalCacheDir().getAbsolutePath()) >= 0) {
                        Log.d("Uploader", "removing tmp file " + currentUploadRequest[0]);
                        new File(uri.getPath()).delete();
                    }

                } else {
                    Log.d("Uploader2", "sending false " + currentUploadRequest[0]);
                }
            }
            stopForeground(true);

        } catch (Exception e) {
            Log.d("Uploader", "error uploading " + currentUploadRequest[0], e);
            stopForeground(true);
            // The request is stored and the queue abandoned only while Api.uploading is still
            // true. After cancelAll resets that flag, a failure just loses the request.
            if (Api.uploading) {
                Notification notification = new NotificationCompat.Builder(this)
                        .setContentTitle(getString(R.string.uploading))
                        .setContentText(getString(R.string.resume_later))
                        .setSmallIcon(R.drawable.ic_menu_upload)
                        .setWhen(System.currentTimeMillis())
                        .build();

                notificationManager.notify(Constants.Notifications.UPLOADS,notification);
                persistUpload(currentUploadRequest);
                toUpload.clear();
            }
            currentUploadRequest = null;
        }

        // Runs after both success and failure, so the service ends once the queue is drained or
        // abandoned; files queued after the loop found the queue empty start it again.
        stopSelf();
        if (!toUpload.isEmpty()) startUploading();
    }

    /**
     * Replaces the stored list as a whole: the given request comes first if it is not null,
     * followed by the queue in order.
     */
    private void persistUpload(String[] current) {
        JSONArray persistUploads = new JSONArray();
        if(current != null){
            persistUploads.put(new JSONArray().put(current[0]).put(current[1]));
        }
        for (String[] request : toUpload) {
            Log.d("Uploader", "toUpload appending= " + Arrays.toString(request));
            persistUploads.put(new JSONArray().put(request[0]).put(request[1]));
        }
        Log.d("Uploader", "toUpload = " + persistUploads);
        persistUpload = persistUploads;
    }

    /**
     * Returns without queuing anything if the file list is null or empty or the destination is
     * null.
     */
    public static void upload(Context context, String[] fileNames, String toPath) {
        if (fileNames == null || fileNames.length == 0 || toPath == null) {
            return;
        }
        Log.d("Uploader", "onStart: "+ Arrays.toString(fileNames));
        for (String fileName : fileNames) {
            if(!alreadyQueued(fileName)) {
                toUpload.add(new String[]{fileName, toPath});
            }
        }
        Log.d("Uploader", "upload: " + Arrays.toString(fileNames));
        startUploading();
    }

    /**
     * Depends on the injected static context. The service has no onStartCommand override, so a
     * start while it is running only matters if the loop then picks up the new requests or
     * restarts itself.
     */
    public static void startUploading() {
        // starts the service if not started
        Intent i = new Intent(context, Uploader2.class);
        context.startService(i);
    }

    /**
     * Matches on URI alone, so the same file queued for a different destination counts as a
     * duplicate. The request being sent is not checked.
     */
    private static boolean alreadyQueued(String fileName) {
        for (String[] request: toUpload) {
            if(fileName.equals(request[0])){
                return true;
            }
        }
        return false;
    }

    public static List<String[]> getUploads() {
        ArrayList<String[]> ret = new ArrayList<String[]>();
        if(currentUploadRequest != null){
            ret.add(currentUploadRequest);
        }
        if(toUpload != null && toUpload.size() > 0){
            ret.addAll(toUpload);
        }
        return ret;
    }

    /**
     * The upload in progress is not stopped here. Clearing Api.uploading only keeps a later
     * failure from storing requests again.
     */
    public static void cancelAll() {
        toUpload.clear();
        persistUpload = new JSONArray();
        Api.uploading = false;
    }
}
