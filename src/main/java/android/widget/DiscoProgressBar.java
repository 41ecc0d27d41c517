/*
 * Progress bar bound to one file's JSON that follows transfer progress from the event bus. setFile
 * shows the stored progress and replaces any earlier subscriber with a new anonymous one that
 * matches on the file's path. Detaching from the window unregisters that subscriber.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.Events;
import pt.sapo.mobile.android.sapokit.annotation.Inject;
import pt.sapo.mobile.android.sapokit.common.Log;

@Deprecated
public class DiscoProgressBar extends ProgressBar {

	private JSONObject file;
	private String fileName;

	private Object subscriber;

	@Inject
	Bus bus;

	public DiscoProgressBar(Context context) {
		super(context);
	}

	public DiscoProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DiscoProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setFile(JSONObject file) {
		this.file = file;
		this.fileName = file.optString("path");

		setProgress(file.optInt("progress", 0));

		// Unregistering the old subscriber first stops a rebound bar from reacting to its previous
		// file.
		if (subscriber != null) {
			bus.unregister(subscriber);
		}

		subscriber = new Object() {
			@Subscribe
			public void onFile(Events.File event) {
				try {
					if (Api.Fields.path.optString(event.file).equals(fileName)) {

						int progress = (int) event.progress;
						// Progress is written back into the JSON so the value survives a later
						// setFile with the same object.
						DiscoProgressBar.this.file.put("progress", progress);

						setProgress(progress);
					}
				} catch (JSONException e) {
					Log.d("DiscoProgressBar", "could not set progress", e);
				}
			}
		};
		bus.register(subscriber);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (subscriber != null) {
			bus.unregister(subscriber);
			subscriber = null;
		}
		file = null;
	}
}
