// Stands in for the maker's usage-statistics SDK client (an outside service, not served): one
// default Tracker per process that keeps and logs what would be sent.
package pt.sapo.android.sapokit.analytics;

import android.content.ContextWrapper;

public class SapoAnalytics {

	private static SapoAnalytics instance;

	private final Tracker tracker = new Tracker();

	public static synchronized SapoAnalytics getInstance(ContextWrapper context) {
		if (instance == null) {
			instance = new SapoAnalytics();
		}
		return instance;
	}

	public Tracker getDefaultTracker() {
		return tracker;
	}
}
