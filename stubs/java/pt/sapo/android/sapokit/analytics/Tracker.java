// Stands in for the maker's usage-statistics SDK tracker (an outside service, not served): keeps
// every sent metric in `sent`, where a test can read it, and logs it.
package pt.sapo.android.sapokit.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Tracker {

	/** Every metric sent, oldest first, as name/value pairs. */
	public final List<Map<String, String>> sent = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	void send(Map<String, String> metric) {
		sent.add(metric);
		Log.i("Analytics", "send " + metric);
	}
}
