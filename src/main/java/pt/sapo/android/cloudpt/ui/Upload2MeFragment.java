/*
 * Shows an array of JSON link records in a list. setData stores the array and then calls updateUi,
 * which wraps it in a new LinksAdapter each time.
 */
package pt.sapo.android.cloudpt.ui;

import android.support.v4.app.ListFragment;

import org.json.JSONObject;

import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;

public class Upload2MeFragment extends ListFragment {

	private RVAdapterWrapper adapter;

	private JSONObject[] data;

	public Upload2MeFragment() {
	}

	public void setData(JSONObject[] data) {
		this.data = data;
		updateUi();
	}

	// Dispatched to the UI thread by the RunOnUiThread aspect
	@RunOnUiThread
	void updateUi() {
		// A fresh adapter is built on every update instead of mutating the existing one, so the
		// list always reflects the latest array passed to setData.
		adapter = new RVAdapterWrapper(new LinksAdapter(data));
		setListAdapter(adapter);
	}

}
