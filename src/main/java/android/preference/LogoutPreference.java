/*
 * Preference shown as a dialog that, on confirmation, reports its own key and preference store to
 * the hosting context as if that setting had changed.
 */
package android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import pt.sapo.mobile.android.sapokit.common.Log;

public class LogoutPreference extends DialogPreference {

	private Context context;

	public LogoutPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public LogoutPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void onDialogClosed(final boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			// The cast fails unless the context implements the change listener; any exception,
			// including that cast failure, is logged at debug level and swallowed.
			try {
				((SharedPreferences.OnSharedPreferenceChangeListener) context)
						.onSharedPreferenceChanged(getSharedPreferences(), getKey());
			} catch (Exception e) {
				Log.d("LogoutPreference", "PreferenceActivity should implement OnSharedPreferenceChangeListener", e);
			}

		}
	}
}
