// Stands in for the Android support library's android.support.v4.app.NotificationCompat (newer
// than the served r7, whose Builder lacks build()). It shadows r7's class: only the members the
// app calls, delegating to the platform Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

	public static class Builder {
		private final Notification.Builder builder;

		public Builder(Context context) {
			builder = new Notification.Builder(context);
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setWhen(long when) {
			builder.setWhen(when);
			return this;
		}

		public Builder setOngoing(boolean ongoing) {
			builder.setOngoing(ongoing);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		/**
		 * Platform build() needs API 16, while the support builder also works below that.
		 */
		public Notification build() {
			return builder.build();
		}

		/** r7's name for build(). */
		public Notification getNotification() {
			return build();
		}
	}
}
