/*
 * Builds and updates the single ongoing notification for the media player. The constructor builds
 * one RemoteViews layout and wires its previous, pause, next and close buttons to intents for
 * MediaPlayerService2. It then sets that layout as the notification's normal view and, on Jelly
 * Bean and later, as its expanded view too. updateNotification refreshes the title, thumbnail and
 * play/pause icon from a file JSON object and reposts the notification under a fixed id, and
 * cancel removes it. Play state is read from the service's static state field.
 */
package pt.sapo.android.cloudpt.ui;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import org.json.JSONObject;

import pt.sapo.android.cloudpt.Constants;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.services.MediaPlayerService2;
import pt.sapo.android.cloudpt.services.MediaPlayerService2.PlayerStates;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.Api.Fields;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.annotation.Inject;
import pt.sapo.mobile.android.sapokit.aspect.InjectContext;
import pt.sapo.mobile.android.sapokit.common.Log;

@SuppressLint("NewApi")
public class MediaPlayerNotifications {

	/**
	 * Must be set before the constructor body runs, because the constructor calls methods on it at
	 * once.
	 */
	@Inject
	Context context;
	
	NotificationManager notificationManager;

	private RemoteViews remoteViews;
	private Notification notification;
	private NotificationCompat.Builder builder;
	
	public MediaPlayerNotifications() {
		if (notificationManager == null)
			notificationManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
	
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.player_remote_big);
		
		builder = new NotificationCompat.Builder(context);
		
		// The notification is ongoing, so the user cannot swipe it away, and tapping it opens
		// MediaPlayerUI2.
		notification = builder
				.setSmallIcon(R.drawable.ic_menu_play_clip)
				.setWhen(0)
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MediaPlayerUI2.class), 0))
				.build();
		
		setActions();

		// bigContentView is only available from Jelly Bean on.
		notification.contentView = remoteViews;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			notification.bigContentView = remoteViews;		
	}

	/**
	 * This changes the shared RemoteViews in place and returns the same Notification object on
	 * every call.
	 */
	public Notification getNotification(JSONObject file) {
		setTitle(Api.fileName(Fields.path.optString(file)));

		Utils.setRemoteThumbnail(remoteViews, android.R.id.icon, file);

		// Refresh play/pause button
		setPlaying();
		
		return notification;
	}
	
	public void updateNotification(JSONObject file) {
		if (notificationManager == null)
			notificationManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
		
		// Posting under the fixed PLAYER id replaces any player notification already shown, so no
		// duplicate appears.
		notificationManager.notify(Constants.Notifications.PLAYER, getNotification(file));
	}

	public void cancel() {
		if (notificationManager == null)
			notificationManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
		
		notificationManager.cancel(Constants.Notifications.PLAYER);
	}
	
	private boolean isPlaying() {
		return MediaPlayerService2.state == PlayerStates.STARTED; 
	}
	
	void setActions() {
		// The view id doubles as the request code, which gives each button its own PendingIntent;
		// with one shared code, the last button's extras would win.
		for (int id: new int[] { R.id.previous, R.id.pause, R.id.next, R.id.close })
			remoteViews.setOnClickPendingIntent(id, pintent(id));
	}
	
	/**
	 * The service tells the buttons apart by the "id" extra, and the "remote" flag marks the call
	 * as coming from the notification.
	 */
	PendingIntent pintent(int id) {
		return PendingIntent.getService(context, id, 
				new Intent(context, MediaPlayerService2.class)
					.putExtra("id", id)
					.putExtra("remote", true),
				PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	private void setTitle(String title) {
		remoteViews.setTextViewText(android.R.id.text1, title);
	}

	private void setPlaying() {
		Log.d("MediaPlayerNotifications", "isPlaying = "+isPlaying());
		// The button shows the pause icon only while the service state is STARTED, and the play
		// icon in every other state.
		remoteViews.setImageViewResource(R.id.pause, 
				isPlaying() ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
	}
}
