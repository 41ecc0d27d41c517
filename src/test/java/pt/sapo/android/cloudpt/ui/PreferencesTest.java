/*
 * Tests the preference screens against the signed-in test server: the PIN lock, the camera-upload
 * services, the account and quota summaries, clearing local download folders, and logout. Tests
 * mostly set values or invoke listeners on preferences fetched with pref(key), instead of clicking
 * through the list. They check the effect through the intents and services the activity started,
 * the files on disk, or the server's answers. State shared across steps includes the default
 * SharedPreferences, which hold the OAuth token, and the static PIN.lastPause that the lock
 * timeout is measured from.
 */
package pt.sapo.android.cloudpt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import pt.sapo.android.cloudpt.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pt.sapo.android.cloudpt.Launcher;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.TestEnv;
import pt.sapo.android.cloudpt.oauth.DiscoHttpClient;
import pt.sapo.android.cloudpt.oauth.DiscoResponseException;
import pt.sapo.android.cloudpt.services.CameraUploader;
import pt.sapo.android.cloudpt.services.MediaWatcher;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.DownloadType;
import pt.sapo.android.cloudpt.utils.Utils;

@RunWith(AppTestRunner.class)
public class PreferencesTest {

	Application app;

	/**
	 * Default preferences of the app; the logout test reads the stored token and secret from here.
	 */
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		TestEnv.serverRoot();
		TestEnv.signIn();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	private static String next(android.app.Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Returns null when nothing was started, so a test can assert that no activity opened.
		return i == null ? null : i.getComponent().getClassName();
	}

	/**
	 * Types the code and presses OK, returning the same PIN so calls can be nested. Set mode needs
	 * the code entered twice, the inner call first and the outer call to confirm.
	 */
	private static PIN enter(PIN pin, String code) {
		((EditText) pin.findViewById(R.id.pin_code)).setText(code);
		pin.findViewById(R.id.pin_ok).performClick();
		return pin;
	}

	@Test
	public void pinIsAskedAfterTimeoutAndOnlyTheRightCodePasses() {
		ActivityController<Preferences2> c = Robolectric.buildActivity(Preferences2.class).setup();
		((CheckBoxPreference) c.get().pref("pin")).setChecked(true);
		Intent set = shadowOf(c.get()).getNextStartedActivity();
		assertEquals("set", set.getStringExtra("mode"));
		PIN pin = enter(enter(Robolectric.buildActivity(PIN.class, set).setup().get(), "1234"), "1234");
		assertTrue(pin.isFinishing());

		// back within the timeout: no PIN
		c.pause().resume();
		// A pause and resume within the timeout start no activity.
		assertNull(next(c.get()));
		// back after the timeout
		c.pause();
		// Moves the recorded pause back one second beyond TIMEOUT, so the next resume sees an
		// expired lock without waiting.
		PIN.lastPause -= PIN.TIMEOUT + 1000;
		c.resume();
		Intent check = shadowOf(c.get()).getNextStartedActivity();
		assertEquals("check", check.getStringExtra("mode"));
		pin = enter(Robolectric.buildActivity(PIN.class, check).setup().get(), "9999");
		// A wrong code leaves PIN open; only "1234" finishes it.
		assertFalse(pin.isFinishing());
		assertTrue(enter(pin, "1234").isFinishing());
	}

	@Test
	public void uploadSettingStartsAndStopsTheCameraServices() {
		// The storage permission is granted up front, so it is already held when the upload
		// setting changes.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Preferences2 p = Robolectric.buildActivity(Preferences2.class).setup().get();
		((ListPreference) p.pref("camera_upload_type")).setValue("2");
		// Value "2" starts MediaWatcher and then CameraUploader, in that order.
		assertEquals(MediaWatcher.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(CameraUploader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		((ListPreference) p.pref("camera_upload_type")).setValue("0");
		// Value "0" stops both, again MediaWatcher first.
		assertEquals(MediaWatcher.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(CameraUploader.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void accountAndQuotaShowTheServerValues() throws Exception {
		JSONObject info = Api.getAccountInfo();
		JSONObject quota = info.getJSONObject("quota_info");
		// The expected summary is built with the same string resource and size helper as the app,
		// from the server's used and quota numbers.
		String expected = app.getString(R.string.prefs_quota_format, Utils.humanReadableSize(quota.getLong("used"), false),
				Utils.humanReadableSize(quota.getLong("quota"), false));
		// Preferences is used through the Preferences2 type here, so both screens are checked with
		// the same pref lookups.
		for (Class<? extends Preferences2> screen : new Class[] { Preferences2.class, Preferences.class }) {
			Preferences2 p = Robolectric.buildActivity(screen).setup().get();
			// Draining lets the account fetch finish before the summaries are read.
			TestEnv.idle();
			assertTrue(p.pref("account").getSummary().toString().contains(info.getString("email")));
			assertEquals(expected, p.pref("quota").getSummary());
		}
	}

	@Test
	public void deletingLocalFoldersRemovesTheirFiles() throws Exception {
		File offline = new File(DownloadType.offline.toPath(), "a/b.txt");
		File playlist = new File(DownloadType.playlist.toPath(), "c.mp3");
		offline.getParentFile().mkdirs();
		playlist.getParentFile().mkdirs();
		assertTrue(offline.createNewFile() && playlist.createNewFile());

		Preferences2 p = Robolectric.buildActivity(Preferences2.class).setup().get();
		Preference delete = p.pref("delete_device_dirs");
		delete.getOnPreferenceClickListener().onPreferenceClick(delete);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's items follow DownloadType ordinal order. Only the offline entry is ticked.
		shadowOf(dialog).clickOnItem(DownloadType.offline.ordinal());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.idle();
		assertFalse(offline.exists());
		// The whole offline subtree is removed, down to the folder a, while the playlist file is
		// left alone.
		assertFalse(offline.getParentFile().exists());
		assertTrue(playlist.exists());
	}

	@Test
	public void logoutDisablesTheTokenAndReturnsToLogin() throws Exception {
		// Token and secret are saved before logout so they can be put back later, to check that
		// the server has revoked them.
		String token = prefs.getString("oauth_token", null), secret = prefs.getString("oauth_token_secret", null);
		Preferences2 p = Robolectric.buildActivity(Preferences2.class).setup().get();
		TestEnv.idle();
		// the user confirms the logout dialog
		DialogPreference logout = (DialogPreference) p.pref("logout");
		// Both calls are made the way the dialog makes them on confirm: first the positive click,
		// then the dismiss.
		logout.onClick(null, DialogInterface.BUTTON_POSITIVE);
		logout.onDismiss(null);
		TestEnv.idle();
		assertFalse(DiscoHttpClient.hasToken());
		Intent launcher = shadowOf(p).getNextStartedActivity();
		// The launcher intent carries logout=true, and a Launcher built from it goes on to Login.
		assertTrue(launcher.getBooleanExtra("logout", false));
		assertEquals(Login.class.getName(), next(Robolectric.buildActivity(Launcher.class, launcher).setup().get()));

		// With the old token restored, the API call must fail with 401, which shows the token was
		// disabled on the server and not only dropped locally.
		DiscoHttpClient.storeToken(token, secret);
		try {
			Api.getAccountInfo();
			throw new AssertionError("the server still accepts the token");
		} catch (DiscoResponseException e) {
			assertEquals(401, e.getStatusCode());
		}
	}
}
