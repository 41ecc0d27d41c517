package pt.sapo.android.cloudpt;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import pt.sapo.android.cloudpt.utils.UncaughtFileUploader;

/**
 * The application: keeps the app context for code without one, writes the settings' defaults
 * (e.g. statistics on) before anything reads them, and starts the crash reporter.
 * The injected context and the bus are set up by the aspects (InjectContext advises onCreate).
 */
public class DiscoApplication extends Application {

	private static Context context;

	public static Context getContext() {
		return context;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else, so getContext returns this application once onCreate has run;
		// before that it is null.
		context = this;
		// With false, defaults are written only the first time, so values the user changed are
		// kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		new UncaughtFileUploader(this);
	}
}
