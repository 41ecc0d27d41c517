// Stands in for the Android support library's android.support.v4.net.TrafficStatsCompat (not in
// the served r7): the two calls the app makes, on the platform TrafficStats.
package android.support.v4.net;

import android.net.TrafficStats;

public class TrafficStatsCompat {

	public static void setThreadStatsTag(int tag) {
		TrafficStats.setThreadStatsTag(tag);
	}

	public static void clearThreadStatsTag() {
		TrafficStats.clearThreadStatsTag();
	}
}
