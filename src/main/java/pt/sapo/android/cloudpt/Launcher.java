package pt.sapo.android.cloudpt;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import com.squareup.otto.Bus;

import pt.sapo.android.cloudpt.oauth.DiscoHttpClient;
import pt.sapo.android.cloudpt.services.CameraUploader;
import pt.sapo.android.cloudpt.services.Downloader;
import pt.sapo.android.cloudpt.services.MediaWatcher;
import pt.sapo.android.cloudpt.services.Uploader2;
import pt.sapo.android.cloudpt.ui.Files;
import pt.sapo.android.cloudpt.ui.Login;
import pt.sapo.android.cloudpt.utils.Events;
import pt.sapo.mobile.android.sapokit.annotation.Inject;

/**
 * Entry point without UI: opens Login when no access token is stored, else the file browser.
 * With the "logout" extra it first ends the local session and restarts the task at Login.
 */
public class Launcher extends Activity {

	@Inject
	Bus bus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		route(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		route(intent);
	}

	/**
	 * Runs for a fresh start and for a reused instance alike; the activity always finishes, so it
	 * never stays in the back stack.
	 */
	private void route(Intent intent) {
		if (intent != null && intent.getBooleanExtra("logout", false)) {
			endSession();
			// A restart task clears the back stack, so Back cannot return to screens of the ended
			// session.
			startActivity(Intent.makeRestartActivityTask(new ComponentName(this, Login.class)));
		} else {
			// Only whether a token is stored is checked, not whether the server still accepts it.
			startActivity(new Intent(this, DiscoHttpClient.hasToken() ? Files.class : Login.class));
		}
		finish();
	}

	/**
	 * Drops the token, the queued transfers, the media uploaders, the player, the PIN and the
	 * sign-in cookies, so the next account starts clean.
	 */
	private void endSession() {
		DiscoHttpClient.clearToken();
		Downloader.cancelAll();
		Uploader2.cancelAll();
		CameraUploader.stop();
		MediaWatcher.stop();
		bus.post(new Events.PlayerActionStop());
		// commit writes synchronously, so the PIN and upload state are gone before Login starts.
		PreferenceManager.getDefaultSharedPreferences(this).edit().remove("currentUpload").remove("pin").remove("pin_code").commit();
		CookieManager.getInstance().removeAllCookie();
	}
}
