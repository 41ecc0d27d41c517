// Stands in for the maker's usage-statistics SDK metrics (an outside service, not served): a
// builder collecting the metric's name/value pairs, sent to the Tracker stand-in.
package pt.sapo.android.sapokit.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnalyticsMetrics {

	public enum Metric {
		PageView, Actions
	}

	public enum ActionType {
		Click
	}

	private final Tracker tracker;
	private final Map<String, String> values;

	AnalyticsMetrics(Tracker tracker, Map<String, String> values) {
		this.tracker = tracker;
		this.values = values;
	}

	public void send() {
		tracker.send(values);
	}

	public static class MetricBuilder {
		private final Tracker tracker;
		private final Map<String, String> values = new LinkedHashMap<String, String>();

		public MetricBuilder(Tracker tracker, Metric metric, String name, boolean flag) {
			this.tracker = tracker;
			values.put("metric", metric.name());
			values.put("name", name);
		}

		public MetricBuilder addSection(String section) {
			values.put("section", section);
			return this;
		}

		public MetricBuilder addSubSection(String subSection) {
			values.put("subSection", subSection);
			return this;
		}

		public MetricBuilder addActionDetail(String detail) {
			values.put("actionDetail", detail);
			return this;
		}

		public MetricBuilder addAction(ActionType action) {
			values.put("action", action.name());
			return this;
		}

		public AnalyticsMetrics build(boolean flag) {
			return new AnalyticsMetrics(tracker, new LinkedHashMap<String, String>(values));
		}
	}
}
